package errors

object Failures {
    /** Rethrows t wrapped in a RuntimeException. */
    fun propagate(t: Throwable): Nothing = throw RuntimeException(t)
}
