// Stand-in for media3's ExoPlayer and DecoderCounters: no media plays here, whoever plays sets the state.
package androidx.media3.exoplayer

import analytics.AnalyticsCollector

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackParameters

class ExoPlayer {
    var videoDecoderCounters: DecoderCounters? = null
    var audioDecoderCounters: DecoderCounters? = null
    var totalBufferedDuration = 0L
    var currentLiveOffset = C.TIME_UNSET
    var currentMediaItem: MediaItem? = null
    var videoFormat: Format? = null
    var audioFormat: Format? = null
    var volume = 1f
    var playbackParameters: PlaybackParameters = PlaybackParameters.DEFAULT
    val analyticsCollector = AnalyticsCollector()
}

class DecoderCounters {
    @JvmField var decoderInitCount = 0
    @JvmField var skippedOutputBufferCount = 0
    @JvmField var renderedOutputBufferCount = 0
    @JvmField var droppedBufferCount = 0
    @JvmField var maxConsecutiveDroppedBufferCount = 0
    @JvmField var droppedToKeyframeCount = 0
    @JvmField var totalVideoFrameProcessingOffsetUs = 0L
    @JvmField var videoFrameProcessingOffsetCount = 0

    /** Takes the lock that the renderer updates the counts under, so the reader sees its latest. */
    fun ensureUpdated() = synchronized(this) {}
}
