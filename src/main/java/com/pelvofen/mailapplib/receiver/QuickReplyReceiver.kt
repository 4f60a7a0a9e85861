package com.pelvofen.mailapplib.receiver

import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import app.alerts.AlertDatabase
import app.backup.StringIds
import app.backup.ViewFactory
import logging.Logger
import app.notify.NotificationHelper
import app.notification.NotificationBuilder

/**
 * Handles replies typed inline on a notification and sends them synchronously inside onReceive.
 */
class QuickReplyReceiver : BroadcastReceiver() {

    companion object {
        /**
         * Returns null when the intent is null or carries no RemoteInput results under
         * "quick_reply".
         */
        fun getReplyText(intent: Intent?): String? {
            val remoteInput = intent?.let {
                RemoteInput.getResultsFromIntent(it)
            }
            return remoteInput?.getCharSequence("quick_reply")?.toString()
        }

        private fun dismissNotification(context: Context, notificationId: Int) {
            val notificationManager = NotificationManagerCompat.from(context)
            notificationManager.cancel(notificationId)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        val notificationInfoId = intent.getIntExtra("notification_info_id", -1)
        val notificationId = intent.getIntExtra("notification_id", -1)
        val replyText = getReplyText(intent)

        // A missing info id or a null or empty reply is only logged. No notification is changed.
        if (notificationInfoId == -1 || replyText == null || TextUtils.isEmpty(replyText)) {
            Logger.warn(
                "QuickReplyReceiver",
                "Invalid quick reply data: notificationInfoId=$notificationInfoId, replyText empty=${replyText == null || TextUtils.isEmpty(replyText)}"
            )
            return
        }

        Logger.info(
            "QuickReplyReceiver",
            "Processing quick reply for notification $notificationInfoId, text: $replyText"
        )

        val success = sendQuickReply(context, notificationInfoId, replyText)

        // Update or dismiss notification
        if (notificationId != -1) {
            updateNotificationStatus(context, notificationId, notificationInfoId, success, replyText)
        }

        // Successful replies are dismissed 2000 ms later on the main looper, also when the status
        // update failed, while failure status notifications stay until tapped.
        if (success && notificationId != -1) {
            Handler(Looper.getMainLooper()).postDelayed({
                dismissNotification(context, notificationId)
            }, 2000)
        }
    }

    private fun sendQuickReply(context: Context, notificationInfoId: Int, replyText: String): Boolean {
        return try {
            ViewFactory.AppInfoHelper.sendReply(context, null, notificationInfoId.toString(), replyText)
        } catch (e: Exception) {
            Logger.error("QuickReplyReceiver", "Error sending quick reply: ${e.message}, ${Log.getStackTraceString(e)}")
            e.printStackTrace()
            false
        }
    }

    private fun updateNotificationStatus(
        context: Context,
        notificationId: Int,
        notificationInfoId: Int,
        success: Boolean,
        replyText: String
    ) {
        try {
            val statusMessage = if (success) {
                context.getString(StringIds.quick_reply_sent)
            } else {
                context.getString(StringIds.quick_reply_failed)
            }

            // Try to load original message values to show in notification
            val originalValues: ContentValues? = AlertDatabase.MessageSpamStore.readMessageValues(context, notificationInfoId)

            // Uses the record's data2 as the subtext, or the app name when the record or column is
            // missing.
            val appTitle = originalValues?.getAsString("data2") ?: context.getString(StringIds.app_name)

            // Create new notification for status update
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationHelper.createChannel(context)
            }
            // Reusing notificationId makes the status replace the original notification instead of
            // adding a new one.
            val notificationBuilder = NotificationBuilder(
                context,
                notificationId,
                notificationInfoId
            )
                .setColor(0)
                .setSmallIcon()
                .setSubText(appTitle) // app title
                .setGroup(statusMessage)
                .setAutoCancel(true)

            notificationBuilder.show(context)
        } catch (e: Exception) {
            // Errors here are only logged, so the reply result may go unshown.
            Logger.error("QuickReplyReceiver", "Error updating notification status: ${e.message}")
        }
    }
}
