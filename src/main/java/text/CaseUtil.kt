/*
 * Upper-cases text under Locale.US, whatever the device locale; null stays null.
 */
package text

import java.util.Locale

object CaseUtil {
    fun toUpperCase(text: String?): String? = text?.uppercase(Locale.US)
}
