/*
 * Runs the app's main screen: a tab-mode action bar whose three tabs drive a ViewPager of
 * settings, history and profile-settings pages, plus the startup dialogs, permission prompts and
 * the license-check flow. onCreate wires the pager and tabs, handles an import URI or a
 * tab-selecting action, and then calls showStartupDialogs, which chooses prompts from stored
 * preferences. The welcomeFragment, upgradeFragment and alertDialog fields hold tracked dialogs so
 * that dismissDialogs can close them before another opens. A license check goes from a progress
 * dialog and a registered listener to a posted runnable and then to callbacks that update the UI
 * on the main thread.
 */
package com.pelvofen.mailapplib.activity

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.viewpager.widget.ViewPager
import app.main.BaseMainActivity
import com.pelvofen.mailapplib.InAppUpdateManager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import app.alerts.AlertDatabase
import androidx.activity.result.contract.ActivityResultContracts
import app.account.HistoryFragment
import app.account.ProfileSettingsFragment
import app.account.SettingsFragment
import com.google.android.vending.licensing.LicenseCheckerCallback
import logging.Logger
import app.backup.AppConfig
import app.backup.ChannelConfig
import app.backup.DrawableIds
import app.backup.LayoutIds
import app.backup.BaseApplication
import app.backup.ResourceIds
import app.backup.StringIds
import app.backup.ViewFactory
import app.backup.ViewIds
import app.prefs.PreferenceHelper
import app.dialog.ReleaseNotesDialog
import app.util.ToastHelper
import ui.dialog.PagerDialogFragment
import java.lang.ref.WeakReference
import java.util.Locale

class MainActivity : BaseMainActivity() {

    companion object {
        private val TAG = MainActivity::class.java.name

        private const val requestCode = 1
        private const val welcomeDialogTag = "dialog_welcome_tag"
        private const val upgradeDialogTag = "dialog_upgrade_tag"

        /**
         * The tab indices are kept as strings because PagerTabListener takes its page as a string
         * and parses it with toInt, and onCreate parses them with Integer.parseInt. The settings
         * tab uses "0", so "1" and "2" must follow the order in which setupTabs adds the tabs.
         */
        private var tabRecentIndex = "1"
        private const val tabAlertIndex = "2"
        private const val tabSettingsIndex = "3"

        /**
         * onRequestPermissionsResult matches this code to send the storage-permission answer
         * requested in handleImportUri on to handleImportPermissionResult.
         */
        private const val STORAGE_PERMISSION_REQUEST_CODE = 100
    }

    /**
     * These three fields are reset by dismissDialogs. A non-null upgradeFragment also tells
     * showStartupDialogs that release notes were shown on this launch.
     */
    private var upgradeFragment: DialogFragment? = null
    /**
     * Set by showLicenseProgress and cleared by onPause or by the license callbacks. The !!
     * dismiss calls on it sit inside try blocks, so a null here is caught and logged.
     */
    private var progressDialog: ProgressDialog? = null
    private var alertDialog: AlertDialog? = null
    private var actionBar: ActionBar? = null
    private var viewPager: ViewPager? = null
    private var pagerAdapter: PagerAdapter? = null
    private var welcomeFragment: PagerDialogFragment? = null
    private lateinit var updateManager: InAppUpdateManager
    private val welcomeListener = WelcomeDialogListener()
    /**
     * Handler on the main looper. Runnables posted from onCreate run after onCreate returns, and
     * callbacks arriving on other threads are moved onto the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Request code for the notification prompt. onRequestPermissionsResult acts only on the
     * storage code, so answers sent with this code get no handling here.
     */
    private val notificationRequestCode = 2
    /**
     * Registered with BaseApplication while a license check is pending and removed in onDestroy.
     * Once the Play checker exists, it posts the check.
     */
    private val licenseResultCallback: LicenseResultCallback = LicenseResultCallback()
    /**
     * Receives the outcome of checkAccess and moves each resulting UI change onto the main thread.
     */
    private val licenseCallback: LicenseCallback = LicenseCallback()

    /**
     * Called on every onResume. On API 33+, a missing notification grant is handled first and the
     * method returns, so the exact-alarm prompt waits for a later resume. For example, on API 34
     * with notifications granted but exact alarms blocked, only the alarm dialog appears.
     */
    private fun checkRuntimePermissions() {
        val sdkInt = Build.VERSION.SDK_INT

        if (sdkInt >= 33) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestNotificationPermissionWithRationale()
                return
            }
        }

        if (sdkInt >= 31) {
            val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            if (!alarmManager.canScheduleExactAlarms()) {
                showExactAlarmRationale()
            }
        }
    }

    /**
     * Order matters here. setContentView comes before the findViewById calls. actionBar is
     * captured before PagerAdapter and setupTabs use it, and the tabs exist before the intent
     * action selects one.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // disable license checking
        setLicenseCheckEnabled(false)
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activity_main)
        actionBar = supportActionBar

        checkLiteVersion()

        // showAlertMessage returns at once, so the rest of setup still runs. Its OK button is what
        // finishes the activity.
        if (!isAppSupported()) {
            showAlertMessage(this, getString(StringIds.information), getString(StringIds.app_too_old))
        }

        // Android Permission
        if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // The grant result is discarded. Activity-result launchers have to be registered
            // before the activity is STARTED, which is why this call sits in onCreate.
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { _ -> }
                .launch(Manifest.permission.READ_PHONE_STATE)
        }

        // updateManager is lateinit, so it has to be assigned here before onResume and the options
        // menu call checkForUpdate on it.
        updateManager = InAppUpdateManager(this)
        updateManager.checkForUpdate()

        viewPager = findViewById<View>(ResourceIds.pgr) as ViewPager?
        viewPager?.adapter = pagerAdapter
        viewPager?.setBackgroundColor(Color.BLACK)
        // Keeps one page on each side of the current page alive. With three pages and the middle
        // one selected, all three stay created.
        viewPager?.offscreenPageLimit = 1
        // Keeps the tab selection in step with swipes. PagerTabListener handles the other
        // direction, from tab to page.
        viewPager?.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(arg0: Int, arg1: Float, arg2: Int) {}
            override fun onPageScrollStateChanged(arg0: Int) {}
            override fun onPageSelected(i: Int) {
                actionBar!!.getTabAt(i).select()
            }
        })
        // The adapter needs the action bar because its page count is the tab count. It reports 0
        // pages until setupTabs adds tabs and calls notifyDataSetChanged.
        pagerAdapter = PagerAdapter(supportFragmentManager, actionBar)
        viewPager?.adapter = pagerAdapter

        // Switches the action bar to tab mode, which setupTabs then fills with tabs.
        actionBar!!.navigationMode = ActionBar.NAVIGATION_MODE_TABS
        setupTabs()

        val intent = intent
        if (intent != null) {
            val uri = intent.data

            // handle transfer
            if (uri != null) {
                // Only a URI whose lowercased text contains the export file name leads to an
                // import. Any other URI is ignored.
                handleImportUri(uri)
            }

            val action = intent.action
            if (!TextUtils.isEmpty(action)) {
                // These two actions select the recent-history tab (1) or the alert tab (2) by
                // parsing the stored index strings. The tab order in setupTabs must therefore
                // match these indices.
                if (action == ChannelConfig.hermesKeyA) {
                    actionBar!!.setSelectedNavigationItem(Integer.parseInt(tabRecentIndex))
                } else if (action == ChannelConfig.hermesKeyB) {
                    actionBar!!.setSelectedNavigationItem(Integer.parseInt(tabAlertIndex))
                }
            }
        }

        // ping server
        Log.i(TAG, "pinging server")
        ViewFactory.updateLicenseState(applicationContext)
        // The progress dialog and the listener are set up only for non-debuggable builds where
        // ViewFactory reports that a check is due. The listener later posts LicenseCheckRunnable,
        // and LicenseCallback closes the dialog.
        if (!isDebuggable() && ViewFactory.shouldCheckLicense(this)) {
            showLicenseProgress()
            BaseApplication.addListener(licenseResultCallback)
        }
        // This runnable runs after onCreate returns and only calls AlertDatabase.initialize with
        // the application context, which it holds weakly.
        handler.post(LicenseCheckRunnableWeak(applicationContext))

        showStartupDialogs()
        Logger.info(TAG, "pinging server")
        ViewFactory.updateLicenseState(applicationContext)

        // The floating button asks ViewFactory to check for updates and shows a short snackbar. It
        // does not go through updateManager.
        val fab: FloatingActionButton = findViewById<View>(ResourceIds.fab) as FloatingActionButton
        fab.setOnClickListener {
            ViewFactory.checkForUpdates(applicationContext)
            Snackbar.make(findViewById(android.R.id.content), getString(StringIds.checking), Snackbar.LENGTH_SHORT).show()
        }
    }

    /**
     * Any license progress dialog is closed whenever the activity pauses. A license result that
     * arrives later finds progressDialog null, and dismissProgressDialog logs the exception.
     */
    override fun onPause() {
        super.onPause()

        progressDialog?.let { dialog ->
            try {
                dialog.dismiss()
                progressDialog = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Permission and update checks run on every resume, so a user coming back from system settings
     * is checked again. Setting the orientation to unspecified lets the system choose it again.
     */
    override fun onResume() {
        super.onResume()

        checkRuntimePermissions()
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        updateManager.checkForUpdate()
    }

    /**
     * Managed-dialog hook. Id 1 builds the retry variant, whose positive button calls
     * startLicenseCheck. Any other id builds the buy variant, which opens the store listing.
     */
    override fun onCreateDialog(id: Int): Dialog {
        val isRetry = (id == 1)
        return AlertDialog.Builder(this@MainActivity)
            .setTitle(StringIds.unlicensed_dialog_title)
            .setMessage(if (isRetry) StringIds.unlicensed_dialog_retry_body else StringIds.unlicensed_dialog_body)
            .setPositiveButton(if (isRetry) StringIds.retry_button else StringIds.buy_button) { _, _ ->
                if (isRetry) {
                    startLicenseCheck()
                } else {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=$packageName")))
                }
            }
            .setNegativeButton(StringIds.quit_button) { _, _ -> finish() }
            .create()
    }

    /**
     * Removes the license listener so BaseApplication no longer calls into this activity. It runs
     * even when no listener was added, and any failure is only logged.
     */
    override fun onDestroy() {
        try {
            BaseApplication.removeListener(licenseResultCallback)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(ViewIds.mailapplib_activity_main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Only the check-updates item is handled here. Every other item falls through to the base
     * class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
            return when (item.itemId) {
                ResourceIds.menu_check_updates -> {
                    updateManager.checkForUpdate()
                    true
                }
                else -> super.onOptionsItemSelected(item)
            }
    }

    /**
     * Only the storage request made by handleImportUri is routed onward.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == STORAGE_PERMISSION_REQUEST_CODE) {
            handleImportPermissionResult(grantResults)
        }
    }

    /**
     * A new intent sent to a running instance is ignored and not stored. Later reads of intent, as
     * in handleImportPermissionResult, still see the intent that created the activity.
     */
    override fun onNewIntent(i: Intent) {
        // nuthing
    }

    /**
     * Reads the URI again from the launching intent, because that intent's data led
     * handleImportUri to ask for permission. A denial, or an empty result array from a cancelled
     * request, shows the failure toast.
     */
    private fun handleImportPermissionResult(grantResults: IntArray) {
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            val uri = intent.data
            val bundle = Bundle()
            bundle.putString("import_file", uri!!.path)
            ToastHelper.launch(this, TransferActivity::class.java, bundle)
        } else {
            ToastHelper.show(this, getString(StringIds.failed), 0)
        }
    }

    /**
     * Does nothing while BaseApplication has no checker yet. Otherwise the results come back
     * through licenseCallback.
     */
    private fun startLicenseCheck() {
        val checker = BaseApplication.playLicenseChecker
        checker?.checkAccess(licenseCallback)
    }

    /**
     * Code 1 builds a retry dialog, which shows the progress dialog again and posts a new check.
     * Any other code builds a buy dialog. The dialog cannot be cancelled, so the user must press a
     * button, and quit finishes the activity.
     */
    private fun showUnlicensedDialog(code: Int) {
        val isRetry = (code == 1)
        AlertDialog.Builder(this)
            .setTitle(StringIds.unlicensed_dialog_title)
            .setMessage(if (isRetry) StringIds.unlicensed_dialog_retry_body else StringIds.unlicensed_dialog_body)
            .setCancelable(false)
            .setPositiveButton(if (isRetry) StringIds.retry_button else StringIds.buy_button) { _, _ ->
                if (isRetry) {
                    showLicenseProgress()
                    handler.post(LicenseCheckRunnable())
                } else {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=$packageName")))
                }
            }
            .setNegativeButton(StringIds.quit_button) { _, _ -> finish() }
            .create()
            .show()
    }

    /**
     * Replaces the progressDialog reference. Because the dialog cannot be cancelled, only onPause
     * or the license callbacks close it.
     */
    private fun showLicenseProgress() {
        progressDialog = ProgressDialog(this@MainActivity)
        progressDialog!!.setTitle(StringIds.checking_license)
        progressDialog!!.setMessage(getString(StringIds.checking_license))
        progressDialog!!.setCancelable(false)
        progressDialog!!.show()
    }

    /**
     * Closes any tracked dialog first. welcomeListener then fills the dialog's pages and handles
     * its button and dismissal. This uses getFragmentManager rather than supportFragmentManager,
     * and a failure to show is only logged.
     */
    private fun showWelcomeDialog() {
        dismissDialogs()
        welcomeFragment = PagerDialogFragment.create(welcomeListener)
        if (welcomeFragment != null) {
            try {
                welcomeFragment!!.show(getFragmentManager(), welcomeDialogTag)
            } catch (exc: Exception) {
                Log.e(TAG, exc.toString())
            }
        }
    }

    /**
     * This dialog is not stored in alertDialog, so dismissDialogs does not reach it. Pressing OK
     * finishes the activity, which is how the unsupported-version message ends the app.
     */
    private fun showAlertMessage(activity: Activity, title: String, msg: String) {
        dismissDialogs()
        val dlg = AlertDialog.Builder(activity).create()
        dlg.setTitle(title)
        dlg.setMessage(msg)
        dlg.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(android.R.string.ok), DialogInterface.OnClickListener { dialog, _ ->
            dialog.dismiss()
            alertDialog = null
            finish()
        })
        dlg.show()
    }

    /**
     * Stored in alertDialog so a later dismissDialogs can close it. Yes opens AccountTypeActivity
     * through the given context, and No only dismisses. If the start throws, the error is logged
     * and the dialog stays open.
     */
    private fun showNoAccountsDialog(context: Context) {
        dismissDialogs()
        alertDialog = AlertDialog.Builder(context).create()
        alertDialog?.setTitle(StringIds.no_accounts_title)
        alertDialog?.setMessage(context.getString(StringIds.no_accounts_message))
        alertDialog?.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(android.R.string.yes), DialogInterface.OnClickListener { dialog, _ ->
            try {
                val intent = Intent()
                intent.setComponent(ComponentName(context, AccountTypeActivity::class.java))
                context.startActivity(intent)
                dialog.dismiss()
            } catch (e:Exception) {
                e.printStackTrace()
            }
        })
        alertDialog?.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(android.R.string.no), DialogInterface.OnClickListener { dialog, _ ->
            try {
                dialog.dismiss()
            } catch (e:Exception) {
                e.printStackTrace()
            }
        })
        alertDialog?.show()
    }

    /**
     * Shows the release notes through the support fragment manager. upgradeFragment stays non-null
     * afterwards, which makes showStartupDialogs skip the battery warning on the same launch.
     */
    private fun showDialogFragmentsUpgrade() {
        dismissDialogs()
        val ft = supportFragmentManager.beginTransaction()
        upgradeFragment = ReleaseNotesDialog.newInstance()
        if (upgradeFragment != null) {
            try {
                upgradeFragment!!.show(ft, upgradeDialogTag)
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
        }
    }

    /**
     * Each dialog is dismissed in its own try block, so one failure does not stop the others. A
     * field is cleared only if its dismiss succeeded.
     */
    private fun dismissDialogs() {
        welcomeFragment?.let { dialog ->
            try {
                dialog.dismiss()
                welcomeFragment = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        upgradeFragment?.let { dialog ->
            try {
                dialog.dismiss()
                upgradeFragment = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        alertDialog?.let { dialog ->
            try {
                dialog.dismiss()
                alertDialog = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Acts only in lite builds that are set to warn. It shows an alert when ViewFactory reports
     * that AppConfig.litePackage is installed.
     */
    private fun checkLiteVersion() {

        if (AppConfig.isLite && AppConfig.showLiteWarning) {
            if (ViewFactory.isPackageInstalled(this, AppConfig.litePackage)) {
                ViewFactory.showAlert(this, getString(StringIds.disabled), getString(StringIds.lite_disabled))
            }
        }
    }

    /**
     * Adds tabs 0, 1 and 2 (settings, recent history, alert), which map to PagerAdapter pages 0, 1
     * and 2. The settings icon is cast to BitmapDrawable so it can be rescaled, and that cast
     * throws if the resource is not a bitmap.
     */
    private fun setupTabs() {
            val prefs = PreferenceHelper.getPreferences(applicationContext)

            /* tab treatment */
            val settingsTabListener = PagerTabListener("0", viewPager)
            var drawable = resources.getDrawable(DrawableIds.ic_menu_settings, null) as BitmapDrawable
            val b = drawable.bitmap
            val newSize = 25
            // The true flag asks for filtered scaling, which smooths the icon as it shrinks to 25
            // by 25 pixels.
            val scaled = Bitmap.createScaledBitmap(b, newSize, newSize, true)
            drawable = BitmapDrawable(resources, scaled)
            actionBar!!.addTab(actionBar!!.newTab().setIcon(drawable).setTabListener(settingsTabListener))

            val recentTabListener = PagerTabListener(tabRecentIndex, viewPager)
            actionBar!!.addTab(actionBar!!.newTab().setIcon(DrawableIds.ic_menu_recent_history).setTabListener(recentTabListener))
            val alertTabListener = PagerTabListener(tabAlertIndex, viewPager)
            actionBar!!.addTab(actionBar!!.newTab().setIcon(android.R.drawable.ic_dialog_alert).setTabListener(alertTabListener))
            // Tells the pager that getCount has grown from 0 to 3 now that the bar has tabs.
            pagerAdapter!!.notifyDataSetChanged()

    }

    /**
     * True when the app is built debuggable. onCreate skips the license progress dialog and
     * listener for such builds.
     */
    fun isDebuggable(): Boolean {
        return applicationContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    }

    fun isAppSupported(): Boolean {
        return if (!ViewFactory.SdkCheck.check()) {
            false
        } else {
            true
        }
    }

    /**
     * Matching ignores case, because the URI string is lowercased with the default locale. The
     * original uri.path is still what gets passed on. On API 33+ the storage check is skipped.
     * Below that, a missing grant leads to a request whose answer arrives in
     * onRequestPermissionsResult.
     */
    fun handleImportUri(uri: Uri) {
        val path = uri.toString().lowercase(Locale.getDefault())
        if (path.contains(AppConfig.exportFileName)) {
            // Check for storage permissions
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
            ) {
                val bundle = Bundle()
                bundle.putString("import_file", uri.path)
                ToastHelper.launch(this, TransferActivity::class.java, bundle)
            } else {
                // Request permission
                requestPermissions(
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    STORAGE_PERMISSION_REQUEST_CODE
                )
            }
        }
    }

    /**
     * If Android reports that a rationale should be shown, an explanation dialog comes before the
     * request. Otherwise the request is made directly. Nothing happens below API 33 or when the
     * permission is already granted.
     */
    fun requestNotificationPermissionWithRationale() {
        Log.d(TAG, "onResume: requestNotificationPermissionWithRationale being called")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                    // Show rationale dialog
                    androidx.appcompat.app.AlertDialog.Builder(this)
                        .setTitle("Notification Permission Required")
                        .setMessage("This app needs notification access to keep you informed about email updates. Please allow notifications.")
                        .setPositiveButton("Allow") { _, _ -> requestNotificationPermission() }
                        .setNegativeButton("Cancel") { dialog, _ ->
                            dialog.dismiss()
                            Toast.makeText(this, "You won't receive email notifications.", Toast.LENGTH_SHORT).show()
                        }
                        .show()
                } else {
                    // Direct request
                    requestNotificationPermission()
                }
            }
        }
    }

    /**
     * Checks the grant again before asking. The answer comes back with notificationRequestCode.
     */
    private fun requestNotificationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                notificationRequestCode
            )
        }
    }

    /**
     * The positive button opens the system page for allowing exact alarms for this package, and
     * Cancel only closes. The SDK check repeats the caller's API 31 guard. The intent carries the
     * new-task flag, and a failed start is only logged.
     */
    private fun showExactAlarmRationale() {
        Log.d(TAG, "showExactAlarmRationale: requesting permission")
        AlertDialog.Builder(this)
            .setTitle(StringIds.exact_alarm_dialog_title)
            .setMessage(StringIds.warning_exact_alarm_off)
            .setPositiveButton(StringIds.open_settings) { _, _ ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
                    intent.setData(Uri.parse("package:${packageName}"))
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    try {
                        startActivity(intent)
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to start exact alarm settings", e)
                    }
                }
            }
            .setNegativeButton(StringIds.cancel, null)
            .show()
    }

    /**
     * On the first launch, this shows the welcome dialog, records the versionCode and returns
     * early, so no battery or rate prompt appears that time. On later launches, release notes
     * appear when versionCode rises. For example, with 40 stored and 42 installed, the notes show
     * once and 42 is stored.
     */
    fun showStartupDialogs() {
        val prefs = PreferenceHelper.getPreferences(applicationContext)
        val pInfo: PackageInfo? = try {
            packageManager.getPackageInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            null
        }

        if (prefs.getBoolean("show_welcome", true)) {
            prefs.edit().putBoolean("show_welcome", false).apply()
            showWelcomeDialog()
            // Records the installed version so the next launch does not treat it as an upgrade.
            pInfo?.run { prefs.edit().putInt("show_upgrade", versionCode).apply() }
            return
        } else {
            // The default of 0 means any real version code counts as newer when the key was never
            // written.
            val storedVersionCode = prefs.getInt("show_upgrade", 0)
            if (pInfo != null && pInfo.versionCode > storedVersionCode) {
                prefs.edit().putInt("show_upgrade", pInfo.versionCode).apply()
                showDialogFragmentsUpgrade()
            }
        }

        // Repeats on every launch that shows no release notes, until the user picks "don't show
        // again" or exempts the app from battery optimizations.
        if (upgradeFragment == null && prefs.getBoolean("show_battery_optimizations_warning", true)) {
            val powerManager = getSystemService(POWER_SERVICE) as PowerManager
            if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                showDozeWarning(this,
                    getString(StringIds.doze_dialog_title),
                    getString(StringIds.warning_battery_optimizations_on) + "\n")
            }
        }

        // Because the first launch returns early, install_date is first recorded on the second
        // launch. A later launch more than the threshold after that, for example 61 days or
        // 5,270,400,000 ms, sets the flag and calls rateApp once, and the prompt never fires
        // again.
        if (!prefs.getBoolean("rate_app_dialog_shown", false)) {
            val installDate = prefs.getLong("install_date", 0L)
            if (installDate == 0L) {
                prefs.edit().putLong("install_date", System.currentTimeMillis()).apply()
            } else {
                // about two months in milliseconds
                if (System.currentTimeMillis() - installDate > 5256000000L) {
                    prefs.edit().putBoolean("rate_app_dialog_shown", true).apply()
                    ViewFactory.rateApp(this)
                }
            }
        }
    }

    /**
     * Open tries the battery usage page and falls back to general settings when no activity
     * handles it. Close only dismisses. Don't show again sets the preference that
     * showStartupDialogs reads. The dialog is not shown while the activity is finishing or
     * destroyed.
     */
    private fun showDozeWarning(activity: Activity, title: String, msg: String) {
        dismissDialogs()
        val dlg = AlertDialog.Builder(activity).create()
        dlg.setTitle(title)
        dlg.setMessage(msg)
        dlg.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(StringIds.open), DialogInterface.OnClickListener { dialog, _ ->
            try {
                //open battery settings
                activity.startActivity(Intent(Intent.ACTION_POWER_USAGE_SUMMARY))
            } catch (e: ActivityNotFoundException) {
                Logger.error(TAG, "Defective device: Cannot open power settings: Opening generic settings")

                try {
                    //open generic settings
                    activity.startActivity(Intent(Settings.ACTION_SETTINGS))
                } catch (e1: ActivityNotFoundException) {
                    Logger.error(TAG, "Defective device: Cannot open generic settings: Giving up")
                }
            }
            alertDialog = null
            dialog.dismiss()
        })
        dlg.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(StringIds.close), DialogInterface.OnClickListener { dialog, _ ->
            alertDialog = null
            dialog.dismiss()
        })
        dlg.setButton(AlertDialog.BUTTON_NEUTRAL, activity.getString(StringIds.dont_show_again), DialogInterface.OnClickListener { dialog, _ ->
            PreferenceHelper.getPreferences(applicationContext).edit().putBoolean("show_battery_optimizations_warning", false).apply()
            alertDialog = null
            dialog.dismiss()
        })

        // only show the dialog while the activity is alive
        if (!isFinishing && !isDestroyed) {
            dlg.show()
        } else {
            Log.w("MainActivity", "Attempted to show dialog after activity was destroyed or finishing.")
        }
    }


    /***
     * Helpers
     */

    inner class PagerTabListener(private val mTag: String, private val pager: ViewPager?) : ActionBar.TabListener {
        /**
         * Parses the page from the tag on every selection. The pager's onPageSelected then selects
         * this same tab again, which lands in onTabReselected and does nothing.
         */
        override fun onTabSelected(tab: ActionBar.Tab, ft: FragmentTransaction) {
            pager!!.setCurrentItem(mTag.toInt())
        }

        override fun onTabUnselected(tab: ActionBar.Tab, ft: FragmentTransaction) {}
        override fun onTabReselected(tab: ActionBar.Tab, ft: FragmentTransaction) {}
    }

    /**
     * The !! makes construction throw when the fragment manager is null. FragmentPagerAdapter
     * calls getItem only for positions it has not created yet, so getItem's fields hold the
     * instance created most recently.
     */
    inner class PagerAdapter(fm: FragmentManager?, private val tabBar: ActionBar?) : androidx.fragment.app.FragmentPagerAdapter(fm!!) {
        private var firstFragment: SettingsFragment? = null
        private var thirdFragment: ProfileSettingsFragment? = null
        /**
         * A null bar gives 0 pages. Otherwise the page count grows as setupTabs adds tabs.
         */
        override fun getCount(): Int {
            return if (tabBar == null) {
                Log.d(TAG, "bar is null on sdk 23?")
                0
            } else tabBar.getTabCount()
        }

        /**
         * Positions 0 and 2 also keep the created fragment in a field. Any index above 2 gets a
         * new SettingsFragment.
         */
        override fun getItem(i: Int): Fragment {
            return if (i == 0) {
                firstFragment = SettingsFragment.newInstance()
                firstFragment!!
            } else if (i == 1) {
                HistoryFragment.newInstance()
            } else if (i == 2) {
                thirdFragment = ProfileSettingsFragment.newInstance()
                thirdFragment!!
            } else {
                SettingsFragment.newInstance()
            }
        }
    }

    private inner class WelcomeDialogListener : PagerDialogFragment.DialogListener {
        /**
         * Adds six pages in a fixed order. The first page's button resource is dlg_lite_button
         * only in lite builds, and is 0 otherwise, as on every later page.
         */
        override fun onDialogCreated(fragment: PagerDialogFragment) {
            val btnResource:Int = if (AppConfig.isLite) {
                StringIds.dlg_lite_button
            } else {
                0
            }

            fragment.addPage(StringIds.dlg_lite_title, StringIds.dlg_lite_msg, btnResource)
            fragment.addPage(StringIds.dlg_getting_started_title, StringIds.dlg_getting_started_msg, 0)
            fragment.addPage(StringIds.dlg_tip_private_title, StringIds.dlg_tip_private_msg, 0)
            fragment.addPage(StringIds.dlg_tip_service_title, StringIds.dlg_tip_service_msg, 0)
            fragment.addPage(StringIds.dlg_enterprise_title, StringIds.dlg_enterprise_msg, 0)
            fragment.addPage(StringIds.dlg_tip_vibration_title, StringIds.dlg_tip_vibration_msg, 0)
        }

        /**
         * Opens AppConfig.url() in a viewer, then dismisses the welcome dialog and drops the
         * reference to it.
         */
        override fun onButtonClick(fragment: PagerDialogFragment, view: View) {
            startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(AppConfig.url())))
            fragment.dismiss()
            welcomeFragment = null
        }

        override fun onDismiss() {
            // show the setup account dialog once if there are no visible accounts
            val prefs = PreferenceHelper.getPreferences(applicationContext)
            if (!prefs.getBoolean("setup_accounts_shown", false)) {
                // Counts visible accounts (hidden=0). A null cursor and zero rows both count as
                // having no accounts. cursor.use closes the cursor when there is one.
                val cursor: Cursor? = contentResolver.query(AlertDatabase.getAccountTableUri(), null, "hidden=0", null, null)
                cursor.use {
                    if (cursor == null || cursor.count <= 0) {
                        dismissDialogs()
                        showNoAccountsDialog(this@MainActivity)
                        prefs.edit().putBoolean("setup_accounts_shown", true).apply()
                    }
                }
            }
        }
    }

    /**
     * license check functions
     */
    private inner class LicenseCheckRunnable : Runnable {
        /**
         * Posted from the retry button and from LicenseResultCallback, so it always runs on the
         * main thread.
         */
        override fun run() {
            //don't check license if checker has not been initialized yet
            if (BaseApplication.playLicenseChecker != null) startLicenseCheck()
        }
    }

    /**
     * Holds only a weak reference to the application context. If that context has been collected
     * by the time the runnable runs, initialization is skipped.
     */
    inner class LicenseCheckRunnableWeak(context: Context) : Runnable {
        private val contextRef: WeakReference<Context> = WeakReference(context.applicationContext)

        override fun run() {
            contextRef.get()?.let { safeContext ->
                AlertDatabase.initialize(safeContext)
            }
        }
    }

    inner class LicenseResultCallback : BaseApplication.PlayCheckerInitListener {
        /**
         * Ignores the checker argument and starts the check on the main thread. If posting throws,
         * the progress dialog is closed so the screen is not left blocked.
         */
        override fun onPlayCheckerInit(checker: com.google.android.vending.licensing.LicenseChecker?) {
            try {
                handler.post(LicenseCheckRunnable())
            } catch (e: Exception) {
                try {
                    progressDialog!!.dismiss()
                    progressDialog = null
                } catch (e1: Exception) {
                    e1.printStackTrace()
                }
            }
        }
    }

    private inner class LicenseCallback : LicenseCheckerCallback {

        /**
         * Uses !! inside a try block, so a dialog already cleared, for example by onPause, is
         * logged instead of crashing the app.
         */
        private fun dismissProgressDialog(activity: MainActivity) {
            try {
                activity.progressDialog!!.dismiss()
                activity.progressDialog = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        private fun showLicenseError(activity: MainActivity, errorCode: Int) {
            dismissProgressDialog(activity)
            // response code 291 asks for a retry
            activity.showUnlicensedDialog(if (errorCode == 291) 1 else 0)
        }

        /**
         * Fills the application_error format string with the error code and shows the result as a
         * toast.
         */
        private fun showApplicationError(activity: MainActivity, errorCode: Int) {
            dismissProgressDialog(activity)
            val msg = String.format(activity.getString(StringIds.application_error), errorCode)
            ToastHelper.show(activity, "License problem: App Error: $msg", 1)
        }

        /**
         * Does no UI work when finishing. Otherwise it closes the progress dialog on the main
         * thread and refreshes the stored license state.
         */
        override fun onLicenseAllowed(policyReason: Int, responseData: Int, signedData: String?) {
            if (isFinishing) return
            runOnUiThread { dismissProgressDialog(this@MainActivity) }
            ViewFactory.updateLicenseState(applicationContext)
        }

        /**
         * Each denial leads to the unlicensed dialog. showLicenseError picks the retry or buy
         * variant from responseData.
         */
        override fun onLicenseDenied(policyReason: Int, responseData: Int, signedData: String?) {
            Logger.debug(TAG, "don't Allow: $responseData")
            if (isFinishing) return
            runOnUiThread { showLicenseError(this@MainActivity, responseData) }
        }

        override fun onApplicationError(errorCode: Int) {
            Logger.error(TAG, "applicationError: $errorCode")
            if (isFinishing) return
            runOnUiThread { showApplicationError(this@MainActivity, errorCode) }
        }
    }
}
