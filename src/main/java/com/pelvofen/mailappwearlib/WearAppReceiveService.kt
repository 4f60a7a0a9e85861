/*
 * Receives data items that the paired phone writes through the Wearable Data API and turns them
 * into notifications on the watch. The "op" integer in each changed item picks a handler. The
 * show-notification handler copies the data map into a NotificationInfo, then builds a group
 * summary and an individual notification from it. The GoogleApiClient connected in onCreate is
 * later used to fetch contact-photo assets. Default SharedPreferences hold the issued-ID counter,
 * the last shown ID and the synced enabled/snooze settings. onCreate must run before any handler,
 * because every handler dereferences mPrefs with !!.
 */
package com.pelvofen.mailappwearlib

import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.Log
import com.pelvofen.mailapplib.mobilewearcommon.Util
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.wearable.Asset
import com.google.android.gms.wearable.DataApi
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataMap
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.Wearable
import com.google.android.gms.wearable.WearableListenerService
import java.util.concurrent.TimeUnit

/**
 * Also serves as its own connection and delete-result callback, but those callbacks only log.
 */
class WearAppReceiveService : WearableListenerService(),
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<DataApi.DeleteDataItemsResult> {
    /**
     * Connected in onCreate and used by assetToBitmap, which disconnects it after each fetch and
     * reconnects it on the next one.
     */
    private var mGoogleApiClient: GoogleApiClient? = null
    /**
     * Backs the wear notification ID counter, the last shown ID and the enabled/snooze flags.
     */
    private var mPrefs: SharedPreferences? = null

    override fun onCreate() {
        super.onCreate()
        mPrefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        mGoogleApiClient = GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build()
        // connect() is asynchronous, so assetToBitmap cannot rely on it and calls blockingConnect
        // itself.
        mGoogleApiClient!!.connect()
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            if (mGoogleApiClient != null) {
                mGoogleApiClient!!.disconnect()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Receive a command from the mobile device.
     * Commands may be:
     *  0. Show notification
     *  1. Vibrate
     *  4. Cancel notification
     *  5. Resync prefs (enabled / snooze)
     */
    override fun onDataChanged(dataEvents: DataEventBuffer) {
        // Items are handled one by one, in buffer order, on the thread that delivers the callback.
        for (event in dataEvents) {
            if (event.type == DataEvent.TYPE_CHANGED) {
                val dataItem = event.dataItem
                val dataMap = DataMapItem.fromDataItem(dataItem).dataMap
                val op: Int
                // An item without "op" gets -1 and falls through to the "unrecognised op" log, as
                // ops 2 and 3 do.
                if (dataMap.containsKey("op")) {
                    op = dataMap.getInt("op")
                } else {
                    op = -1
                }
                when (op) {
                    0 -> handleSendNotification(dataMap)
                    1 -> handleVibrate(dataMap)
                    4 -> handleCancel(dataMap)
                    5 -> handleResyncPrefs(dataMap)
                    else -> Log.i(TAG, "unrecognised op")
                }
            } else if (event.type == DataEvent.TYPE_DELETED) {
                Log.d(TAG, "DataItem deleted")
            }
        }
    }

    /**
     * Cancel requests from the mobile device are ignored.
     */
    private fun handleCancel(dataMap: DataMap) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    /**
     * Pull in the global prefs about whether we're enabled (as opposed to notification by notification).
     */
    private fun handleResyncPrefs(dataMap: DataMap) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Missing keys fall back to enabled = true and snooze = 0.
        val enabled = dataMap.getBoolean("enabled", true)
        val snoozeUntil = dataMap.getLong("snooze", 0L)
        val editor = mPrefs!!.edit()
        editor.putBoolean("enabled", enabled)
        editor.putLong("snooze", snoozeUntil)
        // apply() writes to disk asynchronously, but readers of the same SharedPreferences
        // instance see the new values at once.
        editor.apply()
    }

    private fun handleSendNotification(dataMap: DataMap) {
        val notificationInfo = NotificationInfo()
        // Each incoming notification gets a fresh ID from the rolling counter, so a new message
        // does not replace an earlier one on the watch.
        notificationInfo.mWearNotificationId = getNewWearNotificationId()
        notificationInfo.mMobileNotificationId = dataMap.getInt("notification_id")
        notificationInfo.mNotificationInfoId = dataMap.getInt("notification_info_id")
        notificationInfo.mTicker = dataMap.getString("ticker")
        notificationInfo.mTitle = dataMap.getString("title")
        notificationInfo.mText = dataMap.getString("text")
        notificationInfo.mIsGroup = dataMap.getBoolean("grouped")
        // Command keys the phone leaves out keep the -1 default from NotificationInfo.
        if (dataMap.containsKey("cmd1")) {
            notificationInfo.mCmd1 = dataMap.getInt("cmd1")
        }
        if (dataMap.containsKey("cmd2")) {
            notificationInfo.mCmd2 = dataMap.getInt("cmd2")
        }
        if (dataMap.containsKey("cmd3")) {
            notificationInfo.mCmd3 = dataMap.getInt("cmd3")
        }
        if (dataMap.containsKey("cmd4")) {
            notificationInfo.mCmd4 = dataMap.getInt("cmd4")
        }
        if (dataMap.containsKey("cmd5")) {
            notificationInfo.mCmd5 = dataMap.getInt("cmd5")
        }
        if (dataMap.containsKey("cmd_on_dismiss")) {
            notificationInfo.mCmdOnDismiss = dataMap.getInt("cmd_on_dismiss")
        }
        notificationInfo.mHighPriority = dataMap.getBoolean("high_priority")
        notificationInfo.mReplies = dataMap.getStringArray("replies")
        // A missing icon key yields -1, which is passed unchanged to setSmallIconOption.
        notificationInfo.mIconResId = dataMap.getInt("icon", -1)
        if (dataMap.containsKey("contact_photo")) {
            notificationInfo.mBackgroundPhoto = dataMap.getAsset("contact_photo")
        }
        notificationInfo.mVibratePattern = dataMap.getString("vibrate_pattern")
        // A missing "stack_commands" key means the summary gets no command actions.
        notificationInfo.mIsStackCommands = if (dataMap.containsKey("stack_commands")) dataMap.getBoolean("stack_commands", false) else false
        // The summary is posted before the child. Its fixed ID 2048 lies outside the 1..31 range
        // of issued IDs, so it never replaces an individual notification.
        if (notificationInfo.mIsGroup) {
            // 2048 is the fixed id of the group summary notification
            showWearSummary(applicationContext, 2048, notificationInfo)
        }
        // The generated wear ID, not the phone's notification_id, keys the notification on the
        // watch.
        showWear(applicationContext, notificationInfo.mWearNotificationId, notificationInfo)
    }

    /**
     * Shows a single notification on the wear device.
     */
    @Synchronized private fun showWear(context: Context, id: Int, notificationInfo: NotificationInfo) {
        // The notification info ID is passed through so the notification can be matched back to
        // the phone's record.
        val notification = WearNotification(context, id, notificationInfo.mNotificationInfoId)
        val iconResId = notificationInfo.mIconResId
        Log.i(TAG, "icon res id: " + iconResId)
        notification.setAutoCancel(true)
                .setSortKey("1")
                .setTicker(notificationInfo.mTicker)
                .setContentTitle(notificationInfo.mTitle)
                .setContentText(notificationInfo.mText)
                .setSmallIconOption(notificationInfo.mIconResId)
                .setCommandOptions(context, id, notificationInfo.mCmd1, notificationInfo.mCmd2,
                        notificationInfo.mCmd3, notificationInfo.mCmd4, notificationInfo.mCmd5, notificationInfo.mReplies)
                .setHighPriority(notificationInfo.mHighPriority)
        // The dismiss command is wired to the same ID, so swiping the notification away sends
        // mCmdOnDismiss.
        notification.setDeleteIntent(context, id, notificationInfo.mCmdOnDismiss)

        var bmpBackground: Bitmap? = null
        // The contact photo, when sent, is fetched over the Data API. If that fetch fails, null is
        // passed to setBackground and the blue default is not used.
        if (notificationInfo.mBackgroundPhoto != null) {
            bmpBackground = assetToBitmap(notificationInfo.mBackgroundPhoto)
        } else {
            bmpBackground = BitmapFactory.decodeResource(context.resources, R.drawable.bg_wear_notification_blue)
        }

        notification.setBackground(applicationContext, bmpBackground)
        if (notificationInfo.mIsGroup) {
            notification.setGroup("mail-app-messages")
        }

        if (!TextUtils.isEmpty(notificationInfo.mVibratePattern)) {
            notification.setVibrate(csvToLongArray(notificationInfo.mVibratePattern))
        }
        // Records the ID of the notification about to be posted, for other readers of the shared
        // preferences.
        mPrefs!!.edit()
                .putInt("current_notification_id", id)
                .apply()
        notification.sendNotification(context)
    }

    private fun csvToLongArray(input: String?): LongArray {
        // Expects bare comma-separated numbers such as "0,300,200", which gives [0, 300, 200].
        val vals = input!!.split(",").toTypedArray()
        val ret = LongArray(vals.size)
        for (jj in vals.indices) {
            // A space or any non-numeric entry makes parseLong throw NumberFormatException, which
            // aborts the whole notification.
            ret[jj] = java.lang.Long.parseLong(vals[jj])
        }
        return ret
    }

    /**
     * Shows the summary notification of the "mail-app-messages" group.
     */
    @Synchronized private fun showWearSummary(context: Context, id: Int, notificationInfo: NotificationInfo) {
        // Shares the instance lock with showWear through @Synchronized, so a summary and a child
        // are never built at the same time.
        val notification = WearNotification(context, id, notificationInfo.mNotificationInfoId)
        notification.setAutoCancel(true)
                .setSortKey("1")
                .setTicker(notificationInfo.mTicker)
                .setContentTitle(notificationInfo.mTitle)
                .setContentText(notificationInfo.mText)
                .setSmallIconOption(notificationInfo.mIconResId)
                .setGroup("mail-app-messages")
                .setGroupSummary(true)

        // Action buttons go on the summary only when the phone asked for them with
        // "stack_commands".
        if (notificationInfo.mIsStackCommands) {
            notification.setCommandOptions(context, id, notificationInfo.mCmd1, notificationInfo.mCmd2,
                    notificationInfo.mCmd3, notificationInfo.mCmd4, notificationInfo.mCmd5, notificationInfo.mReplies)

        }

        notification.setDeleteIntent(context, id, notificationInfo.mCmdOnDismiss)

        var bmpBackground: Bitmap? = null
        if (notificationInfo.mBackgroundPhoto != null) {
            bmpBackground = assetToBitmap(notificationInfo.mBackgroundPhoto)
        } else {
            bmpBackground = BitmapFactory.decodeResource(context.resources, R.drawable.bg_wear_notification_blue)
        }
        notification.setBackground(applicationContext, bmpBackground)
        // The summary vibrates only when "vibrate_pattern" is present in the data map and
        // non-empty.
        if (!TextUtils.isEmpty(notificationInfo.mVibratePattern)) {
            notification.setVibrate(csvToLongArray(notificationInfo.mVibratePattern))
        } else {
            // Reached only when the pattern is null or empty. A non-null pattern here, which can
            // only be "", is handed straight to Util.vibrate.
            val vibratePattern = notificationInfo.mVibratePattern
            if (vibratePattern != null) {
                Util.vibrate(context, vibratePattern, -1)
            }
        }
        notification.sendNotification(context)
    }


    /**
     * Builds an [Bitmap] from the given [Asset]. Calls blocking methods, so
     * must be called from a worker thread.
     */
    private fun assetToBitmap(asset: Asset?): Bitmap? {
        // An explicit null check with a clear message, instead of failing deep inside
        // getFdForAsset.
        if (asset == null) {
            throw IllegalArgumentException("Asset must be non-null")
        }
        // Waits at most 100 ms. On timeout or failure the caller gets null instead of a bitmap.
        val connectionResult = mGoogleApiClient!!.blockingConnect(100, TimeUnit.MILLISECONDS)
        if (!connectionResult.isSuccess()) {
            return null
        }
        // convert asset into a file descriptor and block until it's ready
        val assetInputStream = Wearable.DataApi.getFdForAsset(mGoogleApiClient, asset).await().getInputStream()
        // Disconnects before decoding. The stream from the file descriptor is still read
        // afterwards.
        mGoogleApiClient!!.disconnect()

        // A null stream means the asset could not be resolved, and the caller then gets a null
        // background.
        if (assetInputStream == null) {
            Log.w(TAG, "Requested an unknown Asset.")
            return null
        }
        // decode the stream into a bitmap
        return BitmapFactory.decodeStream(assetInputStream)
    }

    /**
     * The connection callbacks only log. Nothing waits on them, because assetToBitmap blocks on
     * its own connect.
     */
    override fun onConnected(bundle: Bundle?) {
        Log.d(TAG, "onConnected")
    }

    override fun onConnectionSuspended(i: Int) {
        Log.d(TAG, "onConnectionSuspended")
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        Log.d(TAG, "onConnectionFailed")
    }

    override fun onResult(deleteDataItemsResult: DataApi.DeleteDataItemsResult) {
        Log.d(TAG, "onResult")
    }

    /**
     * A mutable holder filled from one data map and read by showWear and showWearSummary. It is
     * never reused across items.
     */
    private inner class NotificationInfo {
        /**
         * The notification ID on the wear device.
         */
        internal var mWearNotificationId: Int = 0
        /**
         * The notification ID on the mobile device.
         */
        internal var mMobileNotificationId: Int = 0
        /**
         * The notification info ID passed on to the WearNotification.
         */
        internal var mNotificationInfoId: Int = 0
        internal var mTicker: String? = null
        internal var mTitle: String? = null
        internal var mText: String? = null
        /**
         * -1 marks a command slot the phone did not send.
         */
        internal var mCmd1 = -1
        internal var mCmd2 = -1
        internal var mCmd3 = -1
        internal var mCmd4 = -1
        internal var mCmd5 = -1
        internal var mCmdOnDismiss = -1
        internal var mHighPriority: Boolean = false
        /**
         * Starts empty, but getStringArray may replace it with null when the phone sends no
         * "replies".
         */
        internal var mReplies = arrayOfNulls<String>(0)
        internal var mIsGroup: Boolean = false
        internal var mIsStackCommands: Boolean = false
        internal  var mBackgroundPhoto: Asset? = null
        internal var mIconResId: Int = 0
        internal var mVibratePattern: String? = null
    }

    /**
     * Vibrate requests are ignored.
     */
    private fun handleVibrate(dataMap: DataMap?) {
    }

    /**
     * Generate a new notification ID for the wear device, wrapping back to 1
     * once it reaches MAX_WEAR_NOTIFICATION_ID.
     */
    private fun getNewWearNotificationId(): Int {
        // The counter runs 1..31. For example, a stored value of 31 gives 32, which is above 31,
        // so the counter wraps to 1. A fresh install (nothing stored) issues 1.
        var ret = mPrefs!!.getInt("notification_id_last_issued", 0) + 1
        if (ret > (MAX_WEAR_NOTIFICATION_ID - 1)) {
            ret = 1
        }
        mPrefs!!.edit().putInt("notification_id_last_issued", ret).apply()
        Log.i(TAG, "issuing new wear notification ID: " + ret)
        return ret
    }

    /**
     * Stores the wear notification ID associated with the phone notification ID.
     */
    private fun commitNotificationId(mobileNotificationId: Int, wearNotificationId: Int) {
        // One entry per phone ID, under the key "id_<mobileId>". A later call for the same phone
        // ID overwrites the wear ID.
        mPrefs!!.edit().putInt("id_" + mobileNotificationId, wearNotificationId).apply()
    }

    /**
     * Checks whether the stored association between the phone notification ID and the
     * wear notification ID is still current.
     */
    private fun isValidAssociation(wearNotificationId: Int, mobileNotificationId: Int): Boolean {
        // With no stored entry the default -1 never matches an issued ID. For example, if id_7
        // holds 12, then (12, 7) is current and (13, 7) is not.
        if (wearNotificationId == mPrefs!!.getInt("id_" + mobileNotificationId, -1)) {
            Log.i(TAG, "ID is current")
            return true
        } else {
            Log.i(TAG, "Phone ID has been recycled")
            return false
        }
    }

    companion object {
        private val TAG = WearAppReceiveService::class.java.name

        private val DISABLE_CANCELS_FROM_MOBILE = true

        /**
         * Wear notification IDs are issued below this value and then wrap around.
         */
        private val MAX_WEAR_NOTIFICATION_ID = 32
    }
}
