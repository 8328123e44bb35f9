// Stand-in for the Flutter engine (shrunk to f9.c_2): its Dart executor's messenger (c.e) and its plugin registry (d.b).
package f9

import java.util.concurrent.ConcurrentHashMap

class c_2 {
    val c = DartExecutor()
    val d = Plugins(this)

    class DartExecutor {
        val e = Messenger()
    }

    fun interface Plugin {
        fun onAttachedToEngine(engine: c_2)
    }

    /** The plugins by class; each is attached to the engine when added. */
    class Plugins(private val engine: c_2) {
        val b = HashMap<Class<*>, Any>()

        fun add(plugin: Plugin) {
            b[plugin.javaClass] = plugin
            plugin.onAttachedToEngine(engine)
        }
    }

    /** Routes a message on a channel name to the handler set for that name and returns its reply. */
    class Messenger {
        private val handlers = ConcurrentHashMap<String, (Any?) -> Any?>()

        fun setHandler(channel: String, handler: ((Any?) -> Any?)?) {
            if (handler == null) handlers.remove(channel) else handlers[channel] = handler
        }

        /** The reply, null when no handler is set for channel. */
        fun send(channel: String, message: Any?): Any? = handlers[channel]?.invoke(message)
    }
}
