/*
 * Stand-in for Flutter's FlutterEngine: no Dart VM runs; dartExecutor carries the channels and
 * plays Dart's side, and plugins attaches each added FlutterPlugin to it.
 */
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.PluginRegistry

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val plugins = PluginRegistry(context.applicationContext, dartExecutor)
}
