package messaging

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

import shared.DataHolder

/** A channel's codec: turns a message into bytes for the messenger and back. */
class MessageCodec {
    fun encode(message: Any?): ByteArray {
        val bytes = ByteArrayOutputStream()
        ObjectOutputStream(bytes).use { it.writeObject(message) }
        return bytes.toByteArray()
    }

    fun decode(bytes: ByteArray): Any? = ObjectInputStream(ByteArrayInputStream(bytes)).use { it.readObject() }
}

/** Delivers a held reply to its callback. */
class ReplyTask(private val callback: DataHolder.Reply, private val reply: Any?) {
    fun deliver() {
        callback.reply(reply)
    }
}
