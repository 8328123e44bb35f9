package app.dispatch

import shared.DataHolder

import webview.RemovalCallback

/**
 * Turns a channel's reply into a result for target, chosen by kind: 12 hands a List reply of
 * size 1 or less as success and a longer one, [code, message, details], as an error to a
 * RemovalCallback; any other reply means the channel could not be reached.
 */
class CallbackAdapter(val target: Any?, val kind: Int) : DataHolder.Reply {
    override fun reply(value: Any?) {
        when (kind) {
            12 -> {
                val result = if (value !is List<*>) {
                    Result.failure(IllegalStateException("Unable to establish connection on channel."))
                } else if (value.size > 1) {
                    Result.failure(RuntimeException("${value[0]}: ${value[1]}"))
                } else {
                    Result.success(Unit)
                }
                (target as RemovalCallback).invoke(result)
            }
        }
    }
}
