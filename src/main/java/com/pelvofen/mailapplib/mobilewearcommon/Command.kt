/*
 * Defines the integer command codes, the preference keys and default commands for the status bar,
 * accessory and popup surfaces, and lookups from a code to its labels, icons and support per alert
 * type. A code such as ARCHIVE = 9 is held as a number, passed to the to...ResId functions to
 * render it, and passed to isSupported to filter it for an alert type. Popup.isOverflowCommandSet
 * is the only function that reads state: it checks the popup overflow list in the default shared
 * preferences. Every other function is a plain mapping from its arguments.
 */
package com.pelvofen.mailapplib.mobilewearcommon

import android.content.Context
import android.preference.PreferenceManager
import org.json.JSONArray
import org.json.JSONException

object Command {

    /**
     * NONE is -1, below every real code; the label lookups map it to the none string, and
     * Accessory.DEFAULT_ON_DISMISS uses the same value.
     */
    const val NONE = -1

    /**
     * Codes are matched only by value, so they must stay distinct; 7 is not assigned. The popup
     * overflow list stores them as numbers in preferences, so renumbering changes what stored
     * settings mean.
     */
    const val OPEN = 0
    const val REMOVE_NOTIFICATION = 1
    const val REPLY = 2
    const val MARK_AS_READ = 3
    const val REMOVE_ALL_NOTIFICATIONS = 4
    const val MARK_AS_HIGH_PRIORITY = 5
    const val DELETE_MESSAGE = 6
    const val QUICK_REPLY = 8
    const val ARCHIVE = 9
    const val CLOSE = 10
    const val DISABLE = 11
    // WEAR
    const val SNOOZE = 12
    /**
     * These codes and SNOOZE above have no case in any lookup below, so they get the unknown label
     * and icon, and isSupported returns false for them.
     */
    const val REDELIVER = 13
    const val REDELIVER_N = 14
    const val RESYNC_PREFS = 15
    const val SYNC = 16
    const val ENABLE = 17

    /**
     * Like the codes above, these two values sit outside the labelled range, so they also get only
     * unknown resources and are never supported.
     */
    const val WEAR_REPLY = 100
    const val OPEN_APP = 90

    /**
     * Alert types are the first argument of isSupported; email allows every command handled there,
     * while SMS allows only reply, quick reply and the commands allowed for any type.
     */
    const val ALERT_TYPE_EMAIL = 0
    const val ALERT_TYPE_SMS = 1

    /**
     * Defaults here are literal numbers that mirror OPEN, ARCHIVE and QUICK_REPLY, so they must be
     * changed by hand if those codes change.
     */
    object StatusBar {
        const val COMMAND1 = "status_command1"
        const val COMMAND2 = "status_command2"

        const val COMMAND3 = "status_command3"

        const val DEFAULT_COMMAND1 = 0   // open
        const val DEFAULT_COMMAND2 = 9  // archive
        const val DEFAULT_COMMAND3 = 8  // quick reply
    }

    object Accessory {
        const val IS_VIBRATE_COMMAND = "accessory_vibrate_on_send"

        const val COMMAND1 = "command1"
        const val COMMAND2 = "command2"
        const val COMMAND3 = "command3"
        const val COMMAND4 = "command4"
        const val COMMAND5 = "command5"

        const val COMMAND_SUCCESS = "accessory_send_success"
        const val COMMAND_FAILURE = "accessory_send_failure"

        const val CONFIRMATION_NOTIFICATION = "confirmation_notification"

        const val ACTION1_NAME = "accessory_action1_name"
        const val ACTION1_DATA = "accessory_action1_data"
        const val ACTION2_NAME = "accessory_action2_name"
        const val ACTION2_DATA = "accessory_action2_data"
        const val ACTION3_NAME = "accessory_action3_name"
        const val ACTION3_DATA = "accessory_action3_data"
        const val ACTION4_NAME = "accessory_action4_name"
        const val ACTION4_DATA = "accessory_action4_data"
        const val ACTION5_NAME = "accessory_action5_name"
        const val ACTION5_DATA = "accessory_action5_data"
        const val NUM_COMMANDS = "accessory_num_commands"

        /**
         * Literal defaults mirroring OPEN, ARCHIVE, REPLY, MARK_AS_READ and DELETE_MESSAGE; they
         * do not follow a renumbering of those constants.
         */
        const val DEFAULT_COMMAND1 = 0   // open
        const val DEFAULT_COMMAND2 = 9  // archive
        const val DEFAULT_COMMAND3 = 2   // reply
        const val DEFAULT_COMMAND4 = 3   // mark-as-read
        const val DEFAULT_COMMAND5 = 6   // delete message

        // Pebble
        const val PEBBLE_VIBRATION_PATTERN = "accessory_pebble_vibration_pattern"
        const val ON_DISMISS = "commandOnDismiss"
        /**
         * -1 is the same value as NONE.
         */
        const val DEFAULT_ON_DISMISS = -1
    }

    object Popup {
        const val OVERFLOW_COMMANDS = "popup_overflow_commands"

        const val COMMAND1 = "popup_command1"
        const val COMMAND2 = "popup_command2"
        const val COMMAND3 = "popup_command3"

        /**
         * Unlike the StatusBar and Accessory defaults, these refer to the constants, so they
         * follow any renumbering.
         */
        const val DEFAULT_COMMAND1 = QUICK_REPLY
        const val DEFAULT_COMMAND2 = CLOSE
        const val DEFAULT_COMMAND3 = OPEN

        /**
         * Worked value: builds the JSON array text "[2,9,3,6,11]" (REPLY, ARCHIVE, MARK_AS_READ,
         * DELETE_MESSAGE, DISABLE), which is used when no overflow preference has been stored.
         */
        val DEFAULT_OVERFLOW_COMMANDS =
                "[" +
                Integer.toString(REPLY) + "," +
                Integer.toString(ARCHIVE) + "," +
                Integer.toString(MARK_AS_READ) + "," +
                Integer.toString(DELETE_MESSAGE) + "," +
                Integer.toString(DISABLE) +
                "]"

        /**
         * Reads the stored JSON array text, or the default, and returns true at the first element
         * whose integer value equals command. With the default, command 9 gives true and command 0
         * gives false. An empty array gives false. If the stored text is not a JSON array, the
         * JSONException is printed and false is returned.
         */
        fun isOverflowCommandSet(context: Context?, command: Int): Boolean {
            var isOverflowCommandSet = false

            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val overflowCommands = prefs.getString(OVERFLOW_COMMANDS,
                    DEFAULT_OVERFLOW_COMMANDS)
            try {
                val array = JSONArray(overflowCommands)
                for (index in 0..array.length() - 1) {
                    // getString returns numeric elements as their text, so both [2,9] and
                    // ["2","9"] parse to the same integers.
                    val item = array.getString(index)
                    if (Integer.parseInt(item) == command) {
                        isOverflowCommandSet = true
                        // Stopping at the first match means duplicate entries in the stored list
                        // make no difference.
                        break
                    }
                }
            } catch (ex: JSONException) {
                ex.printStackTrace()
            }

            return isOverflowCommandSet
        }
    }

    /**
     * Maps a code to its full label resource: NONE gets the none string, and any code without a
     * case gets the unknown string.
     */
    fun toStringResId(commandIx: Int): Int {
        return when (commandIx) {
            OPEN -> R.string.command_open
            REMOVE_NOTIFICATION -> R.string.command_remove
            REPLY -> R.string.command_reply
            MARK_AS_READ -> R.string.command_mark_as_read
            REMOVE_ALL_NOTIFICATIONS -> R.string.command_remove_all
            MARK_AS_HIGH_PRIORITY -> R.string.command_mark_as_high_priority
            QUICK_REPLY -> R.string.command_quick_reply
            DELETE_MESSAGE -> R.string.command_delete_message
            ARCHIVE -> R.string.command_archive
            CLOSE -> R.string.command_close
            DISABLE -> R.string.command_disable
            NONE -> R.string.command_none
            else -> R.string.command_unknown
        }
    }

    /**
     * Short-label counterpart with the same cases; NONE reuses the same none string as the full
     * labels.
     */
    fun toShortStringResId(commandIx: Int): Int {
        return when (commandIx) {
            OPEN -> R.string.command_open_short
            REMOVE_NOTIFICATION -> R.string.command_remove_short
            REPLY -> R.string.command_reply_short
            MARK_AS_READ -> R.string.command_mark_as_read_short
            REMOVE_ALL_NOTIFICATIONS -> R.string.command_remove_all_short
            MARK_AS_HIGH_PRIORITY -> R.string.command_mark_as_high_priority_short
            QUICK_REPLY -> R.string.command_quick_reply_short
            DELETE_MESSAGE -> R.string.command_delete_message_short
            ARCHIVE -> R.string.command_archive_short
            CLOSE -> R.string.command_close_short
            DISABLE -> R.string.command_disable_short
            NONE -> R.string.command_none
            else -> R.string.command_unknown
        }
    }

    /**
     * Long descriptions; there is no NONE branch here, so NONE falls to the unknown string.
     */
    fun toLongStringResId(commandIx: Int): Int {
        return when (commandIx) {
            OPEN -> R.string.command_open_long
            REMOVE_NOTIFICATION -> R.string.command_remove_long
            REPLY -> R.string.command_reply_long
            MARK_AS_READ -> R.string.command_mark_as_read_long
            REMOVE_ALL_NOTIFICATIONS -> R.string.command_remove_all_long
            MARK_AS_HIGH_PRIORITY -> R.string.command_mark_as_high_priority_long
            QUICK_REPLY -> R.string.command_quick_reply_long
            DELETE_MESSAGE -> R.string.command_delete_message_long
            ARCHIVE -> R.string.command_archive_long
            CLOSE -> R.string.command_close_long
            DISABLE -> R.string.command_disable_long
            else -> R.string.command_unknown
        }
    }

    /**
     * Hint text per code, with the same fallback to the unknown string for codes without a case.
     */
    fun toHintStringResId(commandIx: Int): Int {
        return when (commandIx) {
            OPEN -> R.string.command_hint_open
            REMOVE_NOTIFICATION -> R.string.command_hint_remove
            REPLY -> R.string.command_hint_reply
            MARK_AS_READ -> R.string.command_hint_mark_as_read
            REMOVE_ALL_NOTIFICATIONS -> R.string.command_hint_remove_all
            MARK_AS_HIGH_PRIORITY -> R.string.command_hint_mark_as_high_priority
            QUICK_REPLY -> R.string.command_hint_quick_reply
            DELETE_MESSAGE -> R.string.command_hint_delete_message
            ARCHIVE -> R.string.command_hint_archive
            CLOSE -> R.string.command_hint_close
            DISABLE -> R.string.command_disable_long
            NONE -> R.string.command_none
            else -> R.string.command_unknown
        }
    }

    /**
     * Small icons; REMOVE_ALL_NOTIFICATIONS and NONE have no case, so they get the unknown
     * drawable.
     */
    fun toIconResId(commandIx: Int): Int {
        return when (commandIx) {
            OPEN -> R.drawable.ic_menu_view
            REPLY -> R.drawable.ic_menu_reply
            MARK_AS_READ -> R.drawable.ic_menu_mark
            MARK_AS_HIGH_PRIORITY -> R.drawable.ic_menu_star
            DELETE_MESSAGE -> R.drawable.ic_menu_delete
            REMOVE_NOTIFICATION -> R.drawable.ic_menu_end_conversation
            QUICK_REPLY -> R.drawable.ic_menu_quick_reply
            ARCHIVE -> R.drawable.ic_menu_archive
            CLOSE -> R.drawable.ic_menu_close
            DISABLE -> R.drawable.ic_menu_block
            else -> R.drawable.ic_menu_unknown
        }
    }

    /**
     * Large icons with the same cases as toIconResId.
     */
    fun toBigIconResId(commandIx: Int): Int {
        return when (commandIx) {
            OPEN -> R.drawable.ic_big_view
            REPLY -> R.drawable.ic_big_reply
            MARK_AS_READ -> R.drawable.ic_big_mark
            MARK_AS_HIGH_PRIORITY -> R.drawable.ic_big_star
            DELETE_MESSAGE -> R.drawable.ic_big_delete
            REMOVE_NOTIFICATION -> R.drawable.ic_big_end_conversation
            QUICK_REPLY -> R.drawable.ic_big_quick_reply
            ARCHIVE -> R.drawable.ic_big_archive
            CLOSE -> R.drawable.ic_big_close
            DISABLE -> R.drawable.ic_big_block
            else -> R.drawable.ic_big_unknown
        }
    }

    /**
     * Worked cases: (ALERT_TYPE_SMS, MARK_AS_READ) gives false, and (ALERT_TYPE_SMS, QUICK_REPLY)
     * gives true. OPEN, REMOVE_NOTIFICATION, CLOSE and DISABLE are true for any alert type, while
     * REMOVE_ALL_NOTIFICATIONS, NONE and the codes from 12 up are false for every type.
     */
    fun isSupported(alertType: Int, commandId: Int): Boolean {
        var isSupported = false
        when (commandId) {
            OPEN -> isSupported = true
            REMOVE_NOTIFICATION -> isSupported = true
            // Both reply variants accept either alert type; the four commands that follow need
            // ALERT_TYPE_EMAIL.
            REPLY -> if (alertType == ALERT_TYPE_EMAIL || alertType == ALERT_TYPE_SMS) {
                isSupported = true
            }
            MARK_AS_READ -> if (alertType == ALERT_TYPE_EMAIL) {
                isSupported = true
            }
            MARK_AS_HIGH_PRIORITY -> if (alertType == ALERT_TYPE_EMAIL) {
                isSupported = true
            }
            DELETE_MESSAGE -> if (alertType == ALERT_TYPE_EMAIL) {
                isSupported = true
            }
            ARCHIVE -> if (alertType == ALERT_TYPE_EMAIL) {
                isSupported = true
            }
            CLOSE -> isSupported = true
            DISABLE -> isSupported = true
            QUICK_REPLY -> if (alertType == ALERT_TYPE_EMAIL || alertType == ALERT_TYPE_SMS) {
                isSupported = true
            }
            else -> {
            }
        }
        return isSupported
    }

}
