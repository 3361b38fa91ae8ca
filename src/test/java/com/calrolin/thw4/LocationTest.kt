/*
 * Tests the location method and stream channels against Robolectric's LocationManager shadow.
 * fix() moves the main looper's clock 3 s on, feeds the device a GPS location stamped with the
 * current clock and idles the looper so that listeners run. fixMap() is the map a fix is expected
 * to become, with empty address fields. The tests cover permission, a pending reply completed by a
 * later fix, cancel, activity destruction and a repeated listen.
 */
package com.calrolin.thw4

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LocationTest {
    /**
     * The controller is kept so that one test can destroy the activity.
     */
    private val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val host = Host(screen.get())
    private val device = shadowOf(host.app.getSystemService(LocationManager::class.java))

    private fun grant() = shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    /** The device gets a GPS fix, 3 s after the last one. */
    private fun fix(latitude: Double, longitude: Double) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        device.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            accuracy = 8f
            // The stamp matches the clock that was just advanced.
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Without this idle, the listeners would not see the fix before the asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun fixMap(latitude: Double, longitude: Double) = mapOf(
        "latitude" to latitude, "longitude" to longitude, "accuracy" to 8f, "address" to "", "province" to "",
        "city" to "", "district" to "", "street" to "", "adCode" to "",
    )

    @Test
    fun getLocationRepliesWithTheDevicesFix() {
        grant()
        // A wait of 0 idles once; with no fix yet, the reply stays pending.
        val reply = host.call(LOCATION, "getLocation", waitMillis = 0)
        assertFalse(reply.done)
        fix(31.23, 121.47)
        // The pending reply is completed by the next fix.
        assertEquals(fixMap(31.23, 121.47), reply.value)
    }

    @Test
    fun aFailedFixRepliesLocationFailed() {
        val reply = host.call(LOCATION, "getLocation")
        // Without the permission, the call fails at once instead of waiting for a fix.
        assertEquals("LOCATION_FAILED", reply.error)
        assertTrue(reply.message!!.startsWith("缺少定位权限"))
    }

    @Test
    fun theStreamSendsEachFixUntilCancelled() {
        grant()
        val events = Host.Events()
        host.dart.listen(STREAM, null, events)
        fix(31.23, 121.47)
        fix(31.24, 121.48)
        host.dart.cancel(STREAM, null)
        // A fix after cancel is not sent.
        fix(31.25, 121.49)
        assertEquals(listOf(fixMap(31.23, 121.47), fixMap(31.24, 121.48)), events.items)
    }

    @Test
    fun theStreamStopsWhenTheActivityIsDestroyed() {
        grant()
        val events = Host.Events()
        host.dart.listen(STREAM, null, events)
        screen.destroy()
        // After destroy, the stream sends nothing, although it was never cancelled.
        fix(31.23, 121.47)
        assertEquals(emptyList<Any?>(), events.items)
    }

    @Test
    fun theStreamDropsFailedFixesAndASecondListenKeepsOneClient() {
        val failed = Host.Events()
        host.dart.listen(STREAM, null, failed)
        // Without the permission, listening sends neither a fix nor an error.
        assertEquals(emptyList<Any?>(), failed.items)

        grant()
        val events = Host.Events()
        host.dart.listen(STREAM, null, events)
        // Listening twice with the same sink still gives one event per fix.
        host.dart.listen(STREAM, null, events)
        fix(31.23, 121.47)
        assertEquals(listOf(fixMap(31.23, 121.47)), events.items)
    }

    private companion object {
        const val LOCATION = "com.calrolin.thw4/amap_location"
        const val STREAM = "com.calrolin.thw4/amap_location_stream"
    }
}
