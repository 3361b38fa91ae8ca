/*
 * Tests the live card channel: each call goes through Host, which then starts or stops
 * LiveCardService as the app asked. host.card() applies the shown notification's RemoteViews, and
 * Host.texts reads the visible texts in layout order. payload() always starts from 3 done of 5,
 * and the entries given override that. The default time zone is pinned near local midday for each
 * test and restored after it. The card is ended after each test, so no payload carries over.
 */
package com.calrolin.thw4

import android.app.NotificationManager
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.calrolin.thw4.livecard.LiveCardService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class LiveCardTest {
    private val host = Host(Robolectric.buildActivity(MainActivity::class.java).setup().get())
    private val notifications = host.app.getSystemService(NotificationManager::class.java)

    /**
     * This field is declared above init, so it captures the zone before init replaces it; declared
     * below, the After method would restore the pinned zone.
     */
    private val timeZone = TimeZone.getDefault()

    init {
        // Local time is pinned near midday, so that two hours ago is still today.
        val utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        // The offset 12 - utcHour makes the local hour 12. At 20:00 UTC it is -8, formatted by
        // %+03d as GMT-08:00; at 00:00 UTC it is GMT+12:00.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT%+03d:00".format(12 - utcHour)))
    }

    /** The card is ended after each test, since the service keeps its last payload in a static. */
    @After
    fun endTheCardAndRestoreTimeZone() {
        // Ending with no card shown is also called here, for tests that only used update.
        host.call(LIVE_CARD, "end")
        TimeZone.setDefault(timeZone)
    }

    /**
     * hashMapOf keeps the last value for a key, so done to 4 replaces the default 3.
     */
    private fun payload(vararg entries: Pair<String, Any?>) = hashMapOf("done" to 3, "total" to 5, *entries)

    /**
     * The !! fails the test when no card notification is shown.
     */
    private fun texts() = Host.texts(host.card()!!)

    private fun chip(card: View, index: Int) = card.findViewById<ViewGroup>(R.id.chip_container).getChildAt(index) as TextView

    @Test
    fun startShowsTheCardInTheForeground() {
        // Two hours and one minute back, still today thanks to the pinned zone, so the footer
        // shows only HH:mm.
        val lastSync = System.currentTimeMillis() - 2 * 3_600_000L - 60_000
        val nearest = hashMapOf(
            "name" to "阳光小区", "pendingCount" to 2, "pendingBreakdown" to "上画 2", "distanceMeters" to 1500.0,
            "paintStyles" to 2, "paintPieces" to 6,
        )
        val breakdown = arrayListOf(
            hashMapOf("label" to "上画", "done" to 2, "total" to 3),
            hashMapOf("label" to "巡查", "done" to 1, "total" to 2),
        )
        val start = payload(
            "breakdown" to breakdown, "hasUpdate" to true, "stale" to true, "lastSyncMillis" to lastSync,
            "nearest" to nearest, "pendingUploads" to 4,
        )
        assertNull(host.call(LIVE_CARD, "start", start).value)

        val card = host.card()!!
        // 1500.0 m is shown as 1.5km, and the age line follows hasUpdate and stale in this order.
        assertEquals(
            listOf(
                "今日 3/5", "上画 2/3", "巡查 1/2", "有新版本可更新", "任务数据更新于 2 小时前", "📍 阳光小区  待执行 2 点位（上画 2）",
                "1.5km", "带画 2 款 · 共 6 幅", "任务更新 " + SimpleDateFormat("HH:mm").format(lastSync), "待传照片 4",
            ),
            Host.texts(card),
        )
        val bar = card.findViewById<ProgressBar>(R.id.progress)
        // The bar's progress and max are the payload's done and total.
        assertEquals(listOf(3, 5), listOf(bar.progress, bar.max))
        // The chip colour comes from its label, one colour per label.
        assertEquals(listOf(Color.parseColor("#0A84FF"), Color.parseColor("#30D158")), (0..1).map { chip(card, it).currentTextColor })

        // The channel is created with low importance.
        assertEquals(NotificationManager.IMPORTANCE_LOW, notifications.getNotificationChannel(LiveCardService.CHANNEL_ID).importance)
        val notification = shadowOf(notifications).getNotification(LiveCardService.NOTIF_ID)
        // Tapping the card opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun updateRedrawsAndEndStopsTheServiceAndClearsTheCache() {
        host.call(LIVE_CARD, "start", payload())
        host.call(LIVE_CARD, "update", payload("done" to 4))
        assertEquals("今日 4/5", texts().first())
        // An update with no arguments redraws from the kept payload, so 4/5 stays.
        host.call(LIVE_CARD, "update")
        assertEquals("今日 4/5", texts().first())

        host.call(LIVE_CARD, "end")
        assertNull(host.card())
        host.call(LIVE_CARD, "update")
        // After end, the kept payload is cleared, so an argless update shows no card.
        assertNull(host.card())
        assertEquals(true, host.call(LIVE_CARD, "isSupported").value)
    }

    @Test
    fun chipsSkipEntriesWithoutALabelAndTakeTheFirstMatchingColour() {
        val breakdown = arrayListOf(
            "上画", hashMapOf("done" to 1), hashMapOf("label" to "巡查上画"), hashMapOf("label" to "维修"), hashMapOf("label" to "其他"),
        )
        host.call(LIVE_CARD, "start", payload("breakdown" to breakdown))
        val card = host.card()!!
        assertEquals(listOf("巡查上画 0/0", "维修 0/0", "其他 0/0"), (0..2).map { chip(card, it).text.toString() })
        // 巡查上画 holds both labels yet gets the 上画 colour, so that rule is checked before 巡查. 其他
        // matches no rule and gets the last colour.
        assertEquals(listOf("#0A84FF", "#FF9F0A", "#A8C7FA").map(Color::parseColor), (0..2).map { chip(card, it).currentTextColor })
    }

    @Test
    fun rowsShowOnlyWhatThePayloadHolds() {
        val nearest = hashMapOf<String, Any?>("name" to "东区", "distanceMeters" to 999.9)
        host.call(LIVE_CARD, "start", payload("total" to 0, "stale" to true, "nearest" to nearest))
        val card = host.card()!!
        // A total of 0 still gives the bar a max of 1, while the text shows 3/0.
        assertEquals(1, card.findViewById<ProgressBar>(R.id.progress).max)
        // 999.9 m shows as 999m, so metres are cut, not rounded to 1000. stale without
        // lastSyncMillis adds no age line, and the uploads row appears even without its key.
        assertEquals(listOf("今日 3/0", "📍 东区  待执行 0 点位", "999m", "待传照片 0"), Host.texts(card))

        host.call(LIVE_CARD, "update", payload())
        // An update replaces the payload instead of merging, so the nearest row from start is
        // gone.
        assertEquals(listOf("今日 3/5", "待传照片 0"), texts())
    }

    @Test
    fun theFooterAddsTheDateForAnotherDayAndTheYearForAnotherYear() {
        val now = Calendar.getInstance()
        // The day before, or the day after on 1 January, so the other day stays in the same year.
        val otherDay = (now.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, if (get(Calendar.DAY_OF_YEAR) > 1) -1 else 1) }
        val otherYear = (now.clone() as Calendar).apply { add(Calendar.YEAR, -1) }
        for ((sync, pattern) in listOf(otherDay to "MM-dd HH:mm", otherYear to "yyyy-MM-dd HH:mm")) {
            // Update alone, with no start before it, shows the card.
            host.call(LIVE_CARD, "update", payload("lastSyncMillis" to sync.timeInMillis))
            // With no other rows in the payload, the footer is the second text.
            assertEquals("任务更新 " + SimpleDateFormat(pattern).format(sync.time), texts()[1])
        }
    }

    private companion object {
        const val LIVE_CARD = "thw/live_card"
    }
}
