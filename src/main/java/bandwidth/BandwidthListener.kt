package bandwidth

import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter

/** The meter that listens for network type changes. */
class BandwidthListener(val meter: DefaultBandwidthMeter)
