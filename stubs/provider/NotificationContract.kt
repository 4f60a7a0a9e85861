/*
 * STAND-IN for the Sony SmartExtension notification API's contract (the SDK is not served by
 * Maven Central): where the Sony host app ("Live Ware Manager") keeps the events an extension posts
 * to the watch. Only the member its caller, com.pelvofen.mailapplib.sony.SampleExtensionService,
 * uses. Without the host installed the provider does not exist and calls on the URI fail.
 */
package provider

import android.net.Uri

object NotificationContract {
    /** The host's notification provider. */
    const val AUTHORITY = "com.sonyericsson.extras.liveware.aef.notification"

    /** The event table: one row per notification on the watch (sourceId, display_name, message, friend_key...). */
    object EventsProvider {
        fun contentUri(): Uri = Uri.parse("content://$AUTHORITY/event")
    }

    /** The source table: the notification sources extensions registered (extension_specific_id, packageName...). */
    object SourcesProvider {
        fun contentUri(): Uri = Uri.parse("content://$AUTHORITY/source")
    }
}
