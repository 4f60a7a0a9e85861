package com.pelvofen.mailapplib.mobilewearcommon

import android.content.Context
import android.os.Vibrator

object Util {
    fun vibrate(context: Context, pattern: String, index: Int) {
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        // Falls back to a single short vibration if the pattern can't be used
        try {
            vibrator.vibrate(patternToArray(pattern), index)
        } catch (e: Exception) {
            e.printStackTrace()
            vibrator.vibrate(300L)
        }
    }

    // Converts the pattern string into the LongArray needed by the Vibrator object
    fun patternToArray(pattern: String): LongArray {
        // For example "0,500,250" becomes [0, 500, 250]; an empty pattern yields one empty entry,
        // which fails to parse.
        val ss : List<String> = pattern.split(",")
        val ls =  LongArray(ss.count())
        for (i in ss.indices) {
            // Spaces or non-numeric entries throw here, and vibrate catches this.
            ls[i] = ss[i].toLong()
        }
        return ls
    }

}
