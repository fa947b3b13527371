/*
 * Drives CarerobotPlugin through the handlers that ExampleHost registers, calling native methods
 * by name and comparing the string answers that ExampleHost.call renders: success values through a
 * string template, errors as "error code: message". Each test gets a fresh plugin whose brightness
 * settings attach preset to 102 in automatic mode, so the brightness numbers start from there. The
 * WebSocket test binds a real server on a free port and talks to it with AsyncHttpClient. After
 * every test, stopServer stops the shared server instance so a running server cannot leak into the
 * next test.
 */
package robot

import android.app.AppOpsManager
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.provider.Settings.System.*
import cn.jpush.android.api.JPushInterface
import com.koushikdutta.async.http.AsyncHttpClient
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import java.io.File
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class CarerobotPluginTest {
    private val plugin = CarerobotPlugin()
    /**
     * attach must run before native and listen, because the plugin registers its handlers in
     * onAttachedToEngine.
     */
    private val binding = ExampleHost.attach(plugin)
    private val native = ExampleHost.native(binding)
    private val context = RuntimeEnvironment.getApplication()

    /**
     * With no pairs the plugin receives an empty map, not null.
     */
    private fun call(method: String, vararg arguments: Pair<String, Any?>) = ExampleHost.call(native, method, mapOf(*arguments))

    @After
    fun stopServer() = RobotWebSocketServer.getInstance().stop()

    @Test
    fun jPush() {
        call("initJPush", "debug" to true)
        call("resumeJPush")
        // Blank and empty tags are given, but only "a" and "b" are expected back, so the plugin
        // drops them.
        call("setJPushTags", "tags" to listOf("a", " ", "", "b"))
        assertTrue(JPushInterface.debug && JPushInterface.initialized && JPushInterface.resumed)
        assertEquals(setOf("a", "b"), JPushInterface.tags)
    }

    @Test
    fun brightness() {
        // 102 is the value that attach wrote.
        assertEquals("102", call("getBrightness"))
        // 300 is above 255, so the stored value is expected to be clamped to 255 and the mode
        // switched to manual.
        assertEquals("true", call("setBrightness", "value" to 300))
        assertEquals(255, getInt(context.contentResolver, SCREEN_BRIGHTNESS))
        assertEquals(SCREEN_BRIGHTNESS_MODE_MANUAL, getInt(context.contentResolver, SCREEN_BRIGHTNESS_MODE))
        // 255 + (-40) = 215.
        assertEquals("true", call("adjustBrightness", "delta" to -40))
        assertEquals("215", call("getBrightness"))

        // With the setting cleared, getBrightness is expected to fall back to 128.
        putString(context.contentResolver, SCREEN_BRIGHTNESS, null)
        assertEquals("128", call("getBrightness"))
        // Denying the WRITE_SETTINGS app op makes canWriteSettings false and makes setBrightness
        // refuse.
        shadowOf(context.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.packageName, AppOpsManager.MODE_ERRORED)
        assertEquals("false", call("canWriteSettings"))
        assertEquals("false", call("setBrightness", "value" to 50))
    }

    @Test
    fun installApk() {
        // The temp file exists, so the install is accepted.
        assertEquals("true", call("installApk", "path" to File.createTempFile("update", ".apk").apply { deleteOnExit() }.path))
        val intent = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The APK is handed over as a content URI whose authority is the package name plus
        // ".fileprovider".
        assertEquals("${context.packageName}.fileprovider", intent.data!!.authority)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("false", call("installApk", "path" to " "))
        assertEquals("false", call("installApk", "path" to "/no/such.apk"))
        // Null confirms that the blank and missing paths started nothing, since the first intent
        // was already taken.
        assertNull(shadowOf(context).nextStartedActivity)
    }

    @Test
    fun unknownMethodAndCallAfterDetaching() {
        assertEquals("not implemented", call("nothing"))
        plugin.onDetachedFromEngine(binding)
        // The test still holds the handler after detaching, so the call reaches the plugin, which
        // now has no context.
        assertEquals("error NO_CONTEXT: Application context unavailable", call("getBrightness"))
    }

    @Test
    fun robotWebSocketServer() {
        // The socket picks a free port and closes before the server binds it.
        val port = ServerSocket(0).use { it.localPort }
        val (events, received) = LinkedBlockingQueue<Any?>() to LinkedBlockingQueue<String>()
        // the engine takes events on the main thread alone
        ExampleHost.listen(binding) { if (Looper.getMainLooper().isCurrentThread) events.add(it) }
        call("sendRobotCommand", "command" to 5, "text" to "old")
        // Both commands are sent before the server runs, but only "queued" arrives after the
        // welcome, so only the latest pending command is kept.
        call("sendRobotCommand", "command" to 5, "text" to "queued")
        assertEquals("true", call("startRobotWebSocketServer", "port" to port))
        assertEquals("WebSocket server is running!", URL("http://127.0.0.1:$port/").readText())

        // The typed null selects the overload that takes a protocol.
        val client = AsyncHttpClient.getDefaultInstance().websocket("ws://127.0.0.1:$port/chat", null as String?) { _, socket ->
            socket?.setStringCallback { received.add(it) }
        }.get(5, SECONDS)
        assertEquals("Welcome! You are connected to the server.", received.poll(5, SECONDS))
        assertEquals("""{"command":5,"text":"queued","type":0}""", received.poll(5, SECONDS))
        // The first event expected is the valid message, so malformed text must not produce one.
        client.send("not json")
        client.send("""{"command": 7, "text": "hello"}""")
        // Polls up to 50 times at 100 ms (about 5 s), idling the main looper so that posted events
        // get delivered.
        assertEquals(mapOf("command" to 7, "text" to "hello"), (1..50).firstNotNullOfOrNull { Thread.sleep(100); idleMainLooper(); events.poll() })
        assertEquals("1", call("getRobotWsConnectionCount"))
        call("sendRobotCommand", "command" to 6, "text" to "live")
        assertEquals("""{"command":6,"text":"live","type":0}""", received.poll(5, SECONDS))

        // stop replies success(null), rendered as "null".
        assertEquals("null", call("stopRobotWebSocketServer"))
        assertEquals("false", call("isRobotWebSocketRunning"))
    }
}
