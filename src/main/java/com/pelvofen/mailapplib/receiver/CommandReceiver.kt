package com.pelvofen.mailapplib.receiver

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationManagerCompat
import app.alerts.AlertDatabase
import app.backup.StringIds
import app.backup.ViewFactory
import crypto.CipherSeeds
import crypto.HexAesCipher
import logging.Logger
import app.notification.NotificationSender
import app.prefs.PreferenceHelper
import app.util.ToastHelper
import wear.WearActionNames
import com.pelvofen.mailapplib.activity.MainActivity
import com.pelvofen.mailapplib.androidnotification.WearAppSendService
import com.pelvofen.mailapplib.service.NotificationDispatcher

class CommandReceiver : BroadcastReceiver() {
    private lateinit var appContext: Context
    private var isWearAppCmd = false
    private lateinit var prefs: SharedPreferences
    private fun toggleAlerts(context: Context) {
        val prefs = PreferenceHelper.getPreferences(context)
        val isTurnedOn = prefs.getBoolean("alerts_enabled", true)
        prefs.edit().putBoolean("alerts_enabled", !isTurnedOn).apply()
    }

    private fun toggleSnooze(context: Context) {
        val prefs = PreferenceHelper.getPreferences(context)
        // 0 means no snooze. Any other value is an end time in epoch milliseconds, so a second
        // toggle clears it even after that time has passed.
        if (prefs.getLong("snooze", 0) == 0L) {
            // snooze for 15 minutes
            prefs.edit().putLong("snooze", System.currentTimeMillis() + 900000L).apply()
        } else {
            prefs.edit().putLong("snooze", 0).apply()
        }
    }

    private fun clearNotifications(context: Context) {
        ViewFactory.AppInfoHelper.clearNotifications(context)
    }

    private fun sendReplyInBackground(
        context: Context,
        notificationId: Int,
        infoId: Int,
        reply: String?
    ) {
        // The reply is sent off the receiver's calling thread. Cleanup happens only if a non-empty
        // reply was actually sent.
        Thread { sendReplyAndNotify(reply, context, infoId, this, notificationId) }.start()
    }

    /**
     * Cancels the notification, marks the stored record cancelled and drops the saved info id. The
     * wear notification is cleared only for commands that did not come from the wear app.
     */
    private fun cleanUpNotification(context: Context, notificationId: Int, infoId: Int) {
        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.cancel(notificationId)
        AlertDatabase.MessageSpamStore.markCancelled(context, infoId)
        prefs.edit().remove("message_notification_info_id").apply()
        if (!isWearAppCmd) {
            NotificationSender.clearWearNotification(context)
        }
    }

    private fun handleCommand(context: Context, intent: Intent) {
        val notificationId = intent.getIntExtra("notification_id", -1)
        // The default -2 marks a missing extra. -1 is a real "no command" value that still cleans
        // up the notification.
        val commandId = intent.getIntExtra("cmd_id", -2)
        // This field is read later by cleanUpNotification. That includes the call made from the
        // reply thread, which reads whatever value this receiver instance holds by then.
        isWearAppCmd = intent.getIntExtra("is_wear_app_cmd", 0) == 1
        if (commandId == -2) {
            Logger.error(TAG, "status action: bad cmd")
            return
        }
        // A missing info id is only logged, and -1 is passed on to the handlers.
        var infoId = intent.getIntExtra("notification_info_id", -1)
        if (infoId == -1) {
            Logger.warn(
                TAG,
                "status action: no notification info ID"
            )
        }
        // The reply stays empty when string_data is absent, and an empty reply makes
        // sendReplyAndNotify do nothing.
        var reply: String? = ""
        if (intent.extras!!.containsKey("string_data")) {
            reply = intent.getStringExtra("string_data")
        }
        // Ids with no branch here, such as 4, 7, 10 or 11, are ignored.
        when (commandId) {
            -1 -> {
                handleNoCommand(context, notificationId, infoId)
            }
            0 -> {
                handleCommandZero(context, notificationId, infoId)
            }
            1 -> {
                handleDelete(context, notificationId, infoId)
            }
            2 -> {
                handleCommandTwo(context, notificationId, infoId)
            }
            3 -> {
                handleToastCmd3(context, notificationId, infoId)
            }
            5 -> {
                handleToastCmd5(context, notificationId, infoId)
            }
            6 -> {
                handleToastCmd6(context, notificationId, infoId)
            }
            9 -> {
                handleToastCmd9(context, notificationId, infoId)
            }
            8 -> {
                handleQuickReplyAlias(context, notificationId, infoId)
            }
            100 -> {
                sendReplyInBackground(context, notificationId, infoId, reply)
            }
            90 -> {
                openMainActivity(context, notificationId, infoId)
            }
            12 -> toggleSnooze(context)
            16 -> clearNotifications(context)
            17 -> toggleAlerts(context)
            18 -> showQuickReplyPopup(
                context,
                notificationId,
                infoId
            )
            13 -> startWearSync1(context)
            14 -> startWearSync5(context)
            15 -> sendWatchCommand(context)
        }
    }

    private fun handleToastCmd9(context: Context, notificationId: Int, infoId: Int) {
        // The command runs on a worker thread, while cleanup below runs at once without waiting
        // for its result.
        Thread { runToastCmd9(context, infoId, this) }.start()
        cleanUpNotification(context, notificationId, infoId)
    }

    private fun handleToastCmd6(context: Context, notificationId: Int, infoId: Int) {
        Thread { runToastCmd6(context, infoId, this) }.start()
        cleanUpNotification(context, notificationId, infoId)
    }

    private fun handleToastCmd5(context: Context, notificationId: Int, infoId: Int) {
        Thread { runToastCmd5(context, infoId, this) }.start()
        cleanUpNotification(context, notificationId, infoId)
    }

    private fun handleToastCmd3(context: Context, notificationId: Int, infoId: Int) {
        Thread { runToastCmd3(context, infoId, this) }.start()
        cleanUpNotification(context, notificationId, infoId)
    }

    private fun handleDelete(context: Context, notificationId: Int, infoId: Int) {
        Log.i(TAG, "handleDelete: notification info id: $infoId")
        cleanUpNotification(context, notificationId, infoId)
    }

    private fun handleNoCommand(context: Context, notificationId: Int, infoId: Int) {
        Log.d(TAG, "No command issued")
        cleanUpNotification(context, notificationId, infoId)
    }

    private fun handleCommandZero(context: Context, notificationId: Int, infoId: Int) {
        ViewFactory.AppInfoHelper.performCommand0(context, infoId.toString())
        cleanUpNotification(context, notificationId, infoId)
    }

    private fun openMainActivity(context: Context, notificationId: Int, infoId: Int) {
        val i = Intent(appContext, MainActivity::class.java)
        // NEW_TASK is required to start an activity from a non-activity context such as a
        // receiver.
        i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(i)
        cleanUpNotification(context, notificationId, infoId)
    }

    private fun handleQuickReplyAlias(context: Context, notificationId: Int, infoId: Int) {
        showQuickReplyPopup(context, notificationId, infoId)
    }

    private fun startWearSync1(context: Context) {
        NotificationDispatcher.startSync(
            context,
            1
        )
    }

    private fun startWearSync5(context: Context) {
        NotificationDispatcher.startSync(
            context,
            5
        )
    }

    private fun handleCommandTwo(context: Context, notificationId: Int, infoId: Int) {
        ViewFactory.AppInfoHelper.performCommand2(context, infoId.toString())
        cleanUpNotification(context, notificationId, infoId)
    }

    private fun sendWatchCommand(context: Context) {
        // The intent is routed explicitly to WearAppSendService with op 5.
        val i = Intent("intent.action.watch_app_cmd")
        i.component = ComponentName(context, WearAppSendService::class.java)
        i.putExtra("op", 5)
        context.startService(i)
    }

    private fun showQuickReplyPopup(context: Context, notificationId: Int, infoId: Int) {
        val values: ContentValues? = AlertDatabase.MessageSpamStore.readMessageValues(context, infoId)
        // With no stored record, only a warning is logged and the notification is left in place.
        values?.let { vals ->
            val recipient = vals.getAsString("senderName")
            var sender = vals.getAsString("data4")
            if (sender == null) {
                sender = ""
            }
            var body = vals.getAsString("body")
            if (body == null) {
                body = ""
            }
            var replyTo = vals.getAsString("replyTo")
            try {
                // If decrypting sender succeeds and body then throws, sender is shown decrypted
                // and body as stored.
                sender = HexAesCipher.decrypt(context, CipherSeeds.NOTIFICATION, sender)
                body = HexAesCipher.decrypt(context, CipherSeeds.NOTIFICATION, body)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Get account information
            val accountId =
                if (vals.containsKey("accountId")) {
                    vals.getAsInteger("accountId") ?: 1
                } else {
                    1
                }
            val accountType =
                if (vals.containsKey("type")) {
                    vals.getAsInteger("type") ?: 0
                } else {
                    0
                }
            var clientPackageName: String? = null
            // The client package is looked up only for account type 0, and stays null otherwise.
            if (accountType == 0) {
                val accountVals = AlertDatabase.AccountQueries.loadAccountValues(context, accountId)
                if (accountVals != null) {
                    clientPackageName =
                        accountVals.getAsString("clientPackageName")
                }
            }
            Logger.info(TAG, "Showing popup for quick reply from system tray")

            // Show popup
            ViewFactory.AppInfoHelper.showQuickReplyPopup(
                context, infoId, recipient, replyTo, sender, body,
                accountId, clientPackageName, accountType
            )

            // Clean up the notification
            cleanUpNotification(context, notificationId, infoId)
        } ?: run {
            Logger.warn(
                TAG,
                "Cannot launch popup: notification info missing for $infoId"
            )
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // prefs and appContext are lateinit and read by the handlers, so they must be set before
        // handleCommand runs.
        prefs = PreferenceHelper.getPreferences(context)
        appContext = context.applicationContext
        resetState(context)
        // Actions outside this list are ignored, but resetState above still runs for every
        // broadcast.
        if (action == WearActionNames.commandAction1(context) ||
            action == WearActionNames.commandAction2(context) ||
            action == WearActionNames.commandAction3(context) ||
            action == WearActionNames.commandAction4(context) ||
            action == WearActionNames.commandAction5(context) ||
            action == WearActionNames.commandAction6(context) ||
            action == WearActionNames.commandAction9(context) ||
            action == WearActionNames.commandAction7(context) ||
            action == WearActionNames.commandAction12(context) ||
            action == WearActionNames.commandAction10(context) ||
            action == WearActionNames.commandAction11(context) ||
            action == WearActionNames.commandAction14(context) ||
            action == WearActionNames.commandAction13(context) ||
            action == WearActionNames.commandAction8(context)
        ) {
            if (action == WearActionNames.commandAction9(context) ||
                action == WearActionNames.commandAction7(context)) {
                Log.i(TAG, "")
            }
            handleCommand(context, intent)
        }
    }

    inner class ToastThread(
        private val context: Context,
        private val success: Boolean
    ) : Thread() {
        override fun run() {
            // A Toast needs a Looper on a non-main thread. loop() returns once this looper is
            // quit, which is posted for when a long toast (3.5 s) would have gone.
            Looper.prepare()
            if (success) ToastHelper.showToast(
                context,
                context.getString(StringIds.success),
                Toast.LENGTH_SHORT
            ) else ToastHelper.showToast(
                context,
                context.getString(StringIds.failed),
                Toast.LENGTH_SHORT
            )
            ViewFactory.AppInfoHelper.reportResult(context, success)
            Handler(Looper.myLooper()!!).postDelayed({ Looper.myLooper()!!.quitSafely() }, 3500)
            Looper.loop()
        }
    }

    companion object {
        private val TAG = CommandReceiver::class.java.name

        private fun resetState(context: Context) {
            ViewFactory.AppInfoHelper.refreshState(context)
        }

        private fun sendReplyAndNotify(
            reply: String?,
            context: Context,
            infoId: Int,
            cr: CommandReceiver,
            notificationId: Int
        ) {
            // A null or empty reply sends nothing, reports nothing and leaves the notification in
            // place.
            if (!TextUtils.isEmpty(reply)) {
                val status = ViewFactory.AppInfoHelper.sendReply(context, null, infoId.toString(), reply)
                ViewFactory.AppInfoHelper.reportResult(context, status)
                cr.cleanUpNotification(context, notificationId, infoId)
            }
        }

        private fun runToastCmd9(context: Context, infoId: Int, cr: CommandReceiver) {
            val success = ViewFactory.AppInfoHelper.performCommand9(context, infoId.toString())
            cr.ToastThread(context, success).start()
        }

        private fun runToastCmd6(context: Context, infoId: Int, cr: CommandReceiver) {
            val success = ViewFactory.AppInfoHelper.performCommand6(context, infoId.toString())
            cr.ToastThread(context, success).start()
        }

        private fun runToastCmd5(context: Context, infoId: Int, cr: CommandReceiver) {
            val success = ViewFactory.AppInfoHelper.performCommand5(context, infoId.toString())
            cr.ToastThread(context, success).start()
        }

        private fun runToastCmd3(context: Context, infoId: Int, cr: CommandReceiver) {
            val success = ViewFactory.AppInfoHelper.performCommand3(context, infoId.toString())
            cr.ToastThread(context, success).start()
        }
    }
}
