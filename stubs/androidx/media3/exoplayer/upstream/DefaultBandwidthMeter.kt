// Stand-in for media3's DefaultBandwidthMeter, whose member names are shrunk here: a: context, e: reset
// on network change, f: sliding percentile, g: streams, h: sample start, i: sample bytes, j, k: totals,
// l: bitrate estimate, n: network type, o: country.
package androidx.media3.exoplayer.upstream

import android.content.Context

import androidx.media3.common.C

import java.util.concurrent.CopyOnWriteArrayList

class DefaultBandwidthMeter(@JvmField val a: Context?) {
    class SlidingPercentile {
        val samples = ArrayList<Long>()
        var sortOrder = -1
        var nextIndex = 0
        var totalWeight = 0
    }

    fun interface SampleListener {
        fun onBandwidthSample(elapsedMs: Int, bytes: Long, bitrateEstimate: Long)
    }

    @JvmField var e = true
    @JvmField val f = SlidingPercentile()
    @JvmField var g = 0
    @JvmField var h = 0L
    @JvmField var i = 0L
    @JvmField var j = 0L
    @JvmField var k = 0L
    @JvmField var n = C.NETWORK_TYPE_UNKNOWN
    @JvmField var o: String? = null
    @JvmField var l = a(n)
    val listeners = CopyOnWriteArrayList<SampleListener>()

    /** The initial bitrate estimate for networkType, in bits per second. */
    fun a(networkType: Int): Long = when (networkType) {
        C.NETWORK_TYPE_2G -> 100_000L
        C.NETWORK_TYPE_3G -> 1_000_000L
        C.NETWORK_TYPE_4G -> 4_000_000L
        C.NETWORK_TYPE_WIFI -> 6_000_000L
        C.NETWORK_TYPE_5G_NSA, C.NETWORK_TYPE_5G_SA, C.NETWORK_TYPE_ETHERNET -> 10_000_000L
        else -> 1_000_000L
    }

    /** Reports a bandwidth sample to the listeners. */
    fun b(elapsedMs: Int, bytes: Long, bitrateEstimate: Long) {
        listeners.forEach { it.onBandwidthSample(elapsedMs, bytes, bitrateEstimate) }
    }

    fun getBitrateEstimate(): Long = synchronized(this) { l }

    companion object {
        /** The singleton instance, once made. */
        @JvmField
        var p: DefaultBandwidthMeter? = null

        @JvmStatic
        @Synchronized
        fun getSingletonInstance(context: Context): DefaultBandwidthMeter =
            p ?: DefaultBandwidthMeter(context.applicationContext).also { p = it }
    }
}
