package com.pelvofen.mailapplib.service

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

/**
 * Whether mail alerts (and so the monitoring service) are switched on: the preference
 * "alerts_enabled", read as ServiceSettings[context].isEnabled(default).
 */
class ServiceSettings private constructor(private val prefs: SharedPreferences) {
    fun isEnabled(defaultValue: Boolean): Boolean = prefs.getBoolean("alerts_enabled", defaultValue)

    companion object {
        operator fun get(context: Context): ServiceSettings =
            ServiceSettings(PreferenceManager.getDefaultSharedPreferences(context))
    }
}
