/*
 * Posts mail notifications: one per message and, when the "notification_summary" preference is on,
 * an inbox-style group summary built from stored message rows. Callers fill a Settings2 through
 * the nested Builder, which also stores the Context in a companion field shared by every instance,
 * so setContext must be called before build. postNotifications posts the individual notification,
 * records the settings' notification id in preferences for the summary query, then posts the
 * summary with the ongoing flag raised for that call only. Both paths end in postNotification,
 * which turns Settings2 and preferences into a NotificationBuilder and shows it.
 */
package app.notification

import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.text.TextUtils
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.preference.PreferenceManager
import app.alerts.AlertDatabase
import app.backup.AppConfig
import app.backup.ViewFactory
import app.backup.StringIds
import crypto.CipherSeeds
import crypto.HexAesCipher
import logging.Logger
import kotlin.math.min

/**
 * Keeps one Settings2 for its whole life; postNotifications and postNotification change category,
 * ongoing and vibratePattern on it, so reusing an instance carries those changes into later posts.
 */
class EmailNotifier private constructor(private val settings: Settings2) {
    private val prefs: SharedPreferences
    private var summaryPosted = false
    init {
        // appContext is the companion field written by Builder.setContext; if it is still null,
        // construction throws here.
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext!!)
    }

    /**
     * Posts the notification for a new message and, when requested, a group summary.
     * Returns the id of the message notification.
     */
    fun postNotifications(): Int {
        val generator: NotificationIdGenerator
        val cnt = prefs.getInt("number_of_notifications", 5)
        val summaryRequested = prefs.getBoolean("notification_summary", false)
        val infoId = prefs.getInt("message_notification_info_id", settings.notificationId)

        // Generate a sequential notification id
        generator = NotificationIdGenerator(appContext!!)
        // This id is the one the individual notification is posted under and the value handed back
        // to the caller.
        val notificationId = generator.nextId()
        // Overwrites any category set through the Builder, so the notifications posted here share
        // this group; postNotification passes it to setGroup.
        settings.category = "mail-app-messages"

        Logger.info(TAG, "Creating individual system status notification")
        postIndividual(notificationId)

        // Save for subsequent summary creation
        prefs.edit().putInt("message_notification_info_id", settings.notificationId).apply()

        // postSummary reads message_notification_info_id back as the lowest row id to list, so the
        // write above must come first; apply() updates the in-memory preferences at once, so that
        // read sees the new value.
        if (summaryRequested) {
            Logger.info(TAG, "Creating group summary system status notification")
            // ongoing makes postNotification mark the builder as the group summary; resetting it
            // afterwards keeps later posts from this instance as plain group members.
            settings.ongoing = true
            postSummary()
            settings.ongoing = false
        }
        return notificationId
    }

    // ---------- Notification Builders ----------
    private fun postIndividual(notificationId: Int) {
        // The ticker is the resource text with settings.sender filled in by String.format.
        var tickerText: String? = appContext!!.getString(StringIds.email_notification_ticker_text)
        tickerText = String.format(tickerText!!, settings.sender)
        var style: NotificationCompat.BigTextStyle? = null
        // The expanded big-text style is built only when the message-body preference is on;
        // otherwise style stays null and no expanded text is set.
        if (prefs.getBoolean("notification_message_body", false)) {
            style = NotificationCompat.BigTextStyle()
            style.setBigContentTitle(settings.sender)
            val sb = StringBuilder()
            // Body and subtitle are joined by a blank line only when both are non-empty: body "Hi"
            // with subtitle "Re: x" gives "Hi\n\nRe: x", while an empty body leaves just the
            // subtitle.
            if (!TextUtils.isEmpty(settings.body)) {
                sb.append(settings.body) // main content
                if (!TextUtils.isEmpty(settings.subtitle)) {
                    sb.append("\n\n")
                }
            }
            if (!TextUtils.isEmpty(settings.subtitle)) {
                sb.append(settings.subtitle) // subtitle
            }
            style.bigText(sb.toString())
        }
        // The sender lands in postNotification's subText parameter, used as the content title, and
        // the body in its group parameter, used as the content text.
        postNotification(
            notificationId,
            tickerText,
            settings.sender,
            settings.body,
            style
        )
    }

    /**
     * Lists every stored notification row whose _id is at least the saved info id, newest first,
     * as inbox lines, then posts them under the fixed id 2048.
     */
    private fun postSummary() {
        var tickerText: String? = appContext!!.getString(StringIds.email_notification_ticker_text)
        tickerText = String.format(tickerText!!, settings.sender)
        // If the preference was never written, the default 0 makes the query take every row with a
        // non-negative id.
        val infoId = prefs.getInt("message_notification_info_id", 0)
        val cv = appContext!!.contentResolver
        val inboxStyle = NotificationCompat.InboxStyle()
        var c: Cursor? = null
        var sender: String?
        var subject: String?
        try {
            val uri = AlertDatabase.notificationTableUri
            val params = arrayOf(infoId.toString())
            c = cv.query(
                uri,
                null,
                "_id>=?",
                params,
                "_id DESC"
            )
            if (c != null) {
                c.count
            }
            // A null cursor skips the loop, so the summary is still posted, just with no lines.
            while (c != null && c.moveToNext()) {
                var col = c.getColumnIndexOrThrow("data2")
                sender = c.getString(col)
                col = c.getColumnIndexOrThrow("data4")
                subject = c.getString(col)
                // Each field is decrypted on its own; any exception, including one from !! on a
                // null column, leaves that value unchanged and the other fields are still tried.
                try {
                    sender = HexAesCipher.decrypt(appContext!!, CipherSeeds.NOTIFICATION, sender!!)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                try {
                    subject = HexAesCipher.decrypt(appContext!!, CipherSeeds.NOTIFICATION, subject!!)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Each row adds a line with the sender in bold and the subject in italics,
                // rendered by ViewFactory.formatHtml.
                val text = "<b>$sender</b> <i>$subject</i>"
                inboxStyle.addLine(ViewFactory.formatHtml(text))
                if (prefs.getBoolean("notification_message_body", false)) {
                    col = c.getColumnIndexOrThrow("data3")
                    var body = c.getString(col)
                    try {
                        body = HexAesCipher.decrypt(appContext!!, CipherSeeds.NOTIFICATION, body!!)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    if (!TextUtils.isEmpty(body)) {
                        // Body lines are cut to at most 100 characters: a 250-character body shows
                        // its first 100, a 40-character one shows in full.
                        val maxLen = min(body!!.length, 100)
                        inboxStyle.addLine(
                            ViewFactory.formatHtml(
                                body.substring(
                                    0,
                                    maxLen
                                )
                            )
                        )
                    }
                }
            }
        } finally {
            // Closing in finally releases the cursor even when a column lookup throws.
            c?.close()
        }

        // postNotification checks for this same id 2048 to apply the summary-only command rules,
        // so the two values must stay equal.
        postNotification(
            2048,
            tickerText,
            "Recent Messages",
            settings.sender,
            inboxStyle
        )
    }

    private fun postNotification(
        notificationId: Int,
        tickerText: String?,
        subText: String?,
        group: String?,
        style: NotificationCompat.Style?
    ) {
        // The builder gets settings.notificationId as its info id, which picks the stored message
        // that the icon, reply address and command intents refer to.
        val builder: NotificationBuilder = NotificationBuilder(appContext!!, notificationId, settings.notificationId)
        builder.setDefaults(0)
            .setContentTitle(subText)
            .setTicker(tickerText)
            .setContentText(group)
            .setSmallIcon()
            .setPriorityFromPrefs()
            .setVisibility()
            .setAutoCancel(true)
            .setContentIntent()
            .setStyle(style)
            .setDeleteIntent()

        builder.setLights()

        // Set properties from settings
        if (settings.localOnly) {
            builder.setLocalOnly(true)
        }
        if (!TextUtils.isEmpty(settings.category)) {
            builder.setGroup(settings.category)
        }
        if (settings.ongoing) {
            builder.setGroupSummary()
        }

        // Summary notification behavior #1
        if (notificationId == 2048 && !summaryPosted) {
            if (prefs.getBoolean("summary_commands",false)) {
                Logger.debug(TAG,"User has requested commands on summary notifications: Commands apply to the most recent message in the summary")
                builder.addCommands(appContext!!)
            }
            // Summary notification behavior #2
            if (prefs.getBoolean("stack_commands",false)) {
                Logger.debug(TAG,"User has requested commands on the watch stack notifications: Commands apply to the most recent message in the stack")
                builder.addWearActions(appContext!!)
            }
        } else {
            builder.addCommands(appContext!!)
            builder.addWearActions(appContext!!)
        }

        // More postNotification properties
        if (settings.soundUri != null) {
            val uri = ViewFactory.resolveSoundUri(
                appContext!!,
                settings.soundStreamId,
                settings.soundUri
            )
            if (uri != null) {
                builder.setSound(uri)
            }
        }
        // alertable replaces the preference priority with PRIORITY_MIN and drops the ticker;
        // visibility is applied from preferences again.
        if (settings.alertable) {
            builder.setPriority(NotificationCompat.PRIORITY_MIN)
            builder.setVisibility()
            builder.setTicker(null)
        }

        // Vibration is configured only when a wearable is connected and wear support is enabled in
        // AppConfig.
        if (ViewFactory.isWearConnected(appContext)) {
            if (AppConfig.wearEnabled) {
                val vibrate = ViewFactory.isWearPropsEnabled(
                    appContext!!,
                    settings.priority, true
                )
                var pattern = settings.vibratePattern
                // The pattern is taken and cleared on settings, so it applies to this post only;
                // later posts from the same instance fall back to "0,300".
                settings.vibratePattern = null
                if (vibrate) {
                    if (TextUtils.isEmpty(pattern)) {
                        // An empty pattern falls back to "0,300", which parseLongList turns into
                        // the long array setVibrate expects.
                        pattern = "0,300"
                    }
                    builder.setVibrate(
                        AlertDatabase.AlertSettingsReader.parseLongList(
                            pattern!!
                        )
                    )
                }
            }
        } else {
            Log.i(TAG, "not adding wear properties")
        }

        // Post
        builder.show(appContext)
    }

    /**
     * Builder for EmailNotifier.
     */
    class Builder {

        /**
         * Every setter writes into this one Settings2, and build hands the same object to the
         * notifier.
         */
        private val settings : Settings2

        init {
            settings  = Settings2()
        }

        fun build(): EmailNotifier {
            return EmailNotifier(settings)
        }

        fun setSendOnce(sendOnce: Boolean): Builder {
            settings.sendOnce = sendOnce
            return this
        }

        fun setSubtitle(subTitle: String?): Builder {
            settings.subtitle = subTitle
            return this
        }

        fun setContext(context: Context): Builder {
            // Writes the companion context shared by every EmailNotifier and Builder, so the last
            // call applies to all of them; it must come before build, whose init reads it.
            appContext = context
            return this
        }

        fun setCategory(category: String?): Builder {
            settings.category = category
            return this
        }

        fun setLocalOnly(localOnly: Boolean): Builder {
            settings.localOnly = localOnly
            return this
        }

        fun setNotificationId(notificationId: Int): Builder {
            settings.notificationId = notificationId
            return this
        }

        fun setSender(sender: String?): Builder {
            settings.sender = sender
            return this
        }

        fun setSoundUri(soundUri: String?): Builder {
            settings.soundUri = soundUri
            return this
        }

        fun setSoundStreamId(soundStreamId: Int): Builder {
            settings.soundStreamId = soundStreamId
            return this
        }

        fun setBody(body: String?): Builder {
            settings.body = body
            return this
        }

        fun setRequestId(requestId: Int): Builder {
            settings.requestId = requestId
            return this
        }

        fun setPriority(priority: Int): Builder {
            settings.priority = priority
            return this
        }

        fun setVibratePattern(vibratePattern: String?): Builder {
            settings.vibratePattern = vibratePattern
            return this
        }

    }

    // Settings grouping for EmailNotifier construction.
    class Settings2 {
        var notificationId: Int = 0
        var requestId: Int = 0
        var sender: String? = null
        var body: String? = null
        var subtitle : String? = null
        var vibratePattern: String? = null
        var priority: Int = 0
        var soundUri: String? = null
        var soundStreamId: Int = 0
        var alertable: Boolean = false
        var localOnly: Boolean = false
        var category: String? = null
        /**
         * Raised only around the summary post; tells postNotification to mark the builder as the
         * group summary.
         */
        var ongoing: Boolean = false
        var sendOnce: Boolean = false

    }
    companion object {
        private val TAG = EmailNotifier::class.java.name
        /**
         * Static, so it outlives any single notifier; in this code only Builder.setContext writes
         * it.
         */
        private var appContext: Context? = null
    }
}
