package app.dispatch

import android.content.Context

import media.HandlerWrapper

/** The player's internal loop; it hands a message for an external thread to TaskRunnable. */
class PlaybackController

/** The playback error that a message target may throw. */
class PlaybackFailure(message: String) : Exception(message)

/** An event that the stream pump does not know. */
class UnexpectedEventException : IllegalStateException("Unexpected stream event")

/** A message for a target; whoever waits on it is woken once it is processed. */
class PlayerMessage(val target: Target, val type: Int, val payload: Any?) {
    fun interface Target {
        fun handleMessage(type: Int, payload: Any?)
    }

    var isDelivered = false
        private set
    var isProcessed = false
        private set

    @Synchronized
    fun markAsProcessed(isDelivered: Boolean) {
        this.isDelivered = this.isDelivered || isDelivered
        isProcessed = true
        (this as Object).notifyAll()
    }
}

/** The player: keeps its audio session and whether it plays when ready, with the reason. */
class PlayerHost(val context: Context, val audioSession: AudioSession) {
    /** The audio session id; its listener hears a new id on the player's thread. */
    class AudioSession(val handlerWrapper: HandlerWrapper, val listener: (Int) -> Unit) {
        @Volatile
        var sessionId = 0
    }

    @Volatile
    var playWhenReady = true
        private set
    @Volatile
    var playWhenReadyChangeReason = 0
        private set

    fun update(reason: Int, playWhenReady: Boolean) {
        playWhenReadyChangeReason = reason
        this.playWhenReady = playWhenReady
    }
}
