package observers

/** Calls the observation it holds. */
class ObservationCallback(private val observation: Runnable) {
    fun invoke() {
        observation.run()
    }
}
