// Stand-in for Flutter's platform plugin: tells Dart on flutter/platform that the system chrome changed.
package io.flutter.plugin.platform

import io.flutter.embedding.engine.FlutterEngine

import io.flutter.plugin.common.MethodCall

class PlatformPlugin(private val messenger: FlutterEngine.Messenger) {
    fun systemChromeChanged(overlaysVisible: Boolean) {
        messenger.send("flutter/platform", MethodCall("SystemChrome.systemUIChange", listOf(overlaysVisible)))
    }
}
