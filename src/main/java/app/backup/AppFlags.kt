package app.backup

/**
 * Which optional rows the advanced settings and sound screens offer.
 */
object AppFlags {
    const val smsEnabled = AppConfig.smsEnabled
    const val optimizeEngine = true
    const val audioStreamEnabled = true
    const val phoneCallAlert = true
    const val phoneStatePermission = true
    const val dozeEnabled = true

    /** The push-server trial row; this build has no push server. */
    const val gcmTrialEnabled = false
    const val watchAppEnabled = AppConfig.wearEnabled
}
