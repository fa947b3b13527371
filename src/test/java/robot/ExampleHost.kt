package robot

import F2.a_2
import J2.Messenger
import J2.d_2
import J2.j_2
import J2.k_2
import android.provider.Settings
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import kotlin.system.exitProcess

/** The example host: the Flutter engine's part, under Robolectric. Input lines: `method {json arguments}`. */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    @Suppress("UNCHECKED_CAST")
    fun run() {
        ShadowLog.stream = System.out
        val plugin = CarerobotPlugin()
        val binding = attach(plugin)
        listen(binding) { println("event: $it") }
        val native = native(binding)
        System.`in`.bufferedReader().forEachLine { line ->
            val arguments = line.substringAfter(' ', "").trim()
            idleMainLooper()
            if (line.isNotBlank()) println(call(native, line.substringBefore(' '), if (arguments.isEmpty()) null else plain(JSONObject(arguments)) as Map<String, Any?>))
        }
        idleMainLooper()
        plugin.onDetachedFromEngine(binding)
    }

    companion object {
        fun attach(plugin: CarerobotPlugin): a_2.b_2 {
            val context = RuntimeEnvironment.getApplication()
            Settings.System.putInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
            Settings.System.putInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 102)
            return a_2.b_2(context, Messenger()).also { plugin.onAttachedToEngine(it) }
        }

        fun listen(binding: a_2.b_2, onEvent: (Any?) -> Unit) =
            (binding.b().handlers["com.zhl.carerobot/robot_ws_events"] as d_2.d_3).a(null, object : d_2.b_2 {
                override fun success(event: Any?) = onEvent(event)
            })

        fun native(binding: a_2.b_2) = binding.b().handlers["com.zhl.carerobot/native"] as k_2.c_2

        fun call(native: k_2.c_2, method: String, arguments: Map<String, Any?>?): String {
            var answer = "no answer"
            native.onMethodCall(j_2(method, arguments), object : k_2.d_2 {
                override fun success(value: Any?) { answer = "$value" }
                override fun error(code: String, message: String?, details: Any?) { answer = "error $code: $message" }
                override fun notImplemented() { answer = "not implemented" }
            })
            return answer
        }

        /** As the engine's codec hands them: maps, lists, Int. */
        private fun plain(value: Any?): Any? = when (value) {
            is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
            is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
            JSONObject.NULL -> null
            else -> value
        }

        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            exitProcess(if (JUnitCore.runClasses(ExampleHost::class.java).wasSuccessful()) 0 else 1)
        }
    }
}
