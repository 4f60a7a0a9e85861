/*
 * STAND-IN for the Qualcomm Toq "Deck of Cards" SDK (not served by Maven Central), under the
 * renamed package the app uses. Written from the app's callers only (toq.ToqManager).
 */
package deck

import android.content.Context
import cards.NotificationCard

/**
 * A notification card addressed to the watch.
 */
class RemoteNotification(@Suppress("UNUSED_PARAMETER") context: Context, val card: NotificationCard)
