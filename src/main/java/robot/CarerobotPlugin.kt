/*
 * Bridges a Flutter method channel to Android services: push setup through JPushInterface, APK
 * installation through an ACTION_VIEW intent, the system screen brightness setting, and the shared
 * RobotWebSocketServer singleton. onMethodCall dispatches on the method name and answers each call
 * once through result. Commands that WebSocket clients send are posted to the main looper and
 * forwarded to Dart as maps with "command" and "text" keys through the event channel sink. That
 * sink exists only while Dart listens. Detaching clears the context and sink and stops the shared
 * server.
 */
package robot

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import cn.jpush.android.api.JPushInterface
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

class CarerobotPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var eventChannel: EventChannel

    /**
     * Set on attach and cleared on detach; while it is null, every method call fails with
     * NO_CONTEXT.
     */
    private var context: Context? = null
    /**
     * Non-null only between onListen and onCancel; server events that arrive while it is null are
     * dropped silently.
     */
    private var sink: EventChannel.EventSink? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "com.zhl.carerobot/native")
        channel.setMethodCallHandler(this)

        eventChannel = EventChannel(binding.binaryMessenger, "com.zhl.carerobot/robot_ws_events")
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                sink = events
            }

            override fun onCancel(arguments: Any?) {
                sink = null
            }
        })
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        sink = null
        context = null
        RobotWebSocketServer.getInstance().stop()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // The local copy keeps the smart cast valid for the whole call, even if detach clears the
        // field meanwhile.
        val context = context
        if (context == null) {
            result.error("NO_CONTEXT", "Application context unavailable", null)
            return
        }

        when (call.method) {
            "initJPush" -> {
                JPushInterface.setDebugMode(call.argument<Boolean>("debug") ?: false)
                JPushInterface.init(context)
                result.success(null)
            }
            "resumeJPush" -> {
                JPushInterface.resumePush(context)
                result.success(null)
            }
            "setJPushTags" -> {
                val tags = call.argument<List<String>>("tags") ?: emptyList()
                // Blank entries are removed and duplicates collapse in the HashSet, so ["a", " ",
                // "a"] becomes {"a"}.
                JPushInterface.setTags(context, 1, HashSet(tags.filterNot { it.isBlank() }))
                result.success(null)
            }
            "installApk" -> {
                val path = call.argument<String>("path")
                // A null or blank path returns false without touching the file system.
                result.success(if (path.isNullOrBlank()) false else installApk(context, path))
            }
            "canWriteSettings" -> result.success(Settings.System.canWrite(context))
            "getBrightness" -> result.success(readBrightness(context))
            "setBrightness" -> {
                // A missing value defaults to 128; writeBrightness clamps the value, so 300 is
                // stored as 255.
                val value = call.argument<Int>("value") ?: 128
                result.success(writeBrightness(context, value))
            }
            "adjustBrightness" -> {
                val delta = call.argument<Int>("delta") ?: 0
                // The change is relative to the current setting: a current value of 250 with a
                // delta of 20 gives 270, which is clamped to 255. If the read fails, the base is
                // 128.
                result.success(writeBrightness(context, readBrightness(context) + delta))
            }
            "startRobotWebSocketServer" -> {
                // start also returns true when the server is already running, and then the new
                // port and callback are ignored.
                val port = call.argument<Int>("port") ?: 8887
                result.success(
                    RobotWebSocketServer.getInstance().start(port) { command, text ->
                        Handler(Looper.getMainLooper()).post {
                            // sink is read when the posted block runs, so events that land after
                            // onCancel are lost.
                            sink?.success(
                                mapOf(
                                    "command" to command,
                                    "text" to text
                                )
                            )
                        }
                    }
                )
            }
            "sendRobotCommand" -> {
                val command = call.argument<Int>("command") ?: 0
                val text = call.argument<String>("text") ?: ""
                // With no client connected, the server queues the command, and the reply is true
                // either way.
                RobotWebSocketServer.getInstance().sendCommand(command, text)
                result.success(true)
            }
            "isRobotWebSocketRunning" -> result.success(RobotWebSocketServer.getInstance().isRunning())
            "stopRobotWebSocketServer" -> {
                RobotWebSocketServer.getInstance().stop()
                result.success(null)
            }
            "getRobotWsConnectionCount" -> result.success(RobotWebSocketServer.getInstance().getClientCount())
            else -> result.notImplemented()
        }
    }

    private fun installApk(context: Context, path: String): Boolean {
        return try {
            val file = File(path)
            if (!file.exists()) return false
            val intent = Intent(Intent.ACTION_VIEW)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            val apkUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.flags = intent.flags or Intent.FLAG_GRANT_READ_URI_PERMISSION
                FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            } else {
                Uri.fromFile(file)
            }
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
            // The context is the application context, so FLAG_ACTIVITY_NEW_TASK is required. Any
            // failure, such as a missing provider or no matching activity, makes the method return
            // false.
            context.startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Returns 128 when the setting cannot be read.
     */
    private fun readBrightness(context: Context): Int {
        return try {
            Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
        } catch (_: Exception) {
            128
        }
    }

    private fun writeBrightness(context: Context, brightness: Int): Boolean {
        // Without the WRITE_SETTINGS grant, the method returns false before changing anything.
        if (!Settings.System.canWrite(context)) return false
        return try {
            val contentResolver = context.contentResolver
            val mode = Settings.System.getInt(
                contentResolver,
                Settings.System.SCREEN_BRIGHTNESS_MODE
            )
            // Automatic mode is switched to manual so the value written next takes effect; the
            // switch is not undone afterwards.
            if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                Settings.System.putInt(
                    contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
                )
            }
            Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, brightness.coerceIn(0, 255))
            // Notifies observers of the brightness URI that the value has changed.
            contentResolver.notifyChange(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), null)
            true
        } catch (_: Exception) {
            false
        }
    }
}
