// Stand-in for the Flutter engine: its Dart executor's messenger (dartExecutor.binaryMessenger) and its plugin registry (plugins).
package io.flutter.embedding.engine

import java.util.concurrent.ConcurrentHashMap

class FlutterEngine {
    val dartExecutor = DartExecutor()
    val plugins = Plugins(this)

    class DartExecutor {
        val binaryMessenger = Messenger()
    }

    fun interface Plugin {
        fun onAttachedToEngine(engine: FlutterEngine)
    }

    /** The plugins by class; each is attached to the engine when added. */
    class Plugins(private val engine: FlutterEngine) {
        val byClass = HashMap<Class<*>, Any>()

        fun add(plugin: Plugin) {
            byClass[plugin.javaClass] = plugin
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
