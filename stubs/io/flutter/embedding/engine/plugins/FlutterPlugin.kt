/*
 * Stand-in for Flutter's FlutterPlugin and the engine's plugin registry: add() attaches a plugin
 * with the application context and the engine's messenger.
 */
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)

    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    class FlutterPluginBinding(val applicationContext: Context, val binaryMessenger: BinaryMessenger)
}

class PluginRegistry(private val applicationContext: Context, private val messenger: BinaryMessenger) {
    fun add(plugin: FlutterPlugin) {
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(applicationContext, messenger))
    }
}
