// Stand-in for a Flutter MethodChannel (shrunk to p9.q_2): method calls arrive on the messenger as q_2.Call.
package p9

import f9.c_2

class q_2(private val messenger: c_2.Messenger, private val name: String) {
    /** A call of method a with arguments, a Map when they are named. */
    class Call(val a: String, val arguments: Any?) {
        @Suppress("UNCHECKED_CAST")
        fun <T> a(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
    }

    /** c answers with value (the reply is listOf(value)); a answers not implemented (the reply is null). */
    class Result(private val reply: (Any?) -> Unit) {
        fun c(value: Any?) = reply(listOf(value))

        fun a() = reply(null)
    }

    fun b(handler: (Call, Result) -> Unit) {
        messenger.setHandler(name) { message ->
            var answer: Any? = null
            handler(message as Call, Result { answer = it })
            answer
        }
    }
}
