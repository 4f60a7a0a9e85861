package com.pelvofen.mailapplib.service.mail

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock

import app.backup.AppConfig

import app.notify.NotificationHelper

import logging.Logger

import app.prefs.PreferenceHelper

/**
 * This Service Manages the environment the app operates in.
 * These events relate to system events, described in different ways as
 * changes in device configuration, like screen-on, battery, network, Doze mode
 */
class MailAppEnvService : Service() {
    companion object {
        private val tag = MailAppEnvService::class.java.simpleName
    }

    private fun createHeartbeatIntent(): Intent {
        val intent = Intent(AppConfig.heartbeatAction)
        intent.component = ComponentName(applicationContext, MailAppServiceStarter::class.java)
        return intent
    }

    private fun createHeartbeatPendingIntent(): PendingIntent {
        return PendingIntent.getBroadcast(applicationContext, 7734,
            createHeartbeatIntent(),
            PendingIntent.FLAG_IMMUTABLE
        )
    }

    // Receiver for device state changes; unregistered in onDestroy()
    private val batteryReceiver: MailAppServiceStarter by lazy { createBatteryReceiver() }

    private fun createBatteryReceiver(): MailAppServiceStarter {
        return MailAppServiceStarter()
    }

    /**
     * Schedule a repeating heartbeat alarm every 15 minutes.
     */
    private fun scheduleHeartbeat() {
        val alarmManager = applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pendingIntent = createHeartbeatPendingIntent()

        val interval = 60000 * 15L
        val startOffset = SystemClock.elapsedRealtime() + interval

        try {
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, startOffset, interval, pendingIntent)
        } catch (se: SecurityException) {
            Logger.e(tag, "Environment Service: OS/device defect: cannot set alarm: Security")
            se.printStackTrace()
        } catch (ie: IllegalStateException) {
            Logger.e(tag, "Environment Service: OS/device defect: cannot set alarm: IllegalState")
            ie.printStackTrace()
        }
    }

    private var isReceiverRegistered = false

    /**
     * Start this Service in the foreground with a notification on API 26 and later.
     * Returns false if that failed.
     */
    private fun startForegroundCompat(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                val notification = NotificationHelper.buildMonitorNotification(applicationContext)
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(
                        1,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                    )
                } else {
                    startForeground(1, notification)
                }
                Logger.i(tag, "Foreground service started successfully")
                true
            } catch (e: Exception) {
                Logger.e(tag, "Unexpected error starting foreground service: ${e.message}")
                e.printStackTrace()
                false
            }
        } else {
            true
        }
    }

    /**
     * Set up the Environment Service
     */
    override fun onCreate() {
        super.onCreate()

        if (!startForegroundCompat()) {
            Logger.e(tag, "Failed to start foreground service, stopping")
            stopSelf()
            return
        }

        Logger.i(tag, "Environmental service created")

        // This service can be disabled in configuration
        val prefs = PreferenceHelper.defaultPrefs(applicationContext)
        if (!prefs.getBoolean("enable_environment_service", true)) {
            Logger.i(tag, "Environment service is disabled, stopping")
            stopForeground(true)
            stopSelf()
            return
        }

        // Delivered as an intent every so often
        Logger.i(tag, "setting heartbeat: 15 mins")
        scheduleHeartbeat()

        // Create a list of Intent Actions to register for device state-changes
        val filter = IntentFilter()
        Logger.i(tag, "monitoring battery events")
        filter.addAction(Intent.ACTION_BATTERY_CHANGED)
        Logger.i(tag, "monitoring network changes")
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        Logger.i(tag, "monitoring doze updates")
        filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
        Logger.i(tag, "monitoring screen on and off updates")
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        filter.addAction(Intent.ACTION_SCREEN_ON)

        // Now, register for those events above
        applicationContext.registerReceiver(batteryReceiver, filter)
        isReceiverRegistered = true
    }

    /**
     * Stop the service, cancel the heartbeat and unregister the receiver.
     */
    override fun onDestroy() {
        stopForeground(true)
        
        try {
            val alarmManager = applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(createHeartbeatPendingIntent())
            Logger.i(tag, "Heartbeat alarm cancelled")
        } catch (e: Exception) {
            Logger.e(tag, "Failed to cancel heartbeat alarm: ${e.message}")
        }
        
        if (isReceiverRegistered) {
            try {
                applicationContext.unregisterReceiver(batteryReceiver)
                isReceiverRegistered = false
            } catch (e: IllegalArgumentException) {
                Logger.w(tag, "Receiver already unregistered: ${e.message}")
            }
        }
        super.onDestroy()
    }

    override fun onBind(arg0: Intent?): IBinder? {
        return null
    }

    /**
     * Handle any Intents as they arrive
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            val action = intent.action ?: ""

            // Termination Test
            if (action == AppConfig.shutdownAction) {
                Logger.i(tag, "Received shutdown intent")
                // Ask the foreground manager to take down the foreground notification.
                this.stopForeground(true)
                this.stopSelf()
                return Service.START_NOT_STICKY
            }
        }

        startForegroundCompat()

        return Service.START_STICKY
    }

}
