// Stand-in for the Flutter engine's channels and messenger: the engine hosts this plug-in and no registry
// reached here serves it. The host's part finds each channel's handler in the messenger.
package J2

/** Keeps each channel's handler under the channel's name; null removes it. */
class Messenger {
    val handlers = mutableMapOf<String, Any>()

    fun setHandler(channel: String, handler: Any?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }
}

/** A method call: a = the method's name, a(key) = one argument. */
class j_2(@JvmField val a: String, private val arguments: Map<String, Any?>?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> a(key: String) = arguments?.get(key) as T?
}

/** The method channel. */
class k_2(private val messenger: Messenger, private val name: String) {
    fun e(handler: c_2?) = messenger.setHandler(name, handler)

    interface c_2 {
        fun onMethodCall(call: j_2, result: d_2)
    }

    interface d_2 {
        fun success(value: Any?)

        fun error(code: String, message: String?, details: Any?)

        fun notImplemented()
    }
}

/** The event channel; b_2 = the sink, d_3 = the stream handler (a = listen, c = cancel). */
class d_2(private val messenger: Messenger, private val name: String) {
    fun d(handler: d_3?) = messenger.setHandler(name, handler)

    interface b_2 {
        fun success(event: Any?)
    }

    interface d_3 {
        fun a(arguments: Any?, events: b_2?)

        fun c(arguments: Any?)
    }
}
