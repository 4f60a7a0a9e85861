package app.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import app.backup.StringIds

/**
 * Toasts, starting the app's screens, links and e-mail.
 */
object ToastHelper {
    /** Shows [text] as a toast; [duration] is [Toast.LENGTH_SHORT] or [Toast.LENGTH_LONG]. */
    fun showToast(context: Context?, text: CharSequence?, duration: Int) {
        Toast.makeText(context ?: return, text, duration).show()
    }

    fun show(context: Context?, text: CharSequence?, duration: Int) = showToast(context, text, duration)

    fun showErrorToast(context: Context?, text: CharSequence?, duration: Int) = showToast(context, text, duration)

    /** Toast for a step (save, delete, update) that failed. */
    fun showError(activity: Activity) = showToast(activity, activity.getString(StringIds.failed), Toast.LENGTH_SHORT)

    /** Toast for a chosen file that cannot be read. */
    fun showFileError(activity: Activity) =
        showToast(activity, activity.getString(StringIds.copy_failed), Toast.LENGTH_SHORT)

    /** Toast for a chosen import file that is missing or not a backup. */
    fun showMissingFileWarning(activity: Activity) =
        showToast(activity, activity.getString(StringIds.import_fail_load), Toast.LENGTH_LONG)

    /** Starts [cls] from [activity], with [extras] when given. */
    fun launch(activity: Activity?, cls: Class<*>, extras: Bundle? = null) {
        val intent = Intent(activity ?: return, cls)
        if (extras != null) {
            intent.putExtras(extras)
        }
        activity.startActivity(intent)
    }

    fun launchActivity(activity: Activity?, cls: Class<*>, extras: Bundle? = null) = launch(activity, cls, extras)

    fun startActivity(activity: Activity?, cls: Class<*>, extras: Bundle? = null) = launch(activity, cls, extras)

    fun startActivityWithExtras(activity: Activity?, cls: Class<*>, extras: Bundle?) = launch(activity, cls, extras)

    fun openActivity(activity: Activity?, cls: Class<*>, extras: Bundle? = null) = launch(activity, cls, extras)

    /** Brings [cls] back to the front, starting it if it is not running. */
    fun relaunch(activity: Activity, cls: Class<*>) {
        activity.startActivity(Intent(activity, cls).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
    }

    /** Opens [url] in the browser. */
    fun openUrl(activity: Activity, url: String) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /** Lets the user write an e-mail to [address] with [subject] in a mail app of their choice. */
    fun sendEmail(activity: Activity, address: String?, subject: String?) {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null))
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(address))
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        activity.startActivity(Intent.createChooser(intent, subject))
    }
}

/** Starts [cls] from this activity. */
fun Activity.openActivity(cls: Class<*>) = ToastHelper.launch(this, cls)
