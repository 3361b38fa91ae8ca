/*
 * Stand-in for Flutter's platform channel classes: BinaryMessenger, MethodCall, MethodChannel
 * and EventChannel. A channel registers its handler on the messenger under its name.
 */
package io.flutter.plugin.common

interface BinaryMessenger {
    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    fun setStreamHandler(channel: String, handler: EventChannel.StreamHandler?)
}

class MethodCall(val method: String, private val args: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> arguments(): T? = args as T?

    /** A value of the argument map, or null when the key is absent. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (args as Map<*, *>?)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMethodCallHandler(name, handler)
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink)

        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) = messenger.setStreamHandler(name, handler)
}
