/*
 * Base screen for the app's main activities: it sets up the status bar, action bar, options menu,
 * screen transitions, licensing and an ad placeholder for lite builds. It also manages three
 * dialogs: a paged welcome dialog, a hint dialog and a certificate-trust warning. The
 * welcomeDialog, hintFragment and certWarningDialog fields track those dialogs, and dismissDialogs
 * closes all three together. onCreate must run first because it sets the notification dispatcher
 * used later by scheduleNotification. On each resume with an action bar, a pending certificate
 * warning is offered once, then notifications are scheduled and pending repeats cancelled.
 */
package app.main

import app.alerts.AlertDatabase
import app.backup.AnimationIds
import app.backup.AppConfig
import app.backup.BaseApplication
import app.backup.ColorIds
import app.backup.PrefFlags
import app.backup.ResourceIds
import app.backup.StringIds
import app.backup.ViewFactory
import app.backup.ViewIds
import app.dialog.HintDialogFragment
import app.purchase.PurchaseActivity
import logging.Logger
import app.prefs.PreferenceHelper
import app.util.ToastHelper
import android.app.AlertDialog
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.fragment.app.DialogFragment
import com.pelvofen.mailapplib.activity.FaqActivity
import com.pelvofen.mailapplib.activity.GuideActivity
import com.pelvofen.mailapplib.activity.LegalActivity
import com.pelvofen.mailapplib.activity.PopupActivity
import com.pelvofen.mailapplib.activity.ReleaseNotesActivity
import com.pelvofen.mailapplib.activity.VideoActivity
import com.pelvofen.mailapplib.service.NotificationDispatcher
import com.pelvofen.mailapplib.service.ServiceSettings
import com.google.android.material.snackbar.Snackbar
import ui.dialog.PagerDialogFragment

abstract class BaseMainActivity : AppCompatActivity() {
    companion object {
        private val TAG = BaseMainActivity::class.java.name

        @JvmStatic
        protected val logTag: String
            get() = TAG

        /**
         * Runs when the user answers yes to the certificate warning: it sets the account tag
         * column to 1 and stores warnings + 1 (0 becomes 1), so showPendingCertWarning treats the
         * account as tagged and stops offering. The update matches by _id, and anything other than
         * exactly one updated row is logged as a warning.
         */
        private fun acceptAllCerts(activity: BaseMainActivity, warnings: Int, accountId: Int, dialog: DialogInterface, which: Int) {
            try {
                // A failed dismiss is printed and ignored so the database update below still runs.
                dialog.dismiss()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            val cr = activity.contentResolver
            val cv = ContentValues()

            cv.put(AlertDatabase.AccountColumns.accountTag, 1)
            cv.put("accept_all_certs_warnings", warnings + 1)

            val updated = cr.update(AlertDatabase.getAccountTableUri(), cv, "_id=?", arrayOf(Integer.toString(accountId)))
            if (updated != 1) {
                Logger.warn(TAG, "failed to accept all certificates")
            }
        }

        /**
         * Runs when the user answers no: it only raises the warning count, so after three refusals
         * (count 0, 1 and 2 each becoming one higher) showPendingCertWarning stops offering the
         * dialog because its check requires fewer than 3. It logs the same message as
         * acceptAllCerts when the row count is not 1.
         */
        private fun incrementCertWarning(activity: BaseMainActivity, warnings: Int, accountId: Int, dialog: DialogInterface, which: Int) {
            try {
                dialog.dismiss()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            val cr = activity.contentResolver
            val cv = ContentValues()

            cv.put("accept_all_certs_warnings", warnings + 1)

            val updated = cr.update(AlertDatabase.getAccountTableUri(), cv, "_id=?", arrayOf(Integer.toString(accountId)))
            if (updated != 1) {
                Logger.warn(TAG, "failed to accept all certificates")
            }
        }
    }

    //----------------------------------------
    //	Members
    //----------------------------------------
    private var service: NotificationDispatcher? = null
    /**
     * Currently shown hint fragment, kept so dismissDialogs can close it; it is cleared only after
     * a successful dismiss.
     */
    private var hintFragment: DialogFragment? = null
    /**
     * Welcome pager dialog, restored from the fragment manager in onCreate after recreation; null
     * when not showing.
     */
    private var welcomeDialog: PagerDialogFragment? = null
    /**
     * Set in onCreate when no support action bar exists; it disables the resume-time work in
     * onResume and switches the enter animation in overrideTransition.
     */
    private var noActionBar: Boolean = false
    /**
     * Last certificate warning created by showCertWarning, closed by dismissDialogs.
     */
    private var certWarningDialog: AlertDialog? = null
    /**
     * Cached lookup of the ad view, filled on the first showAdPlaceholder call.
     */
    private var adView: View? = null
    /**
     * Read only in onStart; subclasses turn it off through setLicenseCheckEnabled.
     */
    private var licenseCheckEnabled: Boolean = true

    //----------------------------------------
    // Inner Classes
    //----------------------------------------
    private val welcomeListener = WelcomeListener()

    /**
     * Supplies the welcome dialog's pages and reacts to its button and dismissal; one instance is
     * shared by new and restored dialogs.
     */
    private inner class WelcomeListener : PagerDialogFragment.DialogListener {
        override fun onDialogCreated(dialog: PagerDialogFragment) {
            // The first page gets a button only in lite builds, and that button leads to
            // onButtonClick; full builds pass 0 there instead of the button string.
            if (AppConfig.isLite) {
                dialog.addPage(StringIds.dlg_lite_title, StringIds.dlg_lite_msg, StringIds.dlg_lite_button)
            } else {
                dialog.addPage(StringIds.dlg_lite_title, StringIds.dlg_lite_msg, 0)
            }
            dialog.addPage(StringIds.dlg_getting_started_title, StringIds.dlg_getting_started_msg, 0)
            dialog.addPage(StringIds.dlg_tip_private_title, StringIds.dlg_tip_private_msg, 0)
            dialog.addPage(StringIds.dlg_tip_service_title, StringIds.dlg_tip_service_msg, 0)
            dialog.addPage(StringIds.dlg_enterprise_title, StringIds.dlg_enterprise_msg, 0)
            dialog.addPage(StringIds.dlg_tip_vibration_title, StringIds.dlg_tip_vibration_msg, 0)
        }

        // Opens the upgrade URL in a viewer, then closes the dialog and forgets it, so
        // dismissDialogs will not try to dismiss it again.
        override fun onButtonClick(dialog: PagerDialogFragment, view: View) {
            val intent = Intent(Intent.ACTION_VIEW).setData(Uri.parse(AppConfig.upgradeUrl()))
            startActivity(intent)
            dialog.dismiss()
            welcomeDialog = null
        }

        // Runs once per dismissal until the setup_accounts_shown flag is set, querying accounts
        // whose hidden column is 0.
        override fun onDismiss() {
            val p = PreferenceHelper[applicationContext]
            if (!p.getBoolean("setup_accounts_shown", false)) {
                val cursor = contentResolver.query(
                    AlertDatabase.getAccountTableUri(), null, "hidden=0",
                    null, null
                )
                // use closes the cursor even when it is null or the block throws.
                cursor.use {
                    // The flag is stored only when the query returns no cursor or no visible
                    // accounts, so while accounts exist this query repeats on every dismissal.
                    if (cursor == null || cursor.count <= 0) {
                        dismissDialogs()

                        //-- it was a null cursor or no accounts exists
                        p.edit().putBoolean("setup_accounts_shown", true).apply()
                    }
                }
            }
        }
    }

    //----------------------------------------
    // Overridables
    //----------------------------------------

    /**
     * Enables or disables the Google Play license check done in [onStart].
     *
     * @param value
     */
    protected fun setLicenseCheckEnabled(value: Boolean) {
        licenseCheckEnabled = value
    }

    /**
     * Flips the hints preference, using the same default of true as areHintsEnabled, so the first
     * call on a fresh install turns hints off.
     */
    fun toggleHints() {
        val p = PreferenceHelper[applicationContext]
        if (p.getBoolean("hints", true)) {
            p.edit().putBoolean("hints", false).apply()
        } else {
            p.edit().putBoolean("hints", true).apply()
        }
    }

    //----------------------------------------
    // Visibles
    //----------------------------------------

    fun showHintDialog(title: String?, hint: String?) {
        // Closes any hint already shown under the same tag so only one hint dialog is visible at a
        // time.
        dismissHintDialog()

        val ft = supportFragmentManager.beginTransaction()

        // The title and hint travel as fragment arguments under the keys title and hint; either
        // may be null.
        hintFragment = HintDialogFragment.newInstance()
        val args = Bundle()
        args.putString("title", title)
        args.putString("hint", hint)
        hintFragment?.arguments = args
        try {
            // Exceptions from showing the fragment are logged and swallowed, leaving hintFragment
            // set to the unshown instance.
            hintFragment?.show(ft, "dialog_tag_hint")
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    fun areHintsEnabled(): Boolean {
        return PreferenceHelper[applicationContext].getBoolean("hints", true)
    }


    //----------------------------------------
    // Event Handlers
    //----------------------------------------
    override fun finish() {
        // Each way of leaving or starting a screen from here goes through overrideTransition so
        // the slide animations stay consistent.
        super.finish()
        overrideTransition()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overrideTransition()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only logs; no layout is rebuilt on a configuration change.
        Log.i(BaseMainActivity.logTag, "Ignoring configuration changes -- initial version locked to portrait")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must be assigned before scheduleNotification runs, because that method dereferences this
        // field with !!.
        this.service = NotificationDispatcher.getOrCreate(applicationContext)

        applyStatusBarStyle()

        val actionbar = supportActionBar
        if (actionbar != null) {
            actionbar.setTitle(StringIds.app_name)
        } else {
            noActionBar = true
        }

        // After recreation the welcome fragment survives in the platform fragment manager, so it
        // is looked up by tag and given this activity's listener so its callbacks reach the new
        // instance.
        if (savedInstanceState != null) {
            val welcome = fragmentManager.findFragmentByTag("dialog_welcome_tag")
            if (welcome != null) {
                welcomeDialog = welcome as PagerDialogFragment
                welcomeDialog!!.setListener(welcomeListener)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        val inflater = menuInflater
        // Every item handled in onOptionsItemSelected and hidden in onPrepareOptionsMenu is
        // expected in this menu resource.
        inflater.inflate(ViewIds.framework, menu)
        return true
    }

    override fun onDestroy() {
        try {
            // Closes any open dialogs before destruction; failures are printed so super.onDestroy
            // still runs.
            dismissDialogs()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        // Each recognised item returns true as handled; if a handler throws, the error is printed
        // and the item falls through to the superclass.
        try {
            if (itemId == ResourceIds.menu_contact_support) {
                ToastHelper.sendEmail(this, AppConfig.supportEmail, getString(StringIds.app_support))
                return true
            } else if (itemId == ResourceIds.menu_share_app) {
                shareApp()
                return true
            } else if (itemId == ResourceIds.menu_community) {
                openCommunity()
                return true
            } else if (itemId == ResourceIds.menu_faq) {
                openFaq()
                return true
            } else if (itemId == ResourceIds.menu_release_notes) {
                openReleaseNotes()
                return true
            } else if (itemId == ResourceIds.menu_welcome) {
                showWelcome()
                return true
            } else if (itemId == ResourceIds.menu_guide) {
                openGuide()
                return true
            } else if (itemId == ResourceIds.menu_upgrade_to_full_app) {
                openUpgradeUrl()
                return true
            } else if (itemId == ResourceIds.menu_videos) {
                openVideos()
                return true
            } else if (itemId == ResourceIds.menu_check_now) {
                checkForUpdates()
                return true
            } else if (itemId == ResourceIds.menu_iap) {
                this.openIap()
                return true
            } else if (itemId == ResourceIds.menu_legal) {
                openLegal()
                return true
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        return super.onOptionsItemSelected(item)
    }

    public override fun onPause() {
        super.onPause()
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)

        //-----------------------------------------------------
        // Generic
        //-----------------------------------------------------
        try {
            // The upgrade item stays visible only when the build is both lite and reports a full
            // version; in every other case it is hidden.
            if (!AppConfig.isLite || !AppConfig.isFullVersion()) {
                var item = menu.findItem(ResourceIds.menu_upgrade_to_full_app)
                // findItem returns null when the menu lacks the item, so each hide is guarded.
                if (item != null) {
                    item.isVisible = false
                }
            }
            if (!PrefFlags.shareEnabled) {
                val item = menu.findItem(ResourceIds.menu_share_app)
                if (item != null) {
                    item.isVisible = false
                }
            }
            if (!PrefFlags.releaseNotesEnabled) {
                val item = menu.findItem(ResourceIds.menu_release_notes)
                if (item != null) {
                    item.isVisible = false
                }
            }
            if (!PrefFlags.iapEnabled) {
                val item = menu.findItem(ResourceIds.menu_iap)
                if (item != null) {
                    item.isVisible = false
                }
            }
            if (!PrefFlags.helpEnabled) {
                val item = menu.findItem(ResourceIds.menu_help)
                if (item != null) {
                    item.isVisible = false
                }
            }
        } catch (t: Throwable) {
            Log.i(BaseMainActivity.logTag, t.message!!)
            t.printStackTrace()
        }

        return true
    }

    override fun onResume() {
        super.onResume()

        // Screens without an action bar skip the certificate warning and notification handling.
        if (!noActionBar) {
            showPendingCertWarning()

            // This order matters: notifications are started first if enabled or repeats are
            // pending, and then any pending repeat is stopped, so with pending repeats both start
            // and stop are called.
            scheduleNotification()

            cancelRepeatNotification()
        }

        try {
            // Failures in the subclass-style resume hook are printed so they cannot abort
            // onResume.
            onResumeExtra()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    override fun onStart() {
        super.onStart()

        //-- licensing
        if (!AppConfig.isLite && AppConfig.licenseEnabled) {
            //-----------------------------------------------------------
            // no license check on debuggable builds
            //-----------------------------------------------------------
            if (isDebuggable) {
                // Debuggable builds return before the license check; this branch is only reached
                // in non-lite builds, so the lite ad placeholder below is unaffected.
                return
            }

            if (licenseCheckEnabled) {
                val app = BaseApplication.playLicenseChecker
                // A missing checker is treated as allowed; only an explicit denial closes the
                // screen after a short toast.
                if (app != null && !app.isAccessAllowed()) {
                    Logger.warn(BaseMainActivity.logTag, "Cannot obtain license from Google Play")

                    ToastHelper.showToast(this, "Cannot validate license", Toast.LENGTH_SHORT)

                    finish()
                    return
                }
            }
        }

        // Lite builds always reveal the ad view on start.
        if (AppConfig.isLite) {
            showAdPlaceholder()
        }
    }

    override fun onUserInteraction() {
        // Any touch or key event reschedules notifications unless a popup is pending or just
        // shown.
        if (!isPopupSuppressed) {
            scheduleNotification()
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (!isPopupSuppressed) {
            scheduleNotification()
        }
    }

    override fun startActivity(intent: Intent) {
        super.startActivity(intent)
        overrideTransition()
    }

    /**
     * Starts the update check and immediately shows a short "checking" snackbar on the content
     * view; the snackbar does not wait for the result.
     */
    private fun checkForUpdates() {
        ViewFactory.checkForUpdates(applicationContext)
        Snackbar.make(findViewById(android.R.id.content),
            getString(StringIds.checking),
            Snackbar.LENGTH_SHORT)
            .show()
    }

    private fun openCommunity() {
        val url = AppConfig.communityUrl
        // With no community URL configured, the menu item does nothing.
        if (url != null) {
            ToastHelper.openUrl(this, url)
        }
    }

    private fun openFaq() {
        ToastHelper.launch(this, FaqActivity::class.java)
    }

    private fun openGuide() {
        ToastHelper.launch(this, GuideActivity::class.java)
    }

    private fun openIap() {
        ToastHelper.launch(this, PurchaseActivity::class.java)
    }

    private fun openLegal() {
        ToastHelper.launch(this, LegalActivity::class.java)
    }

    private fun openReleaseNotes() {
        ToastHelper.launch(this, ReleaseNotesActivity::class.java)
    }

    private fun shareApp() {
        try {
            val sharingIntent = Intent(Intent.ACTION_SEND)
            sharingIntent.type = "text/plain"
            val subject = getString(StringIds.share_subject)
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
            val body = getString(StringIds.share_message)
            // The share message is a format string whose two placeholders receive the share name
            // and share URL in that order.
            val text = String.format(body, AppConfig.shareName(), AppConfig.shareUrl())
            sharingIntent.putExtra(Intent.EXTRA_TEXT, text)
            // Wrapping in a chooser makes the system list sharing apps; exceptions such as a
            // missing handler are printed and ignored.
            val chooserIntent = Intent.createChooser(sharingIntent, getString(StringIds.choose_app))
            startActivity(chooserIntent)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    private fun openUpgradeUrl() {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(AppConfig.upgradeUrl())
        startActivity(intent)
    }

    private fun openVideos() {
        ToastHelper.launch(this, VideoActivity::class.java)
    }

    private fun showWelcome() {
        // Closes every dialog before opening a fresh welcome dialog.
        dismissDialogs()
        showWelcomeDialog()
    }

    private val isDebuggable: Boolean
        get() = applicationContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    /**
     * True while popup notifications are enabled and no popup has been shown yet,
     * or when a popup was shown within the last 100 ms.
     */
    private val isPopupSuppressed: Boolean
        get() {
            val p = PreferenceHelper[this]
            // A zero lastPopupTime means no popup has been shown yet.
            if (p.getBoolean("show_popup_nofications", false) && PopupActivity.lastPopupTime == 0L) {
                return true
            }
            // Example: a popup 50 ms ago gives 50, which is at most 100, so the popup counts as
            // just shown and notifications are not rescheduled.
            return System.currentTimeMillis() - PopupActivity.lastPopupTime <= 100L
        }


    //----------------------------------------
    // Automatic
    //----------------------------------------
    private fun onResumeExtra() {
    }

    private fun overrideTransition() {
        // With an action bar, the new screen slides in from the left; without one it uses the
        // app's nowt animation, and both exits slide out to the right.
        if (!noActionBar) {
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
        } else {
            overridePendingTransition(AnimationIds.nowt, android.R.anim.slide_out_right)
        }
    }

    private fun showAdPlaceholder() {
        // The view is looked up only once and then reused; if the layout lacks it, the field stays
        // null and the call does nothing.
        if (adView == null) {
            adView = findViewById<View>(ResourceIds.ad_default)
        }
        adView?.visibility = View.VISIBLE
    }

    private fun showCertWarning(message: String, accountId: Int, warnings: Int) {
        // The dialog is stored before it is shown so dismissDialogs can close it, for example in
        // onDestroy.
        val ad = AlertDialog.Builder(this).create()
        this.certWarningDialog = ad
        ad.setTitle(StringIds.dialog_cert_warning_title)
        ad.setMessage(message)
        ad.setButton(
            DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes)
        ) { dialog, which -> BaseMainActivity.acceptAllCerts(this, warnings, accountId, dialog, which) }
        ad.setButton(
            DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.no)
        ) { dialog, which -> BaseMainActivity.incrementCertWarning(this, warnings, accountId, dialog, which) }
        ad.show()
    }

    private fun showWelcomeDialog() {
        dismissDialogs()

        // A new fragment is created with the shared listener, which adds the pages once the dialog
        // is created.
        welcomeDialog = PagerDialogFragment.create(welcomeListener)
        try {
            // This uses the platform fragment manager, the same one onCreate searches when
            // restoring the dialog.
            welcomeDialog?.show(fragmentManager, "dialog_welcome_tag")
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    /**
     * Offers to trust all certificates of the account flagged in the preferences,
     * unless already trusted or declined three times.
     */
    private fun showPendingCertWarning() {
        val p = PreferenceHelper[this]
        // An id of -1 means no account is waiting for a trust decision.
        val accountId = p.getInt("flag_trust", -1)
        if (accountId != -1) {
            var cursor: Cursor? = null
            try {
                cursor = contentResolver.query(
                    AlertDatabase.getAccountTableUri(), null,
                    "_id=?", arrayOf(Integer.toString(accountId)), null
                )

                var tagged = false
                var warnings = 0
                // With no matching row, tagged stays false and warnings stays 0, so the dialog is
                // still offered.
                if (cursor != null && cursor.moveToFirst()) {
                    tagged =
                        (cursor.getInt(cursor.getColumnIndex(AlertDatabase.AccountColumns.accountTag).coerceAtLeast(0))
                                == 1
                                || cursor.getInt(cursor.getColumnIndex("accept_all_certs2").coerceAtLeast(0)) == 1)
                    warnings = cursor.getInt(cursor.getColumnIndex("accept_all_certs_warnings").coerceAtLeast(0))
                }
                // Example: warnings 2 and not tagged shows the dialog; after a "no" the count
                // becomes 3 and no later check shows it.
                if (!tagged && warnings < 3) {
                    val message = String.format(
                        getString(StringIds.dialog_cert_warning_message),
                        p.getString("flag_trust_description", "")
                    )
                    showCertWarning(message, accountId, warnings)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                cursor?.close()
            }

            // The flag is always cleared after one attempt, even after an error, so each flagged
            // account is checked only on the next resume.
            p.edit().putInt("flag_trust", -1).apply()
        }
    }

    /**
     * Applies the status bar appearance and the dark background color.
     */
    private fun applyStatusBarStyle() {
        try {
            val wic = WindowCompat.getInsetsController(window, window.decorView)
            // false requests light status bar icons, which suit the dark background color set
            // below.
            wic.isAppearanceLightStatusBars = false

            window.statusBarColor = ContextCompat.getColor(this, ColorIds.colorBackgroundDark)
        } catch (ex: Exception) {
            Log.e(TAG, "Failed to apply status bar appearance", ex)
        }

    }

    private fun scheduleNotification() {
        // Notifications start when the service setting is on (default false when unset) or repeats
        // are pending; this throws if onCreate has not set service.
        if (ServiceSettings[applicationContext].isEnabled(false) || service!!.hasPendingRepeats()) {
            ViewFactory.startNotifications(this)
        }
    }

    private fun cancelRepeatNotification() {
        // This fetches the dispatcher again rather than using the service field, and only acts
        // when repeats are pending.
        if (NotificationDispatcher.getOrCreate(applicationContext).hasPendingRepeatsSafely()) {
            Logger.info(BaseMainActivity.logTag, "cancelling repeat notification")
            ViewFactory.stopNotifications(this)
        }
    }

    private fun dismissHintDialog() {
        // The fragment is found by tag in the support manager, so it works even when hintFragment
        // no longer holds it.
        val dismissed = supportFragmentManager.findFragmentByTag("dialog_tag_hint") as DialogFragment?
        if (dismissed != null) {
            try {
                dismissed.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Closes the welcome, hint and certificate dialogs in that order; each field is cleared only
     * if its dismiss succeeds, so a failed dismiss leaves the reference in place for a later call.
     */
    private fun dismissDialogs() {
        if (welcomeDialog != null) {
            try {
                welcomeDialog!!.dismiss()
                welcomeDialog = null
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        if (hintFragment != null) {
            try {
                hintFragment!!.dismiss()
                hintFragment = null
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        if (certWarningDialog != null) {
            try {
                certWarningDialog!!.dismiss()
                certWarningDialog = null
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }
}
