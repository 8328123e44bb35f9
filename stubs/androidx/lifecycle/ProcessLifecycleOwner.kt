// Stand-in for androidx.lifecycle's process lifecycle owner, whose counters and flags TaskRunnable sets
// directly; its events are the real Lifecycle.Event.
package androidx.lifecycle

class ProcessLifecycleOwner {
    /** Records the events handed to it, in order. */
    class Registry {
        val events = ArrayList<Lifecycle.Event>()

        fun handleLifecycleEvent(event: Lifecycle.Event) {
            events.add(event)
        }
    }

    var startedCounter = 0
    var resumedCounter = 0
    var pauseSent = true
    var stopSent = true
    val registry = Registry()
}
