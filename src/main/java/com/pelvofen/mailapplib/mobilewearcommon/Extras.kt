/*
 * Names the intent actions and extra keys used to pass commands and notification data to a command
 * receiver, a reply activity and a wear update service. Command action strings are built at call
 * time by putting the caller's package name in front of a private suffix, so sender and receiver
 * must pass contexts from the same package for the actions to match. Extra keys are plain strings,
 * and several objects reuse the same text, such as "notification_id" and "cmd_id", so a value put
 * under one object's constant can be read with another's.
 */
package com.pelvofen.mailapplib.mobilewearcommon

import android.content.Context

class Extras {

    /**
     * The suffixes are private, so callers must use the functions below, which always add the
     * package prefix.
     */
    object CommandReceiver {
        private const val ACTION_CMD = "intent.action.status_cmd"
        private const val ACTION_CMD1 = "intent.action.status_cmd1"
        private const val ACTION_CMD2 = "intent.action.status_cmd2"
        private const val ACTION_CMD3 = "intent.action.status_cmd3"
        private const val ACTION_CMD4 = "intent.action.status_cmd4"
        private const val ACTION_CMD5 = "intent.action.status_cmd5"
        private const val ACTION_CMD_ON_DISMISS = "intent.action.status_cmd_on_dismiss"
        private const val ACTION_CMD_CONTENT_INTENT = "intent.action.status_cmd_content_intent"
        private const val ACTION_CMD_SNOOZE = "intent.action.status_snooze"
        private const val ACTION_CMD_REDELIVER = "intent.action.staus_redeliver"
        private const val ACTION_CMD_REDELIVER_N = "intent.action.status_redeliver_n"
        private const val ACTION_RESYNC_PREFS = "intent.action.resync_prefs"
        private const val ACTION_CMD_SYNC = "intent.action.sync"
        private const val ACTION_CMD_ENABLED = "intent.action.enabled"

        const val EXTRA_STACK_COMMANDS = "stack_commands"

        const val EXTRA_ACCOUNT_ID = "acount_id"
        const val EXTRA_NOTIFICATION_ID = "notification_id"
        const val EXTRA_NOTIFICATION_INFO_ID = "notification_info_id"
        const val EXTRA_CMD_ID = "cmd_id"
        const val EXTRA_PACKAGE_NAME = "package_name"
        const val EXTRA_IS_WEAR_APP_CMD = "is_wear_app_cmd"
        const val EXTRA_STRING_DATA = "string_data"

        const val CANCEL = "cancel"

        /**
         * Example: in package "com.example.app" this returns
         * "com.example.app.intent.action.status_cmd". The result depends only on
         * context.packageName.
         */
        fun ACTION_CMD(context: Context): String { return "${context.packageName}.$ACTION_CMD" }
        fun ACTION_CMD1(context: Context): String { return "${context.packageName}.$ACTION_CMD1" }
        fun ACTION_CMD2(context: Context): String { return "${context.packageName}.$ACTION_CMD2" }
        fun ACTION_CMD3(context: Context): String { return "${context.packageName}.$ACTION_CMD3" }
        fun ACTION_CMD4(context: Context): String { return "${context.packageName}.$ACTION_CMD4" }
        fun ACTION_CMD5(context: Context): String { return "${context.packageName}.$ACTION_CMD5" }
        fun ACTION_CMD_ON_DISMISS(context: Context): String { return "${context.packageName}.$ACTION_CMD_ON_DISMISS" }
        fun ACTION_CMD_CONTENT_INTENT(context: Context): String { return "${context.packageName}.$ACTION_CMD_CONTENT_INTENT" }
        fun ACTION_CMD_SNOOZE(context: Context): String { return "${context.packageName}.$ACTION_CMD_SNOOZE" }
        fun ACTION_CMD_REDELIVER(context: Context): String { return "${context.packageName}.$ACTION_CMD_REDELIVER" }
        fun ACTION_CMD_REDELIVER_N(context: Context): String { return "${context.packageName}.$ACTION_CMD_REDELIVER_N" }
        fun ACTION_RESYNC_PREFS(context: Context): String { return "${context.packageName}.$ACTION_RESYNC_PREFS" }
        fun ACTION_CMD_SYNC(context: Context): String { return "${context.packageName}.$ACTION_CMD_SYNC" }
        fun ACTION_CMD_ENABLED(context: Context): String { return "${context.packageName}.$ACTION_CMD_ENABLED" }
    }

    /**
     * These keys share their text with CommandReceiver's notification and command id keys, so the
     * two sets of keys are interchangeable for those values.
     */
    object ReplyActivity {
        const val EXTRA_COMPOUND_REPLY = "extra_reply"

        const val EXTRA_NOTIFICATION_ID = "notification_id"
        const val EXTRA_NOTIFICATION_INFO_ID = "notification_info_id"
        const val EXTRA_CMD_ID = "cmd_id"
        const val EXTRA_OP = "op"
        const val EXTRA_TYPE = "extra_type"
        const val EXTRA_REMEMBER_SECONDARY = "remember_secondary"

        const val TYPE_VOICE = 1

    }

    object WearUpdateService {
        /**
         * Unlike ACTION_CMD below, this action is public and has no package prefix, so it is the
         * same string in every package.
         */
        const val ACTION_WATCH_APP_OP = "intent.action.watch_app_cmd"

        private const val ACTION_CMD = "intent.action.cmd"

        /**
         * Built with the package prefix in the same way as the CommandReceiver actions.
         */
        fun ACTION_CMD(context: Context): String { return "${context.packageName}.$ACTION_CMD" }

        const val EXTRA_OP = "op"
        const val EXTRA_STRING_DATA = "string_data"
        const val EXTRA_TITLE = "title"
        const val EXTRA_TEXT = "text"
        const val EXTRA_TICKER = "ticker"
        const val EXTRA_ICON = "icon"
        const val EXTRA_CONTACT_PHOTO = "contact_photo"
        const val EXTRA_GROUPED = "grouped"
        const val EXTRA_VIBRATE_PATTERN = "vibrate_pattern"

        const val EXTRA_HIGH_PRIORITY = "high_priority"

        const val EXTRA_NOTIFICATION_ID = "notification_id"
        const val EXTRA_NOTIFICATION_INFO_ID = "notification_info_id"

        const val EXTRA_CMD_ON_DISMISS = "cmd_on_dismiss"
        const val EXTRA_CMD1 = "cmd1"
        const val EXTRA_CMD2 = "cmd2"
        const val EXTRA_CMD3 = "cmd3"
        const val EXTRA_CMD4 = "cmd4"
        const val EXTRA_CMD5 = "cmd5"

        const val EXTRA_CMD_ID = "cmd_id"
        const val EXTRA_IS_WEAR_APP_CMD = "is_wear_app_cmd"
        const val EXTRA_STACK_COMMANDS = "stack_commands"

        const val EXTRA_REPLIES = "replies"


        /**
         * Op codes are matched by value; 2 is not assigned, and the declaration order does not
         * follow the values.
         */
        const val OP_SEND_NOTIFICATION = 0
        const val OP_VIBRATE = 1
        const val OP_CANCEL = 4
        const val OP_CMD = 3
        const val OP_RESYNC_PREFS = 5

    }

}
