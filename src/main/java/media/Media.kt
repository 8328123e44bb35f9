package media

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.util.Log

import androidx.media3.common.C

import app.dispatch.PlayerHost

import java.lang.ref.WeakReference

/** Posts to its Handler. */
class HandlerWrapper(val handler: Handler) {
    fun post(runnable: Runnable): Boolean = handler.post(runnable)
}

object Logger {
    fun error(tag: String, message: String, t: Throwable?) {
        Log.e(tag, message, t)
    }
}

object MediaUtil {
    @JvmField
    val deviceInfo = "${Build.DEVICE}, ${Build.MODEL}, ${Build.MANUFACTURER}, ${Build.VERSION.SDK_INT}"
}

/** One network-type notification for one listener. */
class NetworkTypeUpdate(listener: Any, val monitor: Monitor) {
    val listenerRef = WeakReference(listener)

    /** Tells the current network type as a C.NETWORK_TYPE_* value. */
    class Monitor(private val context: Context) {
        fun getNetworkType(): Int {
            val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
                ?: return C.NETWORK_TYPE_UNKNOWN
            val info = connectivity.activeNetworkInfo
            if (info == null || !info.isConnected) {
                return C.NETWORK_TYPE_OFFLINE
            }
            return when (info.type) {
                ConnectivityManager.TYPE_WIFI -> C.NETWORK_TYPE_WIFI
                ConnectivityManager.TYPE_ETHERNET -> C.NETWORK_TYPE_ETHERNET
                ConnectivityManager.TYPE_MOBILE -> C.NETWORK_TYPE_CELLULAR_UNKNOWN
                else -> C.NETWORK_TYPE_OTHER
            }
        }
    }
}

/** Hands value to target, chosen by kind: 0 gives a new session id to the audio session's listener. */
class ValueRunnable(val target: Any?, val value: Any?, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> (target as PlayerHost.AudioSession).listener(value as Int)
        }
    }
}
