// Stand-in for a Flutter MethodChannel: method calls arrive on the messenger as MethodCall.
package io.flutter.plugin.common

import io.flutter.embedding.engine.FlutterEngine

/** A call of method with arguments, a Map when they are named. */
class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}

class MethodChannel(private val messenger: FlutterEngine.Messenger, private val name: String) {
    /** success answers with value (the reply is listOf(value)); notImplemented answers with a null reply. */
    class Result(private val reply: (Any?) -> Unit) {
        fun success(value: Any?) = reply(listOf(value))

        fun notImplemented() = reply(null)
    }

    fun setMethodCallHandler(handler: (MethodCall, Result) -> Unit) {
        messenger.setHandler(name) { message ->
            var answer: Any? = null
            handler(message as MethodCall, Result { answer = it })
            answer
        }
    }
}
