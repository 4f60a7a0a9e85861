/*
 * Forwards each broadcast it receives to SampleExtensionService by retargeting the same intent, so
 * the service sees the original action and extras; on Android O and later the service is started,
 * as a foreground service, only when AppConfig.sonyEnabled is true.
 */
package com.pelvofen.mailapplib.sony

import app.backup.AppConfig
import logging.Logger

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.core.content.ContextCompat

/**
 * Receives the watch extension's broadcast events.
 * Delegates to SampleExtensionService.
 */
class ExtensionReceiver: android.content.BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Log.d("SampleNotificationExt", "onReceive: " + intent.action)

        // Hands the intent to SampleExtensionService.
        intent.setClass(context,SampleExtensionService::class.java)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(intent)
        } else {
            // When the flag is false the event is dropped after a warning and no service is
            // started.
            if (AppConfig.sonyEnabled)
                ContextCompat.startForegroundService(context, intent)
            else
                Logger.warn("SampleNotificationExt", "Sony watch no longer supported due to GooglePlay policy change")
        }
    }
}
