/*
 * Stand-in for AMap's AMapLocationClient, which needs AMap's servers, a key and a device: a
 * Robolectric shadow (registered in robolectric.properties) that takes fixes from Android's
 * LocationManager, GPS provider, and hands each on to the listener as an AMapLocation. With
 * isOnceLocation only the first fix goes out; else every fix, at the option's interval. Without a
 * location permission the listener gets one AMapLocation with errorCode 12.
 */
package amap.shadows

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(AMapLocationClient::class)
class ShadowAMapLocationClient {
    private lateinit var context: Context
    private var option = AMapLocationClientOption()
    private var listener: AMapLocationListener? = null
    private val updates = LocationListener { fix ->
        if (option.isOnceLocation) onDestroy()
        listener?.onLocationChanged(AMapLocation(fix))
    }

    private val locationManager get() = context.getSystemService(LocationManager::class.java)

    @Implementation
    protected fun __constructor__(context: Context) {
        this.context = context
    }

    @Implementation
    protected fun setLocationOption(option: AMapLocationClientOption) {
        this.option = option
    }

    @Implementation
    protected fun setLocationListener(listener: AMapLocationListener) {
        this.listener = listener
    }

    @Implementation
    protected fun startLocation() {
        val permitted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        if (!permitted) {
            listener?.onLocationChanged(
                AMapLocation("").apply {
                    errorCode = AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION
                    errorInfo = "缺少定位权限"
                },
            )
            return
        }
        locationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER, option.interval, 0f, updates, Looper.getMainLooper(),
        )
    }

    @Implementation
    protected fun onDestroy() {
        locationManager.removeUpdates(updates)
    }
}
