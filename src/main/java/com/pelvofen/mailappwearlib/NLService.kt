package com.pelvofen.mailappwearlib

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log

@SuppressLint("OverrideAbstract")
class NLService : NotificationListenerService() {
    private val TAG = this.javaClass.simpleName
    private var isBound = false
    private val mBinder: NLServiceBinder = NLServiceBinder()

    // method to check if Notification access is granted for this App
    fun hasNotificationAccess(): Boolean {
        // Access is only reported while the service is bound, so an unbound service returns false
        // even when access is granted.
        if (!isCallOk()) return false

        if (!isNotificationAccessChecked()) {
            Log.w(TAG, "The app not checked under 'Notification Access'")
            return false
        }
        return true
    }

    /*
        Indicates if the user has checked our application under preferences ->
        Notification access
        @return :
            - true : means the user has checked our app -> we receive notifications
            - false : the user has not allowed our app to receive notifications
            In this case it is useless to call access notification manager
    */
    private fun isNotificationAccessChecked(): Boolean {
        val flat: String?
        try {
            flat = Settings.Secure.getString(
                applicationContext.contentResolver,
                "enabled_notification_listeners"
            )
            val pkgName: String = applicationContext.packageName
            if (flat != null) {
                // The setting lists enabled listener components, and an exact match of a
                // component's package name with this package name decides the result.
                return flat.split(":").any {
                    ComponentName.unflattenFromString(it)?.packageName == pkgName
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return false
    }

    /*
        Returns the system binder when bound by the system, otherwise the local
        binder so the application can reach this service.
    */
    override fun onBind(intent: Intent): IBinder? {
        // Set for any bind, system or application, and read by isCallOk.
        isBound = true
        val action: String? = intent.getAction()
        Log.d(TAG, "onBind: " + action)
        val binder: IBinder?
        if (NotificationListenerService.SERVICE_INTERFACE == action) {
            Log.d(TAG, "Bound by system")
            binder = super.onBind(intent)
        } else {
            Log.d(TAG, "Bound by application")
            binder = mBinder
        }
        return binder
    }

    override fun onUnbind(intent: Intent): Boolean {
        // Clearing this makes hasNotificationAccess return false until the next bind.
        isBound = false
        return super.onUnbind(intent)
    }

    /*
        Must override because they are virtual even they don't do anything util recent SDKs.
    */
    override fun onNotificationPosted(sbn: StatusBarNotification) {
        super.onNotificationPosted(sbn)
        Log.d(TAG, "must override was virtual util recent SDKs")
    }

    override fun onNotificationPosted(sbn: StatusBarNotification, rankingMap: RankingMap) {
        super.onNotificationPosted(sbn, rankingMap)
        Log.d(TAG, "must override was virtual util recent SDKs")
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        Log.d(TAG, "must override was virtual util recent SDKs")
        super.onNotificationRemoved(sbn)
    }

    override fun onListenerConnected() {
        super.onListenerConnected()
        Log.i(TAG, "Notification Listener is connected")
    }

    /*
      Method for the outside world to get the count of currently displayed
      notifications from our app
    */
    fun getMailAppActiveNotificationCount(): Int {
        var count = 0

        val packageName: String = applicationContext.packageName
        val notifications: Array<StatusBarNotification>? = activeNotifications
        // A null or empty list gives a count of zero.
        if (notifications != null && notifications.size > 0) {
            for (notification in notifications) {
                if (notification.packageName != null) {
                    // Only notifications posted by this app's own package are counted.
                    if (notification.packageName.equals(packageName)) ++count
                }
            }
        }
        return (count)
    }

    private fun isSDKAllowed(): Boolean {
        // Always true, so isCallOk fails only when the service is not bound.
        return true
    }

    /*
        Checks and prints a message to log
    */
    private fun isCallOk(): Boolean {
        if (!isSDKAllowed()) {
            Log.d(TAG, "Old device cannot check notification access")
            return false
        }
        if (!isBound) {
            Log.d(TAG, "Notification listener service not bound")
            return false
        }
        return true
    }

    /*
        Basic Binder for the service
    */
    inner class NLServiceBinder : Binder() {
        fun getService(): NLService {
            // Gives a bound application this service instance, so it can call methods such as
            // getMailAppActiveNotificationCount.
            return this@NLService
        }
    }
}
