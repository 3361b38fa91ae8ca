/*
 * Tests the install_apk and app_background channels by calling them through Host and reading what
 * Robolectric's shadows saw. The package manager shadow controls whether the app may request
 * installs, and each test starts with that flag off. Started activities are read back from the
 * activity shadow to check the Intent's action, data, type and flags. checkActivities(true) makes
 * starts with no resolving activity throw, which drives the no-installer and fallback-settings
 * cases.
 */
package com.calrolin.thw4

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class InstallTest {
    private val host = Host(Robolectric.buildActivity(MainActivity::class.java).setup().get())
    private val activity = host.activity
    // A new app may not request installs; Robolectric keeps this flag from test to test.
    private val packages = shadowOf(activity.packageManager).apply { setCanRequestPackageInstalls(false) }

    init {
        // FileProvider keeps each authority's roots in a static cache, which would hold an earlier
        // test's data folder: each test starts from the roots of its own.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

    /**
     * The path is passed under the key path, as the install method reads it.
     */
    private fun install(path: String) = host.call(INSTALL, "install", hashMapOf("path" to path))

    /**
     * The bytes only make the file exist; none of the tested steps reads them as a package.
     */
    private fun apk(dir: File) = File(dir, "update.apk").apply { writeBytes(byteArrayOf(0x50, 0x4B, 3, 4)) }

    @Test
    fun moveTaskToBackSendsTheTaskBack() {
        // moveTaskToBack replies with a null success, while a method the channel does not know
        // replies notImplemented.
        assertNull(host.call(BACKGROUND, "moveTaskToBack").value)
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        assertTrue(host.call(BACKGROUND, "finish").notImplemented)
    }

    @Test
    fun installOpensTheInstallerOnAContentUri() {
        packages.setCanRequestPackageInstalls(true)
        // The flag must be on first; otherwise the permission check fails before any Intent is
        // built.
        assertNull(install(apk(activity.cacheDir).path).value)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // A file in cacheDir maps to the cache segment of the fileprovider authority.
        assertEquals(Uri.parse("content://com.calrolin.thw4.fileprovider/cache/update.apk"), intent.data)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The flags are compared as a whole, so any extra flag would fail the test.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
    }

    @Test
    fun installErrorsComeInOrder() {
        val missing = File(activity.filesDir, "missing.apk").path
        // A blank path is rejected first, before permission and file checks.
        assertEquals("INVALID_PATH", install("").error)
        // The permission check comes before the existence check, so a missing file still fails
        // here on permission.
        assertEquals("INSTALL_PERMISSION_DENIED", install(missing).error)
        packages.setCanRequestPackageInstalls(true)
        assertEquals("FILE_NOT_FOUND", install(missing).error)
        // The file exists, but under dataDir/outside, which is outside the provider's roots, so
        // building the URI fails.
        assertEquals("INSTALL_FAILED", install(apk(File(activity.dataDir, "outside").apply { mkdirs() }).path).error)
        shadowOf(activity.application).checkActivities(true)
        // With checkActivities on and no installer resolving, the start throws and the reply is
        // NO_INSTALLER.
        assertEquals("NO_INSTALLER", install(apk(activity.filesDir).path).error)
    }

    @Test
    fun installPermissionCanBeAskedForAndItsSettingOpened() {
        // The reply follows the package manager flag, false and then true.
        assertEquals(false, host.call(INSTALL, "canRequestInstallPermission").value)
        packages.setCanRequestPackageInstalls(true)
        assertEquals(true, host.call(INSTALL, "canRequestInstallPermission").value)

        val appPackage = Uri.parse("package:com.calrolin.thw4")
        assertNull(host.call(INSTALL, "openUnknownAppSourceSetting").value)
        val unknownSources = shadowOf(activity).nextStartedActivity
        // The unknown-sources screen is opened for this app's own package.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to appPackage, unknownSources.action to unknownSources.data)

        // Without that screen, the app details screen opens.
        shadowOf(activity.application).checkActivities(true)
        val details = ComponentName("com.android.settings", "com.android.settings.AppDetails")
        // The details activity is registered so that only the fallback resolves while
        // checkActivities is on, and the unknown-sources start throws.
        packages.addActivityIfNotPresent(details)
        packages.addIntentFilterForActivity(details, IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            // An implicit start resolves only to filters with the DEFAULT category, and the
            // package scheme matches the package: URI.
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("package")
        })
        assertNull(host.call(INSTALL, "openUnknownAppSourceSetting").value)
        val fallback = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to appPackage, fallback.action to fallback.data)
    }

    private companion object {
        /**
         * These names must match the channels MainActivity registers.
         */
        const val INSTALL = "com.calrolin.thw4/install_apk"
        const val BACKGROUND = "thw/app_background"
    }
}
