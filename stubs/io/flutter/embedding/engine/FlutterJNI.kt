// Stand-in for the Flutter engine's native bridge: no engine runs here, it records what it was asked.
package io.flutter.embedding.engine

class FlutterJNI {
    @Volatile
    var defaultFontManagerPrefetched = false
        private set

    fun prefetchDefaultFontManager() {
        defaultFontManagerPrefetched = true
    }
}
