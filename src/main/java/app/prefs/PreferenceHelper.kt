/*
 * Every function here returns the same default SharedPreferences. The six besides getPreferences
 * are aliases that pass their argument straight to it, so a change to getPreferences changes them
 * all.
 */
package app.prefs

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

/**
 * The app's default SharedPreferences, under each name the callers use.
 */
object PreferenceHelper {
    /**
     * The parameter is nullable, but a null context throws NullPointerException at the !! before
     * any lookup.
     */
    fun getPreferences(context: Context?): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context!!)

    /**
     * As an operator it also allows PreferenceHelper[context].
     */
    operator fun get(context: Context?): SharedPreferences = getPreferences(context)

    fun getDefault(context: Context?): SharedPreferences = getPreferences(context)

    fun getDefaultPreferences(context: Context?): SharedPreferences = getPreferences(context)

    fun getDefaultSharedPreferences(context: Context?): SharedPreferences = getPreferences(context)

    fun defaultPrefs(context: Context?): SharedPreferences = getPreferences(context)

    fun preferencesFor(context: Context?): SharedPreferences = getPreferences(context)
}
