/*
 * Stand-in for Flutter's DartExecutor, the engine's BinaryMessenger. It keeps each channel's
 * handler by name and plays Dart's side: invokeMethod calls a method channel, listen and cancel
 * drive an event channel. Arguments are passed as Flutter's codec hands them on Android (Int, Long,
 * Double, String, ByteArray, HashMap, ArrayList, Boolean, null).
 */
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DartExecutor : BinaryMessenger {
    private val methodHandlers = linkedMapOf<String, MethodChannel.MethodCallHandler>()
    private val streamHandlers = linkedMapOf<String, EventChannel.StreamHandler>()

    /** The channels that have a handler, method channels first. */
    val channels: Set<String> get() = methodHandlers.keys + streamHandlers.keys

    override fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) methodHandlers.remove(channel) else methodHandlers[channel] = handler
    }

    override fun setStreamHandler(channel: String, handler: EventChannel.StreamHandler?) {
        if (handler == null) streamHandlers.remove(channel) else streamHandlers[channel] = handler
    }

    /**
     * Dart's invokeMethod: a channel without a handler answers not implemented, and a handler that
     * throws answers the error "error", as the engine does.
     */
    fun invokeMethod(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = methodHandlers[channel] ?: return result.notImplemented()
        try {
            handler.onMethodCall(MethodCall(method, arguments), result)
        } catch (e: RuntimeException) {
            result.error("error", e.message, null)
        }
    }

    /** Dart's first listener on an event channel. */
    fun listen(channel: String, arguments: Any?, events: EventChannel.EventSink) {
        streamHandlers[channel]?.onListen(arguments, events)
    }

    /** Dart's last listener cancelled. */
    fun cancel(channel: String, arguments: Any?) {
        streamHandlers[channel]?.onCancel(arguments)
    }
}
