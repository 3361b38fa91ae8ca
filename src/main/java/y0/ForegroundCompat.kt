package y0

import android.app.Notification
import android.app.Service
import androidx.core.app.ServiceCompat

/** Foreground start and stop for services, handed on to androidx.core's ServiceCompat. */
object ForegroundCompat {
    fun startForeground(service: Service, id: Int, notification: Notification, foregroundServiceType: Int) {
        ServiceCompat.startForeground(service, id, notification, foregroundServiceType)
    }

    fun stopForeground(service: Service, flags: Int) {
        ServiceCompat.stopForeground(service, flags)
    }
}
