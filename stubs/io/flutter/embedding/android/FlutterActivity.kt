/*
 * Stand-in for Flutter's FlutterActivity (the Flutter engine is served by no registry reached
 * here): an Activity whose onCreate makes a FlutterEngine and hands it to configureFlutterEngine.
 * The engine stays readable as flutterEngine, so that the host side can play Dart's part on it.
 */
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine(this).also { configureFlutterEngine(it) }
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
