package app.backup

import android.content.pm.ServiceInfo

/**
 * Build constants of this app: the full (not lite) build, with the Play licence check on and
 * in-app products for sale. Where the code names one thing twice, one name is defined by the
 * other, so a broadcast sent under one name is received under the other.
 */
object AppConfig {
    private const val ACTION = "com.pelvofen.mailapplib.action."
    private const val STORE_URL = "http://market.android.com/details?id="

    // ---- Build kind

    const val isLite = false
    const val liteVersion = isLite
    const val ENABLE_LITE = isLite

    /** True on this build: the full version, with nothing to upgrade to. */
    fun isFullVersion(): Boolean = !isLite

    /** A lite build warns when the lite package is installed beside it. */
    const val showLiteWarning = true
    const val litePackage = "com.pelvofen.mailapplib.lite"

    /** A lite build stops its service once the paid package is installed. */
    const val checkPaidInstalled = true
    const val paidPackage = "com.pelvofen.mailapplib"

    /** Popups start on by default, and no setup or account-change broadcast is sent. */
    const val standaloneMode = true

    /** Push monitoring by a server; this build scans from the device. */
    const val EDGE_MODE = false
    const val SERVER_SYNC = false

    /** Starts are not limited by a gas tank on the full build. */
    const val gasEnabled = false

    /**
     * Off: the starter imports the backup announced by scanStorageAction (the receiving side of
     * a lite-to-full move). On: it exports one on postBroadcastAction instead.
     */
    const val threadedDispatch = false

    // ---- Play licence: on for this build. No key is built in: the checker gets an empty one.

    const val checkPlayLicense = true
    const val licenseEnabled = checkPlayLicense
    const val licenseCheckEnabled = checkPlayLicense
    const val ENABLE_PLAY = checkPlayLicense
    val licenseSalt: ByteArray? = null
    val licensePublicKey: String? = ""

    // ---- In-app products

    const val unlockAll = false
    const val unlockFeatures = false
    val testDeviceIds: Array<String> = arrayOf()

    /** Installs first set up before this version code keep every feature; 0 keeps none. */
    const val minSherlockVersion = 0
    const val legacyPackage = "com.pelvofen.mailapplib"

    const val skuMultipleAccounts = "multiple_accounts"
    const val skuWearApp = "wear_app"
    const val skuSound = "sound"
    const val skuVibrate = "vibrate"
    const val skuContacts = "contacts"
    const val skuBlocker = "blocker"
    const val skuBlacklist = "blacklist"
    const val skuUnlimitedMessages = "unlimited_messages"
    const val skuUnlimitedAliases = "unlimited_aliases"
    const val skuTts = "tts"
    const val skuReposition = "reposition"
    const val skuLanguages = "languages"
    const val skuWhitelist = "whitelist"

    /** The five donation products; owning any of them unlocks every feature. */
    const val keyTextColor = "donation"
    const val keyTextColorHeader = "donation2"
    const val keyTextColorFooter = "donation3"
    const val keyTextOutsideBorderColorFooter = "donation4"
    const val keyTextMaterialOutsideBorderColorFooter = "donation5"

    // ---- Features

    const val smsEnabled = true
    const val smsRemoved = !smsEnabled
    const val smsAlertsEnabled = smsEnabled
    const val isEtsEnabled = true
    const val isSpamEnabled = true
    const val wearEnabled = true

    /** Sony watches are no longer supported (Google Play policy). */
    const val sonyEnabled = false

    /** While set, the popup option of battery and data alerts cannot change. */
    const val isLocked = false
    const val changesLocked = isLocked

    /** Saving one alert's sound or vibration also writes it to every alert of that type. */
    const val syncSoundRecord = false
    const val updateAllAlerts = syncSoundRecord

    // ---- Names, ids and files

    const val appName = "Mail Alerts"
    const val appLabel = appName
    const val serviceName = "Mail Alerts Service"
    const val PEBBLE_SENDER = appName
    const val supportEmail = "support@example.com"
    const val AUTHORITY = "com.pelvofen.mailapplib.provider"
    const val DATABASE_NAME = "alerts.db"

    /** Backup file, lowercase and ending in "ent", which is what the import accepts. */
    const val BACKUP_FILE_NAME = "mailapp_backup.ent"
    const val exportFileName = BACKUP_FILE_NAME

    /** First popup theme (Material Dark). */
    const val DEFAULT_POPUP_ID = 1

    /** The default alert sound, an asset (sound type 8). */
    const val defaultSoundType = 8
    const val defaultSoundName = "Notify"
    const val defaultSoundPath = "Alerts/Default/Notify.ogg"

    /** This app as the default SMS app. */
    const val SMS_APP_PACKAGE = "com.pelvofen.mailapplib"

    const val mainChannelId = "mailapp_alerts"
    const val foregroundChannelId = "mailapp_foreground"
    const val foregroundServiceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC

    // ---- Web pages

    const val websiteUrl = "https://example.com/"
    const val faqUrl = "https://example.com/faq"
    val communityUrl: String? = "https://example.com/community"

    fun upgradeUrl(): String = STORE_URL + paidPackage

    /** The welcome page's action: the upgrade page. */
    fun url(): String = upgradeUrl()

    fun shareName(): String = appName

    fun shareUrl(): String = STORE_URL + paidPackage

    // ---- Broadcast and service actions

    const val accountChangeAction = ACTION + "ACCOUNT_CHANGE"
    const val setupCompleteAction = ACTION + "SETUP_COMPLETE"
    const val updateAction = ACTION + "UPDATE"
    const val profileChangedAction = ACTION + "PROFILE_CHANGED"
    const val ACTION_ACCOUNT_DELETED = ACTION + "ACCOUNT_DELETED"
    const val ACTION_ACCOUNT_STATUS = ACTION + "ACCOUNT_STATUS"
    const val ACTION_UPDATE_MESSAGE_INDEXES = ACTION + "UPDATE_MESSAGE_INDEXES"

    const val startServiceAction = ACTION + "START_SERVICE"

    /** Sent by the monitor notification to the starter, which starts the service. */
    const val serviceAction = startServiceAction
    const val restartAction = ACTION + "RESTART"
    const val restartServicesAction = ACTION + "RESTART_SERVICES"
    const val startEnvAction = ACTION + "START_ENV"
    const val startAccountAction = ACTION + "START_ACCOUNT"
    const val heartbeatAction = ACTION + "HEARTBEAT"
    const val packageReplacedAction = ACTION + "PACKAGE_REPLACED"
    const val postBroadcastAction = ACTION + "POST_BROADCAST"
    const val scanStorageAction = ACTION + "SCAN_STORAGE"
    const val playAction = ACTION + "PLAY"
    const val fetchAction = ACTION + "FETCH"
    const val syncAction = ACTION + "SYNC"
    const val actionForceSync = ACTION + "FORCE_SYNC"
    const val actionRefreshData = ACTION + "REFRESH_DATA"
    const val actionRescheduleAlarms = ACTION + "RESCHEDULE_ALARMS"

    /** Scan alarm: ScanAlarmScheduler sends it, the starter passes it to the service. */
    const val scheduledScanAction = ACTION + "SCHEDULED_SCAN"
    const val SCAN_ALARM_ACTION = scheduledScanAction

    /** Repeat alarm: NotificationDispatcher sends it, the starter passes it to the service. */
    const val repeatNotificationAction = ACTION + "REPEAT_NOTIFICATION"
    const val alarmAction = repeatNotificationAction
    const val actionRepeatSound = repeatNotificationAction

    /** Stop the player: the service's notification sends it, the starter passes it back. */
    const val stopPlayAction = ACTION + "STOP_PLAY"
    const val actionStopPlay = stopPlayAction
    const val stopPlaybackAction = stopPlayAction

    /** Incoming SMS: SmsManager sends it, the starter forwards it, the service handles it. */
    const val ACTION_MESSAGE_RECEIVED = ACTION + "MESSAGE_RECEIVED"
    const val forwardAction = ACTION_MESSAGE_RECEIVED
    const val actionSendSms = ACTION_MESSAGE_RECEIVED

    /** Battery level: the starter sends it to the service. */
    const val batteryAction = ACTION + "BATTERY_EVENT"
    const val actionBatteryEvent = batteryAction
    const val batteryLevelExtra = "battery_level"
    const val extraBatteryLevel = batteryLevelExtra

    /** Stops the service it is sent to. */
    const val shutdownAction = ACTION + "SHUTDOWN"
    const val SHUTDOWN_ACTION = shutdownAction
    const val actionShutdown = shutdownAction
    const val actionShutdownService = shutdownAction
}
