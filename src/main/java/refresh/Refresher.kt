package refresh

/** Runs the refresh it holds. */
class Refresher(private val action: Runnable) {
    fun refresh() {
        action.run()
    }
}
