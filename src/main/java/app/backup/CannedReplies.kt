package app.backup

import android.content.Context
import app.prefs.PreferenceHelper

/**
 * The five canned replies offered on watches: each has a label (pref accessory_actionN_name) and
 * the text that is sent (accessory_actionN_data), defaulting to the stock canned_reply_nameN and
 * canned_reply_default_N. A watch shows the labels as reply choices and sends back the one chosen.
 */
object CannedReplies {
    private val NAME_DEFAULTS = intArrayOf(
        StringIds.canned_reply_name1, StringIds.canned_reply_name2, StringIds.canned_reply_name3,
        StringIds.canned_reply_name4, StringIds.canned_reply_name5
    )
    private val TEXT_DEFAULTS = intArrayOf(
        StringIds.canned_reply_default_1, StringIds.canned_reply_default_2, StringIds.canned_reply_default_3,
        StringIds.canned_reply_default_4, StringIds.canned_reply_default_5
    )

    /**
     * The five labels, in slot order.
     */
    fun getReplyOptions(context: Context): Array<String> {
        return Array(NAME_DEFAULTS.size) { i -> label(context, i) }
    }

    /**
     * The text to send for a chosen label: that of the first slot whose label equals replyText.
     * Null when replyText is no label, i.e. the user spoke or typed it.
     */
    fun resolveReplyText(context: Context, replyText: String): String? {
        for (i in NAME_DEFAULTS.indices) {
            if (replyText == label(context, i)) {
                return PreferenceHelper.getPreferences(context).getString("accessory_action" + (i + 1) + "_data", null)
                    ?: context.getString(TEXT_DEFAULTS[i])
            }
        }
        return null
    }

    private fun label(context: Context, index: Int): String {
        return PreferenceHelper.getPreferences(context).getString("accessory_action" + (index + 1) + "_name", null)
            ?: context.getString(NAME_DEFAULTS[index])
    }
}
