package com.lorlevel.viewer

import android.app.Activity
import android.os.Bundle

import io.flutter.embedding.engine.FlutterEngine

import io.flutter.plugins.videoplayer.VideoPlayerPlugin

/** The app's activity: its Flutter engine, with the video_player plugin and the diagnostics channel. */
class MainActivity : Activity() {
    val engine = FlutterEngine()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // As the generated plugin registrant does.
        engine.plugins.add(VideoPlayerPlugin())
        PlaybackDiagnosticsBridge.register(engine, this)
    }
}
