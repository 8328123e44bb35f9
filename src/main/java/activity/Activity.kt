package activity

/** Reports "fully drawn" once, when no reporter holds it back. */
class DrawReporter(private val onFullyDrawn: Runnable) {
    /** How many reporters still hold the report back. */
    @Volatile
    var reporterCount = 0
    var reported = false
        private set

    companion object {
        @JvmStatic
        fun report(reporter: DrawReporter) {
            synchronized(reporter) {
                if (reporter.reported || reporter.reporterCount > 0) {
                    return
                }
                reporter.reported = true
            }
            reporter.onFullyDrawn.run()
        }
    }
}

/** Holds one pending runnable. */
class PendingAction {
    @Volatile
    var runnable: Runnable? = null
}
