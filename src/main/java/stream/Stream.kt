package stream

import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue

/** Copies source to sink until paused, closed or failed; events arrive on its inbox. */
class StreamPump(
    val source: Source?,
    val sink: Sink?,
    private val executor: Executor,
    val onClose: (StreamPump, StreamFailure) -> Unit,
) {
    val inbox = LinkedBlockingQueue<StreamEvent>()

    class Source(val input: InputStream) {
        /** The next bytes, empty when none are there yet or the stream has ended. */
        fun read(): ByteArray {
            val buffer = ByteArray(8192)
            val count = input.read(buffer)
            return if (count <= 0) ByteArray(0) else buffer.copyOf(count)
        }
    }

    class Sink(val output: OutputStream) {
        fun write(bytes: ByteArray) {
            output.write(bytes)
            output.flush()
        }
    }

    fun post(task: Runnable) {
        executor.execute(task)
    }

    /** Closes both ends and answers the close with its token and the error, null when none. */
    fun finish(token: Any?, error: Throwable?, reply: (Any?, Throwable?) -> Unit) {
        runCatching { source?.input?.close() }
        runCatching { sink?.output?.close() }
        reply(token, error)
    }
}

/** An event on a pump's inbox; a plain one is unknown to the pump. */
open class StreamEvent

class PauseEvent private constructor() : StreamEvent() {
    companion object {
        @JvmField
        val INSTANCE = PauseEvent()
    }
}

class ResumeEvent private constructor() : StreamEvent() {
    companion object {
        @JvmField
        val INSTANCE = ResumeEvent()
    }
}

class CloseEvent(val token: Any?, val reply: (Any?, Throwable?) -> Unit) : StreamEvent()

class ErrorEvent(val error: Throwable) : StreamEvent()

/** Why a pump stopped. */
class StreamFailure(val error: Throwable) : Exception(error)
