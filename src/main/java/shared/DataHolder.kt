package shared

import android.graphics.Typeface

import app.dispatch.TaskRunnable

import io.flutter.embedding.engine.FlutterEngine

import java.nio.ByteBuffer
import java.util.concurrent.Executor

import messaging.MessageCodec
import messaging.ReplyTask

import scheduling.TaskScheduler

/**
 * One holder for three uses: an emoji metadata repo (a typeface and its metadata), a message
 * channel on a messenger, and a task with the scheduler that runs it.
 */
class DataHolder private constructor(
    val typeface: Typeface?,
    val metadata: ByteBuffer?,
    val messenger: FlutterEngine.Messenger?,
    val channelName: String?,
    val codec: MessageCodec?,
    private val taskQueue: Executor?,
    val scheduler: TaskScheduler?,
    val task: Runnable?,
) {
    fun interface Reply {
        fun reply(value: Any?)
    }

    constructor(typeface: Typeface, metadata: ByteBuffer) :
        this(typeface, metadata, null, null, null, null, null, null)

    /** A message channel; with no taskQueue, replies are delivered on the sending thread. */
    constructor(messenger: FlutterEngine.Messenger, channelName: String, codec: MessageCodec, taskQueue: Executor?) :
        this(null, null, messenger, channelName, codec, taskQueue, null, null)

    constructor(scheduler: TaskScheduler, task: Runnable) :
        this(null, null, null, null, null, null, scheduler, task)

    /** Sends message encoded on the channel and hands the decoded reply to reply. */
    fun send(message: Any?, reply: Reply) {
        val answer = (messenger!!.send(channelName!!, codec!!.encode(message)) as ByteArray?)?.let { codec.decode(it) }
        val delivery = ReplyTask(reply, answer)
        if (taskQueue == null) {
            delivery.deliver()
        } else {
            taskQueue.execute(TaskRunnable(delivery, 13))
        }
    }
}
