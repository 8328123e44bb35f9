package com.lorlevel.viewer

import analytics.AnalyticsCollector

import java.lang.reflect.Method
import java.util.Collections
import java.util.WeakHashMap

/** Listens once to each player's AnalyticsCollector and reports what it has heard. */
object PlaybackAnalytics : AnalyticsCollector.Listener {
    private val collectors = Collections.newSetFromMap(WeakHashMap<AnalyticsCollector, Boolean>())
    @Volatile private var releasedAtMs: Long? = null

    /** False when the player has no collector that resolver can reach. */
    fun attach(player: Any, resolver: (String) -> Method?): Boolean {
        val collector = resolver("getAnalyticsCollector")?.invoke(player) as? AnalyticsCollector ?: return false
        synchronized(collectors) {
            if (collectors.add(collector)) collector.listeners.add(this)
        }
        return true
    }

    override fun onPlayerReleased(eventTime: Long) {
        releasedAtMs = eventTime
    }

    fun fill(out: MutableMap<String, Any?>) {
        releasedAtMs?.let { out["playerReleasedAtMs"] = it }
    }
}
