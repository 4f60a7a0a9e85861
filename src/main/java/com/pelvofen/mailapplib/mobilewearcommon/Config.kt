/*
 * Fixed identifiers for grouping notifications and for their channel, plus a flag for attaching
 * vibrations.
 */
package com.pelvofen.mailapplib.mobilewearcommon

object Config {
    const val GROUP_KEY_APP = "mail-app-messages"
    const val NOTIFICATION_SUMMARY_ID = 2048 + 0

    const val NOTIFICATION_CHANNEL_ID = "com.maxlabmobile.wearmail.channel_main"

    const val WEAR_APP_ATTACH_VIBRATIONS = true
}
