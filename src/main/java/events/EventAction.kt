package events

import media.EventDispatcher

/** A player event for each listener of an EventDispatcher, chosen by kind: 14 tells it event 14. */
class EventAction(val kind: Int) : EventDispatcher.Event {
    fun interface Listener {
        fun onEvent(event: Int)
    }

    override fun invoke(listener: Any) {
        when (kind) {
            14 -> (listener as Listener).onEvent(kind)
        }
    }
}
