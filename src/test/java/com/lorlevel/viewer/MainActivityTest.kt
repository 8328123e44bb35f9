/*
 * Robolectric tests that drive MainActivity's Flutter engine as Dart would. They create players
 * over the video_player channel, set decoder counters, formats, telemetry, bandwidth and audio
 * devices, then read the map that the lorlevel/playback_diagnostics channel answers with. Each
 * test starts from a fresh activity built in start, so players and the reported route depend only
 * on calls made within that test.
 */
package com.lorlevel.viewer

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager

import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackParameters
import androidx.media3.exoplayer.DecoderCounters
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter

import app.dispatch.TaskRunnable

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugins.videoplayer.KerudhamInstrumentation
import io.flutter.plugins.videoplayer.VideoPlayerPlugin

import java.time.Duration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity
    private lateinit var audio: AudioManager

    @Before
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    // Plays the Dart side: creates a player through the plugin's channel and gives back its ExoPlayer.
    private fun createPlayer(): ExoPlayer {
        // The create reply is a List whose first element is the new player's id, which exoPlayer
        // then looks up on the registered plugin.
        val id = (activity.engine.dartExecutor.binaryMessenger.send(VideoPlayerPlugin.CHANNEL, MethodCall("create", null)) as List<*>)[0] as Long
        return (activity.engine.plugins.byClass[VideoPlayerPlugin::class.java] as VideoPlayerPlugin).exoPlayer(id)!!
    }

    @Suppress("UNCHECKED_CAST")
    private fun read(arguments: Map<String, Any>? = null, engine: FlutterEngine = activity.engine): Map<String, Any?> =
        (engine.dartExecutor.binaryMessenger.send("lorlevel/playback_diagnostics", MethodCall("read", arguments)) as List<*>)[0] as Map<String, Any?>

    private fun route(vararg types: Int): Any? {
        // Each given type becomes one output device, replacing the previous list before audioRoute
        // is read.
        shadowOf(audio).setOutputDevices(types.map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() })
        return read()["audioRoute"]
    }

    @Test
    fun startsAndReadsThePlayersDiagnostics() {
        val player = createPlayer()
        player.videoDecoderCounters = DecoderCounters().apply {
            droppedBufferCount = 3
            renderedOutputBufferCount = 120
            totalVideoFrameProcessingOffsetUs = 50_000L
            videoFrameProcessingOffsetCount = 4
        }
        player.videoFormat = Format.Builder().setSampleMimeType("video/avc").setWidth(1280).setHeight(720)
            .setAverageBitrate(900_000).setFrameRate(30f).build()
        player.audioFormat = Format.Builder().setSampleMimeType("audio/mp4a-latm").setChannelCount(2).setSampleRate(48_000).build()
        player.currentLiveOffset = 4_000L
        player.currentMediaItem = MediaItem.Builder().setUri("https://example.invalid/live.m3u8")
            .setLiveConfiguration(MediaItem.LiveConfiguration.Builder().setTargetOffsetMs(3_000L).build()).build()
        player.volume = 0.5f
        player.playbackParameters = PlaybackParameters(1.5f)
        KerudhamInstrumentation.recordAudio(1_000_000L)
        KerudhamInstrumentation.recordSink(1_040_000L)
        KerudhamInstrumentation.recordRenderer(990_000L)
        DefaultBandwidthMeter.getSingletonInstance(activity).bitrateEstimate = 2_500_999L
        shadowOf(audio).setOutputDevices(listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()))

        // The expected values follow from the inputs above: frameOffsetUs is 50_000 / 4 = 12_500,
        // sinkLagUs is 1_040_000 - 1_000_000 = 40_000, and speakerOffsetUs is 990_000 - 1_000_000
        // = -10_000.
        val result = read(mapOf("playerId" to 0, "analytics" to true))
        println("read: $result")

        assertEquals(true, result["available"])
        assertEquals(3, result["droppedFrames"])
        assertEquals(120, result["renderedFrames"])
        assertEquals(12_500, result["frameOffsetUs"])
        assertEquals(720, result["renderedHeight"])
        assertEquals(900_000, result["renderedBitrate"])
        assertEquals(4_000L, result["liveOffsetMs"])
        assertEquals(3_000L, result["liveTargetOffsetMs"])
        assertEquals(40_000L, result["sinkLagUs"])
        assertEquals(-10_000L, result["speakerOffsetUs"])
        assertEquals(2, result["audioChannels"])
        assertEquals(0.5f, result["playerVolume"])
        assertEquals(1.5f, result["playbackSpeed"])
        assertEquals("wired", result["audioRoute"])
        // The estimate of 2_500_999 bps is expected as 2500 kbps, so the fraction is dropped
        // rather than rounded up.
        assertEquals(2500L, result["bandwidthKbps"])
        assertEquals(true, result["analyticsAttached"])

        // The next read expects playerReleasedAtMs, which PlaybackAnalytics.fill adds only once
        // onPlayerReleased has stored a time.
        TaskRunnable(player.analyticsCollector, 3).run()
        assertEquals(true, read(mapOf("analytics" to true)).containsKey("playerReleasedAtMs"))
    }

    @Test
    fun readsGiveTheirReasonWhenThereIsNoPlayer() {
        val bare = FlutterEngine()
        PlaybackDiagnosticsBridge.register(bare, activity)
        // The bare engine has no VideoPlayerPlugin, so it reads a different reason than the
        // activity's engine, which has the plugin but no player yet.
        assertEquals("plugin-not-registered", read(engine = bare)["reason"])
        assertEquals("no-players-yet", read()["reason"])
        // A method other than read is expected to get a null reply.
        assertNull(activity.engine.dartExecutor.binaryMessenger.send("lorlevel/playback_diagnostics", MethodCall("write", null)))

        createPlayer().volume = 0.25f
        createPlayer().volume = 0.75f
        assertEquals(0.75f, read(mapOf("playerId" to 1))["playerVolume"])
        // No player has id 9, and the read is expected to fall back to the first player created,
        // whose volume is 0.25.
        assertEquals(0.25f, read(mapOf("playerId" to 9))["playerVolume"])
    }

    @Test
    fun unsetFormatValuesAreLeftOutAndTheBitrateFallsBack() {
        val player = createPlayer()
        player.videoFormat = Format.Builder().setPeakBitrate(700_000).build()
        player.videoDecoderCounters = DecoderCounters()
        val result = read()
        assertNull(result["renderedHeight"])
        // With no average bitrate set, the peak bitrate of 700_000 is expected instead.
        assertEquals(700_000, result["renderedBitrate"])
        // Empty counters have a videoFrameProcessingOffsetCount of 0, and frameOffsetUs is
        // expected to be left out rather than divided by it.
        assertFalse(result.containsKey("frameOffsetUs"))
        player.videoFormat = Format.Builder().build()
        assertNull(read()["renderedBitrate"])
    }

    @Test
    fun theRouteIsTheHighestRankedDeviceUnlessALinkOverridesIt() {
        createPlayer()
        assertEquals("hdmi", route(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_HDMI))
        assertEquals("bluetooth_a2dp", route(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP))
        audio.isBluetoothA2dpOn = true
        // With the A2DP flag on, SCO and USB devices still read bluetooth_a2dp, yet USB with the
        // speaker reads usb on the next line.
        assertEquals("bluetooth_a2dp", route(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_USB_HEADSET))
        assertEquals("usb", route(AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER))
        audio.isBluetoothScoOn = true
        assertEquals("bluetooth_sco", route(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER))
        // Even with the SCO flag on, a BLE headset beside HDMI is expected to read bluetooth_le.
        assertEquals("bluetooth_le", route(AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_HDMI))
    }

    @Test
    fun telemetryIsReportedOnlyWhileFreshAndWithinItsWindows() {
        createPlayer()
        KerudhamInstrumentation.recordAudio(1_000_000L)
        KerudhamInstrumentation.recordSink(31_000_000L)
        KerudhamInstrumentation.recordRenderer(12_000_000L)
        var result = read()
        // The sink time is 30_000_000 µs past the audio time and the renderer 11_000_000 µs past
        // it, and both are expected to fall outside their windows.
        assertFalse(result.containsKey("sinkLagUs"))
        assertFalse(result.containsKey("speakerOffsetUs"))

        KerudhamInstrumentation.recordSink(1_200_000L)
        KerudhamInstrumentation.recordRenderer(900_000L)
        // Moving the clock 1.5 s ages these records, and the read below expects neither value even
        // though both offsets are now small.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1_500L))
        result = read()
        assertFalse(result.containsKey("sinkLagUs"))
        assertFalse(result.containsKey("speakerOffsetUs"))

        KerudhamInstrumentation.recordSink(900_000L)
        // Expected absent: the audio time is still the one recorded before the clock moved, and
        // this sink time is below it.
        assertFalse(read().containsKey("sinkLagUs"))
    }
}
