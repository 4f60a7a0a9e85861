/*
 * Checks whether a string contains both a '<' and a '>'.
 */
package app.backup

import android.text.TextUtils

object TagValidator {
    /**
     * Order is not checked, so "a>b<" gives true; an empty string gives false.
     */
    fun isAngleBracketed(str: String): Boolean {
        return (!TextUtils.isEmpty(str) && str.contains("<")) && str.contains(
            ">"
        )
    }
}
