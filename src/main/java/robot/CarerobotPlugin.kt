package robot

import F2.a_2
import J2.d_2
import J2.j_2
import J2.k_2
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import cn.jpush.android.api.JPushInterface
import java.io.File

class CarerobotPlugin : a_2, k_2.c_2 {
    private lateinit var channel: k_2
    private lateinit var eventChannel: d_2

    private var context: Context? = null
    private var sink: d_2.b_2? = null

    override fun onAttachedToEngine(binding: a_2.b_2) {
        context = binding.a()
        channel = k_2(binding.b(), "com.zhl.carerobot/native")
        channel.e(this)

        eventChannel = d_2(binding.b(), "com.zhl.carerobot/robot_ws_events")
        eventChannel.d(object : d_2.d_3 {
            override fun a(arguments: Any?, events: d_2.b_2?) {
                sink = events
            }

            override fun c(arguments: Any?) {
                sink = null
            }
        })
    }

    override fun onDetachedFromEngine(binding: a_2.b_2) {
        channel.e(null)
        eventChannel.d(null)
        sink = null
        context = null
        RobotWebSocketServer.getInstance().stop()
    }

    override fun onMethodCall(call: j_2, result: k_2.d_2) {
        val context = context
        if (context == null) {
            result.error("NO_CONTEXT", "Application context unavailable", null)
            return
        }

        when (call.a) {
            "initJPush" -> {
                JPushInterface.setDebugMode(call.a<Boolean>("debug") ?: false)
                JPushInterface.init(context)
                result.success(null)
            }
            "resumeJPush" -> {
                JPushInterface.resumePush(context)
                result.success(null)
            }
            "setJPushTags" -> {
                val tags = call.a<List<String>>("tags") ?: emptyList()
                JPushInterface.setTags(context, 1, HashSet(tags.filterNot { it.isBlank() }))
                result.success(null)
            }
            "installApk" -> {
                val path = call.a<String>("path")
                result.success(if (path.isNullOrBlank()) false else installApk(context, path))
            }
            "canWriteSettings" -> result.success(Settings.System.canWrite(context))
            "getBrightness" -> result.success(readBrightness(context))
            "setBrightness" -> {
                val value = call.a<Int>("value") ?: 128
                result.success(writeBrightness(context, value))
            }
            "adjustBrightness" -> {
                val delta = call.a<Int>("delta") ?: 0
                result.success(writeBrightness(context, readBrightness(context) + delta))
            }
            "startRobotWebSocketServer" -> {
                val port = call.a<Int>("port") ?: 8887
                result.success(
                    RobotWebSocketServer.getInstance().start(port) { command, text ->
                        Handler(Looper.getMainLooper()).post {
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
                val command = call.a<Int>("command") ?: 0
                val text = call.a<String>("text") ?: ""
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
            context.startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun readBrightness(context: Context): Int {
        return try {
            Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
        } catch (_: Exception) {
            128
        }
    }

    private fun writeBrightness(context: Context, brightness: Int): Boolean {
        if (!Settings.System.canWrite(context)) return false
        return try {
            val contentResolver = context.contentResolver
            val mode = Settings.System.getInt(
                contentResolver,
                Settings.System.SCREEN_BRIGHTNESS_MODE
            )
            if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                Settings.System.putInt(
                    contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
                )
            }
            Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, brightness.coerceIn(0, 255))
            contentResolver.notifyChange(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), null)
            true
        } catch (_: Exception) {
            false
        }
    }
}
