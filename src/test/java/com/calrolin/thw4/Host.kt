package com.calrolin.thw4

import android.app.NotificationManager
import android.app.Service
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.calrolin.thw4.livecard.LiveCardService
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The host around a launched MainActivity: Dart's side through the stand-in's DartExecutor, and the
 * part of the Android system that Robolectric leaves out (starting and destroying the services
 * the app asks for, showing the live card's notification).
 */
class Host(val activity: MainActivity) {
    val app = activity.application
    val dart = activity.flutterEngine!!.dartExecutor
    private val services = mutableMapOf<String, ServiceController<Service>>()
    private var startId = 0

    /** Calls a method as Dart does and idles the main looper until the reply comes or time runs out. */
    fun call(channel: String, method: String, args: Any? = null, waitMillis: Long = 10_000): Reply {
        val reply = Reply()
        dart.invokeMethod(channel, method, args, reply)
        idleUntil(waitMillis) { reply.done }
        runServices()
        return reply
    }

    private fun idleUntil(waitMillis: Long, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + waitMillis
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(5)
        } while (System.currentTimeMillis() < deadline)
    }

    /** Starts each service the app asked to start from its Intent, and destroys each one it stopped. */
    fun runServices() {
        val system = shadowOf(app)
        while (true) {
            val intent = system.nextStartedService ?: break
            val name = intent.component!!.className
            @Suppress("UNCHECKED_CAST")
            val controller = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            controller.withIntent(intent).startCommand(0, ++startId)
            if (shadowOf(controller.get()).isStoppedBySelf) services.remove(name)?.destroy()
        }
        while (true) {
            val intent = system.nextStoppedService ?: break
            services.remove(intent.component!!.className)?.destroy()
        }
    }

    /** The live card as shown: its notification's RemoteViews applied to a parent, or null. */
    fun card(): View? {
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        val notification = manager.getNotification(LiveCardService.NOTIF_ID) ?: return null
        return notification.contentView.apply(app, FrameLayout(app))
    }

    class Reply : MethodChannel.Result {
        var done = false
        var value: Any? = null
        var error: String? = null
        var message: String? = null
        var notImplemented = false

        override fun success(result: Any?) {
            value = result
            done = true
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            error = errorCode
            message = errorMessage
            done = true
        }

        override fun notImplemented() {
            notImplemented = true
            done = true
        }

        override fun toString() = when {
            !done -> "no reply came in time"
            notImplemented -> "not implemented"
            error != null -> "error $error: $message"
            else -> "success ${show(value)}"
        }
    }

    /** An event sink that keeps what it gets; with echo, it also prints each event under that name. */
    class Events(private val echo: String? = null) : EventChannel.EventSink {
        val items = mutableListOf<Any?>()

        override fun success(event: Any?) = add(event)

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            add("error $errorCode: $errorMessage")

        private fun add(item: Any?) {
            items += item
            if (echo != null) println("$echo event: ${show(item)}")
        }
    }

    companion object {
        fun show(value: Any?): String = when (value) {
            is ByteArray -> "<${value.size} bytes>"
            is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}=${show(it.value)}" }
            else -> value.toString()
        }

        /** The texts of the visible TextViews under a view, in layout order. */
        fun texts(view: View): List<String> = when {
            view.visibility != View.VISIBLE -> emptyList()
            view is TextView -> listOf(view.text.toString())
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
