package utils

import android.content.Context
import android.util.TypedValue

/** Converts layout sizes for views built in code. */
object DimensionUtils {
    /** [dp] density-independent pixels as whole pixels on this display. */
    fun dpToPixels(context: Context, dp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()
}
