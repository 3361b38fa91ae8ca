/*
 * Tests the voice_input channel and its transcript event stream. startListening is called with a
 * wait of 0 because it replies only once the recognizer answers, or at once on a denial or a
 * failed launch. Each test runs the permission request, the recognizer launch and the activity
 * result through the activity shadow. Transcripts and errors arrive on the events sink, which
 * listens from construction. launched() skips the permission request and returns only the
 * recognizer launch, or null.
 */
package com.calrolin.thw4

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Vibrator
import android.speech.RecognizerIntent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VoiceInputTest {
    private val host = Host(Robolectric.buildActivity(MainActivity::class.java).setup().get())
    private val activity = host.activity
    /**
     * The sink listens before any call, so it also sees errors from the first startListening.
     */
    private val events = Host.Events().also { host.dart.listen(TRANSCRIPT, null, it) }

    private fun startListening(name: String?) = host.call(VOICE, "startListening", hashMapOf("assistantName" to name), 0)

    /** The recognizer launch that startListening made, or null; the permission request is passed over. */
    private fun launched(): Intent? = generateSequence { shadowOf(activity).nextStartedActivityForResult?.intent }
        .firstOrNull { it.action == RecognizerIntent.ACTION_RECOGNIZE_SPEECH }

    private fun answer(resultCode: Int, data: Intent?) {
        // The result is matched to the launch by its speech action.
        shadowOf(activity).receiveResult(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), resultCode, data)
    }

    @Test
    fun isAvailableFollowsWhetherARecognizerResolves() {
        // No activity resolves the speech action until one is registered below.
        assertEquals(false, host.call(VOICE, "isAvailable").value)
        val recognizer = ComponentName("com.example.speech", "com.example.speech.Recognize")
        shadowOf(activity.packageManager).addActivityIfNotPresent(recognizer)
        shadowOf(activity.packageManager)
            .addIntentFilterForActivity(recognizer, IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        assertEquals(true, host.call(VOICE, "isAvailable").value)
    }

    @Test
    fun startListeningVibratesLaunchesTheRecognizerAndStreamsItsFirstMatch() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The name is trimmed before it is used in the prompt.
        val reply = startListening(" 小助 ")
        assertFalse(reply.done)
        // The call vibrates for 50 ms before launching.
        assertEquals(50L, shadowOf(activity.getSystemService(Vibrator::class.java)).milliseconds)
        val intent = launched()!!
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL))
        assertEquals("zh-CN", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        assertEquals("说出你想问小助的问题...", intent.getStringExtra(RecognizerIntent.EXTRA_PROMPT))

        answer(Activity.RESULT_OK, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("明天下雨吗", "明天")))
        assertTrue(reply.done)
        assertNull(reply.value)
        // Only the first match is sent, marked final, and the reply then completes with null.
        assertEquals(listOf(mapOf("text" to "明天下雨吗", "isFinal" to true)), events.items)
        // stopListening replies with an empty string.
        assertEquals("", host.call(VOICE, "stopListening").value)
    }

    @Test
    fun aGrantResumesListeningWithTheSameName() {
        val reply = startListening("小助")
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        // Without the permission, the call asks for RECORD_AUDIO and launches nothing.
        assertNull(launched())

        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("说出你想问小助的问题...", launched()!!.getStringExtra(RecognizerIntent.EXTRA_PROMPT))
        // The launch after the grant uses the name from the first call, and the reply stays
        // pending.
        assertFalse(reply.done)
    }

    @Test
    fun aDenialOrAnEmptyAnswerGivesPermissionAndRepliesNull() {
        // An empty result array, as when the request is dismissed, counts as a denial.
        for (grants in listOf(intArrayOf(PackageManager.PERMISSION_DENIED), intArrayOf())) {
            val reply = startListening("小助")
            val request = shadowOf(activity).lastRequestedPermission
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants)
            assertTrue(reply.done)
            assertNull(reply.value)
            assertNull(launched())
        }
        // Each pass sends one permission error, so two pile up.
        assertEquals(List(2) { "error PERMISSION: 麦克风权限未授权" }, events.items)
    }

    @Test
    fun aBlankNameGivesTheGenericPrompt() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        startListening("   ")
        // A blank name gives the prompt with no name in it.
        assertEquals("说出你想问的问题...", launched()!!.getStringExtra(RecognizerIntent.EXTRA_PROMPT))
    }

    @Test
    fun noTextGivesEmptyAndACancelGivesCancelled() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val empty = startListening("小助")
        answer(Activity.RESULT_OK, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf()))
        val cancelled = startListening("小助")
        answer(Activity.RESULT_CANCELED, null)
        assertTrue(empty.done && cancelled.done)
        // An empty match list and a cancel each complete their reply and send their own error.
        assertEquals(listOf("error EMPTY: 未识别到语音内容", "error CANCELLED: 语音输入已取消"), events.items)
    }

    @Test
    fun aLaunchThatThrowsGivesUnavailableAndRepliesAtOnce() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // With no recognizer registered, the launch now throws.
        shadowOf(activity.application).checkActivities(true)
        val reply = startListening("小助")
        assertTrue(reply.done)
        assertNull(reply.value)
        // The error text goes on after this prefix.
        assertTrue((events.items.single() as String).startsWith("error UNAVAILABLE: 语音输入不可用"))
    }

    private companion object {
        const val VOICE = "com.calrolin.thw4/voice_input"
        const val TRANSCRIPT = "com.calrolin.thw4/voice_input_transcript"
    }
}
