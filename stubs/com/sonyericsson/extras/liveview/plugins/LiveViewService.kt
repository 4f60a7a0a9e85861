/*
 * STAND-IN for the Sony LiveView plugin SDK's service (the LiveView SDK is not served by Maven
 * Central). There is no LiveView device behind it: an add request ("title", "message") is logged
 * and the service stops. Written from its one caller, NotificationSender.sendLiveViewAlert, which
 * starts it in this app's package with action com.pelvofen.mailapplib.liveview.ACTION_ADD.
 */
package com.sonyericsson.extras.liveview.plugins

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

class LiveViewService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG, "No LiveView device: not showing " + intent?.getStringExtra("title"))
        stopSelf(startId)
        return START_NOT_STICKY
    }

    companion object {
        private val TAG = LiveViewService::class.java.name
    }
}
