package com.calrolin.thw4

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The program's start here: Robolectric stands for Android, the Flutter stand-in's DartExecutor
 * for Dart. Launches MainActivity, prints the channels it registered, then plays each line of the
 * file named by -Dcalls: {"channel", "method", "args"} calls a method, {"listen": C} and
 * {"cancel": C} drive an event channel. Run: mvn -q test -Dtest=Start -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val host = Host(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        println("channels: ${host.dart.channels.joinToString()}")
        val calls = System.getProperty("calls") ?: return
        var shown: String? = null
        for (line in File(calls).readLines().filter { it.isNotBlank() }) {
            val json = JSONObject(line)
            when {
                json.has("listen") -> json.getString("listen").let { host.dart.listen(it, null, Host.Events(it)) }
                json.has("cancel") -> host.dart.cancel(json.getString("cancel"), null)
                else -> {
                    val channel = json.getString("channel")
                    val method = json.getString("method")
                    println("$channel $method -> ${host.call(channel, method, codec(json.opt("args")))}")
                }
            }
            val card = host.card()?.let { Host.texts(it).joinToString(" | ") } ?: "none"
            if (card != shown) println("live card: $card")
            shown = card
        }
    }

    /** JSON as Flutter's codec hands it on: maps, lists, Int (Long when large), Double, String, Boolean, null. */
    private fun codec(value: Any?): Any? = when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> HashMap<String, Any?>().also { map -> value.keys().forEach { map[it] = codec(value.get(it)) } }
        is JSONArray -> ArrayList((0 until value.length()).map { codec(value.get(it)) })
        is Long -> if (value in Int.MIN_VALUE..Int.MAX_VALUE) value.toInt() else value
        is Int, is String, is Boolean -> value
        is Number -> value.toDouble()
        else -> value
    }
}
