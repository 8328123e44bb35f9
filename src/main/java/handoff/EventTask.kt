package handoff

import stream.CloseEvent
import stream.StreamPump

/** A task on a stream event, chosen by kind: 5 finishes target's stream without error, answering the close. */
class EventTask(val kind: Int, val target: Any?, val event: Any?) : Runnable {
    override fun run() {
        when (kind) {
            5 -> {
                val close = event as CloseEvent
                (target as StreamPump).finish(close.token, null, close.reply)
            }
        }
    }
}
