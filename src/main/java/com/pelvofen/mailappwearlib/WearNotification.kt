/*
 * Builds and posts one watch notification by wrapping a NotificationCompat.Builder on the
 * "WEAR_APP" channel. The constructor creates the channel and the builder. The setters then change
 * that builder and return the same object so calls can be chained, and sendNotification posts the
 * result under mId. Command buttons and the dismiss action are PendingIntents that broadcast to
 * CommandReceiver with the notification id, the info id and a command id. The reply command is the
 * exception: it opens WearReplyActivity with a RemoteInput of preset answers. Setters called after
 * sendNotification change nothing on screen until it is sent again.
 */
package com.pelvofen.mailappwearlib

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.preference.PreferenceManager
import android.util.Log

import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput

import com.pelvofen.mailapplib.mobilewearcommon.Command
import com.pelvofen.mailapplib.mobilewearcommon.Extras
import com.pelvofen.mailapplib.mobilewearcommon.Keys

@Suppress("DEPRECATION")
class WearNotification(context: Context?, private val mId: Int, private val mNotificationInfoId: Int) {
    /**
     * Created in init after the channel exists. Every setter changes it, and sendNotification
     * builds from its state at that moment.
     */
    private val mBuilder: NotificationCompat.Builder

    /**
     * Only true changes anything: it extends the builder with a wearable extender that carries a
     * content icon. False leaves the builder as it was.
     */
    fun setHighPriority(highPriority: Boolean): WearNotification {
        if (highPriority) {
            val wearableExtender  = NotificationCompat.WearableExtender()
            wearableExtender.setContentIcon(R.drawable.ic_not_important)
            mBuilder.extend(wearableExtender)
        }
        return this
    }

    fun setGroup(group: String?): WearNotification {
        mBuilder.setGroup(group)
        return this
    }

    fun setGroupSummary(groupSummary: Boolean): WearNotification {
        mBuilder.setGroupSummary(groupSummary)
        return this
    }

    fun setContentTitle(title: String?): WearNotification {
        mBuilder.setContentTitle(title)
        return this
    }

    fun setContentText(text: String?): WearNotification {
        mBuilder.setContentText(text)
        return this
    }

    fun setTicker(ticker: String?): WearNotification {
        mBuilder.setTicker(ticker)
        return this
    }

    /**
     * Keys.iconIndexToResId turns the option index into a drawable, which becomes the small icon.
     * A notification cannot be posted without a valid small icon, so call this before
     * sendNotification.
     */
    fun setSmallIconOption(optIndex: Int): WearNotification {
        val smallIcon = Keys.iconIndexToResId(optIndex)
        mBuilder.setSmallIcon(smallIcon)
        return this
    }

    fun setAutoCancel(autoCancel: Boolean): WearNotification {
        mBuilder.setAutoCancel(autoCancel)
        return this
    }

    fun setVibrate(vibrate: LongArray?) {
        mBuilder.setVibrate(vibrate)
    }

    fun setSortKey(sortKey: String?): WearNotification {
        mBuilder.setSortKey(sortKey)
        return this
    }

    /**
     * Adds one action button for each command id that is not -1, in slot order cmd1 to cmd5, so
     * there are at most five. Each slot uses its own CommandReceiver action string and takes the
     * command's big icon and long label from Command. Nothing is added unless mNotificationInfoId
     * is above zero. Example: cmd1=2, cmd2=-1, cmd3=5 and the rest -1 gives two buttons, and the
     * first is the reply action built by addWearCommand.
     */
    fun setCommandOptions(context: Context, notificationId: Int, cmd1: Int, cmd2: Int, cmd3: Int, cmd4: Int, cmd5: Int,
                          presetResponses: Array<String?>): WearNotification {
        if (mNotificationInfoId > 0) {
            if (mNotificationInfoId > 0) {
                // -1 marks an unused command slot
                if (cmd1 != -1) {
                    val iconId = Command.toBigIconResId(cmd1)
                    var label = context.getString(Command.toLongStringResId(cmd1))
                    // This broadcast PendingIntent is built even for the reply command, although
                    // addWearCommand does not use it in that case.
                    val pi = getNotificationPendingIntent(context, Extras.CommandReceiver.ACTION_CMD1(context), mId, cmd1, mNotificationInfoId)
                    val action = addWearCommand(context, notificationId, mNotificationInfoId, cmd1, iconId, label, presetResponses, pi)
                    mBuilder.addAction(action)
                }
                if (cmd2 != -1) {
                    val iconId = Command.toBigIconResId(cmd2)
                    var label = context.getString(Command.toLongStringResId(cmd2))
                    val pi = getNotificationPendingIntent(context, Extras.CommandReceiver.ACTION_CMD2(context), mId, cmd2, mNotificationInfoId)
                    val action = addWearCommand(context, notificationId, mNotificationInfoId, cmd2, iconId, label, presetResponses, pi)
                    mBuilder.addAction(action)
                }
                if (cmd3 != -1) {
                    val iconId = Command.toBigIconResId(cmd3)
                    var label = context.getString(Command.toLongStringResId(cmd3))
                    val pi = getNotificationPendingIntent(context, Extras.CommandReceiver.ACTION_CMD3(context), mId, cmd3, mNotificationInfoId)
                    val action = addWearCommand(context, notificationId, mNotificationInfoId, cmd3, iconId, label, presetResponses, pi)
                    mBuilder.addAction(action)
                }
                if (cmd4 != -1) {
                    val iconId = Command.toBigIconResId(cmd4)
                    var label = context.getString(Command.toLongStringResId(cmd4))
                    val pi = getNotificationPendingIntent(context, Extras.CommandReceiver.ACTION_CMD4(context), mId, cmd4, mNotificationInfoId)
                    val action = addWearCommand(context, notificationId, mNotificationInfoId, cmd4, iconId, label, presetResponses, pi)
                    mBuilder.addAction(action)
                }
                if (cmd5 != -1) {
                    val iconId = Command.toBigIconResId(cmd5)
                    var label = context.getString(Command.toLongStringResId(cmd5))
                    val pi = getNotificationPendingIntent(context, Extras.CommandReceiver.ACTION_CMD5(context), mId, cmd5, mNotificationInfoId)
                    val action = addWearCommand(context, notificationId, mNotificationInfoId, cmd5, iconId, label, presetResponses, pi)
                    mBuilder.addAction(action)
                }
            }
        }
        return this
    }

    /**
     * Sets what happens when the user dismisses the notification: a broadcast to CommandReceiver
     * with ACTION_CMD_ON_DISMISS and cmdIdOnDismiss as cmd_id. The !! throws if context is null.
     */
    fun setDeleteIntent(context: Context?, notificationId: Int, cmdIdOnDismiss: Int): WearNotification {
        val intent = Intent()
        intent.component  = ComponentName(context!!, CommandReceiver::class.java)
        intent.action = Extras.CommandReceiver.ACTION_CMD_ON_DISMISS(context)
        PreferenceManager.getDefaultSharedPreferences(context)
        intent.putExtra("cmd_id", cmdIdOnDismiss)
        intent.putExtra("notification_id", notificationId)
        intent.putExtra("notification_info_id", mNotificationInfoId)
        intent.putExtra("foo", System.currentTimeMillis())
        // The request code is the boot clock truncated to Int, so calls made in different
        // milliseconds get separate PendingIntents. FLAG_IMMUTABLE exists only from API 23, so
        // older releases pass no flags.
        val pi = PendingIntent.getBroadcast(context, SystemClock.elapsedRealtime().toInt(), intent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)
        mBuilder.setDeleteIntent(pi)
        return this
    }

    /**
     * Set a wearable background image, if one is given
     */
    fun setBackground(context: Context?, backgroundImg: Bitmap?): WearNotification {
        // The extender is attached only when a bitmap is given. With null, the builder stays
        // unchanged.
        val wearableBuilder = NotificationCompat.WearableExtender()
        if (backgroundImg != null) {
            wearableBuilder.setBackground(backgroundImg)
            mBuilder.extend(wearableBuilder)
        }
        return this
    }

    /**
     * Builds from the builder's current state and posts it under mId. Posting again with the same
     * id replaces the earlier notification. The !! throws if context is null.
     */
    fun sendNotification(context: Context?) {
        val nm = NotificationManagerCompat.from(context!!)
        Log.i(TAG, "posting notification: $mId")
        nm.notify(mId, mBuilder.build())
    }

    companion object {
        private val TAG = WearNotification::class.java.name

        /** Creates the "WEAR_APP" channel; an existing channel keeps its user-changed settings. */
        fun createChannel(context: Context) {
            NotificationManagerCompat.from(context).createNotificationChannel(NotificationChannelCompat.Builder(
                    "WEAR_APP", NotificationManagerCompat.IMPORTANCE_DEFAULT).setName(context.getString(R.string.app_name)).build())
        }

        /**
         * Turns one command into an Action. Command id 2 gets its own activity PendingIntent for
         * WearReplyActivity, with a RemoteInput under "extra_reply" that offers presetResponses as
         * choices. WearReplyActivity reads the answer back under that same key. Every other id
         * uses the broadcast PendingIntent pi as given.
         */
        private fun addWearCommand(context: Context, notificationId: Int, notificationInfoId: Int, commandId: Int,
                                   actionResId: Int, title: String,
                                   presetResponses: Array<String?>, pi: PendingIntent): NotificationCompat.Action {
            val builder: NotificationCompat.Action.Builder
            // The reply command opens the reply activity with a remote input of preset choices
            builder = if (commandId == 2) {
                val replyIntent = Intent(context, WearReplyActivity::class.java)
                // A timestamp action makes each reply intent unequal to earlier ones. Because of
                // this, a fresh PendingIntent with these extras is created instead of an older
                // one, with its old ids, being returned.
                replyIntent.action = "" + System.currentTimeMillis()
                replyIntent.putExtra("notification_id", notificationId)
                replyIntent.putExtra("notification_info_id", notificationInfoId)
                val replyPendingIntent = PendingIntent.getActivity(context, SystemClock.elapsedRealtime().toInt(), replyIntent, 0)
                val actionBuilder: NotificationCompat.Action.Builder = NotificationCompat.Action.Builder(actionResId, title, replyPendingIntent)
                val extras = Bundle()
                val remoteInput = RemoteInput.Builder("extra_reply")
                    .setLabel("Preset Replies")
                    .setLabel("Preset Choices")
                    .setChoices(presetResponses)
                    .addExtras(extras)
                    .build()
                actionBuilder.addRemoteInput(remoteInput)
                actionBuilder
            } else {
                NotificationCompat.Action.Builder(actionResId, title, pi)
            }
            return builder.build()
        }

        /**
         * Builds the broadcast for one button tap, addressed explicitly to CommandReceiver. With
         * FLAG_UPDATE_CURRENT, an existing PendingIntent for an equal intent and the same request
         * code gets these extras. The clock-based request code keeps calls in different
         * milliseconds apart.
         */
        private fun getNotificationPendingIntent(context: Context, action: String, notificationId: Int,
                                         cmdId: Int, notificationInfoId: Int): PendingIntent {
            val pendingIntent: PendingIntent
            val intent  = Intent()
            intent.component = ComponentName(context, CommandReceiver::class.java)
            intent.action = action
            intent.putExtra("notification_id", notificationId)
            intent.putExtra("notification_info_id", notificationInfoId)
            intent.putExtra("cmd_id", cmdId)
            pendingIntent = PendingIntent.getBroadcast(context, SystemClock.elapsedRealtime().toInt(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT)
            return pendingIntent
        }
    }

    init {
        // Posts on channel "WEAR_APP", created here. The !! throws if context is null.
        createChannel(context!!)
        mBuilder = NotificationCompat.Builder(context, "WEAR_APP")
    } // constructor
} // class WearNotification
