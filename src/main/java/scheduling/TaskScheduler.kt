package scheduling

import java.util.concurrent.Executor

/** Runs each task on its Executor. */
class TaskScheduler(private val executor: Executor) {
    fun schedule(task: Runnable) {
        executor.execute(task)
    }
}
