package robot

import android.util.Log
import com.google.gson.Gson
import com.koushikdutta.async.http.i_2
import l2.b_2
import l2.c_2
import l2.e_2

class RobotWebSocketServer private constructor() {
    data class CommandPayload(
        val command: Int,
        val text: String,
        var type: Int = 0
    )

    companion object {
        @Volatile
        private var instance: RobotWebSocketServer? = null

        fun getInstance(): RobotWebSocketServer {
            return instance ?: synchronized(this) {
                instance ?: RobotWebSocketServer().also { instance = it }
            }
        }
    }

    private val server = b_2()
    private val clients = mutableListOf<i_2>()
    private val pendingMessages = mutableListOf<CommandPayload>()
    private val gson = Gson()

    private var port = 8887
    private var running = false
    private var callback: ((Int, String) -> Unit)? = null

    private fun dispatchMessage(message: String?) {
        if (message.isNullOrBlank()) return
        try {
            val payload = gson.fromJson(message, CommandPayload::class.java)
            callback?.invoke(payload.command, payload.text)
        } catch (error: Exception) {
            Log.e("RobotWebSocket", "parse message failed: $message", error)
        }
    }

    private fun handleIndexRequest(request: c_2, response: e_2) {
        response.c("WebSocket server is running!")
    }

    private fun handleMessage(message: String?) {
        dispatchMessage(message)
    }

    private fun handleDisconnect(client: i_2, e: Exception?) {
        clients.remove(client)
    }

    private fun handleConnect(client: i_2, request: c_2) {
        clients.add(client)
        client.c("Welcome! You are connected to the server.")
        flushPendingMessages()
        client.f { message -> handleMessage(message) }
        client.q { error -> handleDisconnect(client, error) }
    }

    private fun flushPendingMessages() {
        if (pendingMessages.isEmpty()) return
        val messages = pendingMessages.map { gson.toJson(it) }
        pendingMessages.clear()
        for (msg in messages) {
            for (client in clients) {
                client.c(msg)
            }
        }
    }

    fun getClientCount(): Int = clients.size

    fun isRunning(): Boolean = running

    fun sendCommand(command: Int, text: String) {
        val payload = CommandPayload(command = command, text = text, type = 0)
        if (clients.isEmpty()) {
            // No client yet: queue it, keeping only the latest payload per command
            pendingMessages.removeAll { it.command == payload.command }
            pendingMessages.add(payload)
            return
        }
        val message = gson.toJson(payload)
        for (client in clients) {
            client.c(message)
        }
    }

    fun start(port: Int, callback: (Int, String) -> Unit): Boolean {
        if (running) return true
        this.port = port
        this.callback = callback
        server.i("/chat") { client, request -> handleConnect(client, request) }
        server.f("/") { request, response -> handleIndexRequest(request, response) }
        server.n(port)
        running = true
        Log.i("RobotWebSocket", "started on port $port path /chat")
        return true
    }

    fun stop() {
        for (client in clients) {
            client.close()
        }
        clients.clear()
        server.u()
        running = false
        callback = null
        Log.i("RobotWebSocket", "stopped")
    }
}
