/*
 * Builds the settings screen as one scrolling list: a ConcatAdapter collects header and separator
 * views, rows made by ViewFactory, and three sub-adapters (account rows from a cursor loader, the
 * do-not-disturb time row and the missed-messages row). Preference values come from a
 * SharedPreferences object kept in the companion and set in onCreate, so it must run before any
 * row is built. onActivityCreated then appends every section once, sets the combined adapter on
 * the list and starts the account loader. Taps reach onListItemClick, which picks a handler by the
 * row's view id; most handlers invert the row's check box, write the new value and sometimes show
 * a dialog or start an activity. A preference change listener keeps some rows in step with writes
 * made elsewhere, and restoreDialogs reconnects open dialog fragments after the fragment is
 * recreated.
 */
package app.account

import app.backup.DrawableIds
import app.backup.LayoutIds
import iap.VersionChecker
import app.backup.ResourceIds
import app.backup.StringIds
import app.backup.AppConfig
import app.backup.FeatureFlags
import app.backup.ViewFactory
import app.dialog.AppPickerDialog
import app.dialog.TimeRangeDialog
import app.dialog.NoticeActionDialog
import app.alerts.AlertDatabase
import app.alerts.DaysFormatter
import app.adapter.ConcatAdapter
import app.ui.adapters.SlidingArrayAdapter
import app.prefs.PreferenceHelper
import app.util.ToastHelper
import logging.Logger

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.CursorAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.ListFragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader

import com.pelvofen.mailapplib.activity.AccountActivity
import com.pelvofen.mailapplib.activity.AccountEditActivity
import com.pelvofen.mailapplib.activity.AdvancedActivity
import com.pelvofen.mailapplib.activity.ConfigureAccessoriesActivity
import com.pelvofen.mailapplib.activity.ConfigureNotificationsActivity
import com.pelvofen.mailapplib.activity.LogActivity
import com.pelvofen.mailapplib.activity.OldSmartwatchesActivity
import com.pelvofen.mailapplib.activity.TransferActivity
import com.pelvofen.mailapplib.activity.WebActivity

import java.util.ArrayList
import java.util.Locale
import java.util.Objects
import java.util.Vector

/**
 * Open so that subclasses can override the row builders, populateAll, restoreDialogs and
 * onCursorLoaded. The class is also the LoaderCallbacks for the account cursor.
 */
open class SettingsFragment : ListFragment(), LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Kept in a field so that onDestroy unregisters the same object it registered.
     * SharedPreferences does not hold a strong reference to its listeners, so this field also
     * keeps the listener alive.
     */
    private var prefsListener: SharedPreferences.OnSharedPreferenceChangeListener? = null
    /**
     * Row views are kept so that toggles and the change listener can reach their check boxes
     * later. Each one stays null until its add...Row method runs.
     */
    private var smsView: View? = null
    private var wakeupView: View? = null
    private var dndView: View? = null
    /**
     * Guards populateAll so that rows are appended only once per fragment instance, even if
     * onActivityCreated runs again on the same instance.
     */
    protected var sectionsBuilt = false
    /**
     * Plain AlertDialog that some handlers store here so that dismissDialogs can close it before
     * another dialog opens. Dialogs that are not stored here are not closed by dismissDialogs.
     */
    private var currentDialog: AlertDialog? = null
    private var wearOnlyView: View? = null
    private var noticeActionView: View? = null
    private var alertEveryView: View? = null
    private var alertsEnabledView: View? = null
    private var popupView: View? = null
    private var watchView: View? = null
    private var systemTrayView: View? = null
    private var emailAccountsView: View? = null
    private var unicodeView: View? = null
    /**
     * The single DialogFragment being tracked. The three show methods set it after calling
     * dismissDialogs, and the listeners or dismissDialogs set it back to null.
     */
    protected var dialogFragment: DialogFragment? = null
    private var accountAdapter: AccountListAdapter? = null
    private var dndAdapter: DndListAdapter? = null
    /**
     * Every header, separator, row and sub-adapter is appended here in call order, so the list's
     * order is exactly the order of calls in populateAll and the section builders.
     */
    protected var preferenceAdapter: ConcatAdapter? = null
    private var actionBar: ActionBar? = null
    private var alertsAdapter: AlertsListAdapter? = null
    /**
     * Created once per fragment instance. The same objects go to new dialogs and are reattached to
     * restored dialogs in restoreDialogs.
     */
    private val noticeActionCallback: NoticeActionDialog.Listener = NoticeActionListener()
    /**
     * Set when the options menu is created before onActivityCreated has captured the action bar.
     * onActivityCreated applies the title later and clears the flag.
     */
    private var pendingTitleUpdate = false
    private val timeDialogCallback: TimeRangeDialog.Listener = TimeDialogListener()
    /**
     * All four must be granted before toggleSms skips the runtime request. Request code 128 links
     * that request to onRequestPermissionsResult.
     */
    private val smsPermissions = arrayOf(
        "android.permission.RECEIVE_SMS", "android.permission.SEND_SMS", "android.permission.RECEIVE_MMS",
        "android.permission.READ_CONTACTS"
    )
    /**
     * After a permission result, only this single permission is checked again, in
     * handleSmsPermissionResult.
     */
    private val alertPermissions = arrayOf("android.permission.RECEIVE_SMS")
    private val clientDialogCallback: AppPickerDialog.AppPickerListener = SmsAppPickListener()

    companion object {
        // Static, so it is shared by every instance and by the nested adapters and listeners. It
        // stays null until the first onCreate, and every !! read before that throws.
        private var preferences: SharedPreferences? = null

        private val TAG: String = SettingsFragment::class.java.name

        // Derived from the Class object's hash, so it stays the same for the whole process.
        // onCreateLoader and onCursorLoaded only act when the loader id equals this value.
        private val LOADER_ID = SettingsFragment::class.java.hashCode()

        // Protected static accessors let the inner adapters and listeners read the shared
        // preferences and log tag.
        @JvmStatic
        protected val sharedPreferences: SharedPreferences?
            get() = preferences

        @JvmStatic
        protected val tagName: String
            get() = TAG

        // Stops at the first permission that is not granted. An empty permission list, or a null
        // context, skips the loop and returns true.
        private fun hasPermissions(context: Context?, vararg permissions: String): Boolean {
            // Every permission has to be granted
            if (context != null) {
                for (permission in permissions) {
                    if (ContextCompat.checkSelfPermission(
                            context,
                            permission
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        return false
                    }
                }
            }
            return true
        }

        // Builds and shows a dialog with a single OK button that does nothing beyond the default
        // dismiss. The activity must not be null because of the !!. The dialog is returned so the
        // caller can store it in currentDialog.
        private fun showWarningDialog(activity: Activity?, title: String?, message: String?): AlertDialog {
            val alertDialog = AlertDialog.Builder(activity).create()
            alertDialog.setTitle(title)
            alertDialog.setMessage(message)
            alertDialog.setButton(
                DialogInterface.BUTTON_POSITIVE,
                activity!!.getString(android.R.string.ok)
            ) { dialog, which -> noOpClick(dialog, which) }
            alertDialog.show()
            return alertDialog
        }

        private fun noOpClick(dialog: DialogInterface?, which: Int) {
        }

        // Same as showWarningDialog, plus a neutral button that turns the lite warning off for
        // good.
        private fun showLiteWarningDialog(activity: Activity?, title: String?, message: String?): AlertDialog {
            val alertDialog = AlertDialog.Builder(activity).create()
            alertDialog.setTitle(title)
            alertDialog.setMessage(message)
            alertDialog.setButton(
                DialogInterface.BUTTON_POSITIVE,
                activity!!.getString(android.R.string.ok)
            ) { dialog, which -> noOpLiteClick(dialog, which) }
            // The neutral button writes show_popup_lite_warning = false. togglePopupNotifications
            // reads that key before showing this dialog again.
            alertDialog.setButton(
                DialogInterface.BUTTON_NEUTRAL,
                activity.getString(StringIds.dont_show_again)
            ) { dialog, which -> disableLiteWarning(dialog, which) }
            alertDialog.show()
            return alertDialog
        }

        private fun noOpLiteClick(dialog: DialogInterface?, which: Int) {
        }

        // Writes through the companion preferences, which must already be set by onCreate.
        private fun disableLiteWarning(dialog: DialogInterface?, which: Int) {
            sharedPreferences!!.edit().putBoolean("show_popup_lite_warning", false).apply()
        }

        fun newInstance(): SettingsFragment {
            return SettingsFragment()
        }
    }

    /**
     * CursorAdapter created with no cursor. Rows appear only after onCursorLoaded swaps in the
     * loader's cursor, and disappear when onLoaderReset swaps in null. It is an inner class so it
     * can use the fragment's requireContext and getString.
     */
    inner class AccountListAdapter(context: Context?) : CursorAdapter(context, null, 0) {
        override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            Objects.requireNonNull(inflater)
            // Passing the parent with attach set to false gives the row the list's layout params
            // while leaving attachment to the ListView.
            return inflater.inflate(LayoutIds.row_account_settings, parent, false)
        }

        override fun bindView(row: View, context: Context, cursor: Cursor) {
            val textView = row.findViewById<TextView>(ResourceIds.txt_account_name)
            // description is required. getColumnIndexOrThrow throws for a missing column, and
            // nothing here catches that.
            textView.text = cursor.getString(cursor.getColumnIndexOrThrow("description"))
            val emailView = row.findViewById<TextView>(ResourceIds.txt_account_email)
            try {
                // The projection in onCreateLoader has no emailAddress column. For that cursor the
                // index is -1 and the email line is GONE. Any exception while reading also hides
                // it.
                val emailIndex = cursor.getColumnIndex("emailAddress")
                if (emailIndex != -1) {
                    emailView.text = cursor.getString(emailIndex)
                    emailView.visibility = View.VISIBLE
                } else {
                    emailView.visibility = View.GONE
                }
            } catch (e: Exception) {
                emailView.visibility = View.GONE
            }
            val iconView = row.findViewById<ImageView>(ResourceIds.img_account_icon)
            // The icon depends on both type and serverType. A missing column or a failed lookup
            // falls back to the generic mail icon.
            try {
                val type = cursor.getInt(cursor.getColumnIndexOrThrow("type"))
                val serverType = cursor.getInt(cursor.getColumnIndexOrThrow("serverType"))
                val iconRes = AlertDatabase.Accounts.Types.getIconRes(type, serverType)
                iconView.setImageResource(iconRes)
            } catch (e: Exception) {
                iconView.setImageResource(DrawableIds.ic_list_mail)
            }
            // id and description are read now and captured by the click lambda. The shared cursor
            // moves on to other rows, so reading it at click time would give another row's values.
            val id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"))
            val description =
                cursor.getString(cursor.getColumnIndexOrThrow("description"))
            val deleteBtn = row.findViewById<View>(ResourceIds.btn_delete)
            deleteBtn.setOnClickListener { v: View? -> confirmDelete(id, description) }
        }

        /**
         * Shows a yes/no dialog. Only the yes button goes on to delete; no just closes the dialog.
         */
        private fun confirmDelete(id: Int, description: String?) {
            AlertDialog.Builder(requireContext())
                .setTitle(StringIds.menu_delete)
                .setMessage(getString(StringIds.account_delete_dlg_msg))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(
                    android.R.string.yes
                ) { dialog, which -> deleteOnConfirm(id, dialog, which) }
                .setNegativeButton(android.R.string.no, null).show()
        }

        private fun deleteOnConfirm(id: Int, dialog: DialogInterface?, which: Int) {
            deleteAccount(id)
        }

        /**
         * Deletes the row whose _id matches, with the id passed as a string selection argument.
         * More than zero rows deleted shows a toast; zero rows is only logged.
         */
        private fun deleteAccount(id: Int) {
            val rowsDeleted = requireActivity().contentResolver.delete(
                AlertDatabase.getAccountTableUri(),
                "_id=?",
                arrayOf(id.toString())
            )
            if (rowsDeleted > 0) {
                ToastHelper.showToast(requireActivity(), getString(StringIds.deleted), Toast.LENGTH_SHORT)
            } else {
                Log.e(tagName, "Failed to delete account " + id)
            }
        }
    }

    /**
     * packageName must not be null because of the !!. When ViewFactory returns an empty or null
     * label, for example for the default "" package, the row shows the prompt-me text.
     */
    private fun getSmsAppDisplayName(packageName: String?): String? {
        val label = ViewFactory.getAppLabel(activity, packageName!!)
        return if (TextUtils.isEmpty(label)) getString(StringIds.prompt_me) else label
    }

    /**
     * Maps the stored notice_action value to a label. 0, 1 and 2 have their own labels; any other
     * value, such as 5, shows the label for none.
     */
    private fun getNoticeActionLabelRes(which: Int): Int {
        return when (which) {
            0 -> StringIds.none
            1 -> StringIds.app
            2 -> StringIds.mail_sms
            else -> StringIds.none
        }
    }

    /**
     * Open so subclasses can replace it. It is a preview row with an empty preview, and the
     * email_accounts id sends taps to openAccountSettings.
     */
    protected open fun addAccountsRow() {
        emailAccountsView =
            ViewFactory.createPreviewRow(
                requireActivity(),
                StringIds.menu_add,
                "",
                StringIds.hint_email_accounts
            )
        emailAccountsView!!.id = ResourceIds.email_accounts
        preferenceAdapter!!.addRow(
            emailAccountsView,
            true
        )
    }

    /**
     * Order within the section: separator, header, the cursor-backed account rows, the add row,
     * the SMS rows (which include the unicode row) and the transfer row.
     */
    private fun addAccountsSection() {
        preferenceAdapter!!.addView(ViewFactory.createSeparator(requireActivity()))
        preferenceAdapter!!.addView(ViewFactory.createHeader(requireActivity(), StringIds.email_accounts))
        preferenceAdapter!!.addAdapter(accountAdapter)
        addAccountsRow()
        addSmsRow()
        addTransferRow()
    }

    /**
     * With the flag off, popupView stays null. The change listener's popupView!! then throws for
     * the popup key, and its catch swallows that.
     */
    private fun addPopupRow() {
        if (!FeatureFlags.popupOption) {
            return
        }
        popupView = ViewFactory.createCheckRow(
            requireActivity(),
            StringIds.popup_notifications,
            StringIds.hint_popup
        )
        popupView!!.id = ResourceIds.popup_notifications
        preferenceAdapter!!.addRow(popupView, false)
        val popupCheck = popupView!!.findViewById<CompoundButton>(ResourceIds.chk)
        // The key is spelled show_popup_nofications, and the same spelling is used in
        // togglePopupNotifications and the change listener. Reads and writes must use this exact
        // spelling. The default is true.
        popupCheck.isChecked =
            preferences!!.getBoolean("show_popup_nofications", true)
    }

    /**
     * Adds the SMS check row, then the SMS app preview row, then the unicode row, all inside the
     * accounts section.
     */
    private fun addSmsRow() {
        smsView = ViewFactory.createCheckRow(requireActivity(), StringIds.sms, StringIds.hint_sms)
        smsView!!.id = ResourceIds.sms
        preferenceAdapter!!.addRow(smsView, true)
        val smsCheck = smsView!!.findViewById<CompoundButton>(ResourceIds.chk)
        smsCheck.isChecked =
            preferences!!.getBoolean("sms", false)
        // An unset value reads as "", which getSmsAppDisplayName turns into the prompt-me text
        // when no label is found.
        val currentSmsPackageName = preferences!!.getString("sms_package_name", "")
        val smsApp =
            ViewFactory.createPreviewRow(
                requireActivity(),
                StringIds.sms_app,
                getSmsAppDisplayName(currentSmsPackageName),
                StringIds.hint_sms_app
            )
        smsApp.id = ResourceIds.sms_app
        preferenceAdapter!!.addRow(smsApp, true)
        addUseUnicodeRow()
    }

    protected fun addSystemTrayRow() {
        systemTrayView = ViewFactory.createCheckRow(
            requireActivity(),
            StringIds.system_tray,
            StringIds.hint_system_tray
        )
        systemTrayView!!.id = ResourceIds.system_tray_notifications
        preferenceAdapter!!.addRow(systemTrayView, true)
        val stCheck = systemTrayView!!.findViewById<CompoundButton>(ResourceIds.chk)
        stCheck.isChecked = preferences!!.getBoolean("show_system_tray_notifications", true)
    }

    protected fun addUseUnicodeRow() {
        unicodeView = ViewFactory.createCheckRow(
            requireActivity(),
            StringIds.use_unicode_encoding,
            StringIds.hint_use_unicode_encoding
        )
        unicodeView!!.id = ResourceIds.use_unicode_encoding
        preferenceAdapter!!.addRow(unicodeView, true)
        val unicodeCheck = unicodeView!!.findViewById<CompoundButton>(ResourceIds.chk)
        unicodeCheck.isChecked = preferences!!.getBoolean("use_unicode_encoding", false)
    }

    /**
     * One-item sliding adapter for the do-not-disturb time row. getView builds a new row on every
     * call and ignores convertView, so each redraw reads the schedule from preferences again. That
     * is why notifyDataSetChanged in TimeDialogListener is enough to show new values.
     */
    protected inner class DndListAdapter(context: Context?, data: MutableList<Any?>) :
        SlidingArrayAdapter(context, data, 1) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Despite its name, this holds the stored day set. It defaults to 0x7F when unset and
            // is passed unchanged to DaysFormatter.
            val start = sharedPreferences!!.getInt("do_not_disturb_days", 0x7F)
            val days = DaysFormatter.format(context, start)
            val view = ViewFactory.createTimeRow(
                activity!!,
                StringIds.time,
                getString(StringIds.hint_time),
                formatDndTimeRange(),
                days
            )
            view.id = ResourceIds.time
            // The base adapter receives the new row; its return value is ignored and the row built
            // here is returned.
            super.getView(position, view, parent)
            return view
        }
    }

    /**
     * Called from onCreate only when there is saved state. It finds dialogs by the same tags used
     * when they were shown and gives each its listener again, so that choices reach this new
     * instance. If several are found, dialogFragment ends up holding the last one.
     */
    protected open fun restoreDialogs() {
        val manager = requireActivity().supportFragmentManager
        var fragment = manager.findFragmentByTag("tag_notice_action_dialog")
        if (fragment != null) {
            this.dialogFragment = fragment as DialogFragment
            (this.dialogFragment as NoticeActionDialog?)!!.setListener(noticeActionCallback)
        }
        fragment = manager.findFragmentByTag("timeDialog")
        if (fragment != null) {
            this.dialogFragment = fragment as DialogFragment
            (this.dialogFragment as TimeRangeDialog?)!!.setListener(timeDialogCallback)
        }
        fragment = manager.findFragmentByTag("client_dialog_tag")
        if (fragment != null) {
            this.dialogFragment = fragment as DialogFragment
            (this.dialogFragment as AppPickerDialog?)!!.setListener(clientDialogCallback)
        }
    }

    /**
     * Forwards to the open onCursorLoaded so that subclasses can change how the cursor is used.
     */
    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor?) {
        onCursorLoaded(loader, cursor)
    }

    /**
     * Each field is cleared only after its dismiss succeeds. If dismiss throws, the trace is
     * printed and the field keeps its reference.
     */
    protected fun dismissDialogs() {
        if (dialogFragment != null) {
            try {
                dialogFragment!!.dismiss()
                dialogFragment = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (currentDialog != null) {
            try {
                currentDialog!!.dismiss()
                currentDialog = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Unlike most rows, this one is made non-focusable and non-clickable.
     */
    protected fun addAlertsEnabledRow() {
        alertsEnabledView = ViewFactory.createCheckRow(
            requireActivity(),
            StringIds.alerts_enabled,
            StringIds.hint_alerts_enabled
        )
        alertsEnabledView!!.id = ResourceIds.alerts_enabled
        preferenceAdapter!!.addRow(
            alertsEnabledView,
            true
        )
        val checkBackground = alertsEnabledView!!.findViewById<CompoundButton>(ResourceIds.chk)
        val alertsEnabledState = preferences!!.getBoolean("alerts_enabled", true)
        checkBackground.isChecked = alertsEnabledState
        // A row view that is clickable or focusable would take the touch itself. Turning these off
        // lets the ListView deliver the tap to onListItemClick.
        alertsEnabledView!!.isFocusableInTouchMode = false
        alertsEnabledView!!.isFocusable = false
        alertsEnabledView!!.isClickable = false
        if (FeatureFlags.missedMessagesOption) {
            // The missed messages row is only shown while alerts are disabled
            alertsAdapter = AlertsListAdapter(activity, ArrayList<Any?>())
            // Shown state is the inverse of alerts_enabled: a stored false shows the
            // missed-messages row at once.
            alertsAdapter!!.setShown(!alertsEnabledState, false)
            preferenceAdapter!!.addAdapter(alertsAdapter)
        }
    }

    /**
     * Link row with no check box. A tap on the advanced_settings id opens AdvancedActivity.
     */
    protected fun addAdvancedRow() {
        val proView = ViewFactory.createLinkRow(
            requireActivity(),
            StringIds.advanced_settings,
            StringIds.hint_advanced_settings
        )
        proView.id = ResourceIds.advanced_settings
        preferenceAdapter!!.addRow(proView, true)
    }

    protected fun addConfigureRow() {
        val proView = ViewFactory.createLinkRow(
            requireActivity(),
            StringIds.configure,
            StringIds.hint_configure_notifications
        )
        proView.id = ResourceIds.configure_notifications
        preferenceAdapter!!.addRow(proView, true)
    }

    protected fun addAlertEveryRow() {
        alertEveryView = ViewFactory.createCheckRow(
            requireActivity(),
            StringIds.alert_every_message,
            StringIds.hint_alert_every_message
        )
        alertEveryView!!.id = ResourceIds.alert_every_message
        preferenceAdapter!!.addRow(
            alertEveryView,
            true
        )
        val checkBackground = alertEveryView!!.findViewById<CompoundButton>(ResourceIds.chk)
        checkBackground.isChecked =
            preferences!!.getBoolean("alert_every_message", false)
    }

    protected fun addWearOnlyRow() {
        wearOnlyView = ViewFactory.createCheckRow(
            requireActivity(),
            StringIds.wear_only,
            StringIds.hint_wear_only
        )
        wearOnlyView!!.id = ResourceIds.wear_only
        preferenceAdapter!!.addRow(
            wearOnlyView,
            true
        )
        val backgroundListCheck = wearOnlyView!!.findViewById<CompoundButton>(ResourceIds.chk)
        // The wear-only row is stored under the master_switch key, and toggleWearOnly and
        // toggleWatchApp write that same key.
        backgroundListCheck.isChecked = preferences!!.getBoolean("master_switch", false)
    }

    private fun addShowDisconnectsRow() {
        val view =
            ViewFactory.createCheckRow(
                requireActivity(),
                StringIds.show_disconnects,
                StringIds.hint_show_disconnects
            )
        view.id = ResourceIds.show_disconnects
        preferenceAdapter!!.addRow(view, true)
        val cb = view.findViewById<CompoundButton>(ResourceIds.chk)
        cb.isChecked =
            preferences!!.getBoolean("show_disconnects", true)
    }

    private fun addTransferRow() {
        val configureView = ViewFactory.createLinkRow(
            requireActivity(),
            StringIds.transfer_settings_and_data,
            StringIds.hint_transfer_settings_and_data
        )
        configureView.id = ResourceIds.transfer_settings_and_data
        preferenceAdapter!!.addRow(configureView, true)
    }

    private fun addVibrateRow() {
        val view =
            ViewFactory.createCheckRow(
                requireActivity(),
                StringIds.vibrate_on_silent,
                StringIds.hint_vibrate_on_silent
            )
        view.id = ResourceIds.vibrate_on_silent
        preferenceAdapter!!.addRow(view, true)
        val checkBackgroundWrapper = view.findViewById<CompoundButton>(ResourceIds.chk)
        checkBackgroundWrapper.isChecked = preferences!!.getBoolean("vibrate_on_silent", true)
    }

    /**
     * Any tracked dialog is closed first so that only one is tracked at a time. The current
     * schedule goes to the dialog as arguments. The tag "timeDialog" must match the one
     * restoreDialogs looks for.
     */
    private fun showTimeDialog() {
        dismissDialogs()
        val manager = requireActivity().supportFragmentManager
        val transaction = manager.beginTransaction()
        dialogFragment = TimeRangeDialog.newInstance(timeDialogCallback)
        try {
            val startHour = preferences!!.getInt("do_not_disturb_start_hour", 0)
            val startMin = preferences!!.getInt("do_not_disturb_start_min", 0)
            val endHour = preferences!!.getInt("do_not_disturb_end_hour", 0)
            val endMin = preferences!!.getInt("do_not_disturb_end_min", 0)
            // Same default as DndListAdapter, so the dialog and the row begin from the same day
            // set when nothing is stored.
            val days = preferences!!.getInt("do_not_disturb_days", 0x7F)
            val data = Bundle()
            data.putInt("start_hour", startHour)
            data.putInt("start_min", startMin)
            data.putInt("end_hour", endHour)
            data.putInt("end_min", endMin)
            data.putInt("days", days)
            // Any exception while building arguments or showing the dialog is logged only, and
            // dialogFragment may then point to a dialog that was never shown.
            if (dialogFragment != null) {
                dialogFragment!!.arguments = data
            }
            if (dialogFragment != null) {
                dialogFragment!!.show(transaction, "timeDialog")
            }
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    /**
     * Zero-pads all four numbers. For example, 22, 5, 7 and 30 give "22:05 - 07:30"; with nothing
     * stored the result is "00:00 - 00:00".
     */
    private fun formatDndTimeRange(): String {
        val startHour = preferences!!.getInt("do_not_disturb_start_hour", 0)
        val startMin = preferences!!.getInt("do_not_disturb_start_min", 0)
        val endHour = preferences!!.getInt("do_not_disturb_end_hour", 0)
        val endMin = preferences!!.getInt("do_not_disturb_end_min", 0)
        // Locale.getDefault controls the digits, so locales with other numerals print those
        // instead of ASCII digits.
        return String.format(Locale.getDefault(), "%02d:%02d - %02d:%02d", startHour, startMin, endHour, endMin)
    }

    /**
     * Built by hand from row_text_icon instead of ViewFactory, so it can show an icon. It links to
     * the system sound settings.
     */
    private fun addVolumeRow() {
        val hint = StringIds.hint_volume
        val inflater =
            requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        Objects.requireNonNull(inflater)
        // listView is the parent only for layout params; attach is false because the adapter
        // supplies the view.
        val view = inflater.inflate(LayoutIds.row_text_icon, listView, false)
        view.id = ResourceIds.volume
        preferenceAdapter!!.addRow(view, true)
        val nameTextView = view.findViewById<TextView>(ResourceIds.txt)
        nameTextView.setText(StringIds.volume)
        val hintView = view.findViewById<TextView>(ResourceIds.txt_hint)
        try {
            hintView.setText(hint)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        hintView.visibility = View.VISIBLE
        val imgView = view.findViewById<ImageView>(ResourceIds.img_icon)
        imgView.setImageResource(DrawableIds.ic_volume)
        imgView.visibility = View.VISIBLE
    }

    private fun openOldSmartwatches() {
        ToastHelper.launchActivity(
            requireActivity(),
            OldSmartwatchesActivity::class.java
        )
    }

    /**
     * The order matters here. The title waits for the action bar, rows are built before the list
     * adapter is set, and the loader starts last so that account rows fill in later without
     * blocking the list.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        actionBar = (activity as AppCompatActivity?)!!.supportActionBar
        if (pendingTitleUpdate) {
            actionBar!!.setTitle(StringIds.settings)
            pendingTitleUpdate = false
        }
        // A transparent selector stops the list from drawing a highlight over tapped rows.
        listView.setSelector(android.R.color.transparent)
        populateAll()
        listAdapter = preferenceAdapter
        listView.forceLayout()
        val manager = requireActivity().supportLoaderManager
        // Uses the activity's loader manager, so the loader belongs to the activity. If a loader
        // with this id already exists, initLoader reuses it and delivers its current cursor.
        manager.initLoader(LOADER_ID, null, this)
    }

    private fun addWidgetRow() {
        val configureView = ViewFactory.createLinkRow(
            requireActivity(),
            StringIds.widget,
            StringIds.hint_widget
        )
        configureView.id = ResourceIds.widget
        preferenceAdapter!!.addRow(configureView, true)
    }

    /**
     * Open so subclasses can build a different list; subclasses should set sectionsBuilt as this
     * method does. Sections in order: accounts, global, device notifications, advanced wear,
     * widget, diagnostics, each separated by separator views.
     */
    protected open fun populateAll() {
        if (!sectionsBuilt) {
            sectionsBuilt = true
            addAccountsSection()
            preferenceAdapter!!.addView(ViewFactory.createSeparator(requireActivity()))
            addGlobalSection()
            preferenceAdapter!!.addView(ViewFactory.createSeparator(requireActivity()))
            preferenceAdapter!!.addView(ViewFactory.createHeader(requireActivity(), StringIds.device_notifications))
            addDeviceNotificationsRows()
            preferenceAdapter!!.addView(ViewFactory.createSeparator(requireActivity()))
            preferenceAdapter!!.addView(
                ViewFactory.createHeader(requireActivity(), StringIds.advanced_wear_notifications)
            )
            addAdvancedWearRows()
            preferenceAdapter!!.addView(ViewFactory.createSeparator(requireActivity()))
            // Two separators in a row come before the widget row.
            preferenceAdapter!!.addView(ViewFactory.createSeparator(requireActivity()))
            addWidgetRow()
            preferenceAdapter!!.addView(ViewFactory.createSeparator(requireActivity()))
            addDiagnosticsSection()
            preferenceAdapter!!.addView(ViewFactory.createSeparator(requireActivity()))
        }
    }

    /**
     * Open so subclasses can change the device notification rows. Default order: notice action,
     * system tray, popup (flag-dependent), wake-up, configure.
     */
    protected open fun addDeviceNotificationsRows() {
        addNoticeActionRow()
        addSystemTrayRow()
        addPopupRow()
        addWakeupRow()
        addConfigureRow()
    }

    private fun addAdvancedWearRows() {
        addWearOnlyRow()
        addPersonalizeRow()
    }

    /**
     * The preview shows the label for the stored action (default 0). NoticeActionListener updates
     * it after a new choice.
     */
    private fun addNoticeActionRow() {
        val action = getString(getNoticeActionLabelRes(preferences!!.getInt("notice_action", 0)))
        noticeActionView = ViewFactory.createPreviewRow(
            requireActivity(),
            StringIds.notice_action,
            action,
            StringIds.hint_action
        )
        noticeActionView!!.id = ResourceIds.notice_action
        preferenceAdapter!!.addRow(noticeActionView, true)
    }

    private fun addWakeupRow() {
        wakeupView = ViewFactory.createCheckRow(
            requireActivity(),
            StringIds.wakeup_screen,
            StringIds.hint_wakeup_screen
        )
        wakeupView!!.id = ResourceIds.wakeup_screen
        preferenceAdapter!!.addRow(wakeupView, true)
        val wakeupCheck = wakeupView!!.findViewById<CompoundButton>(ResourceIds.chk)
        wakeupCheck.isChecked = preferences!!.getBoolean("wakeup_screen", false)
    }

    private fun addDiagnosticsSection() {
        preferenceAdapter!!.addView(ViewFactory.createHeader(requireActivity(), StringIds.diagnostics))
        addAdvancedRow()
        addViewLogRow()
    }

    protected fun addViewLogRow() {
        val logView =
            ViewFactory.createLinkRow(
                requireActivity(),
                StringIds.view_log,
                StringIds.hint_view_log
            )
        logView.id = ResourceIds.view_log
        preferenceAdapter!!.addRow(logView, true)
    }

    private fun openLogActivity() {
        ToastHelper.launchActivity(
            requireActivity(),
            LogActivity::class.java
        )
    }

    private fun showEveryMessageDialog(): AlertDialog {
        val dialog = AlertDialog.Builder(activity).create()
        dialog.setTitle(StringIds.dialog_title__alert_every_message)
        dialog.setMessage(getString(StringIds.dialog_message_alert_every_message))
        dialog.setButton(
            DialogInterface.BUTTON_POSITIVE,
            getString(android.R.string.ok)
        ) { clicked, which -> this.noOpDialogClick(clicked, which) }
        dialog.show()
        return dialog
    }

    private fun noOpDialogClick(dialog: DialogInterface?, which: Int) {
    }

    /**
     * Sets the check box before the id, then adds the row. The returned view is not used by
     * addGlobalSection.
     */
    private fun addDoNotDisturbRow(): View? {
        dndView =
            ViewFactory.createCheckRow(
                requireActivity(),
                StringIds.enable_do_not_disturb,
                StringIds.hint_enable_do_not_disturb
            )
        val doNotDisturbCheck = dndView!!.findViewById<CompoundButton>(ResourceIds.chk)
        doNotDisturbCheck.isChecked =
            preferences!!.getBoolean("enable_do_not_disturb", false)
        dndView!!.id = ResourceIds.enable_do_not_disturb
        preferenceAdapter!!.addRow(dndView, true)
        return dndView
    }

    /**
     * Must run right after addDoNotDisturbRow so that the time row sits under its check box.
     * Vector(1) only sets capacity; the list starts empty. The row starts shown only when
     * do-not-disturb is already on.
     */
    private fun setupDndAdapter() {
        val initiallyEnabled = preferences!!.getBoolean("enable_do_not_disturb", false)
        try {
            // If construction or adding fails, the error is printed and dndAdapter stays null, and
            // applyDndState's !! then throws.
            dndAdapter = DndListAdapter(activity, Vector<Any?>(1))
            dndAdapter!!.setShown(initiallyEnabled, false)
            preferenceAdapter!!.addAdapter(dndAdapter)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Called by toggleDoNotDisturb and by the change listener, so one change can run it twice with
     * the same value. It sets the check box and shows or hides the time row.
     */
    private fun applyDndState(enabled: Boolean) {
        val dndViewCheckBox = dndView!!.findViewById<CompoundButton>(ResourceIds.chk)
        dndViewCheckBox.isChecked = enabled
        val dndAdapter = this.dndAdapter
        // The second setShown argument is true only when the row is being shown.
        if (enabled) {
            dndAdapter!!.setShown(true, true)
        } else {
            dndAdapter!!.setShown(false, false)
        }
    }

    protected fun addPersonalizeRow() {
        val proView = ViewFactory.createLinkRow(
            requireActivity(),
            StringIds.personalize_cards,
            StringIds.hint_personalize_cards
        )
        proView.id = ResourceIds.personalize_cards
        preferenceAdapter!!.addRow(proView, true)
    }

    /**
     * Global section order: alerts enabled (plus the optional missed-messages row), alert every
     * message, volume, vibrate, show disconnects, do-not-disturb check, and its time row.
     */
    private fun addGlobalSection() {
        preferenceAdapter!!.addView(ViewFactory.createHeader(requireActivity(), StringIds.global_settings))
        addAlertsEnabledRow()
        addAlertEveryRow()
        addVolumeRow()
        addVibrateRow()
        addShowDisconnectsRow()
        addDoNotDisturbRow()
        setupDndAdapter()
    }

    /**
     * Fields used by onActivityCreated and onCreateLoader are set up here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Dialog fragments restored with the activity need their listeners again; a fresh start
        // has none to reconnect.
        if (savedInstanceState != null) {
            restoreDialogs()
        }
        // Overwrites the shared companion field on every creation, so the most recently created
        // instance decides which object all instances read.
        preferences = PreferenceHelper.getDefaultSharedPreferences(requireActivity().applicationContext)
        val listener = PrefsChangeListener()
        prefsListener = listener
        // Registered here and unregistered in onDestroy, which makes the listener live as long as
        // the fragment.
        preferences?.registerOnSharedPreferenceChangeListener(listener)
        preferenceAdapter = ConcatAdapter()
        accountAdapter = AccountListAdapter(activity)
        setHasOptionsMenu(true)
        // Sends this broadcast every time the fragment is created, including after recreation.
        requireActivity().sendBroadcast(Intent("migration.hermes.com.myapplication.SHOW_NOTIFICATION"))
    }

    /**
     * Sets the title directly when the action bar is already known; otherwise pendingTitleUpdate
     * defers it to onActivityCreated.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        if (actionBar != null) actionBar!!.setTitle(StringIds.settings) else pendingTitleUpdate = true
    }

    /**
     * ListFragment requires the returned layout to contain a ListView with the id
     * android.R.id.list.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Log.i(TAG, "onCreateView()")
        return inflater.inflate(LayoutIds.list, container, false)
    }

    /**
     * The view id set by each add...Row method picks the handler. Rows from AccountListAdapter
     * carry the inflated layout's id, and for them the id argument is the cursor's _id column.
     */
    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        val viewId = v.id.toLong()
        when (v.id) {
            ResourceIds.popup_notifications -> togglePopupNotifications(v)
            ResourceIds.configure_notifications -> openConfigureNotifications()
            ResourceIds.show_disconnects -> toggleShowDisconnects(v)
            ResourceIds.enable_do_not_disturb -> toggleDoNotDisturb(v)
            ResourceIds.time -> openTimeSettings()
            ResourceIds.contacts_only -> toggleContactsOnly(v)
            ResourceIds.system_tray_notifications -> toggleSystemTrayNotifications()
            ResourceIds.wear_only -> toggleWearOnly()
            ResourceIds.volume -> openSoundSettings()
            ResourceIds.vibrate_on_silent -> toggleVibrateOnSilent(v)
            ResourceIds.personalize_cards -> openAccessoriesSettings()
            ResourceIds.enable_watch_app -> toggleWatchApp()
            ResourceIds.download_watch_app -> downloadWatchApp()
            ResourceIds.use_unicode_encoding -> toggleUnicodeEncoding(v)
            ResourceIds.old_smartwatches -> openOldSmartwatches()
            ResourceIds.transfer_settings_and_data -> openTransferActivity()
            ResourceIds.view_log -> openLogActivity()
            ResourceIds.email_accounts -> openAccountSettings()
            ResourceIds.widget -> openWidgetHelp()
            ResourceIds.advanced_settings -> openAdvancedSettings()
            ResourceIds.notice_action -> openNoticeActionDialog()
            ResourceIds.open_to_history -> toggleOpenToHistory(v)
            ResourceIds.starred_contacts_only -> toggleStarredContactsOnly(v)
            ResourceIds.wakeup_screen -> toggleWakeupScreen()
            ResourceIds.sms -> toggleSms()
            ResourceIds.sms_app -> openSmsAppPicker()
            ResourceIds.alert_every_message -> toggleAlertEveryMessage(v)
            ResourceIds.alerts_enabled -> {
                toggleAlertsEnabled(v)
                return
            }

            ResourceIds.show_missed_messages -> toggleMissedMessages(v)
            // Example: tapping the account with _id 3 starts AccountEditActivity with account_id =
            // 3 in its extras. The Long is narrowed to Int.
            ResourceIds.row_account_settings -> {
                val id32 = id.toInt()
                val data = Bundle()
                data.putInt("account_id", id32)
                ToastHelper.launchActivity(
                    requireActivity(), AccountEditActivity::class.java,
                    data
                )
                return
            }

            else -> {
                // Ids with no case, such as header or separator views that are clicked, are only
                // logged as a warning.
                Logger.getInstance()
                Logger.w(TAG, "Unknown Option" + viewId)
            }
        }
    }

    /**
     * Runs after any result for request code 128, whether or not the user granted everything. Only
     * RECEIVE_SMS is checked again. When it is held, the check box is flipped and the SMS warning
     * is shown. Otherwise sms is stored as false and a disabled toast appears.
     */
    private fun handleSmsPermissionResult() {
        if (hasPermissions(activity, *alertPermissions)) {
            uncheckSms()
            currentDialog =
                ViewFactory.showAlert(
                    requireActivity(),
                    getString(StringIds.sms_warning_title),
                    getString(StringIds.sms_warning_message)
                )
        } else {
            preferences!!.edit().putBoolean("sms", false).apply()
            ToastHelper.showToast(activity, getString(StringIds.disabled), Toast.LENGTH_SHORT)
        }
    }

    /**
     * Nothing is written while the feature is locked; the purchase dialog appears instead. When
     * unlocked, the value is flipped like the other toggles.
     */
    private fun toggleStarredContactsOnly(v: View) {
        val ph = VersionChecker(
            requireActivity().applicationContext
        )
        // The check box, not the stored preference, is taken as the current value. The pair stays
        // consistent only if nothing else changed the key while the screen was open.
        if (ph.isFeatureUnlocked(4)) {
            val cb = v.findViewById<CompoundButton>(ResourceIds.chk)
            val checked = !cb.isChecked
            preferences!!.edit().putBoolean("starred_contacts_only", checked)
                .apply()
            cb.isChecked = checked
        } else {
            ph.showPurchaseDialog(requireActivity(), VersionChecker.skuContacts)
        }
    }

    /**
     * The usual toggle pattern: read the check box, invert it, store it with apply(), then show
     * the new state.
     */
    private fun toggleVibrateOnSilent(v: View) {
        val cb = v.findViewById<CompoundButton>(ResourceIds.chk)
        val checked = !cb.isChecked
        preferences!!.edit().putBoolean("vibrate_on_silent", checked).apply()
        cb.isChecked = checked
    }

    /**
     * The explanation dialog appears only when turning the option on. It is not kept in
     * currentDialog, so dismissDialogs does not close it.
     */
    private fun toggleAlertEveryMessage(v: View) {
        val cb = v.findViewById<CompoundButton>(ResourceIds.chk)
        val checked = !cb.isChecked
        preferences!!.edit().putBoolean("alert_every_message", checked).apply()
        cb.isChecked = checked
        if (checked) {
            showEveryMessageDialog()
        }
    }

    // Flips the SMS check box
    private fun uncheckSms() {
        val cb = smsView!!.findViewById<CompoundButton>(ResourceIds.chk)
        cb.isChecked = !cb.isChecked
    }

    /**
     * Uses the systemTrayView field instead of the tapped view; both are the same row. The change
     * listener sets the check box again when it sees the write.
     */
    private fun toggleSystemTrayNotifications() {
        val cb = systemTrayView!!.findViewById<CompoundButton>(ResourceIds.chk)
        val checked = !cb.isChecked
        preferences!!.edit()
            .putBoolean("show_system_tray_notifications", checked).apply()
        cb.isChecked = checked
    }

    /**
     * On Android 10 (API 29) and later, the method returns after the toast and changes nothing.
     */
    private fun togglePopupNotifications(v: View) {
        val cb = v.findViewById<CompoundButton>(ResourceIds.chk)
        val checked = !cb.isChecked
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Toast.makeText(
                requireContext(),
                "Popup notifications are no longer available in your version of Android",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        if (checked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            currentDialog =
                showWarningDialog(
                    activity,
                    getString(StringIds.warning),
                    getString(StringIds.allow_display_over_other_apps)
                )
        }
        // In lite builds, turning popups off shows the lite warning unless the user earlier chose
        // not to see it again. The previous dialog is closed first.
        if (AppConfig.isLite && !checked) {
            val isShowLiteWarning = preferences!!.getBoolean(
                "show_popup_lite_warning", true
            )
            if (isShowLiteWarning) {
                dismissDialogs()
                currentDialog =
                    showLiteWarningDialog(
                        activity,
                        getString(StringIds.warning),
                        getString(StringIds.lite_popup_disabled)
                    )
            }
        }
        // The change time is stored as elapsedRealtime, time since boot, in its own apply() before
        // the boolean. It therefore gets no meaning across reboots.
        preferences!!.edit().putLong(
            "show_popup_nofications_time", SystemClock.elapsedRealtime()
        ).apply()
        preferences!!.edit()
            .putBoolean("show_popup_nofications", checked).apply()
        cb.isChecked = checked
    }

    /**
     * 128 is the code used by toggleSms. Other codes are ignored, and grantResults is not read
     * because hasPermissions checks the current state again.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == 128) {
            handleSmsPermissionResult()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        userVisibleHint = true
    }

    /**
     * Fires for every key written to this preferences object, including the fragment's own
     * toggles, so most updates simply set a check box to the value it already has. Any exception
     * is printed and dropped; a missing row such as popupView also ends up in the catch.
     */
    private inner class PrefsChangeListener : SharedPreferences.OnSharedPreferenceChangeListener {
        override fun onSharedPreferenceChanged(prefs: SharedPreferences, key: String?) {
            try {
                // Checked on its own before the when, so this key never reaches the when branches.
                if (key == "show_popup_nofications") {
                    val shown = prefs.getBoolean("show_popup_nofications", false)
                    popupView!!.findViewById<CompoundButton>(ResourceIds.chk).isChecked = shown
                }
                // A null key, which newer Android versions send after clear(), matches no branch.
                when (key) {
                    "enable_do_not_disturb" -> {
                        applyDndState(prefs.getBoolean(key, false))
                        ViewFactory.updateNotifications(activity!!.applicationContext)
                    }

                    "show_system_tray_notifications" -> {
                        val shown = prefs.getBoolean("show_system_tray_notifications", false)
                        systemTrayView!!.findViewById<CompoundButton>(ResourceIds.chk).isChecked = shown
                    }

                    "current_accessory" -> {
                        // Updates the configure_accessories preview row only when findView returns
                        // a row. The value -1, which also covers an absent key, shows an empty
                        // name.
                        val row = preferenceAdapter!!.findView(ResourceIds.configure_accessories)
                        val accessory = prefs.getInt("current_accessory", -1)
                        var name = ""
                        if (accessory != -1) {
                            name = getString(AlertDatabase.Accessories.AccessoryNames.getNameRes(accessory))
                        }
                        var summaryView: TextView? = null
                        if (row != null) {
                            summaryView = row.findViewById(ResourceIds.txt_preview)
                        }
                        summaryView?.text = name
                    }

                    "sms_package_name" -> {
                        // Keeps the SMS app preview in step. SmsAppPickListener writes the same
                        // text itself, so after a pick it is set twice.
                        val packageName = prefs.getString("sms_package_name", "")
                        val row = preferenceAdapter!!.findView(ResourceIds.sms_app)
                        var summaryView: TextView? = null
                        if (row != null) {
                            summaryView = row.findViewById(ResourceIds.txt_preview)
                        }
                        summaryView?.text = getSmsAppDisplayName(packageName)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.i("", "")
    }

    /**
     * Closes a tracked dialog fragment before the fragment goes away; errors while dismissing are
     * printed and ignored.
     */
    override fun onDestroy() {
        if (dialogFragment != null) {
            try {
                dialogFragment!!.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Uses the same listener object that onCreate registered.
        preferences!!.unregisterOnSharedPreferenceChangeListener(prefsListener)
        super.onDestroy()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            Log.i(TAG, "settings fragment visible")
        }
    }

    /**
     * Only LOADER_ID is supported. It queries the account table for rows where hidden=0, with five
     * columns and the provider's default order.
     */
    override fun onCreateLoader(arg0: Int, arg1: Bundle?): Loader<Cursor> {
        var loader: CursorLoader? = null
        Log.i(TAG, "onCreateLoader: Loading")
        if (LOADER_ID == arg0) {
            val columns = arrayOf(
                "_id",
                "description",
                "userName",
                "type",
                "serverType"
            )
            loader = CursorLoader(
                requireActivity(),
                AlertDatabase.getAccountTableUri(),
                columns,
                "hidden=0", null,
                null
            )
        } else {
            Log.e(TAG, "error no loader support")
        }
        // Any other id leaves loader null, and the !! throws, so callers must only pass LOADER_ID.
        return loader!!
    }

    /**
     * Open so subclasses can change how the loaded cursor is used. A null cursor or another loader
     * id is ignored.
     */
    open fun onCursorLoaded(loader: Loader<Cursor>, cursor: Cursor?) {
        Log.i(TAG, "onLoadFinished(): Finishing")
        val id = loader.id
        // swapCursor does not close the old cursor; the CursorLoader owns its cursors and closes
        // them.
        if (cursor != null && id == LOADER_ID) {
            accountAdapter?.swapCursor(cursor)
        }
    }

    /**
     * Drops the cursor so the adapter stops reading it before the loader closes it.
     */
    override fun onLoaderReset(arg0: Loader<Cursor>) {
        Log.i(TAG, "onLoadFinished(): reset")
        if (accountAdapter != null) accountAdapter!!.swapCursor(null)
    }

    private fun openUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        startActivity(intent)
    }

    private fun openTimeSettings() {
        showTimeDialog()
    }

    /**
     * If no activity handles the sound settings action, the general settings screen opens instead.
     * The result of request code 0 reaches onActivityResult.
     */
    private fun openSoundSettings() {
        try {
            val i = Intent(Settings.ACTION_SOUND_SETTINGS)
            startActivityForResult(i, 0)
        } catch (e: ActivityNotFoundException) {
            // This fallback is not inside a try, so an ActivityNotFoundException here would
            // propagate.
            startActivity(Intent(Settings.ACTION_SETTINGS))
        }
    }

    private fun openAccountSettings() {
        ToastHelper.launchActivity(requireActivity(), AccountActivity::class.java)
    }

    private fun openConfigureNotifications() {
        ToastHelper.launchActivity(
            requireActivity(),
            ConfigureNotificationsActivity::class.java
        )
    }

    private fun openNoticeActionDialog() {
        showNoticeActionDialog()
    }

    private fun openAdvancedSettings() {
        ToastHelper.launchActivity(
            requireActivity(),
            AdvancedActivity::class.java
        )
    }

    private fun openTransferActivity() {
        ToastHelper.launchActivity(
            requireActivity(),
            TransferActivity::class.java
        )
    }

    /**
     * current_accessory is written before the launch, so the change listener also refreshes a
     * configure_accessories row if one is present.
     */
    private fun openAccessoriesSettings() {
        preferences!!.edit()
            .putInt("current_accessory", 7).apply()
        ToastHelper.launchActivity(
            requireActivity(),
            ConfigureAccessoriesActivity::class.java
        )
    }

    /**
     * WebActivity gets the page under the url key; the page is a file bundled in the app's assets.
     */
    private fun openWidgetHelp() {
        val data = Bundle()
        data.putString("url", "file:///android_asset/widget.html")
        ToastHelper.launchActivity(
            requireActivity(), WebActivity::class.java,
            data
        )
    }

    /**
     * The stored value is read by AlertsListAdapter whenever the row is drawn again.
     */
    private fun toggleMissedMessages(v: View) {
        val cb = v.findViewById<CompoundButton>(ResourceIds.chk)
        val checked = !cb.isChecked
        preferences!!.edit()
            .putBoolean("alerts_disabled_show_missed_messages", checked).apply()
        cb.isChecked = checked
        // Notifications are refreshed so that the missed-messages choice takes effect at once.
        ViewFactory.updateNotifications(requireActivity().applicationContext)
    }

    private fun toggleContactsOnly(v: View) {
        val ph = VersionChecker(
            requireActivity().applicationContext
        )
        if (ph.isFeatureUnlocked(4)) {
            val cb = v.findViewById<CompoundButton>(ResourceIds.chk)
            val checked = !cb.isChecked
            preferences!!.edit().putBoolean("contacts_only", checked).apply()
            cb.isChecked = checked
        } else {
            ph.showPurchaseDialog(requireActivity(), VersionChecker.skuContacts)
        }
    }

    /**
     * Wear-only requires the watch app option first. Without it, only an alert is shown. With it,
     * the feature must be unlocked (id 2); otherwise the purchase dialog appears.
     */
    private fun toggleWearOnly() {
        val ph = VersionChecker(
            requireActivity().applicationContext
        )
        val enableWatchApp = preferences!!.getBoolean("enable_watch_app", false)
        if (!enableWatchApp) {
            ViewFactory.showAlert(
                requireActivity(),
                "",
                getString(StringIds.watch_only_warning)
            )
        } else if (ph.isFeatureUnlocked(2)) {
            // The preference is read again here, and the check gives the same result as
            // enableWatchApp, so this branch goes on to flip master_switch.
            val enableWatchCheck = preferences!!.getBoolean("enable_watch_app", false)
            if (!enableWatchCheck) {
                ToastHelper.showToast(activity, "Requires watch app", Toast.LENGTH_SHORT)
            } else {
                val wearOnlyCheck = wearOnlyView!!.findViewById<CompoundButton>(ResourceIds.chk)
                val checked = !wearOnlyCheck.isChecked
                preferences!!.edit().putBoolean("master_switch", checked).apply()
                wearOnlyCheck.isChecked = checked
            }
        } else {
            ph.showPurchaseDialog(requireActivity(), VersionChecker.skuWearApp)
        }
    }

    private fun toggleShowDisconnects(v: View) {
        val cb = v.findViewById<CompoundButton>(ResourceIds.chk)
        val checked = !cb.isChecked
        preferences!!.edit().putBoolean("show_disconnects", checked).apply()
        cb.isChecked = checked
    }

    /**
     * Needs watchView to be set, because of the !!. The enable or disable dialog appears every
     * time, whichever way the option is switched.
     */
    private fun toggleWatchApp() {
        val cb = watchView!!.findViewById<CompoundButton>(ResourceIds.chk)
        val checked = !cb.isChecked
        preferences!!.edit().putBoolean("enable_watch_app", checked).apply()
        cb.isChecked = checked
        showWatchAppDialog(checked)
        // Turning the watch app off also turns wear-only off, in both preferences and its check
        // box, because toggleWearOnly will not allow wear-only without the watch app.
        if (!checked) {
            preferences!!.edit().putBoolean("master_switch", false).apply()
            if (wearOnlyView != null) {
                wearOnlyView!!.findViewById<CompoundButton>(ResourceIds.chk).isChecked = false
            }
        }
    }

    /**
     * The host activity is finished and started again with its own intent so that the new value
     * takes effect from the start.
     */
    private fun toggleOpenToHistory(v: View) {
        val cb = v.findViewById<CompoundButton>(ResourceIds.chk)
        val checked = !cb.isChecked
        preferences!!.edit().putBoolean("open_to_history", checked).apply()
        cb.isChecked = checked
        val intent = requireActivity().intent
        requireActivity().finish()
        startActivity(intent)
    }

    /**
     * The warning appears only when the option is turned on.
     */
    private fun toggleWakeupScreen() {
        val cb = wakeupView!!.findViewById<CompoundButton>(ResourceIds.chk)
        val checked = !cb.isChecked
        if (checked) {
            ViewFactory.showAlert(
                requireActivity(),
                getString(StringIds.warning),
                getString(StringIds.wakeup_warning)
            )
        }
        preferences!!.edit().putBoolean("wakeup_screen", checked).apply()
        // remove_screen_lock always follows wakeup_screen; the two are stored by separate apply()
        // calls.
        preferences!!.edit().putBoolean("remove_screen_lock", checked).apply()
        cb.isChecked = checked
    }

    /**
     * Builds with SMS removed only show an apology.
     */
    private fun toggleSms() {
        if (AppConfig.smsRemoved) {
            ViewFactory.showAlert(
                requireActivity(),
                getString(StringIds.sorry),
                getString(StringIds.sms_removed)
            )
        } else {
            val cb = smsView!!.findViewById<CompoundButton>(ResourceIds.chk)
            val checked = !cb.isChecked
            Log.d(TAG, "onSms: checked = " + checked)
            // The new value is stored before any permission is requested, so sms can be true while
            // permissions are still pending or denied.
            preferences!!.edit().putBoolean("sms", checked).apply()
            if (checked) {
                // When a permission is missing, the check box is left alone.
                // handleSmsPermissionResult decides the final state after request code 128
                // returns.
                if (!hasPermissions(activity, *smsPermissions)) {
                    requestPermissions(
                        smsPermissions,
                        128
                    )
                } else {
                    currentDialog =
                        ViewFactory.showAlert(
                            requireActivity(),
                            getString(StringIds.sms_warning_title),
                            getString(StringIds.sms_warning_message)
                        )
                    // uncheckSms inverts the current check box, so here the row flips to the new
                    // checked state.
                    uncheckSms()
                }
            } else {
                // The same flip turns a checked row off.
                uncheckSms()
            }
        }
    }

    private fun toggleUnicodeEncoding(v: View) {
        val cb = v.findViewById<CompoundButton>(ResourceIds.chk)
        val checked = !cb.isChecked
        preferences!!.edit().putBoolean("use_unicode_encoding", checked).apply()
        cb.isChecked = checked
    }

    /**
     * Besides storing the value, the method applies the new state right away. The change listener
     * also calls applyDndState with the same value.
     */
    private fun toggleDoNotDisturb(v: View) {
        val cb = v.findViewById<CompoundButton>(ResourceIds.chk)
        val checked = !cb.isChecked
        preferences!!.edit()
            .putBoolean("enable_do_not_disturb", checked).apply()
        // Setting the check box and showing or hiding the time row both happen in applyDndState,
        // which the change listener also uses.
        applyDndState(checked)
    }

    /**
     * Like toggleSms, builds with SMS removed show an apology and open nothing.
     */
    private fun openSmsAppPicker() {
        if (AppConfig.smsRemoved) {
            ViewFactory.showAlert(
                requireActivity(),
                getString(StringIds.sorry),
                getString(StringIds.sms_removed)
            )
        } else {
            dismissDialogs()
            val manager = requireActivity().supportFragmentManager
            val transaction = manager.beginTransaction()
            dialogFragment = AppPickerDialog.newInstance(clientDialogCallback)
            try {
                val data = Bundle()
                // type = 1 is passed unchanged to AppPickerDialog. The tag client_dialog_tag must
                // match restoreDialogs.
                data.putInt("type", 1)
                if (dialogFragment != null) {
                    dialogFragment!!.arguments = data
                }
                if (dialogFragment != null) {
                    dialogFragment!!.show(
                        transaction,
                        "client_dialog_tag"
                    )
                }
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
        }
    }

    /**
     * Opens a fixed download address through openUrl, outside the app.
     */
    private fun downloadWatchApp() {
        openUrl("http://downloads.example/wearMailWearApp-2.25.apk")
    }

    // Single "show missed messages" row
    protected inner class AlertsListAdapter(context: Context?, data: MutableList<Any?>) :
        SlidingArrayAdapter(context, data, 1) {
        /**
         * Builds a new check row on every call and reads the current stored value. Its id routes
         * taps to toggleMissedMessages.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            Log.i(tagName, "count = " + count)
            val showMissedMessages = sharedPreferences!!.getBoolean("alerts_disabled_show_missed_messages", false)
            val missedMessagesView =
                ViewFactory.createCheckRow(
                    activity!!,
                    StringIds.show_missed_messages,
                    StringIds.hint_show_missed_messages
                )
            val missedCheck = missedMessagesView.findViewById<CompoundButton>(ResourceIds.chk)
            missedMessagesView.id = ResourceIds.show_missed_messages
            missedCheck.isChecked = showMissedMessages
            // As in DndListAdapter, the base adapter receives the new row and the row built here
            // is returned.
            super.getView(position, missedMessagesView, parent)
            return missedMessagesView
        }
    }

    /**
     * Sets the check box on the stored row, which toggleAlertsEnabled passes in as the tapped
     * view.
     */
    private fun updateAlertsEnabledCheck(enabled: Boolean) {
        alertsEnabledView!!.findViewById<CompoundButton>(ResourceIds.chk).isChecked = enabled
    }

    /**
     * The missed-messages row is shown when the old value was true, that is when alerts are turned
     * off. For example, true becomes false and the row slides in. Enabling alerts refreshes
     * notifications; disabling clears them.
     */
    private fun toggleAlertsEnabled(v: View) {
        val alertsEnabledViewCheck = v.findViewById<CompoundButton>(ResourceIds.chk)
        val previouslyEnabled = alertsEnabledViewCheck.isChecked
        val enabled = !previouslyEnabled
        preferences!!.edit().putBoolean("alerts_enabled", enabled).apply()
        updateAlertsEnabledCheck(enabled)
        if (alertsAdapter != null) {
            alertsAdapter!!.setShown(previouslyEnabled, true)
        }
        if (enabled) {
            ViewFactory.updateNotifications(requireActivity().applicationContext)
        } else {
            ViewFactory.AppInfoHelper.clearNotifications(requireActivity().applicationContext)
        }
    }

    /**
     * Both variants have a single OK button that closes the dialog. Neither is kept in
     * currentDialog.
     */
    private fun showWatchAppDialog(enableApp: Boolean) {
        if (enableApp) {
            val alertDialog = AlertDialog.Builder(activity).create()
            alertDialog.setTitle(StringIds.title_enable_watch_app)
            alertDialog.setMessage(getString(StringIds.message_enable_watch_app))
            alertDialog.setButton(
                DialogInterface.BUTTON_POSITIVE,
                getString(android.R.string.ok)
            ) { dialog, which -> this.dismissEnableDialog(dialog, which) }
            alertDialog.show()
        } else {
            val alertDialog = AlertDialog.Builder(activity).create()
            alertDialog.setTitle(StringIds.title_disable_watch_app)
            alertDialog.setMessage(getString(StringIds.message_disable_watch_app))
            alertDialog.setButton(
                DialogInterface.BUTTON_POSITIVE,
                getString(android.R.string.ok)
            ) { dialog, which -> this.dismissDisableDialog(dialog, which) }
            alertDialog.show()
        }
    }

    private fun dismissEnableDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    private fun dismissDisableDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    /**
     * The returned dialog is tracked before showing so that dismissDialogs can close it. The tag
     * tag_notice_action_dialog must match restoreDialogs.
     */
    private fun showNoticeActionDialog() {
        dismissDialogs()
        val manager = requireActivity().supportFragmentManager
        val transaction = manager.beginTransaction()
        val noticeDialog = NoticeActionDialog.newInstance(noticeActionCallback)
        dialogFragment = noticeDialog
        if (noticeDialog != null) {
            try {
                noticeDialog.show(
                    transaction,
                    "tag_notice_action_dialog"
                )
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
        }
    }

    /**
     * Receives the SMS app choice. It uses the fragment's dialogFragment field, not the dialog
     * argument, so the picker must be tracked there, as openSmsAppPicker and restoreDialogs do.
     */
    protected inner class SmsAppPickListener : AppPickerDialog.AppPickerListener {
        override fun onAppSelected(dialog: DialogFragment?, packageName: String?) {
            // Closes and clears the tracked dialog before storing the choice.
            dialogFragment!!.dismiss()
            dialogFragment = null
            sharedPreferences!!.edit().putString("sms_package_name", packageName)
                .apply()
            // The preview text is set here and again by the change listener when it sees
            // sms_package_name.
            val smsRow = preferenceAdapter!!.findView(ResourceIds.sms_app)
            var summaryView: TextView? = null
            if (smsRow != null) {
                summaryView = smsRow.findViewById<TextView>(ResourceIds.txt_preview)
            }
            summaryView?.text = getSmsAppDisplayName(packageName)
        }

        /**
         * Cancelling closes the tracked dialog and clears it without changing the stored package.
         */
        override fun onCancel(dialog: DialogFragment?) {
            dialogFragment!!.dismiss()
            dialogFragment = null
        }
    }

    /**
     * Receives the saved or cancelled do-not-disturb schedule from TimeRangeDialog.
     */
    protected inner class TimeDialogListener : TimeRangeDialog.Listener {
        override fun onTimeRangeSaved(dialog: DialogFragment?, startHour: Int, startMin: Int, endHour: Int, endMin: Int, days: Int) {
            // All five values are written in one editor and one apply(), so readers never see half
            // of a schedule. These preferences come from the activity through PreferenceHelper,
            // not from the companion field.
            val editor = PreferenceHelper.getDefaultSharedPreferences(this@SettingsFragment.activity).edit()
            editor.putInt("do_not_disturb_start_hour", startHour)
            editor.putInt("do_not_disturb_start_min", startMin)
            editor.putInt("do_not_disturb_end_hour", endHour)
            editor.putInt("do_not_disturb_end_min", endMin)
            editor.putInt("do_not_disturb_days", days)
            // apply() updates the in-memory values at once, so redrawing the row right after this
            // shows the new schedule.
            editor.apply()

            // Adjust the adapter after committing the changes
            val dndAdapter = this@SettingsFragment.dndAdapter!!
            // Makes DndListAdapter build its row again, reading the values just stored. dndAdapter
            // must exist, because of the !!.
            dndAdapter.notifyDataSetChanged()

            // Close the dialog fragment
            dialog?.dismiss()
        }

        /**
         * Closes only the dialog passed in; the fragment's dialogFragment field keeps its
         * reference.
         */
        override fun onCancel(dialog: DialogFragment?) {
            dialog?.dismiss()
        }
    }

    /**
     * Receives the notice action choice. It stores the value, updates the preview and clears the
     * tracked dialog.
     */
    protected inner class NoticeActionListener : NoticeActionDialog.Listener {
        override fun onOptionSelected(dialog: DialogFragment?, which: Int) {
            sharedPreferences!!.edit()
                .putInt("notice_action", which).apply()
            val row = this@SettingsFragment.noticeActionView
            val summaryView = row!!.findViewById<TextView>(ResourceIds.txt_preview)
            // Uses the same mapping as addNoticeActionRow. For example, which = 2 shows the
            // mail/SMS label.
            summaryView.text = getString(getNoticeActionLabelRes(which))
            dialog?.dismiss()
            // Cleared so that a later dismissDialogs does not close this dialog again.
            dialogFragment = null
        }

        /**
         * Cancelling changes neither the stored action nor the preview.
         */
        override fun onCancel(dialog: DialogFragment?) {
            dialog?.dismiss()
            dialogFragment = null
        }
    }
}
