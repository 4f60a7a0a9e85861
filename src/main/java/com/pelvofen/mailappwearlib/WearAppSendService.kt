/*
 * Forwards command intents from the phone to the watch over the Wearable data layer, and cancels
 * the local notification in some cases. onStartCommand accepts only a fixed set of actions, turns
 * the intent into a PendingCmd, sends it through sendCmd and, for most actions, calls
 * cancelNotification. While the GoogleApiClient is not connected, commands and cancels wait in a
 * synchronized FIFO list and connect() is called; GoogleApiListener.onConnected then empties that
 * list in order, choosing the send method by mOp. If the connection fails with one of four Play
 * services error codes, the user gets an error notification.
 */
package com.pelvofen.mailappwearlib

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.service.notification.StatusBarNotification
import android.text.TextUtils
import android.util.Log
import androidx.core.app.NotificationCompat
import com.pelvofen.mailapplib.mobilewearcommon.Extras
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import java.util.LinkedList

class WearAppSendService : Service() {

    companion object {
        /**
         * Lives in the companion, so it is shared by every instance of the service;
         * cancelNotification sets it again just before the cancel helpers read it.
         */
        private var mActiveNotificationCount = 0
        private val TAG = WearAppSendService::class.java.name
    }

    /**
     * mOp chooses the dispatch in onConnected: 0, the default kept by PendingCmd, means send a
     * command, and 4 means send a cancel.
     */
    open inner class PendingData {
        var mOp: Int = 0
    }

    inner class PendingCmd : PendingData() {
        var mAction: String? = null
        var mCmdId: Int = 0
        var mNotificationId: Int = 0
        var mNotificationInfoId: Int = 0
        var mStringData: String? = null
    }

    private inner class PendingCancel : PendingData() {
        var mNotificationId: Int = -1
    }

    private var mGoogleApiClient: GoogleApiClient? = null
    private val mGoogleApiListener = GoogleApiListener()
    /**
     * Read and written only through the three synchronized helpers below, so the service thread
     * and the connection callback do not change it at the same time.
     */
    private val mPendingList = LinkedList<PendingData>()

    @Synchronized
    private fun addPending(pending: PendingData) {
        mPendingList.add(pending)
    }

    @Synchronized
    private fun removePending(): PendingData {
        // removeAt(0) throws on an empty list, so callers check sizePending first.
        return mPendingList.removeAt(0)
    }

    @Synchronized
    private fun sizePending(): Int {
        return mPendingList.size
    }

    override fun onBind(intent: Intent): IBinder? {

        // The service cannot be bound; it only runs through startService-style intents.
        return null
    }

    override fun onCreate() {
        super.onCreate()
        // Starts connecting at once so that queued work can be sent as soon as the service is
        // created.
        connect()
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Disconnects only a client that is connected or connecting; any exception is printed
            // so teardown still finishes.
            mGoogleApiClient?.let { apiClient ->
                if (apiClient.isConnected || apiClient.isConnecting) {
                    apiClient.disconnect()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Synchronized so that two start commands cannot interleave their queueing and cancel steps.
     */
    @Synchronized
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent == null) {
            Log.i(TAG, "Error: onStartCommand in send service called with null intent")
            return super.onStartCommand(null, flags, startId)
        }
        // An intent without an action is ignored and gets the default start result.
        val action = intent.action ?: return super.onStartCommand(intent, flags, startId)
        // Only these twelve actions are handled; any other action returns without sending
        // anything.
        if (action != Extras.CommandReceiver.ACTION_CMD1(applicationContext) &&
                action != Extras.CommandReceiver.ACTION_CMD2(applicationContext) &&
                action != Extras.CommandReceiver.ACTION_CMD3(applicationContext) &&
                action != Extras.CommandReceiver.ACTION_CMD4(applicationContext) &&
                action != Extras.CommandReceiver.ACTION_CMD5(applicationContext) &&
                action != Extras.CommandReceiver.ACTION_CMD_ON_DISMISS(applicationContext) &&
                action != Extras.CommandReceiver.ACTION_CMD_SNOOZE(applicationContext) &&
                action != Extras.CommandReceiver.ACTION_CMD_REDELIVER(applicationContext) &&
                action != Extras.CommandReceiver.ACTION_CMD_REDELIVER_N(applicationContext) &&
                action != Extras.CommandReceiver.ACTION_RESYNC_PREFS(applicationContext) &&
                action != Extras.CommandReceiver.ACTION_CMD_SYNC(applicationContext) &&
                action != Extras.CommandReceiver.ACTION_CMD_ENABLED(applicationContext)) {

            return super.onStartCommand(intent, flags, startId)
        }
        // Supported action, forward the command over the Wearable data layer
        val cmd = PendingCmd()
        cmd.mAction = action
        // A missing extra becomes -1, which sendCmd treats as "no command" when already connected.
        cmd.mCmdId = intent.getIntExtra("cmd_id", -1)
        cmd.mNotificationId = intent.getIntExtra("notification_id", -1)
        cmd.mNotificationInfoId = intent.getIntExtra("notification_info_id", -1)
        val bundle = intent.extras
        // mStringData stays null unless the key is present in the extras.
        if (bundle != null && bundle.containsKey("string_data")) {
            cmd.mStringData = intent.getStringExtra("string_data")
        }
        sendCmd(cmd)
        // Snooze, both redeliver actions, resync prefs and sync leave notifications alone; the
        // other accepted actions (CMD1 to CMD5, ON_DISMISS, ENABLED) also cancel, and dismissed is
        // true only for ON_DISMISS.
        if (action != Extras.CommandReceiver.ACTION_CMD_SNOOZE(applicationContext) &&
                action != Extras.CommandReceiver.ACTION_CMD_REDELIVER(applicationContext) &&
                action != Extras.CommandReceiver.ACTION_CMD_REDELIVER_N(applicationContext) &&
                action != Extras.CommandReceiver.ACTION_RESYNC_PREFS(applicationContext) &&
                action != Extras.CommandReceiver.ACTION_CMD_SYNC(applicationContext)) {

            cancelNotification(cmd.mNotificationId, action == Extras.CommandReceiver.ACTION_CMD_ON_DISMISS(applicationContext))
        }
        return super.onStartCommand(intent, flags, startId)
    }

    private fun sendCmd(pendingCmd: PendingCmd) {
        if (isConnected()) {
            // When connected, a command whose cmd_id is -1 is dropped without being sent.
            if (pendingCmd.mCmdId != -1) {
                doSendCmd(pendingCmd)
            }
        } else {
            // When not connected, the command is queued first and sent later by onConnected once
            // connect() succeeds.
            addPending(pendingCmd)
            connect()
        }
    }

    private fun cancelNotification(id: Int, dismissed: Boolean) {
        // On API levels below 23 this becomes Integer.MAX_VALUE, so the single-notification check
        // below never passes.
        mActiveNotificationCount = getActiveNotificationCount()
        // The follow-up cancel for ID 2048 is sent only when the local cancel happened.
        if (cancelWearNotification(id, dismissed)) {
            cancelMobileNotification(2048)
        }
    }

    private fun cancelWearNotification(id: Int, dismissed: Boolean): Boolean {
        val notificationManager: NotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        Log.d(TAG, "cancelWearNotification: $id, $dismissed")
        // For example, with exactly one active notification, ID 2048 is cancelled and true is
        // returned; with three active, nothing is cancelled.
        if (mActiveNotificationCount == 1) {
            // Only one active notification left, so cancel it
            notificationManager.cancel(2048)
            return true
        }
        return false
    }

    private fun cancelMobileNotification(id: Int) {
        val notificationManager: NotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val cancelPending = PendingCancel()
        cancelPending.mOp = 4
        cancelPending.mNotificationId = id
        var cancelInvisibleAlertPending: PendingCancel? = null
        // A second cancel for 2048 is built only when no notifications are counted as active and
        // the requested ID is a different one.
        if (mActiveNotificationCount <= 0 && id != 2048) {
            notificationManager.cancel(2048)
            mActiveNotificationCount = 0
            cancelInvisibleAlertPending = PendingCancel()
            cancelInvisibleAlertPending.mOp = 4
            cancelInvisibleAlertPending.mNotificationId = 2048
        } else {
            Log.i(TAG, "")
        }

        // Both cancels go out at once when connected; otherwise both are queued in order and
        // connect() is called to flush them.
        if (isConnected()) {
            doCancelNotification(cancelPending)
            cancelInvisibleAlertPending?.let {
                doCancelNotification(it)
            }
        } else {
            addPending(cancelPending)
            cancelInvisibleAlertPending?.let {
                addPending(it)
            }
            connect()
        }
    }

    private fun connect() {
        // The client is built once, lazily, and the same listener handles both the success
        // callbacks and the failure callback.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = GoogleApiClient.Builder(applicationContext)
                    .addApi(Wearable.API)
                    .addConnectionCallbacks(mGoogleApiListener)
                    .addOnConnectionFailedListener(mGoogleApiListener)
                    .build()
        }
        // If already connected, connect() drains the queue itself by calling onConnected directly,
        // because no callback will fire.
        if (!mGoogleApiClient!!.isConnected) {
            mGoogleApiClient!!.connect()
        } else {
            mGoogleApiListener.onConnected(null)
        }
    }

    private fun isConnected(): Boolean {
        return mGoogleApiClient != null && mGoogleApiClient!!.isConnected
    }

    private fun sendData(putDataMapRequest: PutDataMapRequest) {
        if (isConnected()) {
            val putDataRequest = putDataMapRequest.asPutDataRequest()
            // Marked urgent so the data layer delivers the item without batching delay.
            putDataRequest.setUrgent()
            // The result comes back asynchronously; failures are only logged and never retried.
            Wearable.DataApi.putDataItem(mGoogleApiClient, putDataRequest)
                    .setResultCallback { dataItemResult ->
                        if (!dataItemResult.status.isSuccess) {
                            Log.w(TAG, "Post to watch app failed: " + dataItemResult.status.statusCode)
                        } else {
                            Log.i(TAG, "Post to watch app okay")
                        }
                    }
        } else {
            // Unlike sendCmd, this drops the request when not connected instead of queueing it.
            Log.e(TAG, "sendData: Failed no Google API Client connection")
        }
    }

    private fun doSendCmd(pendingCmd: PendingCmd) {

        // The payload carries op 3, which is separate from the mOp value of 0 used for queue
        // dispatch.
        val dataMapRequest = PutDataMapRequest.create("/mobile-only")
        dataMapRequest.dataMap.putString(Extras.WearUpdateService.ACTION_CMD(applicationContext), pendingCmd.mAction)
        dataMapRequest.dataMap.putInt("op", 3)
        dataMapRequest.dataMap.putInt("notification_id", pendingCmd.mNotificationId)
        dataMapRequest.dataMap.putInt("notification_info_id", pendingCmd.mNotificationInfoId)
        dataMapRequest.dataMap.putInt("cmd_id", pendingCmd.mCmdId)
        // The string is added only when it is non-null and non-empty.
        if (!TextUtils.isEmpty(pendingCmd.mStringData)) {
            dataMapRequest.dataMap.putString("string_data", pendingCmd.mStringData)
        }
        dataMapRequest.dataMap.putBoolean("is_wear_app_cmd", true)
        // Timestamp makes every data item unique, so the listener is notified even for identical commands
        dataMapRequest.dataMap.putLong("unique", System.currentTimeMillis())

        sendData(dataMapRequest)
    }

    private fun doCancelNotification(pendingCancel: PendingCancel) {

        // Cancels use their own path, so they do not overwrite the data item that holds commands.
        val dataMapRequest = PutDataMapRequest.create("/mobile-only-cancel")
        dataMapRequest.dataMap.putInt("op", 4)
        dataMapRequest.dataMap.putInt("notification_id", pendingCancel.mNotificationId)
        dataMapRequest.dataMap.putLong("unique", System.currentTimeMillis())

        sendData(dataMapRequest)
    }

    private fun getActiveNotificationCount() : Int {
        // NotificationManager.getActiveNotifications exists only from API 23.
        if (Build.VERSION.SDK_INT >= 23) {
            val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val activeNotifications: Array<StatusBarNotification>? = notificationManager.activeNotifications
            // A null array counts as zero active notifications.
            if (activeNotifications == null) {
                return 0
            } else {
                return activeNotifications.size
            }
        } else {
            // Active notifications can't be queried before API 23
            return Integer.MAX_VALUE
        }
    }

    private inner class GoogleApiListener : GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener {

        /**
         * The ID is fixed, so a later error notification replaces the earlier one instead of
         * stacking.
         */
        private val ERROR_NOTIFICATION_ID = 0xC000

        override fun onConnected(bundle: Bundle?) {
            // Each size check and removal is synchronized separately; items added while the loop
            // runs are also sent before it exits.
            while (sizePending() > 0) {
                val data = removePending()
                if (data.mOp == 0) {
                    // The cast relies on mOp 0 being used only by PendingCmd, and 4 only by
                    // PendingCancel.
                    doSendCmd(data as PendingCmd)
                } else if (data.mOp == 4) {
                    doCancelNotification(data as PendingCancel)
                } else {
                    Log.e(TAG, "Unknown command")
                }
            }
        }

        /**
         * No reconnect is attempted here; queued items stay in the list until connect() is called
         * again.
         */
        override fun onConnectionSuspended(i: Int) {
            Log.w(TAG, "Google API Client connection suspended: status code: $i")
        }

        override fun onConnectionFailed(connectionResult: ConnectionResult) {
            val code = connectionResult.errorCode
            // An error notification is shown only for the codes handled in sendErrorNotification;
            // other codes are only logged.
            sendErrorNotification(code)
            Log.e(TAG, "Failed to connect to Google API Client: error code: $code")

            val message = connectionResult.errorMessage
            if (message != null) {
                Log.e(TAG, message)
            }
        }

        private fun sendErrorNotification(code: Int) {

            var alertTitle: String? = null
            var alertMessage: String? = null

            // Four Play services error codes map to a title and message resource; any other code
            // leaves both null.
            if (code == ConnectionResult.SERVICE_MISSING) {
                alertTitle = getString(R.string.title_service_missing)
                alertMessage = getString(R.string.message_service_missing)
            } else if (code == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                alertTitle = getString(R.string.title_service_version_update_required)
                alertMessage = getString(R.string.message_service_version_update_required)
            } else if (code == ConnectionResult.SERVICE_DISABLED) {
                alertTitle = getString(R.string.title_service_disabled)
                alertMessage = getString(R.string.message_service_disabled)
            } else if (code == ConnectionResult.SERVICE_INVALID) {
                alertTitle = getString(R.string.title_service_invalid)
                alertMessage = getString(R.string.message_service_invalid)
            } else {
                Log.d(TAG, "Unknown code" + code)
            }

            // A missing or empty title or message ends the method without posting anything.
            if (TextUtils.isEmpty(alertTitle)) {
                return
            }

            if (TextUtils.isEmpty(alertMessage)) {
                return
            }

            // Send alert
            WearNotification.createChannel(applicationContext)
            val builder = NotificationCompat.Builder(applicationContext, "WEAR_APP")
            builder.setSmallIcon(com.pelvofen.mailapplib.mobilewearcommon.R.drawable.ic_launcher)
                    .setContentTitle(alertTitle)
                    .setContentText(alertMessage)

            // Posts through the application's NotificationManager using the "WEAR_APP" channel ID
            // given to the builder.
            val notificationManager = application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(ERROR_NOTIFICATION_ID, builder.build())
        }
    }
}
