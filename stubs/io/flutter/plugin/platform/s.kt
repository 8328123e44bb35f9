// Stand-in for Flutter's platform plugin (shrunk to s): tells Dart on flutter/platform that the system chrome changed.
package io.flutter.plugin.platform

import f9.c_2

import p9.q_2

class s(private val messenger: c_2.Messenger) {
    fun d(overlaysVisible: Boolean) {
        messenger.send("flutter/platform", q_2.Call("SystemChrome.systemUIChange", listOf(overlaysVisible)))
    }
}
