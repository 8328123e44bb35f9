package shared

import android.content.Intent

import com.google.firebase.messaging.FirebaseMessaging

import util.Completer

/** The key of a map entry; its settings say whether messaging starts by itself. */
class EntryKey(val settings: Settings) {
    class Settings(val messaging: FirebaseMessaging, @Volatile var autoInit: Boolean) {
        fun isEnabled(): Boolean = autoInit
    }
}

/** A bound service's intent and its pending result. */
class IntentTimeout(val intent: Intent) {
    val result = Completer()
}
