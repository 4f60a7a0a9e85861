/*
 * Wraps a NotificationCompat.Builder with fluent setters that fill most fields from default shared
 * preferences and from the stored message row named by notificationInfoId. The constructor creates
 * the channel on API 26 and later and loads the message's replyTo address. Each setter returns
 * this so callers can chain them, ending with show, which posts under notificationId. Buttons, the
 * tap intent and wear actions all go through broadcastIntent, which sends commands to
 * CommandReceiver except for ids -1, 0 and 90, which start the trampoline activity; a shared
 * counter keeps request codes made in the same millisecond apart.
 */
package app.notification

import android.app.PendingIntent
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.MediaStore
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import androidx.preference.PreferenceManager
import app.alerts.AlertDatabase
import app.backup.ViewFactory
import app.backup.OptionLabels
import app.notify.NotificationHelper
import app.spam.ImageUtils
import com.pelvofen.mailapplib.activity.NotificationTrampolineActivity
import com.pelvofen.mailapplib.activity.WearReplyActivity
import com.pelvofen.mailapplib.receiver.CommandReceiver
import app.commands.CommandActionMapper
import app.commands.CommandTextMapper
import logging.Logger

/**
 * notificationId is the system id the notification is posted under; notificationInfoId names the
 * stored message row, and an id of 0 or below gets no command buttons or wear actions.
 */
class NotificationBuilder(private val context: Context, private val notificationId: Int, private val notificationInfoId: Int) {
    private val builder: NotificationCompat.Builder
    private val prefs: SharedPreferences
    private var replyTo: String?
    private val wearExtender: NotificationCompat.WearableExtender
    init {
        prefs = PreferenceManager.getDefaultSharedPreferences(context)
        replyTo = ""
        // Channels exist only from API 26, so creation is skipped below that; the builder still
        // gets the channel id, which NotificationCompat ignores on older versions.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationHelper.createChannel(context)
        }
        builder = NotificationCompat.Builder(context, NotificationHelper.getChannelId(context))
        builder.setCategory("email")
        wearExtender = NotificationCompat.WearableExtender()
        var values: ContentValues? = null
        try {
            // A failed read is logged and leaves replyTo as an empty string, so a missing or
            // unreadable row doesn't stop construction.
            values = AlertDatabase.MessageSpamStore.readMessageValues(context, this.notificationInfoId)
        } catch (ex: Exception) {
            Logger.warn(TAG, "Issue 1: " + ex.message)
        }
        if (values != null) {
            try {
                replyTo = values.getAsString("replyTo")
            } catch (ex: Exception) {
                Logger.warn(TAG, "Issue 2: " + ex.message)
            }
            // Only replyTo is kept from the row; the other values are dropped.
            values.clear()
        }
    }

    fun show(context: Context?) {
        val notificationManager = NotificationManagerCompat.from(context!!)
        // build() runs here, so every setter must be called before show; changes made afterwards
        // don't reach the posted notification.
        notificationManager.notify(notificationId, builder.build())
    }

    fun setAutoCancel(arg: Boolean): NotificationBuilder {
        builder.setAutoCancel(arg)
        return this
    }

    fun addCommands(context: Context): NotificationBuilder {
        // Only a positive info id gets the three buttons; otherwise this call adds nothing.
        if (notificationInfoId > 0) {
            // These defaults apply until the user picks commands; a command id of 0 goes to the
            // trampoline activity rather than to CommandReceiver.
            val cmd1 = prefs.getInt("status_command1", 0)
            val cmd2 = prefs.getInt("status_command2", 9)
            val cmd3 = prefs.getInt("status_command3", 8)

            val iconId1: Int = CommandTextMapper.iconResFor(cmd1)
            val iconId2: Int = CommandTextMapper.iconResFor(cmd2)
            val iconId3: Int = CommandTextMapper.iconResFor(cmd3)

            // Buttons use the short labels; the wear actions in addWearActions use the long ones.
            val title1 = context.getString(CommandTextMapper.shortLabelRes(cmd1))
            val title2 = context.getString(CommandTextMapper.shortLabelRes(cmd2))
            val title3 = context.getString(CommandTextMapper.shortLabelRes(cmd3))

            // Each slot gets its own action string from CommandActionMapper, so the three intents
            // differ by more than their request codes.
            val intent1: PendingIntent =
                broadcastIntent(context, CommandActionMapper.action1(this.context), notificationId, cmd1, notificationInfoId)

            val intent2: PendingIntent =
                broadcastIntent(context, CommandActionMapper.action2(this.context), notificationId, cmd2, notificationInfoId)

            val intent3: PendingIntent =
                broadcastIntent(context, CommandActionMapper.action3(this.context), notificationId, cmd3, notificationInfoId)

            builder.addAction(iconId1, title1, intent1)
            builder.addAction(iconId2, title2, intent2)
            builder.addAction(iconId3, title3, intent3)
        }
        return this
    }

    fun setContentIntent(): NotificationBuilder {
        val noticeActionCodeTap = prefs.getInt("notice_action", 1)
        // notice_action 0 (None) makes a tap send cmd -1, 1 (App) sends 90, which opens the app,
        // and any other value (Mail) sends 0. broadcastIntent routes these ids to the trampoline
        // activity, not to CommandReceiver.
        val commandIdForTap = when (noticeActionCodeTap) { 0 -> -1; 1 -> 90; else -> 0 }
        // For all three tap ids broadcastIntent takes the trampoline path, which doesn't carry the
        // content action string.
        val intent: PendingIntent = broadcastIntent(
            context, CommandActionMapper.contentAction(context),
            notificationId, commandIdForTap, notificationInfoId
        )

        builder.setContentIntent(intent)
        return this
    }

    fun setColor(argb: Int): NotificationBuilder {
        builder.setColor(argb)
        return this
    }

    fun setContentText(str: String?): NotificationBuilder {
        builder.setContentText(str)
        return this
    }

    fun setContentTitle(str: String?): NotificationBuilder {
        builder.setContentTitle(str)
        return this
    }

    fun setDefaults(i: Int): NotificationBuilder {
        builder.setDefaults(i)
        return this
    }

    fun setDeleteIntent(): NotificationBuilder {
        val intent = Intent()
        // Swiping the notification away broadcasts cmd_id -1 straight to CommandReceiver; going
        // through broadcastIntent would have sent -1 to the trampoline activity instead.
        intent.setComponent(ComponentName(context, CommandReceiver::class.java))
        intent.action = CommandActionMapper.commandAction(context)
        intent.putExtra("notification_id", notificationId)
        intent.putExtra("cmd_id", -1)
        intent.putExtra("notification_info_id", notificationInfoId)
        val pi: PendingIntent
        // toInt keeps the low 32 bits of the elapsed milliseconds, so after about 24.8 days of
        // uptime the code wraps to negative; addWearActions, if called later, replaces this delete
        // intent.
        val requestCode = SystemClock.elapsedRealtime().toInt()
        pi = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE)
        builder.setDeleteIntent(pi)
        return this
    }

    fun setGroup(str: String?): NotificationBuilder {
        builder.setGroup(str)
        return this
    }

    fun setGroupSummary(): NotificationBuilder {
        builder.setGroupSummary(true)
        return this
    }

    fun setLights(): NotificationBuilder {
        // LED off sets zero colour and times; LED on without flashing uses an on-time of
        // Int.MAX_VALUE and an off-time of 0 to stay lit; flashing takes both times from
        // preferences.
        val isLight = prefs.getBoolean("led", false)
        if (isLight) {
            val blinking = prefs.getBoolean("led_flash", true)
            val color = prefs.getInt("led_color", -16777012)
            if (blinking) {
                val ledOn = prefs.getInt("led_on", 1000)
                val ledOff = prefs.getInt("led_off", 300)
                builder.setLights(color, ledOn, ledOff)
            } else {
                builder.setLights(color, Int.MAX_VALUE, 0)
            }
        } else {
            builder.setLights(0, 0, 0)
        }
        return this
    }

    fun setLocalOnly(arg: Boolean): NotificationBuilder {
        builder.setLocalOnly(arg)
        return this
    }

    fun setPriorityFromPrefs(): NotificationBuilder {
        // The stored value is passed as is; NotificationCompat priorities run from PRIORITY_MIN
        // (-2) to PRIORITY_MAX (2), with 0 as the default.
        val priority = prefs.getInt("notification_priority", 0)
        builder.setPriority(priority)
        return this
    }

    fun setPriority(priority: Int): NotificationBuilder {
        builder.setPriority(priority)
        return this
    }

    fun setSubText(str: String?): NotificationBuilder {
        builder.setSubText(str)
        return this
    }

    fun setSmallIcon(): NotificationBuilder {
        // The preference picks the default icon by index; the icon of the message's account
        // replaces it unless that icon is -1.
        var smallIcon = OptionLabels.iconResIdAt(prefs.getInt("not_icon_id", 12))
        val cv: ContentValues? = AlertDatabase.MessageSpamStore.readMessageValues(context, notificationInfoId)
        if (cv != null) {
            val accountId = cv.getAsInteger("accountId")
            // The stored row must contain accountId; a null here makes !! throw out of
            // setSmallIcon.
            val scheme = AlertDatabase.AccountQueries.loadAccountValues(context, accountId!!)
            if (scheme != null) {
                val icon = scheme.getAsInteger("icon")
                // -1 means the account has no icon of its own
                if (icon != -1) {
                    smallIcon = OptionLabels.iconResIdAt(icon!!)
                }
            }
        }
        builder.setSmallIcon(smallIcon)
        return this
    }

    fun setSound(sound: Uri?): NotificationBuilder {
        builder.setSound(sound)
        return this
    }

    fun setStyle(style: NotificationCompat.Style?): NotificationBuilder {
        builder.setStyle(style)
        return this
    }

    fun setTicker(ticker: String?): NotificationBuilder {
        builder.setTicker(ticker)
        return this
    }

    fun setVibrate(pattern: LongArray?): NotificationBuilder {
        builder.setVibrate(pattern)
        return this
    }

    fun setVisibility(): NotificationBuilder {
        // Defaults to VISIBILITY_PUBLIC, so the full content shows on the lock screen until the
        // user picks otherwise.
        val visibility = prefs.getInt("notification_visibility", NotificationCompat.VISIBILITY_PUBLIC)
        builder.setVisibility(visibility)
        return this
    }

    /**
     * Rebuilds up to five wear actions from the command1 to command5 preferences, sets a wear
     * background, replaces the delete intent, and applies the extender to the builder.
     */
    fun addWearActions(context: Context): NotificationBuilder {
        var cmdId: Int
        var icon: Int
        var actionTitle: String?
        var intent: PendingIntent
        // n decides how many slots are added: 3 adds command1 to command3, 0 or less adds none,
        // and anything above 5 still adds five.
        val n = prefs.getInt("accessory_num_commands", 3) // wear command count
        if (notificationInfoId > 0) {
            // Clearing first means a second call replaces the actions instead of adding
            // duplicates.
            wearExtender.clearActions()
            if (n >= 1) {
                cmdId = prefs.getInt("command1", 0)
                icon = CommandTextMapper.iconResFor(cmdId)
                actionTitle = context.getString(CommandTextMapper.longLabelRes(cmdId))
                intent = broadcastIntent(
                    context,
                    CommandActionMapper.action1(this.context),
                    notificationId,
                    cmdId,
                    notificationInfoId
                )

                wearExtender.addAction(
                    buildReplyAction(
                        context, notificationId, notificationInfoId,
                        cmdId, icon, actionTitle, intent
                    )
                )
            }
            if (n >= 2) {
                cmdId = prefs.getInt("command2", 9)
                icon = CommandTextMapper.iconResFor(cmdId)
                actionTitle = context.getString(CommandTextMapper.longLabelRes(cmdId))
                intent = broadcastIntent(
                    context,
                    CommandActionMapper.action2(this.context),
                    notificationId,
                    cmdId,
                    notificationInfoId
                )

                wearExtender.addAction(
                    buildReplyAction(
                        context, notificationId,
                        notificationInfoId, cmdId, icon, actionTitle, intent
                    )
                )
            }
            if (n >= 3) {
                cmdId = prefs.getInt("command3", 2)
                icon = CommandTextMapper.iconResFor(cmdId)
                actionTitle = context.getString(CommandTextMapper.longLabelRes(cmdId))
                intent = broadcastIntent(
                    context,
                    CommandActionMapper.action3(this.context),
                    notificationId,
                    cmdId,
                    notificationInfoId
                )

                wearExtender.addAction(
                    buildReplyAction(
                        context, notificationId,
                        notificationInfoId, cmdId, icon, actionTitle, intent
                    )
                )
            }
            if (n >= 4) {
                cmdId = prefs.getInt("command4", 3)
                icon = CommandTextMapper.iconResFor(cmdId)
                actionTitle = context.getString(CommandTextMapper.longLabelRes(cmdId))
                intent = broadcastIntent(
                    context,
                    CommandActionMapper.action4(this.context),
                    notificationId,
                    cmdId,
                    notificationInfoId
                )

                wearExtender.addAction(
                    buildReplyAction(
                        context, notificationId,
                        notificationInfoId, cmdId, icon, actionTitle, intent
                    )
                )
            }
            if (n >= 5) {
                cmdId = prefs.getInt("command5", 6)
                icon = CommandTextMapper.iconResFor(cmdId)
                actionTitle = context.getString(CommandTextMapper.longLabelRes(cmdId))
                intent = broadcastIntent(
                    context,
                    CommandActionMapper.action5(this.context),
                    notificationId,
                    cmdId,
                    notificationInfoId
                )

                wearExtender.addAction(
                    buildReplyAction(
                        context, notificationId,
                        notificationInfoId, cmdId, icon, actionTitle, intent
                    )
                )
            }
        }
        // The contact photo for replyTo is tried first; the configured image file is used only
        // when no photo was set, and "None" turns it off.
        val useContactPhoto = prefs.getBoolean("show_contact_photo", true)

        var background = false
        if (useContactPhoto) {
            val photoUri = ViewFactory.contactPhotoUri(context, replyTo)
            if (photoUri != null) {
                try {
                    val bitmap: Bitmap? = MediaStore.Images.Media.getBitmap(context.contentResolver, photoUri)
                    wearExtender.setBackground(bitmap)
                    background = true
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        if (!background) {
            val imageFilename = prefs.getString("background_image", "None")
            if (imageFilename != "None" ) {
                try {
                    val density = context.resources.displayMetrics.density
                    // The target size shrinks as density grows: 256 / density, so density 2.0
                    // gives 128 and 1.5 gives 170 after truncation.
                    val scale: Float = 256.0f / density
                    val size: Int = scale.toInt()
                    val bitmap = ImageUtils.loadScaledBitmap(imageFilename, size, size)
                    wearExtender.setBackground(bitmap)
                }
                catch(e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        val dismissIntent = Intent()
        dismissIntent.component = ComponentName(context, CommandReceiver::class.java)
        dismissIntent.action = CommandActionMapper.commandAction(this.context)
        dismissIntent.putExtra("notification_id", notificationId)
        // Unlike setDeleteIntent, the dismiss command comes from the commandOnDismiss preference
        // (default -1), and this delete intent replaces any set earlier in the chain.
        dismissIntent.putExtra("cmd_id", prefs.getInt("commandOnDismiss", -1))
        dismissIntent.putExtra("notification_info_id", notificationInfoId)
        val requestCode = SystemClock.elapsedRealtime().toInt()
        val pi: PendingIntent = PendingIntent.getBroadcast(context, requestCode, dismissIntent, PendingIntent.FLAG_IMMUTABLE)
        builder.setDeleteIntent(pi)
        // extend copies the extender's current actions and background into the builder, so it has
        // to run after they are set.
        builder.extend(wearExtender)
        return this
    }

    companion object {
        private val TAG = NotificationBuilder::class.java.name

        /**
         * Added to the elapsed milliseconds, so that PendingIntents built in the same millisecond
         * (a notification's buttons and wear actions) get request codes of their own.
         */
        private var requestCodes = 0

        /**
         * Starts NotificationTrampolineActivity with the notification, info and command ids;
         * CLEAR_TASK together with NEW_TASK clears any existing task before the activity starts.
         */
        private fun trampolineIntent(context: Context, commandId: Int, infoId: Int, notificationId: Int): PendingIntent {
            val pi: PendingIntent
            val intent = Intent(context, NotificationTrampolineActivity::class.java)
            intent.putExtra("notification_id", notificationId)
            intent.putExtra("notification_info_id", infoId)
            intent.putExtra("cmd_id", commandId)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            // Elapsed time plus the counter: two intents built at elapsed millisecond 5000 get
            // request codes 5000 and 5001.
            val requestCode = SystemClock.elapsedRealtime().toInt() + requestCodes++
            pi = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE)
            return pi
        }

        private fun broadcastIntent(context: Context, action: String?, notificationId: Int, commandId: Int, infoId: Int): PendingIntent {
            val pi: PendingIntent
            // These commands open an activity instead of going to the receiver
            if (commandId == -1 || commandId == 0 || commandId == 90) {
                return trampolineIntent(context, commandId, infoId, notificationId)
            }
            val intent = Intent()
            intent.setComponent(ComponentName(context, CommandReceiver::class.java))
            // The action string keeps the button slots apart from each other and from the content
            // intent.
            intent.action = action
            intent.putExtra("notification_id", notificationId)
            intent.putExtra("notification_info_id", infoId)
            intent.putExtra("cmd_id", commandId)
            val requestCode = SystemClock.elapsedRealtime().toInt() + requestCodes++
            pi = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE)
            return pi
        }

        /**
         * Turns a command into a wear action; command 2 instead opens WearReplyActivity with a
         * RemoteInput of preset choices, so the broadcast intent passed in isn't used for it.
         */
        private fun buildReplyAction(context: Context, notificationId: Int, infoId: Int, commandId: Int, iconResId: Int, title: String?, intent: PendingIntent): NotificationCompat.Action {
            val action: NotificationCompat.Action
            var b = NotificationCompat.Action.Builder(iconResId, title, intent)
            if (commandId == 2) {
                val iri = Intent(context, WearReplyActivity::class.java)
                iri.putExtra("notification_id", notificationId)
                iri.putExtra("notification_info_id", infoId)
                iri.putExtra("extra_type", 1)
                // Must be mutable because the system writes the RemoteInput results into this
                // intent when the action fires. Extras don't tell PendingIntents apart, so the
                // notification id as request code keeps each notification's reply to its message.
                val pi = PendingIntent.getActivity(context, notificationId, iri, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                b = NotificationCompat.Action.Builder(iconResId, title, pi)
                val bundle = Bundle()
                // The reply the user picks is returned under the key "extra_reply" in the
                // RemoteInput results of the activity's intent.
                val ri = RemoteInput.Builder("extra_reply")
                    .setLabel("Preset Replies")
                    .setLabel("Preset Choices")
                    .setChoices(ViewFactory.presetChoices(context))
                    .addExtras(bundle)
                    .build()
                b.addRemoteInput(ri)
            }
            action = b.build()
            return action
        }
    }
}
