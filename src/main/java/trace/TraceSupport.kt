/*
 * Keeps the device's SDK level, read once when the object loads.
 */
package trace

import android.os.Build

object TraceSupport {
    @JvmField
    val apiLevel = Build.VERSION.SDK_INT
}
