package com.pelvofen.mailapplib.androidnotification

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import com.pelvofen.mailapplib.receiver.CommandReceiver
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.wearable.DataApi
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataMap
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.Wearable
import com.google.android.gms.wearable.WearableListenerService
import app.backup.CannedReplies
import com.pelvofen.mailapplib.mobilewearcommon.Extras
import logging.Logger

/**
 * This service implements a data layer listener to receive commands
 * from the Wear nodes and forwards them to the CommandReceiver.
 */
class WearAppReceiveService : WearableListenerService(),
    GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
    ResultCallback<DataApi.DeleteDataItemsResult> {
    /**
     * Allows this service to get access to the Google Play Services objects
     */
    private var apiClient: GoogleApiClient? = null

    // cancel notification from watch
    private fun cancelNotification(map: DataMap) {
        val nm =
            applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // DataMap.getInt returns 0 for a missing key, so an absent id cancels notification 0.
        val notificationId = map.getInt("notification_id")
        // 2048 cancels all notifications
        if (notificationId == 2048) {
            // Clears every notification this app has posted, not just the ones mirrored on the
            // watch.
            nm.cancelAll()
        } else {
            nm.cancel(notificationId)
        }
    }

    private fun relayCommand(map: DataMap) {
        val actionKey = Extras.WearUpdateService.ACTION_CMD(applicationContext)
        val action = map.getString(actionKey)

        // Missing keys read as 0 from the DataMap.
        val cmd: Int = map.getInt("cmd_id")
        val notificationId: Int = map.getInt("notification_id")
        val notificationInfoId: Int = map.getInt("notification_info_id")

        // Starts empty so the reply step and the extra are skipped when no text was sent.
        // getString may still return null.
        var stringData: String? = ""
        if (map.containsKey("string_data")) {
            stringData = map.getString("string_data")
        }

        Logger.debug(
            TAG,
            "onDataChanged: Mobile: cmd = $cmd, "
                    + "notification info ID: $notificationInfoId"
        )

        val intent = Intent(action)
        // The explicit component routes the broadcast only to CommandReceiver, even when action is
        // null because the map lacks the action key.
        intent.setComponent(
            ComponentName(
                applicationContext,
                CommandReceiver::class.java
            )
        )
        intent.putExtra("cmd_id", cmd)
        intent.putExtra("notification_id", notificationId)
        intent.putExtra("notification_info_id", notificationInfoId)
        intent.putExtra("is_wear_app_cmd", 1)

        // Reply command: use the resolved reply text when there is one
        if (cmd == 100 && !TextUtils.isEmpty(stringData)) {
            // The isEmpty check above means stringData is not null here. Raw text is kept when
            // resolution yields nothing.
            val replyOption = CannedReplies.resolveReplyText(applicationContext, stringData!!)
            if (!TextUtils.isEmpty(replyOption)) {
                stringData = replyOption
            }
        }

        // The extra is left out when empty, so the receiver sees it as absent rather than as "".
        if (!TextUtils.isEmpty(stringData)) {
            intent.putExtra("string_data", stringData)
        }

        applicationContext.sendBroadcast(intent)
    }

    override fun onResult(deleteDataItemsResult: DataApi.DeleteDataItemsResult) {
        Logger.info(TAG, "onResult")
    }

    override fun onConnectionFailed(result: ConnectionResult) {
        Logger.info(TAG, "onConnectionFailed")
    }

    override fun onConnectionSuspended(cause: Int) {
        Logger.info(TAG, "onConnectionSuspended")
    }

    override fun onConnected(connectionHint: Bundle?) {
        Logger.info(TAG, "onConnected")
    }


    override fun onDataChanged(events: DataEventBuffer) {
        Logger.debug(TAG, "onDataChanged: Mobile: Receiving command")
        for (event in events) {
            Logger.debug(TAG, "onDataChanged: Mobile: processing command")
            // Only changed items carry commands; deletions are just logged.
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                // DataItem changed
                val item = event.getDataItem()

                val dataMap = DataMapItem.fromDataItem(item).dataMap

                // A missing op maps to -1, which no branch handles, so it ends in the warning.
                val op: Int = if (dataMap.containsKey("op")) {
                    dataMap.getInt("op")
                } else {
                    -1
                }
                when (op) {
                    3 -> {
                        // relay command
                        relayCommand(dataMap)
                    }

                    4 -> {
                        // cancel notification
                        cancelNotification(dataMap)
                    }

                    else -> {
                        Log.w(TAG, "missing command")
                    }
                }
            } else if (event.getType() == DataEvent.TYPE_DELETED) {
                // DataItem deleted
                Log.d(TAG, "DataItem deleted: " + event.getDataItem().getUri().getPath())
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        apiClient = GoogleApiClient.Builder(this)
            .addApi(Wearable.API)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .build()
        apiClient?.connect()
    }

    override fun onDestroy() {
        try {
            // Disconnects when connected or still connecting. Errors are swallowed so
            // super.onDestroy() still runs.
            if (apiClient != null && (apiClient!!.isConnected || apiClient!!.isConnecting)) {
                apiClient!!.disconnect()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        Logger.debug(TAG, "connecting to google API client")
        // The connection is started in onCreate; this only logs and defers to the base class.
        return super.onStartCommand(intent, flags, startId)
    }

    companion object {
        private val TAG: String = WearableListenerService::class.java.getName()
    }
}
