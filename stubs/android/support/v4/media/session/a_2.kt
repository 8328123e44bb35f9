// Stand-in for a shrunk support-library helper (a_2): I wraps one value in a list.
package android.support.v4.media.session

object a_2 {
    fun I(value: Any?): List<Any?> = listOf(value)
}
