package prefs

import android.content.SharedPreferences

import java.util.ArrayDeque

/** A queue of strings stored under one key, each followed by separator. */
class PreferenceQueue(val preferences: SharedPreferences, val key: String, val separator: String) {
    val items = ArrayDeque<String>()
}
