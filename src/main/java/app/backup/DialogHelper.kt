package app.backup

import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import androidx.core.text.HtmlCompat
import androidx.preference.PreferenceManager
import app.alerts.AlertDatabase
import java.io.File

/**
 * Small helpers of the message notifications: HTML lines, the sound attached to a notification,
 * the sender's contact photo, the canned replies offered on a watch, and the watch settings.
 */
object DialogHelper {
    /** current_accessory of Android Wear (see AppInfoHelper.detectAccessory). */
    private const val ACCESSORY_ANDROID_WEAR = 7

    /** The text with its HTML tags applied, e.g. "<b>Ann</b>" in bold. */
    fun formatHtml(text: String): CharSequence = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY)

    /**
     * The URI a notification can play for an alert sound: sound type 16 is a file path, 64 a URI.
     * Other types (8, an asset) have none.
     */
    fun resolveSoundUri(context: Context, soundType: Int, sound: String?): Uri? {
        if (sound.isNullOrEmpty()) {
            return null
        }
        return when (soundType) {
            16 -> Uri.fromFile(File(sound))
            64 -> Uri.parse(sound)
            else -> null
        }
    }

    /** Whether the accessory chosen is an Android Wear watch. */
    fun isWearConnected(context: Context?): Boolean {
        if (context == null) {
            return false
        }
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getInt("current_accessory", -1) == ACCESSORY_ANDROID_WEAR
    }

    /**
     * Whether a message notification vibrates the watch: the alert's vibrate flag 1 says yes,
     * 0 no, and any other value gives [defaultValue].
     */
    fun isWearPropsEnabled(context: Context, vibrateFlag: Int, defaultValue: Boolean): Boolean =
        when (vibrateFlag) {
            1 -> true
            0 -> false
            else -> defaultValue
        }

    /** The photo of the contact with this email address, or null if there is none. */
    fun contactPhotoUri(context: Context, address: String?): Uri? {
        if (address.isNullOrEmpty()) {
            return null
        }
        context.contentResolver.query(
            ContactsContract.CommonDataKinds.Email.CONTENT_URI,
            arrayOf(ContactsContract.CommonDataKinds.Email.PHOTO_URI),
            ContactsContract.CommonDataKinds.Email.ADDRESS + "=? COLLATE NOCASE",
            arrayOf(address), null
        ).use { c ->
            while (c != null && c.moveToNext()) {
                val photo = c.getString(0)
                if (photo != null) {
                    return Uri.parse(photo)
                }
            }
        }
        return null
    }

    /** The canned replies (canned table, column "message"), offered as quick replies on a watch. */
    fun presetChoices(context: Context): Array<CharSequence> {
        val choices = ArrayList<CharSequence>()
        context.contentResolver.query(AlertDatabase.cannedTableUri, arrayOf("message"), null, null, "_id")
            .use { c ->
                while (c != null && c.moveToNext()) {
                    c.getString(0)?.let { choices.add(it) }
                }
            }
        return choices.toTypedArray()
    }
}
