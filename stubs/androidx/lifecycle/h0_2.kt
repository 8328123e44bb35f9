// Stand-in for androidx.lifecycle's process lifecycle owner (shrunk to h0_2) and its events (m_2):
// a: started count, b: resumed count, c: pause sent, d: stop sent, f: its lifecycle registry.
package androidx.lifecycle

enum class m_2 { ON_CREATE, ON_START, ON_RESUME, ON_PAUSE, ON_STOP, ON_DESTROY }

class h0_2 {
    /** Records the events handed to it, in order. */
    class Registry {
        val events = ArrayList<m_2>()

        fun e(event: m_2) {
            events.add(event)
        }
    }

    var a = 0
    var b = 0
    var c = true
    var d = true
    val f = Registry()
}
