package app.alerts

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.net.Uri
import android.preference.PreferenceManager
import android.util.Log
import app.backup.AppConfig
import app.backup.DrawableIds
import app.backup.StringIds
import java.util.Vector
import javax.mail.Address
import javax.mail.internet.InternetAddress

/**
 * Contract of the database that AlertProvider serves: the table URIs under AppConfig.AUTHORITY
 * (content://AUTHORITY/<table>, the bare paths of AlertProvider's URI matcher), the column names
 * spliced into its schema, label tables for the screens, and helpers that read and write rows
 * through the ContentResolver.
 *
 * Each URI has one form: a property where most callers read a property, a get...() function
 * where most callers call one.
 */
object AlertDatabase {
    private const val TAG = "AlertDatabase"

    /** Id of the default profile, which initialize creates and the screens refuse to rename. */
    private const val DEFAULT_PROFILE_ID = 1

    /** Type string that AlertProvider.getType reports for every URI. */
    val providerName: String
        get() = "vnd.android.cursor.dir/vnd." + AppConfig.AUTHORITY

    lateinit var batteryAlertTableUri: Uri
        private set
    lateinit var historyTableUri: Uri
        private set
    lateinit var profileTableUri: Uri
        private set
    lateinit var alertTableUri: Uri
        private set
    lateinit var triggerTableUri: Uri
        private set
    lateinit var scheduleTableUri: Uri
        private set
    /** The message table (URI code 9); the scanner's seen-message records live in msg. */
    lateinit var messageTableUri: Uri
        private set
    lateinit var popupTableUri: Uri
        private set
    lateinit var autoRespondTableUri: Uri
        private set
    lateinit var notificationTableUri: Uri
        private set
    lateinit var cannedTableUri: Uri
        private set
    lateinit var contactTableUri: Uri
        private set

    private lateinit var accountUri: Uri
    private lateinit var folderUri: Uri
    private lateinit var msgUri: Uri
    private lateinit var ewsUri: Uri
    private lateinit var dataUri: Uri
    private lateinit var vibrateUri: Uri
    private lateinit var emailUri: Uri
    private lateinit var whitelistUri: Uri

    fun getAccountTableUri(): Uri = accountUri

    fun getFolderTableUri(): Uri = folderUri

    /** The msg table: one row per message already seen (_id = message key, msg_id, account_id). */
    fun getMessagesUri(): Uri = msgUri

    /** The ews table: subscription and watermark per account, _id = account id. */
    fun getEwsStateUri(): Uri = ewsUri

    fun getDataAlertTableUri(): Uri = dataUri

    fun getVibrateTableUri(): Uri = vibrateUri

    fun getEmailTableUri(): Uri = emailUri

    fun getWhitelistTableUri(): Uri = whitelistUri

    init {
        initTableUris()
    }

    /** Builds every table URI from AppConfig.AUTHORITY. */
    fun initTableUris() {
        batteryAlertTableUri = tableUri("batteryAlert")
        accountUri = tableUri("account")
        folderUri = tableUri("folder")
        historyTableUri = tableUri("history")
        profileTableUri = tableUri("profile")
        alertTableUri = tableUri("alert")
        triggerTableUri = tableUri("trigger")
        scheduleTableUri = tableUri("schedule")
        messageTableUri = tableUri("message")
        msgUri = tableUri("msg")
        ewsUri = tableUri("ews")
        dataUri = tableUri("data")
        popupTableUri = tableUri("popup")
        vibrateUri = tableUri("vibrate")
        autoRespondTableUri = tableUri("autoRespond")
        notificationTableUri = tableUri("notification")
        cannedTableUri = tableUri("canned")
        emailUri = tableUri("email")
        contactTableUri = tableUri("contact")
        whitelistUri = tableUri("whitelist")
    }

    private fun tableUri(path: String): Uri = Uri.parse("content://" + AppConfig.AUTHORITY + "/" + path)

    /**
     * First-run data: the default profile (id 1, named "Default", the name the backup import looks
     * for) when there is no profile, and its default e-mail (messageType 0) and SMS (messageType 1)
     * alerts where they are missing. Safe to call on every start. Synchronized: the first-run setup
     * thread and MainActivity both call it, and a second call must not return before the first
     * has inserted the alerts.
     */
    @Synchronized
    fun initialize(context: Context) {
        val resolver = context.contentResolver
        if (countRows(context, profileTableUri, null, null) == 0) {
            val values = ContentValues()
            values.put("_id", DEFAULT_PROFILE_ID)
            values.put("name", "Default")
            if (resolver.insert(profileTableUri, values) == null) {
                Log.e(TAG, "cannot create the default profile")
                return
            }
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("active_profile_id", DEFAULT_PROFILE_ID).apply()
        }
        val profileId = DEFAULT_PROFILE_ID.toString()
        if (countRows(context, profileTableUri, "_id=?", arrayOf(profileId)) == 0) return
        for (messageType in 0..1) {
            val where = "profile_id=? AND messageType=? AND type=1"
            if (countRows(context, alertTableUri, where, arrayOf(profileId, messageType.toString())) == 0) {
                DefaultAlerts.insertDefaultAlert(context, DEFAULT_PROFILE_ID, messageType)
            }
        }
    }

    private fun countRows(context: Context, uri: Uri, where: String?, args: Array<String>?): Int {
        context.contentResolver.query(uri, arrayOf("_id"), where, args, null).use { c ->
            return c?.count ?: 0
        }
    }

    /** One row of a table by _id with all its columns, or null when there is none. */
    private fun readRow(context: Context, uri: Uri, id: String): ContentValues? {
        context.contentResolver.query(uri, null, "_id=?", arrayOf(id), null).use { c ->
            if (c == null || !c.moveToFirst()) return null
            val values = ContentValues()
            DatabaseUtils.cursorRowToContentValues(c, values)
            return values
        }
    }

    /** Flag column of the account table. */
    object AccountColumns {
        /** 1 when the user chose to trust the account's certificates after a TLS failure. */
        const val accountTag = "accept_all_certs"
    }

    /**
     * Alert table columns and the helpers that create alert rows. The alert "type" column is 1 for
     * the default alert of a profile and message type, which has no trigger and fires order 0
     * (last), and 0 for every other alert.
     */
    object DefaultAlerts {
        /** Alert shows a notification; step 8 of the upgrade moves rows with 0 to overrides. */
        const val flagColumnH = "showNotification"
        /** Flags added by upgrade step 21; no code reads them. */
        const val flagColumnD = "flagD"
        const val flagColumnE = "flagE"
        const val flagColumnF = "flagF"
        /** Legacy per-accessory flags (folded into showAccessory by upgrade step 18). */
        const val flagColumnK = "sonyNotifications"
        const val flagColumnL = "liveViewNotifications"
        const val flagColumnG = "motoActvNotifications"
        /** Formerly showMetaWatch. */
        const val flagColumnI = "metaWatchNotifications"
        const val flagColumnJ = "pebbleNotifications"

        /** Alert triggers of this option never match, so such an alert gets no trigger row. */
        private const val CUSTOM_SUBTYPE = 5

        /** Inserts the default (catch-all) alert of a profile for messageType 0 (e-mail) or 1 (SMS). */
        fun insertDefaultAlert(context: Context, profileId: Int, messageType: Int): Boolean {
            val values = newAlertValues(profileId, context.getString(StringIds.default_alert), 0, messageType)
            values.put("type", 1)
            val uri = context.contentResolver.insert(alertTableUri, values)
            if (uri == null) Log.e(TAG, "insert error: $values")
            return uri != null
        }

        /**
         * Inserts an alert named name and, unless subtype is the custom option (5), one trigger of
         * triggerType subtype whose value is name. Returns the alert row URI, its last segment being
         * the new id, or null.
         */
        fun insertAlert(context: Context, profileId: Int, subtype: Int, name: String, fireOrder: Int, messageType: Int): Uri? {
            val values = newAlertValues(profileId, name, fireOrder, messageType)
            values.put("type", 0)
            val uri = context.contentResolver.insert(alertTableUri, values)
            if (uri == null) {
                Log.e(TAG, "insert error: $values")
                return null
            }
            if (subtype != CUSTOM_SUBTYPE) {
                AlertTriggerWriter.insertTrigger(context, uri.lastPathSegment, subtype, name)
            }
            return uri
        }

        /** The default sound and the text-to-speech prefixes the upgrade steps give older alerts. */
        private fun newAlertValues(profileId: Int, name: String, fireOrder: Int, messageType: Int): ContentValues {
            val values = ContentValues()
            values.put("profile_id", profileId)
            values.put("name", name)
            values.put("fireOrder", fireOrder)
            values.put("messageType", messageType)
            values.put("soundType", AppConfig.defaultSoundType)
            values.put("soundFile", AppConfig.defaultSoundPath)
            values.put("displayName", AppConfig.defaultSoundName)
            values.put("ttsPreSender", "Message From")
            values.put("ttsPreSubjecct", "Subject")
            values.put("ttsPreBody", "Message Body")
            values.put("ttsAfter", "")
            return values
        }

        /** Text-to-speech speed, -2 (very slow) to 2 (very fast). */
        object AlertSpeedLabels {
            fun labelRes(speed: Int): Int = when (speed) {
                -2 -> StringIds.very_slow
                -1 -> StringIds.slow
                1 -> StringIds.fast
                2 -> StringIds.very_fast
                else -> StringIds.normal
            }
        }

        /** Text-to-speech pause length, -2 (very short) to 2 (very long). */
        object AlertPriorityLabels {
            fun labelRes(pauses: Int): Int = when (pauses) {
                -2 -> StringIds.very_short
                -1 -> StringIds.short_string
                1 -> StringIds.long_string
                2 -> StringIds.very_long
                else -> StringIds.normal
            }
        }

        /** Text-to-speech pitch, -2 (very low) to 2 (very high). */
        object AlertVolumeLabels {
            fun labelRes(pitch: Int): Int = when (pitch) {
                -2 -> StringIds.very_low
                -1 -> StringIds.low
                1 -> StringIds.high
                2 -> StringIds.very_high
                else -> StringIds.normal
            }
        }
    }

    /** Legacy accessory flags of batteryAlert; the same names as the alert table's. */
    object BatteryAlertLabels {
        const val flagColumnD = DefaultAlerts.flagColumnK
        const val flagColumnE = DefaultAlerts.flagColumnL
        const val flagColumnA = DefaultAlerts.flagColumnG
        const val flagColumnB = DefaultAlerts.flagColumnI
        const val flagColumnC = DefaultAlerts.flagColumnJ
    }

    /** Legacy accessory flags of the data (quota) alert table; the same names as the alert table's. */
    object MailboxQuotaLabels {
        const val quotaColumnD = DefaultAlerts.flagColumnK
        const val quotaColumnE = DefaultAlerts.flagColumnL
        const val quotaColumnA = DefaultAlerts.flagColumnG
        const val quotaColumnB = DefaultAlerts.flagColumnI
        const val quotaColumnC = DefaultAlerts.flagColumnJ
    }

    object DefaultProfiles {
        /** Name of the profile with that _id, or "" when there is none. */
        fun profileName(context: Context, id: String): String {
            context.contentResolver.query(profileTableUri, arrayOf("name"), "_id=?", arrayOf(id), null).use { c ->
                if (c == null || !c.moveToFirst()) return ""
                return c.getString(0) ?: ""
            }
        }
    }

    object AlertTriggerWriter {
        fun insertTrigger(context: Context, alertId: String?, triggerType: Int, value: String): Uri? {
            val values = ContentValues()
            values.put("alert_id", alertId)
            values.put("triggerType", triggerType)
            values.put("triggerValue", value)
            val uri = context.contentResolver.insert(triggerTableUri, values)
            if (uri == null) Log.e(TAG, "insert error: $values")
            return uri
        }

        object TriggerFormatter {
            /** One line describing a trigger, e.g. the subject format filled with the value. */
            fun triggerFormatLabel(context: Context, type: Int, value: String?): String {
                val res = when (type) {
                    0 -> StringIds.domain_format
                    1 -> StringIds.account_format
                    2 -> StringIds.sender_format
                    3 -> StringIds.subject_format
                    4 -> StringIds.recipient_format
                    6 -> StringIds.priority_format
                    7 -> StringIds.phone_number_format
                    8 -> StringIds.sms_text_format
                    9 -> StringIds.sender_contact
                    10 -> StringIds.email_body_format
                    11 -> StringIds.sender_favorite_contact
                    12 -> StringIds.folder_format
                    else -> return "$type: ${value ?: ""}"
                }
                return context.getString(res, value ?: "")
            }
        }
    }

    /** Table of the editor screens by their alert_type: 0 and 1 alert, 2 battery, 3 data. */
    object AlertTypeIcons {
        fun alertTypeUri(alertType: Int): Uri? = when (alertType) {
            0, 1 -> alertTableUri
            2 -> batteryAlertTableUri
            3 -> getDataAlertTableUri()
            else -> null
        }
    }

    /** soundType 2 is the silent choice of the sound chooser. */
    object AlertFlags {
        fun isSilentFlag(soundType: Int): Boolean = soundType == 2

        /** List icon of an alert, history row or sound choice: silent, overriding silence, or plain. */
        fun alertIconForFlags(soundType: Int, overrideSilent: Boolean = false): Int = when {
            isSilentFlag(soundType) -> DrawableIds.ic_list_silent
            overrideSilent -> DrawableIds.ic_list_override
            else -> DrawableIds.ic_list_alert
        }
    }

    object DataAlerts {
        /** triggerType 1 counts megabytes used, 2 the percent of the plan used. */
        object AlertTypeNames {
            fun nameFor(context: Context, type: Int): String =
                context.getString(if (type == 1) StringIds.mb_used else StringIds.percent_plan_used)
        }
    }

    /** Label tables of the popup editor. */
    object Popup {
        /** The sizes FontSizeDialog offers. */
        object FontSizes {
            fun labelOf(size: Int): Int = when (size) {
                14 -> StringIds.smallest
                16 -> StringIds.very_small
                18 -> StringIds.small
                23 -> StringIds.large
                28 -> StringIds.very_large
                33 -> StringIds.largest
                else -> StringIds.normal
            }
        }

        /** CommandStyleDialog: 0 text, 1 icons, 2 text and icons. */
        object ButtonStyles {
            fun labelOf(style: Int): Int = when (style) {
                1 -> StringIds.popup_command_style_icons
                2 -> StringIds.popup_command_style_text_icons
                else -> StringIds.popup_command_style_text
            }
        }

        /** ButtonStyleDialog: 0 flat, 1 minimal. */
        object ButtonRowStyles {
            fun labelOf(style: Int): Int = if (style == 1) StringIds.minimal else StringIds.flat
        }
    }

    object Accounts {
        /**
         * Account types by the account "type" column: 0 Exchange, 1 Gmail, 2 AOL, 3 AIM, 4 Yahoo,
         * 5 Hotmail, 6 iCloud, 7 other IMAP/POP3 server, 8 Office 365, 9 Outlook.com.
         */
        object Types {
            private val labels = arrayOf(
                "Exchange", "Gmail", "AOL", "AIM", "Yahoo", "Hotmail", "iCloud", "Other", "Office 365", "Outlook.com"
            )

            /** The server type does not change the icon. */
            fun getIconRes(type: Int, serverType: Int): Int = when (type) {
                0 -> DrawableIds.ic_list_exchange2
                1 -> DrawableIds.ic_list_gmail2
                2 -> DrawableIds.ic_list_aol2
                3 -> DrawableIds.ic_list_aim2
                4 -> DrawableIds.ic_list_yahoo2
                5, 9 -> DrawableIds.ic_list_hotmail2
                6 -> DrawableIds.ic_list_icloud2
                7 -> DrawableIds.ic_list_other2
                8 -> DrawableIds.ic_list_3652
                else -> DrawableIds.ic_list_mail
            }

            fun getAccountTypeEntries(): Vector<AccountTypeEntry?> {
                val entries = Vector<AccountTypeEntry?>(labels.size)
                for (type in labels.indices) entries.add(AccountTypeEntry(type, labels[type], getIconRes(type, 1)))
                return entries
            }
        }

        class AccountTypeEntry(val type: Int, val label: String, val iconRes: Int)

        /** serverType: 1 IMAP, 2 POP3, 3 Exchange Web Services. */
        object MailServers {
            /** The types set up without a host-type dialog all start on IMAP. */
            fun getFirstServerId(type: Int): Int = 1
        }
    }

    /**
     * The accessories of the current_accessory preference: 0 Toq, 1 Sony SmartWatch, 2 Pebble,
     * 3 Pebble with its app, 4 Sony LiveView, 5 MetaWatch, 6 MotoACTV, 7 Android Wear.
     */
    object Accessories {
        class WatchDevice(val id: Int, val iconRes: Int)

        fun devices(): ArrayList<WatchDevice> = arrayListOf(
            WatchDevice(0, DrawableIds.ic_list_toq),
            WatchDevice(1, DrawableIds.ic_list_liveware),
            WatchDevice(2, DrawableIds.ic_list_pebble),
            WatchDevice(3, DrawableIds.ic_list_pebble),
            WatchDevice(4, DrawableIds.ic_list_liveview),
            WatchDevice(5, DrawableIds.ic_list_metawatch),
            WatchDevice(6, DrawableIds.ic_list_motoactv),
            WatchDevice(7, DrawableIds.ic_list_wear)
        )

        object AccessoryNames {
            fun getNameRes(id: Int): Int = when (id) {
                0 -> StringIds.toq
                1 -> StringIds.liveware
                2 -> StringIds.pebble
                3 -> StringIds.pebble_app
                4 -> StringIds.liveview
                5 -> StringIds.metawatch
                6 -> StringIds.motoactv
                7 -> StringIds.android_wear
                else -> StringIds.unknown
            }
        }
    }

    object AccountQueries {
        /**
         * Number of visible (hidden=0) accounts, kept in the account_count_cache preference, which
         * AlertProvider drops whenever an account is added, removed or hidden.
         */
        fun countAccounts(context: Context): Int {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val cached = prefs.getInt("account_count_cache", -1)
            if (cached != -1) return cached
            val count = countRows(context, getAccountTableUri(), "hidden=0", null)
            prefs.edit().putInt("account_count_cache", count).apply()
            return count
        }

        fun loadAccountValues(context: Context, accountId: Int): ContentValues? =
            readRow(context, getAccountTableUri(), accountId.toString())

        /** checkInterval values in milliseconds; -1 is push. */
        object AccountIntervals {
            fun parseIntervalLabel(context: Context, label: String): Int {
                val intervals = mapOf(
                    StringIds.push_email to -1,
                    StringIds.never to 0,
                    StringIds.every_15_seconds to 15 * 1000,
                    StringIds.every_30_seconds to 30 * 1000,
                    StringIds.every_minute to 60 * 1000,
                    StringIds.every_5_minutes to 5 * 60 * 1000,
                    StringIds.every_10_minutes to 10 * 60 * 1000,
                    StringIds.every_15_minutes to 15 * 60 * 1000,
                    StringIds.every_30_minutes to 30 * 60 * 1000,
                    StringIds.every_hour to 60 * 60 * 1000,
                    StringIds.every_day to 24 * 60 * 60 * 1000
                )
                for ((res, millis) in intervals) {
                    if (context.getString(res) == label) return millis
                }
                Log.e(TAG, "unknown interval: $label")
                return 5 * 60 * 1000
            }
        }
    }

    object AlertSettingsReader {
        /** The vibrate row of that id (its "pattern" key), empty when there is none. */
        fun readSettingsValues(context: Context, vibrateId: String): ContentValues =
            readRow(context, getVibrateTableUri(), vibrateId) ?: ContentValues()

        /** "0,300,500" -> [0, 300, 500]. */
        fun parseLongList(text: String): LongArray =
            text.split(",").filter { it.isNotBlank() }.map { it.trim().toLong() }.toLongArray()
    }

    /** Reads and updates rows of the notification table (one row per message alerted). */
    object MessageSpamStore {
        fun readMessageValues(context: Context, notificationRowId: Int): ContentValues? =
            readRow(context, notificationTableUri, notificationRowId.toString())

        fun markCancelled(context: Context, notificationRowId: Int) {
            val values = ContentValues()
            values.put("cancelled", 1)
            update(context, notificationRowId.toString(), values)
        }

        fun updateSpamDetails(context: Context, rowId: String, status: Int, confidence: Double, reason: Int) {
            val values = ContentValues()
            values.put("spam_status", status)
            values.put("spam_confidence", confidence)
            values.put("spam_reason", reason)
            update(context, rowId, values)
        }

        fun updateSpamStatus(context: Context, rowId: String, status: Int) {
            val values = ContentValues()
            values.put("spam_status", status)
            update(context, rowId, values)
        }

        private fun update(context: Context, rowId: String, values: ContentValues) {
            if (context.contentResolver.update(notificationTableUri, values, "_id=?", arrayOf(rowId)) != 1) {
                Log.e(TAG, "update error: $rowId $values")
            }
        }
    }

    /** Recipients of a notification row in the email table: addressType 2 To, 4 Cc. */
    object EmailAddressWriter {
        fun writeAddresses(context: Context, notificationRowId: Int, to: Array<Address>?, cc: Array<Address>?) {
            to?.forEach { insertAddress(context, notificationRowId, it, 2) }
            cc?.forEach { insertAddress(context, notificationRowId, it, 4) }
        }

        private fun insertAddress(context: Context, notificationRowId: Int, address: Address, addressType: Int) {
            val values = ContentValues()
            values.put("notificationId", notificationRowId)
            values.put("addressType", addressType)
            if (address is InternetAddress) {
                values.put("name", address.personal)
                values.put("address", address.address)
            } else {
                values.put("address", address.toString())
            }
            if (context.contentResolver.insert(getEmailTableUri(), values) == null) {
                Log.e(TAG, "insert error: $values")
            }
        }
    }

    object EwsState {
        /** Drops the stored subscription of the account, so the next connection subscribes anew. */
        fun clear(context: Context, accountId: String) {
            context.contentResolver.delete(getEwsStateUri(), "_id=?", arrayOf(accountId))
        }
    }

    /** Spam whitelist: addresses in the whitelist table, compared without case. */
    object AccountAddressMatcher {
        fun isAccountAddress(context: Context, address: String?): Boolean {
            if (address == null) return false
            return countRows(context, getWhitelistTableUri(), "email_address=? COLLATE NOCASE", arrayOf(address.trim())) > 0
        }
    }
}
