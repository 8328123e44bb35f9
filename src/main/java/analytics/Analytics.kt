package analytics

import android.os.SystemClock

import media.EventDispatcher

/** Sends analytics events, each with its time and flag, to its listeners. */
class AnalyticsCollector {
    fun interface Listener {
        fun onPlayerReleased(eventTime: Long)
    }

    val listeners = EventDispatcher()

    fun currentEventTime(): Long = SystemClock.elapsedRealtime()

    fun sendEvent(eventTime: Long, flag: Int, event: EventCallback) {
        listeners.send(flag, event)
    }
}

/** An analytics event for one listener, chosen by kind: 1 tells it the player was released. */
class EventCallback(val eventTime: Long, val kind: Int) : EventDispatcher.Event {
    override fun invoke(listener: Any) {
        when (kind) {
            1 -> (listener as AnalyticsCollector.Listener).onPlayerReleased(eventTime)
        }
    }
}
