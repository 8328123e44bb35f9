// Stand-in for media3's DefaultBandwidthMeter, whose fields TaskRunnable reads and sets directly.
package androidx.media3.exoplayer.upstream

import android.content.Context

import androidx.media3.common.C

import java.util.concurrent.CopyOnWriteArrayList

class DefaultBandwidthMeter(@JvmField val context: Context?) {
    class SlidingPercentile {
        val samples = ArrayList<Long>()
        var sortOrder = -1
        var nextIndex = 0
        var totalWeight = 0
    }

    fun interface SampleListener {
        fun onBandwidthSample(elapsedMs: Int, bytes: Long, bitrateEstimate: Long)
    }

    @JvmField var resetOnNetworkTypeChange = true
    @JvmField val slidingPercentile = SlidingPercentile()
    @JvmField var streamCount = 0
    @JvmField var sampleStartTimeMs = 0L
    @JvmField var sampleBytesTransferred = 0L
    @JvmField var totalElapsedTimeMs = 0L
    @JvmField var totalBytesTransferred = 0L
    @JvmField var networkType = C.NETWORK_TYPE_UNKNOWN
    @JvmField var country: String? = null
    @JvmField var bitrateEstimate = getInitialBitrateEstimateForNetworkType(networkType)
    val listeners = CopyOnWriteArrayList<SampleListener>()

    /** The initial bitrate estimate for networkType, in bits per second. */
    fun getInitialBitrateEstimateForNetworkType(networkType: Int): Long = when (networkType) {
        C.NETWORK_TYPE_2G -> 100_000L
        C.NETWORK_TYPE_3G -> 1_000_000L
        C.NETWORK_TYPE_4G -> 4_000_000L
        C.NETWORK_TYPE_WIFI -> 6_000_000L
        C.NETWORK_TYPE_5G_NSA, C.NETWORK_TYPE_5G_SA, C.NETWORK_TYPE_ETHERNET -> 10_000_000L
        else -> 1_000_000L
    }

    /** Reports a bandwidth sample to the listeners. */
    fun maybeNotifyBandwidthSample(elapsedMs: Int, bytes: Long, bitrateEstimate: Long) {
        listeners.forEach { it.onBandwidthSample(elapsedMs, bytes, bitrateEstimate) }
    }

    fun getBitrateEstimate(): Long = synchronized(this) { bitrateEstimate }

    companion object {
        /** The singleton instance, once made. */
        @JvmField
        var singletonInstance: DefaultBandwidthMeter? = null

        @JvmStatic
        @Synchronized
        fun getSingletonInstance(context: Context): DefaultBandwidthMeter =
            singletonInstance ?: DefaultBandwidthMeter(context.applicationContext).also { singletonInstance = it }
    }
}
