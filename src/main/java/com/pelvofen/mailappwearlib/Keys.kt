/*
 * String keys that name the last issued and current notification ids.
 */
package com.pelvofen.mailappwearlib

object Keys {
    const val NOTIFICATION_ID_LAST_ISSUED = "notification_id_last_issued"
    const val CURRENT_NOTIFICATION_ID = "current_notification_id"
}
