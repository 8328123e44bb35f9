package playback

import media.EventDispatcher

/** A playback session whose events are queued until flushed. */
class PlaybackSession {
    val events = EventDispatcher()
}
