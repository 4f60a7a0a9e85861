package app.commands

import app.backup.DrawableIds
import app.backup.StringIds

/**
 * Turns a command number (the ids of mobilewearcommon.Command: open 0, remove notification 1,
 * reply 2, mark as read 3, remove all 4, high priority 5, delete message 6, quick reply 8,
 * archive 9, close 10, disable 11, none -1) into its label and its notification icon.
 */
object CommandTextMapper {

    object CommandDefaults {
        /**
         * The popup overflow commands used while none are stored: reply, archive, mark as read,
         * delete message and disable, as the JSON array "[2,9,3,6,11]" (Command.Popup).
         */
        fun defaultOverflowCommands(): String = "[2,9,3,6,11]"
    }

    /**
     * The label shown on accessories (Toq menu, Sony actions). The Toq menu matches the chosen
     * label against these same strings.
     */
    fun getTextResId(command: Int): Int {
        return when (command) {
            0 -> StringIds.open
            1 -> StringIds.remove_notice
            2 -> StringIds.reply
            3 -> StringIds.mark_as_read
            4 -> StringIds.remove_all
            5 -> StringIds.mark_high_pri
            6 -> StringIds.delete_message
            8 -> StringIds.quick_reply
            9 -> StringIds.archive
            10 -> StringIds.close
            11 -> StringIds.disable
            -1 -> StringIds.none
            else -> StringIds.unknown
        }
    }

    /** The short label of a status-bar notification button. */
    fun shortLabelRes(command: Int): Int {
        return when (command) {
            0 -> StringIds.open
            1 -> StringIds.remove
            2 -> StringIds.reply
            3 -> StringIds.mark_read
            4 -> StringIds.remove_all
            5 -> StringIds.mark_high
            6 -> StringIds.delete_msg
            8 -> StringIds.quick_reply
            9 -> StringIds.archive
            10 -> StringIds.close
            11 -> StringIds.disable
            -1 -> StringIds.none
            else -> StringIds.unknown
        }
    }

    /** The long label of a wearable notification action. */
    fun longLabelRes(command: Int): Int {
        return when (command) {
            0 -> StringIds.open
            1 -> StringIds.delete_notification
            2 -> StringIds.reply
            3 -> StringIds.mark_message_as_read
            4 -> StringIds.delete_all_notifications
            5 -> StringIds.mark_message_high_priority
            6 -> StringIds.delete_message
            8 -> StringIds.quick_reply
            9 -> StringIds.archive
            10 -> StringIds.close
            11 -> StringIds.disable
            else -> StringIds.unknown
        }
    }

    /** The icon of a notification action; 0 (no icon) for commands that have none. */
    fun iconResFor(command: Int): Int {
        return when (command) {
            0 -> DrawableIds.ic_not_action_open
            1, 4 -> DrawableIds.ic_not_action_delete
            2 -> DrawableIds.ic_not_action_reply
            3 -> DrawableIds.ic_not_action_mark_as_read
            5 -> DrawableIds.ic_not_high_pri
            6 -> DrawableIds.ic_not_action_delete_message
            8 -> DrawableIds.ic_not_action_quick_reply
            9 -> DrawableIds.ic_not_action_archive
            11 -> DrawableIds.ic_not_action_disable
            else -> 0
        }
    }
}
