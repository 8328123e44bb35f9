// Stand-in for Flutter's platform plugin (shrunk to s): tells Dart on flutter/platform that the system chrome changed.
package io.flutter.plugin.platform

import io.flutter.embedding.engine.FlutterEngine

import io.flutter.plugin.common.MethodCall

class s(private val messenger: FlutterEngine.Messenger) {
    fun d(overlaysVisible: Boolean) {
        messenger.send("flutter/platform", MethodCall("SystemChrome.systemUIChange", listOf(overlaysVisible)))
    }
}
