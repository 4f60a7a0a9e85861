package com.pelvofen.mailapplib.androidnotification

import android.app.Service
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.wearable.Asset
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import app.backup.AppConfig
import app.backup.ViewFactory.AppInfoHelper
import app.backup.CannedReplies
import app.alerts.AlertDatabase
import app.spam.ImageUtils
import logging.Logger
import app.notify.NotificationHelper
import org.apache.commons.io.output.ByteArrayOutputStream
import app.prefs.PreferenceHelper
import java.io.IOException
import java.util.LinkedList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Wear Send Service
 *
 * This service transmits data from the phone to the watch and runs as a
 * foreground service.
 *
 * The user's notification icon and vibrate pattern are sent along with
 * each notification.
 */
class WearAppSendService : Service() {
    private var apiClient: GoogleApiClient? = null
    /**
     * One thread runs the sends one at a time in submission order, off the caller's thread, since
     * they read preferences and may load bitmaps.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * type selects the cast and handler in ClientListener.onConnected, so it must match an OP_
     * constant.
     */
    abstract inner class PendingRequest {
        var type: Int = 0
    }

    inner class PendingVibrate : PendingRequest() {
        var vibratePattern: String? = null
    }

    /**
     * Pending incoming request to post notification to watch
     */
    inner class PendingNotification : PendingRequest() {
        var notificationId: Int = 0
        var title: String? = null
        var text: String? = null
        var ticker: String? = null
        var notificationInfoId: Int = 0
        var vibratePattern: String? = null
        var highPriority: Boolean = false // is high priority enabled?
        var replyTo: String? = null
    }

    private inner class PendingAlerts : PendingRequest() {
        var alertsEnabled: Boolean = true
        var snooze: Long = 0
    }

    // Marker class
    private abstract inner class PendingCancel : PendingRequest()

    /**
     * Google API connection listener gets notified when Google API Client
     * connects.   Until that happens, all notifications are added to a queue
     * which is emptied by onConnected();
     */
    private inner class ClientListener : GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

        override fun onConnected(connectionHint: Bundle?) {
            // Drains the queue in arrival order, with each take synchronized on its own.
            // Notifications go through the executor, while vibrate and cancel requests are sent on
            // the callback thread.
            while (pendingCount > 0) {
                val pending = takePendingRequest()
                when (pending.type) {
                    OP_PENDING_NOTIFICATION ->    // It's a notification
                        postNotification(pending as PendingNotification)

                    OP_PENDING_VIBRATE ->    // It's a vibration
                        sendVibrate(pending as PendingVibrate)

                    OP_PENDING_CANCEL ->    // It's a cancel
                        sendCancel(pending as PendingCancel)

                    OP_UPDATE_PREFS ->    // It's an alerts preferences update
                        sendAlerts(pending as PendingAlerts)
                }
            }
        }

        override fun onConnectionFailed(result: ConnectionResult) {
            Log.e(
                TAG,
                "Failed to connect to Google API Client: Cannot communicate with watch app: Turn watch only OFF"
            )
        }

        override fun onConnectionSuspended(cause: Int) {
            Log.w(
                TAG,
                "Google API Client connection suspended: Cannot communicate with watch app: Turn watch only OFF"
            )
        }
    }

    private val listener = ClientListener()

    /**
     * List of pending requests to lock when list is changed.
     */
    private val pendingQueue: MutableList<PendingRequest> = LinkedList<PendingRequest>()

    /**
     * Starts service as a foreground service.
     */
    private fun startForegroundCompat() {
        // Failures are rethrown so onCreate can decide whether the service must stop.
        try {
            val builder = NotificationHelper.buildMonitorNotification(applicationContext)
                ?: throw RuntimeException("Failed to create notification for WearAppSendService")

            // Use appropriate foreground service type based on Android API level
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // From API 31 the data sync type is passed explicitly. Both branches use
                // notification id 1.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    // API 31+: Use explicit ServiceInfo for type
                    startForeground(
                        1,
                        builder,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                    )
                    Log.i(TAG, "Started foreground service with DATA_SYNC type (API 31+)")
                } else {
                    // API 26-30: Use legacy approach
                    startForeground(1, builder)
                    Log.i(TAG, "Started foreground service (API 26-30)")
                }
            } else {
                Log.w(TAG, "Android version < 26, foreground service not required")
            }
        } catch (e: Exception) {
            Log.e(TAG, "CRITICAL: startForeground() failed in WearAppSendService: ${e.message}", e)
            throw e // Rethrow
        }
    }

    /**
     * Synchronized on the service instance, the same monitor used by onStartCommand.
     */
    @Synchronized
    private fun enqueue(pendingRequest: PendingRequest) {
        pendingQueue.add(pendingRequest)
    }

    @Synchronized
    private fun takePendingRequest(): PendingRequest {
        // Throws IndexOutOfBoundsException on an empty list, so callers check pendingCount first.
        return pendingQueue.removeAt(0)
    }

    @get:Synchronized
    private val pendingCount: Int
        /**
         * Get the count of pending requests waiting for Google API client
         * connection
         *
         * @return number of requests on queue.
         */
        get() = pendingQueue.size

    /**
     * Post a new or updated notification to the watch on the executor thread.
     *
     * @param pending the wear notification info object
     */
    private fun postNotification(pending: PendingNotification) {
        // Executor could have been shut down while the app is closing.
        // In this case, we just drop the notification.

        if (!executor.isShutdown())
            // Calling execute() on a shut-down executor throws RejectedExecutionException, so the
            // isShutdown check drops the send instead.
            executor.execute(Runnable { sendNotification(pending) })
        else
            Log.w(TAG, "doSendNotification: executor shut down, dropping notification send")
    }

    private fun handleAlertsUpdate() {
        // Build message object for the preferences update
        val pending = PendingAlerts()

        val prefs = PreferenceHelper.getPreferences(applicationContext)

        // Defaults are alerts on and a snooze of 0 when the preferences are unset.
        pending.alertsEnabled = prefs.getBoolean("alerts_enabled", true)
        pending.snooze = prefs.getLong("snooze", 0)

        pending.type = OP_UPDATE_PREFS

        if (this.isApiClientConnected) {
            sendAlerts(pending)
        } else {
            enqueue(pending)
            ensureApiClient()
        }
    }

    private fun ensureApiClient() {
        // Built once and reused; the listener receives its connection callbacks.
        if (apiClient == null) {
            // Setup Google API connection to send message to wear activity
            apiClient = GoogleApiClient.Builder(applicationContext)
                .addApi(Wearable.API)
                .addConnectionCallbacks(listener)
                .addOnConnectionFailedListener(listener)
                .build()
        }

        // Called on every queued request. onConnected then empties the queue.
        if (!apiClient!!.isConnected()) {
            // The onConnect method takes over after the connection is established.
            apiClient!!.connect()
        }
    }

    private fun handleNotificationCommand(
        notificationId: Int,
        notificationInfoId: Int,
        ticker: String?,
        title: String?,
        text: String?,
        vibratePattern: String?
    ) {
        val pending = PendingNotification()

        pending.type = OP_PENDING_NOTIFICATION
        pending.notificationId = notificationId
        pending.notificationInfoId = notificationInfoId
        pending.ticker = ticker
        pending.title = title
        pending.text = text
        pending.vibratePattern = vibratePattern

        // If the lookup throws IllegalStateException it is logged, and the notification is still
        // sent without priority or reply target.
        var messageValues: ContentValues? = null
        try {
            messageValues = AlertDatabase.MessageSpamStore.readMessageValues(
                applicationContext,
                pending.notificationInfoId
            )
        } catch (e: IllegalStateException) {
            Logger.error(
                TAG,
                "Error attaching notification info to wear notification: " + e.message
            )
        }

        if (messageValues != null) {
            // getAsInteger returns null when the column is absent, and null == 1 is false, so
            // priority stays off.
            pending.highPriority = messageValues.getAsInteger("highPriority") == 1

            // REPLY contact/number to.
            pending.replyTo = messageValues.getAsString("replyTo")
            messageValues.clear()
        }

        if (this.isApiClientConnected) {
            postNotification(pending)
        } else {
            // Queue the notification send until Google Play connection established
            enqueue(pending)

            ensureApiClient() // check and ensure that we are connecting!
        }
    }

    private val isApiClientConnected: Boolean
        get() {
            return apiClient != null && apiClient!!.isConnected
        }

    override fun onCreate() {
        // Start as a foreground service with explicit error handling
        var foregroundStarted = false
        try {
            startForegroundCompat()
            foregroundStarted = true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start foreground service: ${e.message}", e)
        }

        // If the foreground service is required and failed to start, stop immediately
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && !foregroundStarted) {
            // super.onCreate() still runs before stopSelf(). No API client is created on this
            // path. Below API 26 a failure is ignored and the service keeps running.
            Log.e(TAG, "CRITICAL: Cannot start foreground service - stopping self")
            super.onCreate()
            stopSelf()
            return
        }

        super.onCreate()

        // Setup Google API connection to send message to wear activity
        ensureApiClient()
    }

    override fun onDestroy() {
        // shutdownNow() interrupts a running send. Shutdown then waits at most 3 seconds before
        // the client disconnects.
        stopForeground(true)

        executor.shutdownNow()
        try {
            executor.awaitTermination(3, TimeUnit.SECONDS)
        } catch (e1: InterruptedException) {
            // Restores the interrupt flag that awaitTermination cleared.
            Thread.currentThread().interrupt()
        }

        try {
            // Errors are swallowed so super.onDestroy() always runs.
            if (apiClient != null) {
                apiClient!!.disconnect()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroy()
    }

    @Synchronized
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The system passes a null intent when it re-creates a sticky service after its process
        // was killed.
        if (intent == null) {
            Log.w(TAG, "Received null intent, stopping service.")
            return Service.START_NOT_STICKY
        }

        val action = intent.getAction()

        if (action == null) {
            Logger.warn(TAG, "action null app send service")
            return super.onStartCommand(intent, flags, startId)
        }

        if (action == AppConfig.SHUTDOWN_ACTION) {
            Log.e(TAG, "Intent action shut down")
            stopForeground(true)

            // Shutdown action received: Stop this service using the API
            stopSelf()

            return super.onStartCommand(intent, flags, startId)
        }

        if (action == "intent.action.watch_app_cmd") {
            // Establish the type of update being sent by the client app
            val i = intent

            // A missing op reads as -1, which matches no branch and is ignored. Missing ids read
            // as -1.
            when (i.getIntExtra("op", -1)) {
                OP_PENDING_NOTIFICATION ->   // phone app notification requests getting relayed to watch
                    handleNotificationCommand(
                        i.getIntExtra("notification_id", -1),
                        i.getIntExtra("notification_info_id", -1),
                        i.getStringExtra("ticker"),
                        i.getStringExtra("title"), i.getStringExtra("text"),
                        i.getStringExtra("vibrate_pattern")
                    )

                OP_PENDING_VIBRATE -> handleVibrate(i.getStringExtra("vibrate_pattern"))
                OP_UPDATE_PREFS ->     // Alert prefs update coming into watch only engine
                    handleAlertsUpdate()
            }
        }

        return super.onStartCommand(intent, flags, startId)
    }

    private fun sendCancel(pending: PendingCancel) {
        val putRequest = PutDataMapRequest.create("/watch-only")
        val map = putRequest.getDataMap()

        map.putInt("op", 4)
    }

    private fun handleVibrate(vibratePattern: String?) {
        // Build message object for the vibrate update
        val pending = PendingVibrate()

        pending.type = OP_PENDING_VIBRATE
        pending.vibratePattern = vibratePattern

        if (this.isApiClientConnected) {
            sendVibrate(pending)
        } else {
            enqueue(pending)
            ensureApiClient()
        }
    }

    /**
     * Send the vibrate pattern to the watch
     *
     * @param pending - vibrate pending event
     */
    private fun sendVibrate(pending: PendingVibrate) {
        val putRequest = PutDataMapRequest.create("/watch-only")
        val map = putRequest.getDataMap()

        map.putInt("op", 1)
        map.putString("vibrate_pattern", pending.vibratePattern)
        // Each put carries the current time, so even a repeated vibrate pattern changes the item's
        // content. The data layer raises onDataChanged only when content changes.
        map.putLong(
            "googledefects",
            System.currentTimeMillis()
        ) // uniquely identify this put request

        sendDataItem(putRequest)
    }

    private fun sendAlerts(pending: PendingAlerts) {
        val request = PutDataMapRequest.create("/watch-only")
        val map = request.getDataMap()

        map.putInt("op", 5)
        map.putBoolean("enabled", pending.alertsEnabled)
        map.putLong("snooze", pending.snooze)
        map.putLong("googledefects", System.currentTimeMillis())

        sendDataItem(request)
    }

    private fun sendDataItem(request: PutDataMapRequest) {
        if (this.isApiClientConnected) {
            val putRequest = request.asPutDataRequest()
            // Urgent items are delivered right away instead of being batched.
            putRequest.setUrgent()
            val pendingResult = Wearable.DataApi.putDataItem(apiClient, putRequest)
            pendingResult.setResultCallback(PostResultCallback)
        } else {
            // When not connected the item is dropped, not queued.
            Logger.error(TAG, "sendData: Failed no Google API Client connection")
        }
    }

    /**
     * Builds the notification data map and sends it to the watch.
     *
     * @param pending the wear notification info object
     */
    private fun sendNotification(pending: PendingNotification) {
        // Every message goes to the one path "/watch-only", so each put replaces the previous item
        // there. The time-stamp keys keep consecutive puts distinct.
        val request = PutDataMapRequest.create("/watch-only")
        val map = request.getDataMap()

        map.putInt("op", OP_PENDING_NOTIFICATION)

        // Notification preferences
        val prefs = PreferenceHelper.getPreferences(applicationContext)

        map.putInt("notification_id", pending.notificationId)
        map.putString("ticker", pending.ticker)
        map.putString("title", pending.title)
        map.putString("text", pending.text)
        map.putInt("notification_info_id", pending.notificationInfoId)

        // Group notifications on the watch
        map.putBoolean(
            "grouped",
            prefs.getBoolean("wear_use_group", prefs.getBoolean("wear_use_group", true))
        )

        // Sets how many command slots are sent. The default 3 writes cmd1 to cmd3; 7 still writes
        // only five; 0 or less writes none.
        val numberOfCommands = prefs.getInt("accessory_num_commands", 3)

        if (numberOfCommands >= 1) {
            map.putInt("cmd1", prefs.getInt("command1", 0))
        }
        if (numberOfCommands >= 2) {
            map.putInt("cmd2", prefs.getInt("command2", 9))
        }
        if (numberOfCommands >= 3) {
            map.putInt("cmd3", prefs.getInt("command3", 2))
        }
        if (numberOfCommands >= 4) {
            map.putInt("cmd4", prefs.getInt("command4", 3))
        }
        if (numberOfCommands >= 5) {
            map.putInt("cmd5", prefs.getInt("command5", 6))
        }

        // -1 is sent when no dismiss command is set.
        map.putInt("cmd_on_dismiss", prefs.getInt("commandOnDismiss", -1))
        map.putBoolean("high_priority", pending.highPriority)
        map.putStringArray("replies", CannedReplies.getReplyOptions(applicationContext))

        val iconId = prefs.getInt("not_icon_id", 12)

        // Ids 0 to 3 become 12 (for example 2 sends 12); any other id, such as 7, is sent
        // unchanged.
        val icon = when (iconId) {
            0, 1, 2, 3 ->         // Ids 0 to 3 fall back to the default icon
                12

            else -> iconId
        }
        map.putInt("icon", icon)

        // Contact photo
        val contactPhotoAsset = createAssetForContactPhoto(pending.replyTo)
        map.putAsset("contact_photo", contactPhotoAsset)

        map.putString("vibrate_pattern", pending.vibratePattern)

        // Stack commands (or not)
        map.putBoolean("stack_commands", prefs.getBoolean("stack_commands", false))

        map.putLong("unique", System.currentTimeMillis())
        // uniquely identify this put request as each one is unique

        sendDataItem(request)
    }

    private fun createAssetForContactPhoto(replyTo: String?): Asset? {
        var asset: Asset? = null

        val prefs = PreferenceHelper.getPreferences(applicationContext)
        val showContactPhoto = prefs.getBoolean("show_contact_photo", true)

        // Check user preference to see if we should show the contact photo on the wear
        var photoUri: Uri?
        var bitmap: Bitmap? = null
        // Tries the contact photo first, then the saved background image. If neither loads, the
        // asset is null.
        if (showContactPhoto) {
            // get contact photo
            photoUri = AppInfoHelper.getContactPhotoUri(applicationContext, replyTo)

            if (photoUri != null) {
                try {
                    // Load failures are only printed, and the code falls through to the background
                    // image.
                    bitmap = MediaStore.Images.Media.getBitmap(
                        applicationContext.getContentResolver(),
                        photoUri
                    )
                } catch (e: IOException) {
                    e.printStackTrace()
                } catch (e: Exception) {
                    Log.d(TAG, "general exception")
                    e.printStackTrace()
                }
            }
        }

        // Otherwise, we substitute the user's photo (background image) for the contact's photo
        if (bitmap == null) {
            // IF NO CONTACT PHOTO: Create a background bitmap for the watch

            val imageFilePath = prefs.getString("background_image", "")
            if (!TextUtils.isEmpty(imageFilePath)) {
                try {
                    if (!TextUtils.isEmpty(imageFilePath)) {
                        val displayMetrics = applicationContext.getResources().getDisplayMetrics()

                        // Scale the intended size of 65 by the display density
                        val width = (65.0f * displayMetrics.density).toInt()
                        val height = (65.0f * displayMetrics.density).toInt()

                        bitmap = ImageUtils.loadScaledBitmap(imageFilePath, width, height)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        // Create the Asset object from the bitmap
        if (bitmap != null) {
            asset = toAsset(bitmap)
        }

        return asset
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    companion object {
        @JvmField
        internal val TAG: String = WearAppSendService::class.java.getName()

        /**
         * These values go into the "op" extra of incoming intents and the "op" key of outgoing
         * data maps.
         */
        private const val OP_PENDING_NOTIFICATION = 0
        private const val OP_PENDING_VIBRATE = 1
        private const val OP_PENDING_CANCEL = 4
        private const val OP_UPDATE_PREFS = 5

        /**
         * Creates an Asset object from a bitmap.
         *
         * @return created asset object.
         */
        private fun toAsset(bitmap: Bitmap): Asset {
            val byteStream = ByteArrayOutputStream()
            // PNG is lossless, so Android ignores the quality value of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream)
            val `asset` = Asset.createFromBytes(byteStream.toByteArray())
            return `asset`
        }
    }
}
