/*
 * Supplies the registration data that the RegistrationInformation base class exposes: one
 * ContentValues describing the extension and one describing its single notification source. Only
 * the notification API is requested, at version 1, while control, sensor and widget report 0. The
 * source's watch actions depend on SampleExtensionService.settings: version 1000 fixes them to yes
 * and no, and otherwise, when enabled, they come from three stored command ids mapped to labels.
 * Every getter builds fresh values on each call, reading resources and preferences through the
 * context kept from construction.
 */
package com.pelvofen.mailapplib.sony

import app.backup.DrawableIds
import app.backup.StringIds
import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences

import app.prefs.PreferenceHelper

import com.pelvofen.mailapplib.activity.MainActivity

import app.commands.CommandTextMapper



/**
 * Registration information for this extension.
 */
class ExtensionRegistration
    (context: Context?)
    : RegistrationInformation() {

    // Non-null copy of the constructor argument; every resource, icon URI and preference lookup
    // goes through it.
    private val context: Context

    init {
        // Fails fast with IllegalArgumentException on a null context, so no getter needs a null
        // check.
        require(context != null) { "context == null" }
        this.context = context
    }

    override fun getExtensionRegistrationConfiguration(): ContentValues {

        // The same launcher drawable serves as both the small and the large extension icon.
        val extensionIconUri = ExtensionUtils.getUriString(context, DrawableIds.ic_launcher)

        val iconLargeUri = ExtensionUtils.getUriString(context, DrawableIds.ic_launcher)

        val configurationText = context.getString(StringIds.configuration_text)
        val extensionName = context.getString(StringIds.extension_name)

        val values = ContentValues()
        // configurationActivity names MainActivity as the activity behind configurationText.
        values.put("configurationActivity", MainActivity::class.java.name)
        values.put("configurationText", configurationText)
        values.put("extensionIconUri", extensionIconUri)
        values.put("extension_key", EXTENSION_KEY)
        values.put("iconLargeUri", iconLargeUri)
        values.put("name", extensionName)
        // Taken from getRequiredNotificationApiVersion(), so the registered version always matches API_NOTIFICATION_VERSION (1).
        values.put("notificationApiVersion", getRequiredNotificationApiVersion())
        values.put("packageName", context.packageName)
        return values
    }

    override fun getRequiredControlApiVersion(): Int {
        return 0
    }

    override fun getRequiredNotificationApiVersion(): Int {
        return API_NOTIFICATION_VERSION
    }

    override fun getRequiredSensorApiVersion(): Int {
        return 0
    }

    override fun getRequiredWidgetApiVersion(): Int {
        return 0
    }

    // Exactly one source is registered, identified by a fixed extension-specific id string.
    override fun getSourceRegistrationConfigurations(): Array<ContentValues> {
        val cvs = arrayListOf(
                buildNotificationValues("EXTENSION_SPECIFIC_ID_SAMPLE_NOTIFICATION"))
        return cvs.toTypedArray<ContentValues>()
    }

    // updateTime is stamped with the current time, so two calls never yield identical rows even
    // when settings are unchanged.
    private fun buildNotificationValues(extId: String): ContentValues {

        val iconUri1 = ExtensionUtils.getUriString(context, DrawableIds.icn_30x30_message_notification)

        val iconUri2 = ExtensionUtils.getUriString(context, DrawableIds.icn_18x18_message_notification)

        val iconUriBlackWhite = ExtensionUtils.getUriString(context, DrawableIds.icn_18x18_black_white_message_notification)

        val textToSpeech = context.getString(StringIds.text_to_speech_sony)

        val values = ContentValues()
        with(SampleExtensionService.settings) {
            // Three outcomes: version 1000 gives two fixed labels, any other version that is
            // enabled gives three labels from preferences, and a disabled one adds no action
            // columns at all.
            when (version()) {
                1000 -> {
                    values.put("action_1", "yes")
                    values.put("action_2", "no")
                }
                else -> if (isEnabled()) {
                    val preferences: SharedPreferences = PreferenceHelper.preferencesFor(context)

                    // Defaults when unset are command1 0, command2 9 and command3 2, so on fresh
                    // preferences the third action is the canned-reply id and resolves to the
                    // default canned_reply_name3 label.
                    val command1 = preferences.getInt("command1", 0)
                    val command2 = preferences.getInt("command2", 9)
                    val command3 = preferences.getInt("command3", 2)
                    val action1 = resolveActionName(context, preferences, command1, 0)
                    val action2 = resolveActionName(context, preferences, command2, 1)
                    val action3 = resolveActionName(context, preferences, command3, 2)

                    values.put("action_1", action1)
                    values.put("action_2", action2)
                    values.put("action_3", action3)

                }
            }
        }
        // enabled is set to true in every case, including the disabled-settings case that has no
        // actions.
        values.put("enabled", true)
        values.put("iconUri1", iconUri1)
        values.put("iconUri2", iconUri2)
        values.put("iconUriBlackWhite", iconUriBlackWhite)
        values.put("updateTime", System.currentTimeMillis())
        values.put("name", context.getString(StringIds.source_name))
        values.put("extension_specific_id", extId)
        values.put("packageName", context.packageName)
        values.put("textToSpeech", textToSpeech)
        return values

    }

    companion object {
        const val EXTENSION_KEY = "com.pelvofen.mailapplib"

        private const val API_NOTIFICATION_VERSION = 1

        // Canned-reply commands (id 2) use the user's configured action names.
        private fun resolveActionName(context: Context, preferences: SharedPreferences, actionId: Int, index: Int): String? {
            // The mapped text is resolved for every id, even id 2 with index 0 to 2, where it is
            // discarded.
            val value = context.getString(CommandTextMapper.getTextResId(actionId))
            return if (actionId == 2) {
                when (index) {
                    // A stored name wins and the resource string applies only when the key is
                    // absent; for example actionId 2 with index 1 reads accessory_action2_name.
                    0 -> preferences.getString("accessory_action1_name", context.getString( StringIds.canned_reply_name1))
                    1 -> preferences.getString("accessory_action2_name", context.getString( StringIds.canned_reply_name2))
                    2 -> preferences.getString("accessory_action3_name", context.getString( StringIds.canned_reply_name3))
                    else -> value
                }
            } else value
        }

    }
}
