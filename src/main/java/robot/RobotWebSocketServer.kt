/*
 * Runs one process-wide WebSocket server on AsyncHttpServer, with sockets at "/chat" and a
 * plain-text status page at "/". Incoming text frames are parsed as JSON CommandPayload and passed
 * to the callback given to start. sendCommand serializes a payload and broadcasts it to every
 * connected client. With no clients, it queues one payload per command number instead, and the
 * queue is flushed to all clients when the next client connects. stop closes the clients and
 * clears the callback but leaves the queue intact.
 */
package robot

import android.util.Log
import com.google.gson.Gson
import com.koushikdutta.async.http.WebSocket
import com.koushikdutta.async.http.server.AsyncHttpServer
import com.koushikdutta.async.http.server.AsyncHttpServerRequest
import com.koushikdutta.async.http.server.AsyncHttpServerResponse
import java.util.concurrent.CopyOnWriteArrayList

class RobotWebSocketServer private constructor() {
    /**
     * Serves as the JSON shape in both directions; outgoing payloads always carry type 0, and the
     * type of incoming payloads is ignored.
     */
    data class CommandPayload(
        val command: Int,
        val text: String,
        var type: Int = 0
    )

    companion object {
        @Volatile
        private var instance: RobotWebSocketServer? = null

        fun getInstance(): RobotWebSocketServer {
            // Double-checked locking: the @Volatile field makes the unsynchronized first read see
            // a fully built instance.
            return instance ?: synchronized(this) {
                instance ?: RobotWebSocketServer().also { instance = it }
            }
        }
    }

    private val server = AsyncHttpServer()
    private val clients = CopyOnWriteArrayList<WebSocket>()
    private val pendingMessages = mutableListOf<CommandPayload>()
    private val gson = Gson()

    private var port = 8887
    private var running = false
    private var callback: ((Int, String) -> Unit)? = null

    private fun dispatchMessage(message: String?) {
        if (message.isNullOrBlank()) return
        try {
            // Malformed JSON throws, is logged, and the message is dropped without invoking the
            // callback.
            val payload = gson.fromJson(message, CommandPayload::class.java)
            callback?.invoke(payload.command, payload.text)
        } catch (error: Exception) {
            Log.e("RobotWebSocket", "parse message failed: $message", error)
        }
    }

    private fun handleIndexRequest(request: AsyncHttpServerRequest, response: AsyncHttpServerResponse) {
        response.send("WebSocket server is running!")
    }

    private fun handleMessage(message: String?) {
        dispatchMessage(message)
    }

    private fun handleDisconnect(client: WebSocket, e: Exception?) {
        clients.remove(client)
    }

    @Synchronized
    private fun handleConnect(client: WebSocket, request: AsyncHttpServerRequest) {
        clients.add(client)
        // The greeting is plain text, not JSON, so clients must tolerate one non-command frame.
        client.send("Welcome! You are connected to the server.")
        // The client is added first, so it receives the queued payloads too. Holding the same lock
        // as sendCommand stops a concurrent send from queueing a payload that would then never be
        // flushed.
        flushPendingMessages()
        client.setStringCallback { message -> handleMessage(message) }
        client.setClosedCallback { error -> handleDisconnect(client, error) }
    }

    private fun flushPendingMessages() {
        if (pendingMessages.isEmpty()) return
        // Payloads are serialized and the queue cleared before sending, so each queued payload is
        // delivered only once.
        val messages = pendingMessages.map { gson.toJson(it) }
        pendingMessages.clear()
        for (msg in messages) {
            for (client in clients) {
                client.send(msg)
            }
        }
    }

    fun getClientCount(): Int = clients.size

    fun isRunning(): Boolean = running

    @Synchronized
    fun sendCommand(command: Int, text: String) {
        val payload = CommandPayload(command = command, text = text, type = 0)
        if (clients.isEmpty()) {
            // No client yet: queue it, keeping only the latest payload per command
            pendingMessages.removeAll { it.command == payload.command }
            // For example, queueing (1,"a"), (2,"b") and then (1,"c") leaves [(2,"b"), (1,"c")].
            pendingMessages.add(payload)
            return
        }
        val message = gson.toJson(payload)
        for (client in clients) {
            client.send(message)
        }
    }

    fun start(port: Int, callback: (Int, String) -> Unit): Boolean {
        // A repeat call returns true and keeps the earlier port and callback.
        if (running) return true
        this.port = port
        this.callback = callback
        server.websocket("/chat") { client, request -> handleConnect(client, request) }
        server.get("/") { request, response -> handleIndexRequest(request, response) }
        server.listen(port)
        running = true
        Log.i("RobotWebSocket", "started on port $port path /chat")
        return true
    }

    fun stop() {
        for (client in clients) {
            client.close()
        }
        // Pending messages are not cleared here, so they survive a restart.
        clients.clear()
        server.stop()
        running = false
        // Frames that arrive after stop reach no callback.
        callback = null
        Log.i("RobotWebSocket", "stopped")
    }
}
