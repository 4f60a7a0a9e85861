package com.pelvofen.enotifycommonlib.widget

import android.app.Service
import android.content.Intent
import android.content.SharedPreferences
import android.os.IBinder
import android.preference.PreferenceManager
import logging.Logger

/**
 * Background service that refreshes the widgets
 * when relevant user preferences change.
 */
class WidgetService : Service() {
    companion object {
        private val TAG = WidgetService::class.java.name
    }

    // kept as a field: shared preferences only hold listeners weakly
    private val preferenceChangeListener = PreferenceChangeListener()

    /**
     * Handles changes to shared preferences
     */
    private inner class PreferenceChangeListener : SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * The registered preference changed
         *
         * @param sharedPreferences
         * @param key the preference key name that changed
         */
        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
            // Refresh failures, such as the widget fields not yet being initialized in this
            // process, are printed and not propagated into the preferences callback.
            try {
                // Only keys that change the label or the button images trigger a refresh. Other
                // keys are ignored.
                when (key) {
                    "active_profile_id",
                    "alerts_enabled",
                    "enable_do_not_disturb" -> {
                        // these could change the active profile and/or widget state
                        Logger.log(TAG, "preference changed: $key, updating widget")
                        val ctx = this@WidgetService.applicationContext
                        ProfileWidget.updateAllWidgets(ctx)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        Logger.log(TAG, "Creating widget service")

        // register for preference change events
        PreferenceManager.getDefaultSharedPreferences(applicationContext)
                .registerOnSharedPreferenceChangeListener(preferenceChangeListener)
    }

    override fun onDestroy() {
        // unregister from preference change events
        PreferenceManager.getDefaultSharedPreferences(applicationContext)
                .unregisterOnSharedPreferenceChangeListener(preferenceChangeListener)
        super.onDestroy()
    }

    /**
     * Started-only service: returning null means no client can bind.
     */
    override fun onBind(intent: Intent) : IBinder? {
        // no binding
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        Logger.log(TAG, "Starting widget service")
        // START_STICKY asks the system to recreate the service after it is killed. A restart may
        // deliver a null intent, which is why the parameter is nullable.
        return START_STICKY
    }
}
