/*
 * Hosts CarerobotPlugin as the Flutter engine would, either as a Robolectric test or through main.
 * run reads stdin lines of the form "method {json}", turns the JSON into maps and lists, calls the
 * native handler and prints each answer, while events from the event channel are printed as they
 * arrive. The companion helpers are shared with CarerobotPluginTest: attach seeds the brightness
 * settings and attaches the plugin, listen and native look handlers up by channel name, and call
 * captures the reply as text.
 */
package robot

import android.provider.Settings.System.*
import io.flutter.embedding.engine.plugins.FlutterPlugin.*
import io.flutter.plugin.common.*
import io.flutter.plugin.common.MethodChannel.*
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

/** The Flutter engine's part, under Robolectric; reads lines `method {json arguments}`. */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    @Suppress("UNCHECKED_CAST")
    fun run() {
        // Sends android Log output, including the JPush logs, to stdout.
        ShadowLog.stream = System.out
        val plugin = CarerobotPlugin()
        val binding = attach(plugin)
        listen(binding) { println("event: $it") }
        val native = native(binding)
        System.`in`.bufferedReader().forEachLine { line ->
            val arguments = line.substringAfter(' ', "").trim()
            // Runs the main-thread work that is pending before each command, so events print
            // between answers.
            idleMainLooper()
            if (line.isNotBlank()) println(call(native, line.substringBefore(' '), if (arguments.isEmpty()) null else plain(JSONObject(arguments)) as Map<String, Any?>))
        }
        idleMainLooper()
        // The looper is idled once more so the last posted work runs before detaching.
        plugin.onDetachedFromEngine(binding)
    }

    companion object {
        fun attach(plugin: CarerobotPlugin): FlutterPluginBinding {
            val context = RuntimeEnvironment.getApplication()
            // Automatic mode and 102 give the tests a known starting point.
            putInt(context.contentResolver, SCREEN_BRIGHTNESS_MODE, SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
            putInt(context.contentResolver, SCREEN_BRIGHTNESS, 102)
            return FlutterPluginBinding(context, BinaryMessenger()).also { plugin.onAttachedToEngine(it) }
        }

        /**
         * The cast fails if no stream handler is registered under that name; onListen is invoked
         * directly with a sink that forwards each event.
         */
        fun listen(binding: FlutterPluginBinding, onEvent: (Any?) -> Unit) =
            (binding.binaryMessenger.handlers["com.zhl.carerobot/robot_ws_events"] as EventChannel.StreamHandler).onListen(null, object : EventChannel.EventSink {
                override fun success(event: Any?) = onEvent(event)
            })

        fun native(binding: FlutterPluginBinding) = binding.binaryMessenger.handlers["com.zhl.carerobot/native"] as MethodCallHandler

        fun call(native: MethodCallHandler, method: String, arguments: Map<String, Any?>?): String {
            // The answer stays "no answer" if the handler does not reply before returning.
            var answer = "no answer"
            native.onMethodCall(MethodCall(method, arguments), object : Result {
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
            // JSONObject.NULL becomes null; numbers stay as JSONObject parsed them, such as Int.
            JSONObject.NULL -> null
            else -> value
        }

        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            // The exit code is 0 when the run succeeds and 1 otherwise.
            exitProcess(if (JUnitCore.runClasses(ExampleHost::class.java).wasSuccessful()) 0 else 1)
        }
    }
}
