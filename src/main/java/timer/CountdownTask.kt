package timer

/** Counts down from remaining; finish marks it done. */
class CountdownTask(@Volatile var remaining: Long) {
    val lock = Any()
    @Volatile
    var cancelled = false
    @Volatile
    var error: Exception? = null
    @Volatile
    var done = false
        private set

    fun finish() {
        synchronized(lock) {
            done = true
        }
    }
}
