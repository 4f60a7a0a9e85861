/*
 * Holds a second set of command codes with the same values as Command's, a key and a base value
 * for wear notification ids, and icon lookups. commandToIconResId maps a command code to a
 * notification-action drawable, or to -1 when it has no case. iconIndexToResId picks a drawable by
 * its position in the fixed list that getIconList builds, so an icon index refers only to a
 * position in that list.
 */
package com.pelvofen.mailapplib.mobilewearcommon

object Keys {
    /**
     * Both sets match Command's numbering; for example, COMMAND_DELETE and _DELETE are 1, the same
     * as Command.REMOVE_NOTIFICATION, and _ARCHIVE is 9 like Command.ARCHIVE.
     */
    const val COMMAND_OPEN = 0
    const val COMMAND_DELETE = 1
    const val COMMAND_REPLY = 2
    const val COMMAND_MARK_AS_READ = 3
    const val COMMAND_DELETE_ALL = 4
    const val COMMAND_MARK_HIGH_PRIORITY = 5
    const val COMMAND_DELETE_MESSAGE = 6
    const val COMMAND_QUICK_REPLY = 8
    const val COMMAND_ARCHIVE = 9

    const val _OPEN = 0
    const val _DELETE = 1
    const val _REPLY = 2
    const val _MARK_AS_READ = 3
    private const val _DELETE_ALL = 4
    const val _MARK_HIGH_PRIORITY = 5
    const val _DELETE_MESSAGE = 6
    const val _QUICK_REPLY = 8
    const val _ARCHIVE = 9
    const val _CLOSE = 10
    const val _DISABLE = 11

    // WEAR
    const val _SNOOZE = 12
    const val _REDELIVER = 13
    const val _REDELIVER_N = 14
    const val _RESYNC_PREFS = 15
    const val _SYNC = 16
    const val _ENABLED = 17

    const val _WEAR_REPLY = 100

    const val CURRENT_WEAR_NOTIFICATION_ID = "current_wear_notification_id"
    const val WEAR_NOTIFICATION_BASE_DEFAULT = 5000

    /**
     * Returns -1 instead of a drawable for any code without a case, including 4, _DISABLE and the
     * wear codes, so callers must check for it before using the result as a resource id. _CLOSE is
     * the only underscore-prefixed case.
     */
    fun commandToIconResId(commandIx: Int): Int {
        return when (commandIx) {
            Keys.COMMAND_OPEN -> R.drawable.ic_mail
            Keys.COMMAND_REPLY -> R.drawable.ic_not_action_reply
            Keys.COMMAND_MARK_AS_READ -> R.drawable.ic_not_action_mark_as_read
            Keys.COMMAND_MARK_HIGH_PRIORITY -> R.drawable.ic_not_high_pri
            Keys.COMMAND_DELETE_MESSAGE -> R.drawable.ic_not_action_delete_message
            Keys.COMMAND_DELETE -> R.drawable.ic_not_action_delete
            Keys.COMMAND_QUICK_REPLY -> R.drawable.ic_not_action_quick_reply
            Keys.COMMAND_ARCHIVE -> R.drawable.ic_not_action_archive
            Keys._CLOSE -> R.drawable.ic_menu_close
            else -> -1
        }
    }

    /**
     * Builds a new list on every call and indexes into it. Indices 0 to 37 are valid; for example,
     * 1 gives R.drawable.ic_mail. Any other index throws IndexOutOfBoundsException.
     */
    fun iconIndexToResId(index: Int): Int {
        return getIconList()[index]
    }

    fun getIconList(): ArrayList<Int> {
        // The capacity is only an initial size; the list grows to hold all 38 entries added below.
        val icons = ArrayList<Int>(32)
        // Order defines the index used by iconIndexToResId: inserting or removing an entry shifts
        // every later index.
        icons.add(R.drawable.ic_not_exclamation)
        icons.add(R.drawable.ic_mail)
        icons.add(R.drawable.ic_not_chat)
        icons.add(R.drawable.ic_not_audio)
        icons.add(R.drawable.ic_not_red)
        icons.add(R.drawable.ic_not_blue)
        icons.add(R.drawable.ic_not_green)
        icons.add(R.drawable.ic_not_orange)
        icons.add(R.drawable.ic_not_purple)
        icons.add(R.drawable.ic_not_teal)
        icons.add(R.drawable.ic_not_yellow)
        icons.add(R.drawable.ic_not_pink)
        icons.add(R.drawable.ic_launcher)
        icons.add(R.drawable.ic_launcher_blue)
        icons.add(R.drawable.ic_launcher_green)
        icons.add(R.drawable.ic_launcher_orange)
        icons.add(R.drawable.ic_launcher_purple)
        icons.add(R.drawable.ic_launcher_teal)
        icons.add(R.drawable.ic_launcher_yellow)
        icons.add(R.drawable.ic_launcher_pink)
        icons.add(R.drawable.ic_not_exchange2)
        icons.add(R.drawable.ic_not_gmail2)
        icons.add(R.drawable.ic_not_aol2)
        icons.add(R.drawable.ic_not_aim2)
        icons.add(R.drawable.ic_not_yahoo2)
        icons.add(R.drawable.ic_not_hotmail2)
        icons.add(R.drawable.ic_not_icloud2)
        icons.add(R.drawable.ic_not_other2)
        icons.add(R.drawable.ic_not_3652)
        icons.add(R.drawable.ic_list_exchange2)
        icons.add(R.drawable.ic_list_gmail2)
        icons.add(R.drawable.ic_list_aol2)
        icons.add(R.drawable.ic_list_aim2)
        icons.add(R.drawable.ic_list_yahoo2)
        icons.add(R.drawable.ic_list_hotmail2)
        icons.add(R.drawable.ic_list_icloud2)
        icons.add(R.drawable.ic_list_other2)
        icons.add(R.drawable.ic_list_3652)
        return icons
    }
}
