package media

import java.util.ArrayDeque
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A set of listeners. Events are queued with their flag (-1 for none) and flushed in order to the
 * listeners there were when each was queued; once released, no listener hears anything more.
 */
class EventDispatcher {
    fun interface Event {
        fun invoke(listener: Any)
    }

    private val listeners = CopyOnWriteArrayList<Any>()
    private val queued = ArrayDeque<Runnable>()

    /** The flags of the events flushed so far. */
    val flags = LinkedHashSet<Int>()

    @Volatile
    private var released = false

    fun add(listener: Any) {
        if (!released) {
            listeners.add(listener)
        }
    }

    @Synchronized
    fun queue(flag: Int, event: Event) {
        val receivers = listeners.toList()
        queued.add(Runnable {
            if (flag != -1) {
                flags.add(flag)
            }
            for (listener in receivers) {
                if (!released) {
                    event.invoke(listener)
                }
            }
        })
    }

    @Synchronized
    fun flush() {
        while (true) {
            (queued.poll() ?: return).run()
        }
    }

    fun send(flag: Int, event: Event) {
        queue(flag, event)
        flush()
    }

    @Synchronized
    fun release() {
        released = true
        listeners.clear()
        queued.clear()
    }
}
