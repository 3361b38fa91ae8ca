/*
 * Bridges a Flutter MethodChannel to the foreground LiveCardService, turning each incoming call
 * into an Intent or a reply. "start" and "update" both send a payload map to the service and
 * differ only in the Intent action. "end" stops the service, and "isSupported" always answers
 * true. The context and channel are set in onAttachedToEngine, so calls are only routed after
 * attachment.
 */
package com.calrolin.thw4.livecard

import android.content.Context
import android.content.Intent
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * Flutter 侧通过 MethodChannel 驱动 [LiveCardService]。
 *
 * 厂商岛视为增强层（[VendorIslandRegistry] 检测结果不阻断主流程）。
 */
class LiveCardPlugin : FlutterPlugin, MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var context: Context

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, CHANNEL).also {
            it.setMethodCallHandler(this)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    /**
     * Every branch replies once and returns straight away; the service's own work happens later,
     * so success here does not mean the card is showing.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "start", "update" -> {
                // Null arguments put no payload in the Intent, so the service redraws its last one;
                // a map is copied into a HashMap so it can go into the Intent as a Serializable extra.
                val payload = call.arguments<Map<String, Any?>>()
                val intent = Intent(context, LiveCardService::class.java).apply {
                    action = if (call.method == "start") {
                        LiveCardService.ACTION_START
                    } else {
                        LiveCardService.ACTION_UPDATE
                    }
                    if (payload != null) putExtra(LiveCardService.EXTRA_PAYLOAD, HashMap(payload))
                }
                // This is used for "update" too; a service that is already running gets the new
                // Intent through onStartCommand.
                context.startForegroundService(intent)
                result.success(null)
            }
            "end" -> {
                // Stopping the service runs its onDestroy, which clears the cached payload.
                context.stopService(Intent(context, LiveCardService::class.java))
                result.success(null)
            }
            "isSupported" -> {
                // Android 系统恒支持；厂商岛差异由 Service 内 VendorIslandRegistry 处理。
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    companion object {
        const val CHANNEL = "thw/live_card"
    }
}
