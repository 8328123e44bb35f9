/*
 * Queues each command and submits a kind-11 TaskRunnable to executor for it; those tasks share
 * queue and running to run queued commands one at a time.
 */
package concurrency

import app.dispatch.TaskRunnable

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/** Runs queued tasks one at a time on executor. */
class SerialExecutor(val executor: Executor) : Executor {
    val queue = ConcurrentLinkedQueue<Runnable>()
    val running = AtomicBoolean(false)

    override fun execute(command: Runnable) {
        queue.add(command)
        executor.execute(TaskRunnable(this, 11))
    }
}
