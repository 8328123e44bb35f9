package audio

import android.content.Context
import android.media.AudioManager

import app.dispatch.PlayerHost

/** Audio becoming noisy: while its receiver is active, the player is paused. */
class AudioFocusTask(val state: State, val owner: Owner) {
    class State {
        @Volatile
        var active = false
    }

    class Owner(val player: PlayerHost)
}

object AudioManagers {
    fun get(context: Context): AudioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
}
