package jobs

import shared.DataHolder

/** A job on target, chosen by kind: 1 runs the holder's task. */
class JobTask(val target: Any?, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            1 -> (target as DataHolder).task!!.run()
        }
    }
}
