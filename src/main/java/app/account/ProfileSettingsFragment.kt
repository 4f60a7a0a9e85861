/*
 * Shows the alert profiles, the e-mail and SMS alerts of the active profile, and summary rows for
 * battery and data alerts, all stacked in one ConcatAdapter that onActivityCreated builds before
 * the loaders start. Five CursorLoaders fill those rows from AlertDatabase content URIs. The
 * active profile id lives in SharedPreferences, and each write to that key restarts the alert
 * loaders and sends a profile-changed broadcast. Taps open editors or chains of dialog fragments
 * that end in inserts through AlertDatabase helpers, while long presses start an action mode that
 * deletes the selected profiles and alerts. Every dialog is shown under a fixed tag so
 * restoreState can reattach its listener after recreation.
 */
package app.account

import android.Manifest
import android.app.AlertDialog
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.DatabaseUtils
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.text.TextUtils
import android.util.Log
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CursorAdapter
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.ListFragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import com.pelvofen.mailapplib.activity.AlertEditActivity
import com.pelvofen.mailapplib.activity.AlertOrderActivity
import com.pelvofen.mailapplib.activity.BatteryActivity
import com.pelvofen.mailapplib.activity.DataActivity
import com.pelvofen.mailapplib.customviews.ProfileRow
import app.alerts.AlertDatabase
import app.backup.AppConfig
import app.backup.BulkAlertUtil
import app.backup.ViewFactory
import app.backup.LayoutIds
import app.backup.MenuIds
import app.backup.ResourceIds
import app.PluralIds
import app.backup.StringIds
import app.main.BaseMainActivity
import app.dialog.AlertOptionsDialog
import app.dialog.SendOptionsDialog
import app.dialog.SenderDialog
import app.dialog.EmailPickerDialog
import app.dialog.PhoneNumberDialog
import app.dialog.SmsTriggerDialog
import app.dialog.BulkAlertDialog
import app.dialog.AccountListDialog
import app.dialog.TextDialog
import app.prefs.PreferenceHelper
import logging.Logger
import app.debug.Assertions
import app.ui.adapters.AlertRowAdapter
import app.ui.adapters.RowTag
import app.adapter.ConcatAdapter
import app.util.ToastHelper
import java.util.Hashtable
import java.util.Objects

class ProfileSettingsFragment : ListFragment(), LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Read only when the battery and data rows are built; while it is false those rows get a hint
     * id of -1.
     */
    private var showHints = false
    /**
     * Picks the follow-up to a contact pick: true makes onResume open the e-mail address picker,
     * false the phone number picker. It is saved and restored with the instance state so the
     * choice survives recreation while the contacts app is in front.
     */
    private var emailContact = false
    private var emailAdapter: AlertRowAdapter? = null
    private var smsAdapter: AlertRowAdapter? = null
    /**
     * Option chosen in the last e-mail or SMS trigger dialog. The text, account and SMS text
     * callbacks later pass it as the subtype to createEmailAlert or createSmsAlert, so it is saved
     * under mTrigger to outlive recreation between the two dialogs.
     */
    private var triggerType = 0
    private var m_dlgError: AlertDialog? = null
    private var profileAdapter: ProfileAdapter? = null
    private var prefs: SharedPreferences? = null
    private var batteryCursor: Cursor? = null
    private var dataCursor: Cursor? = null
    /**
     * The dialog this screen treats as open. Every show method dismisses it first and then
     * replaces it, and each listener sets it to null after closing its own dialog, so at most one
     * tracked dialog is shown at a time.
     */
    private var dialogFragment: DialogFragment? = null
    private var actionBar: ActionBar? = null
    /**
     * Set when onCreateOptionsMenu runs before the action bar is known; onActivityCreated then
     * sets the title and clears the flag.
     */
    private var titleNeedsUpdate = false
    private var actionMode: ActionMode? = null
    /**
     * Kept only so setUserVisibleHint can tell a first creation (null) from a recreation and skip
     * the hint dialog on recreation.
     */
    private var savedState: Bundle? = null
    /**
     * Mirror of the active_profile_id preference. It feeds the selection arguments of the e-mail
     * and SMS loaders and the profile id of new alerts, and PreferenceChangeListener refreshes it
     * whenever the preference changes.
     */
    private var activeProfileId = 0
    private var sectionAdapter = ConcatAdapter()
    /**
     * Registered in onCreate and unregistered in onDestroy, so it follows profile changes even
     * while the screen is paused.
     */
    private val prefListener = PreferenceChangeListener()
    /**
     * Registered in onResume and unregistered in onPause, so the profile-changed broadcast is only
     * sent for changes made while the screen is resumed.
     */
    private val prefChangeHandler = SharedPreferences.OnSharedPreferenceChangeListener { preferences, s ->
        broadcastProfileChange(
            preferences,
            s
        )
    }
    /**
     * Contact _id read from the picker result; -1 means none. onResume consumes it once and resets
     * it, so the follow-up dialog opens only once per pick.
     */
    private var pendingAlertId = -1
    private val addProfileListener = ProfileOptionListener()
    private val reorderListener = ReorderListener()
    private val newProfileListener = NewProfileListener()
    private val copyProfileListener = AddProfileListener()
    private val renameProfileListener = RenameProfileListener()
    /**
     * Drives the delete action mode started by the first long press. The selections live in the
     * adapters' checked-id tables, and this callback both deletes from them and clears them when
     * the mode ends.
     */
    private val actionModeCallback: ActionMode.Callback = object : ActionMode.Callback {
        // For each checked e-mail alert id, deletes the alert row and then its trigger and
        // schedule rows keyed by alert_id. Failures are only logged, so one missing row does not
        // stop the rest of the batch.
        private fun deleteEmailAlerts() {
            val deletedIds = emailAdapter!!.checkedIds.keys
            if (deletedIds.isEmpty()) {
                return
            }
            deletedIds.forEach { id ->
                val resolver = Objects.requireNonNull(activity)!!.contentResolver
                val deleted: Int =
                    resolver.delete(AlertDatabase.alertTableUri, "_id=?", arrayOf("" + id))
                if (deleted <= 0) {
                    Log.e(TAG, "delete failed: $id")
                }
                when {
                    resolver.delete(
                        AlertDatabase.triggerTableUri,
                        "alert_id=?",
                        arrayOf("" + id)
                    ) <= 0 -> {
                        Log.i(TAG, "no triggers deleted: $id")
                    }
                }
                when {
                    resolver.delete(
                        AlertDatabase.scheduleTableUri,
                        "alert_id=?",
                        arrayOf("" + id)
                    ) <= 0 -> {
                        Log.i(TAG, "no schedules deleted: $id")
                    }
                }
            }
        }

        private fun deleteProfiles() {
            val deletedIds = profileAdapter!!.getSelectedIds().keys
            if (deletedIds.isEmpty()) {
                Log.i(TAG, "nothing selected to delete")
                return
            }
            // The deleteProfile call is placed on the left of && so that every selected profile is
            // attempted even after an earlier failure; the flag only decides which toast is shown.
            var success = true
            deletedIds.forEach {
                success = deleteProfile(it) && success
            }
            if (success) {
                ToastHelper.showToast(
                    activity,
                    getString(StringIds.deleted),
                    Toast.LENGTH_SHORT
                )
            } else {
                ToastHelper.showError(requireActivity())
            }
        }

        // Same three-table delete as for e-mail alerts, applied to the ids checked in the SMS
        // adapter.
        private fun deleteSmsAlerts() {
            val deletedIds = smsAdapter!!.checkedIds.keys
            if (deletedIds.isEmpty()) {
                Log.i(TAG, "nothing selected to delete")
                return
            }
            deletedIds.forEach { id ->
                val resolver = Objects.requireNonNull(activity)!!.contentResolver
                val deleted = resolver.delete(
                    AlertDatabase.alertTableUri, "_id=?",
                    arrayOf(id.toString()))
                if (deleted <= 0) {
                    Log.e(TAG, "delete failed: $id")
                }
                when {
                    resolver.delete(
                        AlertDatabase.triggerTableUri,
                        "alert_id=?",
                        arrayOf("" + id)
                    ) <= 0 -> {
                        Log.i(TAG, "no triggers deleted: $id")
                    }
                }
                when {
                    resolver.delete(
                        AlertDatabase.scheduleTableUri,
                        "alert_id=?",
                        arrayOf("" + id)
                    ) <= 0 -> {
                        Log.i(TAG, "no schedules deleted: $id")
                    }
                }
            }
        }

        // hadProfiles is read before deleting because deleteProfiles shows its own toast when
        // profiles were selected; the generic toast covers the case where only alerts were
        // selected. Finishing the mode makes onDestroyActionMode clear every selection and redraw
        // the rows.
        private fun deleteSelected() {
            val hadProfiles = profileAdapter!!.getSelectedIds().isNotEmpty()
            deleteProfiles()
            deleteEmailAlerts()
            if (AppConfig.smsEnabled) {
                deleteSmsAlerts()
            }
            if (!hadProfiles) {
                ToastHelper.showToast(activity, getString(StringIds.deleted), Toast.LENGTH_SHORT)
            }
            actionMode!!.finish()
        }

        // Only the delete item is handled; any other item ends the mode and reports it as
        // unhandled.
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            val id = item.itemId
            var handled = true
            if (id == ResourceIds.menu_delete) {
                Log.i(TAG, "delete")
                deleteSelected()
            } else {
                mode.finish()
                handled = false
            }
            return handled
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            val inflater = mode.menuInflater
            inflater.inflate(MenuIds.context_history, menu)
            return true
        }

        // The identity check keeps a newer mode from being dropped if an older one is destroyed
        // late. Selections are cleared and the adapters redrawn so the checked look disappears;
        // the SMS adapter is touched only when SMS is enabled, since it is only created then.
        override fun onDestroyActionMode(mode: ActionMode) {
            if (actionMode === mode) {
                actionMode = null
            }
            profileAdapter!!.getSelectedIds().clear()
            emailAdapter!!.checkedIds.clear()
            if (AppConfig.smsEnabled) {
                smsAdapter!!.checkedIds.clear()
            }
            profileAdapter!!.notifyDataSetChanged()
            emailAdapter!!.notifyDataSetChanged()
            if (AppConfig.smsEnabled) {
                smsAdapter!!.notifyDataSetChanged()
            }
        }

        // Redraws the profile rows and returns false, telling the framework that the menu itself
        // was not changed.
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            profileAdapter!!.notifyDataSetChanged()
            return false
        }
    }
    private val m_textListener = EmailTextListener()
    private val m_smsTextListener = SmsTextListener()
    private val accountListener = AccountDialogListener()
    private val m_emailAddressListener = EmailAddressListener()
    private val m_senderEmailListener = SenderEmailListener()
    private val m_smsSenderTriggerListener = SmsSenderTriggerListener()
    private val m_senderPhoneListener = SenderPhoneListener()
    private val m_triggerListener = TriggerDialogListener()
    private val m_contactPhoneListener = ContactPhoneListener()
    private val m_bulkAddListener = BulkAddListener()
    /**
     * Deletes one profile row and returns true when at least one row went away. If the deleted
     * profile was the active one, selectOtherProfile writes another id to the preference, and that
     * write reaches both preference listeners, which restart the loaders and broadcast the change.
     */
    private fun deleteProfile(id: Int): Boolean {
        val resolver = requireActivity().contentResolver
        var deleted: Int = resolver.delete(
            AlertDatabase.profileTableUri, "_id=?",
            arrayOf<String?>(id.toString()))
        if (deleted == 1) {
            Log.i(TAG, "successful delete: $id")
            if (prefs!!.getInt("active_profile_id", 0) == id) {
                prefs!!.edit().putInt("active_profile_id", 0)
                selectOtherProfile(id)
            }
        } else {
            Log.i(TAG, "delete failed: $id")
        }
        return when {
            deleted > 0 -> {
                true
            }
            else -> {
                false
            }
        }
    }

    /**
     * Must run after buildPreferenceScreen, because onLoadFinished swaps cursors into emailAdapter
     * and smsAdapter, which that method creates. initLoader reuses an existing loader with the
     * same id, so returning to the screen keeps the loaded data.
     */
    private fun initLoaders() {
        val loaderManager = requireActivity().supportLoaderManager
        loaderManager.initLoader(PROFILE_LOADER_ID, null, this)
        loaderManager.initLoader(EMAIL_LOADER_ID, null, this)
        if (AppConfig.smsEnabled) {
            loaderManager.initLoader(SMS_LOADER_ID, null, this)
        }
        loaderManager.initLoader(BATTERY_LOADER_ID, null, this)
        loaderManager.initLoader(DATA_LOADER_ID, null, this)
    }

    /**
     * Exceptions from dismiss are printed and swallowed so a new dialog can still be shown. The
     * field is not cleared here; each caller overwrites it right after.
     */
    private fun dismissDialog() {
        if (dialogFragment != null) {
            try {
                (dialogFragment as DialogFragment).dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * getQuantityString picks the plural form for count and also formats count into it, so a count
     * of 1 and a count of 3 can read differently. dataAlertsSummary below uses the same plural
     * resource.
     */
    private fun batteryAlertsSummary(count: Int): String {
        return resources.getQuantityString(
            PluralIds.alerts,
            count, count
        )
    }

    private fun dataAlertsSummary(count: Int): String {
        return resources.getQuantityString(
            PluralIds.alerts,
            count, count
        )
    }

    /**
     * Opens a blank name dialog under the dialog_add tag; NewProfileListener creates the profile
     * when the user confirms.
     */
    private fun showAddProfileDialog() {
        val title = getString(StringIds.new_profile_name)
        val hint = getString(StringIds.name)
        showProfileTextInput("dialog_add", title, "", hint, newProfileListener)
    }

    private fun finishActivity() {
        requireActivity().finish()
    }

    private fun showBulkAddDialog() {
        showBulkAddOptions(m_bulkAddListener)
    }

    /**
     * Called for request code 129, which SenderEmailListener uses. Once granted,
     * requestContactsPermission sees the permission and opens the contact picker.
     */
    private fun onContactsPermissionResult(grantResults: IntArray) {
        if (grantResults.isNotEmpty()
            && grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            requestContactsPermission()
        } else {
            ToastHelper.showToast(
                activity, getString(StringIds.permission_denied),
                Toast.LENGTH_SHORT
            )
        }
    }

    /**
     * The copy dialog goes to AddProfileListener, which calls createProfile to duplicate the
     * active profile's alerts under the new name.
     */
    private fun showCopyProfileDialog() {
        val title = getString(StringIds.copy_profile)
        showProfileTextInput("dialog_copy_profile", title, "", "", copyProfileListener)
    }

    /**
     * The options dialog gets type 0 here and type 1 in showReorderDialog; ProfileOptionListener
     * then acts on the item the user picks.
     */
    private fun showProfileOptionsDialog() {
        val items = getString(StringIds.add_new)
        showProfileOptions("dialog_profile", items, 0, addProfileListener)
    }

    /**
     * The preference is read with a default of 1 and id 1 is refused, so the profile with id 1 can
     * never be renamed, and neither can the case where no profile is stored yet.
     */
    private fun showRenameProfileDialog() {
        val id = prefs!!.getInt("active_profile_id", 1)
        if (id == 1) {
            ToastHelper.showToast(activity, getString(StringIds.cannot_rename_default), Toast.LENGTH_SHORT)
            return
        }
        val name = AlertDatabase.DefaultProfiles.profileName(requireActivity().applicationContext, "" + id)
        val title = getString(StringIds.new_profile_name)
        val hint = getString(StringIds.name)
        showProfileTextInput("dialog_rename", title, name, hint, renameProfileListener)
    }

    private fun showReorderDialog() {
        val items = getString(StringIds.reorder_alerts)
        showProfileOptions("dialog_reorder", items, 1, reorderListener)
    }

    /**
     * Reads the profile _id at the tapped position and stores it as active. The preference write
     * also triggers PreferenceChangeListener, while the direct restarts here reload the e-mail and
     * SMS lists for the new id at once.
     */
    private fun selectProfile(e: RowTag) {
        val cursor = profileAdapter!!.getItem(e.position) as Cursor
        cursor.moveToPosition(e.position)
        val index = cursor.getColumnIndexOrThrow("_id")
        activeProfileId = cursor.getInt(index)
        prefs!!.edit().putInt("active_profile_id", activeProfileId).apply()
        profileAdapter!!.notifyDataSetChanged()
        val manager = requireActivity().supportLoaderManager
        manager.restartLoader(EMAIL_LOADER_ID, null, this)
        if (AppConfig.smsEnabled) {
            manager.restartLoader(SMS_LOADER_ID, null, this)
        }
    }

    /**
     * Handles request code 131, sent from TriggerDialogListener for options 9 and 11; once granted
     * it goes on to the e-mail alert name dialog.
     */
    private fun onSmsPermissionResult(grantResults: IntArray) {
        if (grantResults.isNotEmpty()
            && grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            showNewAlertNameDialog()
        } else {
            ToastHelper.showToast(
                activity, getString(StringIds.permission_denied),
                Toast.LENGTH_SHORT
            )
        }
    }

    /**
     * Handles request code 133, sent from SmsSenderTriggerListener for options 9 and 11; once
     * granted it goes on to the SMS alert name dialog.
     */
    private fun onAlertPermissionResult(grantResults: IntArray) {
        if (grantResults.isNotEmpty()
            && grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            showNewSmsAlertNameDialog()
        } else {
            ToastHelper.showToast(
                activity, getString(StringIds.permission_denied),
                Toast.LENGTH_SHORT
            )
        }
    }

    /**
     * Ignores every key but active_profile_id and sends an intent carrying only the AppConfig
     * profile-changed action. A null key, which some platform versions pass when preferences are
     * cleared, is skipped.
     */
    private fun broadcastProfileChange(preferences: SharedPreferences, key: String?) {
        if (!TextUtils.isEmpty(key) && key == "active_profile_id") {
            Logger.log(TAG, "New profile set")
            val intent = Intent()
            intent.action = AppConfig.profileChangedAction
            activity?.sendBroadcast(intent)
        }
    }

    private fun onItemLongClick(
        parent: AdapterView<*>?,
        view: View,
        position: Int,
        id: Long
    ): Boolean { // only existing rows can be selected, not the "add" rows
        // Returns false for the add rows and for battery or data rows, leaving the long press
        // unconsumed.
        var handled = false
        val e = view.tag as RowTag
        if (e.flags == 0) {
            val accountId = e.accountId
            when (accountId) {
                ResourceIds.email_alerts -> {
                    handled = toggleEmailSelection(e)
                }
                ResourceIds.sms_alerts -> {
                    handled = toggleSmsSelection(e)
                }
                ResourceIds.profile -> {
                    handled = toggleProfileSelection(e)
                }
            }
        }
        return handled
    }

    private fun openBatterySettings() {
        val activity = requireActivity()
        ToastHelper.openActivity(activity, BatteryActivity::class.java)
    }

    /**
     * Queries the contact URI returned by the picker and keeps its _id for onResume. A null uri
     * fails at the non-null assertion, and the cursor is closed in every case.
     */
    private fun readContactId(uri: Uri?) {
        var c: Cursor? = null
        try {
            val resolver: ContentResolver? = requireActivity().contentResolver
            c = resolver?.query(uri!!, null, null, null, null)
            if (c != null && c.moveToFirst()) {
                pendingAlertId = c.getInt(c.getColumnIndexOrThrow("_id"))
            }
        } finally {
            c?.close()
        }
    }

    private fun openDataSettings() {
        val activity = requireActivity()
        ToastHelper.openActivity(activity, DataActivity::class.java)
    }

    /**
     * The add row opens the trigger dialog. Other rows read their alert at the tapped position; a
     * row of type 1 first shows the hint dialog while the show_email_default_alert_hint_dialog
     * preference is still true, and every button of that dialog except Cancel goes on to the
     * editor.
     */
    private fun onEmailRowClicked(e: RowTag) {
        if (e.flags == 1) {
            showTriggerDialog(m_triggerListener)
        } else {
            val cur = emailAdapter!!.cursor
            cur.moveToPosition(e.position)
            val index = cur.getColumnIndexOrThrow("type")
            val type = cur.getInt(index)
            if (type == 1) {
                val shouldShow = prefs!!.getBoolean("show_email_default_alert_hint_dialog", true)
                if (shouldShow) {
                    showDefaultAlertHint(cur)
                    return
                }
            }
            openAlertEditor(cur)
        }
    }

    private fun onProfileRowClicked(e: RowTag) {
        if (e.flags == 1) {
            showAddProfileDialog()
        } else {
            selectProfile(e)
        }
    }

    /**
     * Position 0 is refused with a toast because the loader sorts by fireOrder and the default
     * alert is created with the lowest order. The press still counts as handled, so no click
     * follows.
     */
    private fun toggleEmailSelection(e: RowTag): Boolean {
        if (e.position == 0) {
            val strId: Int = StringIds.cannot_delete_default_alert
            ToastHelper.showToast(activity, getString(strId), Toast.LENGTH_LONG)
            return true
        }
        val cursor = emailAdapter!!.getItem(e.position) as Cursor
        if (cursor.count == 0) {
            return false
        }
        cursor.moveToPosition(e.position)
        val index = cursor.getColumnIndexOrThrow("_id")
        val id = cursor.getInt(index)
        emailAdapter!!.toggleChecked(id)
        if (actionMode == null) {
            actionMode = requireActivity().startActionMode(actionModeCallback)
        }
        // The title counts selections from all adapters, because one action mode deletes across
        // sections. For example, 2 e-mail alerts and 1 profile give 3.
        val selectedCount: Int = if (AppConfig.smsEnabled) {
            val smsSize = smsAdapter!!.checkedIds.keys.size
            val emailSize = emailAdapter!!.checkedIds.keys.size
            val profileSize = profileAdapter!!.getSelectedIds().keys.size
            smsSize + emailSize + profileSize
        } else {
            val emailSize = emailAdapter!!.checkedIds.keys.size
            val profileSize = profileAdapter!!.getSelectedIds().keys.size
            emailSize + profileSize
        }
        val selectedStr = resources.getQuantityString(
            PluralIds.num_selected,
            selectedCount, selectedCount
        )
        actionMode!!.title = selectedStr
        actionMode!!.title = selectedStr
        return true
    }

    /**
     * SMS version of the e-mail toggle, with the same refusal for position 0; the adapter sum is
     * written without the smsEnabled check, since this path is only reachable from SMS rows.
     */
    private fun toggleSmsSelection(e: RowTag): Boolean {
        if (e.position == 0) {
            ToastHelper.showToast(activity, getString(StringIds.cannot_delete_default_alert), Toast.LENGTH_LONG)
            return true
        }
        val cursor = smsAdapter!!.getItem(e.position) as Cursor
        if (cursor.count == 0) {
            return false
        }
        cursor.moveToPosition(e.position)
        val id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"))
        smsAdapter!!.toggleChecked(id)
        if (actionMode == null) {
            actionMode = requireActivity().startActionMode(actionModeCallback)
        }
        val selectedCount = smsAdapter!!.checkedIds.keys.size +
                emailAdapter!!.checkedIds.keys.size +
                profileAdapter!!.getSelectedIds().keys.size
        val selectedStr = resources.getQuantityString(
            PluralIds.num_selected,
            selectedCount, selectedCount
        )
        actionMode!!.title = selectedStr
        return true
    }

    /**
     * Toggles a profile in the delete selection, but refuses any selection that would leave no
     * profile unselected.
     */
    private fun toggleProfileSelection(e: RowTag): Boolean {
        val cursor = profileAdapter!!.getItem(e.position) as Cursor
        if (cursor.count == 0) {
            return false
        }
        cursor.moveToPosition(e.position)
        val profileId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"))
        // at least one profile has to stay unselected
        if (profileAdapter!!.getSelectedIds().keys.size + 1 == cursor.count
            && !profileAdapter!!.getSelectedIds().containsKey(profileId)
        ) {
            // For example, with 3 profiles and 2 already selected, choosing the third gives 2 + 1
            // == 3 and it is not yet selected, so only the toast is shown. Deselecting one of the
            // two passes, because containsKey is true.
            ToastHelper.showToast(activity, getString(StringIds.cannot_delete_profile), Toast.LENGTH_LONG)
            return true
        }
        profileAdapter!!.toggleSelection(profileId)
        if (actionMode == null) {
            actionMode = requireActivity().startActionMode(actionModeCallback)
        }
        // Unlike the alert toggles, this title counts only selected profiles.
        val selectedCount = profileAdapter!!.getSelectedIds().keys.size
        val resources = resources
        val numSelectedStr =
            resources.getQuantityString(PluralIds.num_selected,
                selectedCount, selectedCount)
        actionMode!!.title = numSelectedStr
        return true
    }

    /**
     * Option 0 imports contact e-mails and option 1 does nothing; any other value hits
     * Assertions.fail.
     */
    private fun handleBulkAddOption(option: Int) {
        when (option) {
            0 -> importContactEmails()
            1 -> {
            }
            else -> Assertions.fail()
        }
    }

    // Creates one alert per contact, with a sender trigger for each of its e-mail addresses.
    private fun importContactEmails() {
        val resolver = requireActivity().contentResolver
        // Both cursors are closed by their use blocks. fireOrder starts one past the row count of
        // the whole section adapter, not the e-mail adapter, and grows by one per created alert.
        // Alerts go to the profile stored in preferences, defaulting to 1.
        resolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null).use { cursor ->
            var fireOrder = sectionAdapter.count + 1
            val profileId = prefs!!.getInt("active_profile_id", 1)
            if (cursor != null && cursor.count > 0) {
                while (cursor.moveToNext()) {
                    val projection = cursor.getColumnIndexOrThrow("_id")
                    val contactId = cursor.getString(projection)
                    resolver.query(
                        ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                        arrayOf(contactId), null
                    ).use { emailCursor ->
                        if (emailCursor != null && emailCursor.count > 0) {
                            var firstDone = false
                            var alertId: String? = null
                            while (emailCursor.moveToNext()) {
                                val columnIndex =
                                    emailCursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME)
                                val name = emailCursor.getString(columnIndex)
                                Log.i("Name :", name ?: "")
                                val colIndex =
                                    emailCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.ADDRESS)
                                val email = emailCursor.getString(colIndex)
                                Log.i("Email", email ?: "")
                                // Only the first address of a contact creates the alert (subtype
                                // 5, named after the contact); alertId is the second path segment
                                // of the returned URI. Every address, the first included, then
                                // gets its own trigger of type 2 on that alert. For a contact with
                                // 3 addresses, that is 1 alert and 3 triggers.
                                if (!firstDone) {
                                    val result = AlertDatabase.DefaultAlerts.insertAlert(
                                        requireActivity().applicationContext, profileId,
                                        5, name, fireOrder,
                                        0)!!
                                    fireOrder++
                                    alertId = result.pathSegments[1]
                                    firstDone = true
                                }
                                AlertDatabase.AlertTriggerWriter.insertTrigger(requireContext(),
                                    alertId,
                                    2,
                                    email)
                            }
                            // Alerts with more than one address get trigger_mode 1; single-address
                            // alerts keep whatever the insert stored.
                            if (emailCursor.count > 1) {
                                val values = ContentValues()
                                values.put("trigger_mode", 1)
                                requireActivity().contentResolver.update(
                                    AlertDatabase.alertTableUri,
                                    values, "_id=?", arrayOf(alertId)
                                )
                            }
                        }
                    }
                }
            }
        }
        // This method runs on the thread started by BulkAddListener, so the toast is posted to the
        // UI thread.
        requireActivity().runOnUiThread {
            ToastHelper.showToast(
                activity,
                requireActivity().getString(StringIds.alerts_created),
                Toast.LENGTH_SHORT
            )
        }
    }

    /**
     * The three buttons delegate to onHintOpen, onHintDontShowAgain and onHintCancel. The cursor
     * passed in is read when a button is pressed, not when the dialog is built.
     */
    private fun showDefaultAlertHint(cursor: Cursor) {
        val alertDialogBuilder = AlertDialog.Builder(activity)
        alertDialogBuilder.setTitle("Hint")
        alertDialogBuilder
            .setMessage(getString(StringIds.hello_email_default_alert))
            .setCancelable(false)
            .setPositiveButton(
                StringIds.open
            ) { dialog, id -> onHintOpen(cursor, dialog, id) }
            .setNeutralButton(
                StringIds.dont_show_again
            ) { dialog, id ->
                onHintDontShowAgain(cursor,
                    dialog, id)
            }
            .setNegativeButton(StringIds.cancel) { dialog, id -> onHintCancel(dialog, id) }
        alertDialogBuilder.show()
    }

    /**
     * The order of adds sets the visible order and the row positions inside the ConcatAdapter. The
     * adapters are created here, so this must run before the loaders start.
     */
    private fun buildPreferenceScreen() {
        // profiles, e-mail alerts, SMS alerts, then the global battery and data alerts
        sectionAdapter.addView(ViewFactory.spacer(requireActivity()), false)
        addProfileSection()
        sectionAdapter.addHeader(ViewFactory.caption(requireActivity(),
            StringIds.long_press_profiles))
        sectionAdapter.addView(ViewFactory.spacer(requireActivity()), false)
        addEmailSection()
        sectionAdapter.addHeader(ViewFactory.caption(requireActivity(),
            StringIds.alerts_instructions))
        if (AppConfig.smsEnabled) {
            sectionAdapter.addView(ViewFactory.spacer(requireActivity()), false)
            addSmsSection()
            sectionAdapter.addHeader(ViewFactory.caption(requireActivity(),
                StringIds.alerts_instructions))
        }
        sectionAdapter.addView(ViewFactory.divider(requireActivity()), false)
        sectionAdapter.addView(ViewFactory.header(requireActivity(), StringIds.global_header), false)
        addBatterySection()
        addDataAlertRow()
        sectionAdapter.addView(ViewFactory.divider(requireActivity()), false)
    }

    /**
     * The cursor is read before the dialog closes, so the editor opens for the row that was
     * tapped.
     */
    private fun onHintOpen(cursor: Cursor, dialog: DialogInterface, id: Int) {
        openAlertEditor(cursor)
        dialog.cancel()
    }

    /**
     * Writing false stops the hint on later taps of type-1 rows; the editor still opens this time.
     */
    private fun onHintDontShowAgain(cursor: Cursor, dialog: DialogInterface, id: Int) {
        prefs!!.edit().putBoolean("show_email_default_alert_hint_dialog", false).apply()
        openAlertEditor(cursor)
        dialog.cancel()
    }

    private fun addBatterySection() {
        addBatteryAlertRow()
    }

    private fun onHintCancel(dialog: DialogInterface, id: Int) {
        // if "Cancel" is clicked, just close the dialog box and do nothing
        dialog.cancel()
    }

    /**
     * The summary stays empty until the battery loader finishes; onLoadFinished then finds the row
     * by its view id and fills txt_preview. The RowTag lets onListItemClick route the tap to
     * BatteryActivity.
     */
    private fun addBatteryAlertRow() {
        val id = ResourceIds.battery_alerts
        val summary = if (batteryCursor != null) batteryAlertsSummary(batteryCursor!!.count) else ""
        val hintId = if (showHints) StringIds.hint_battery_alerts else -1
        val row = ViewFactory.preferenceRow(requireActivity(), StringIds.battery_alerts, summary, hintId)
        row.id = id
        sectionAdapter.addView(row, true)
        val e = RowTag()
        e.flags = 0
        e.accountId = ResourceIds.battery_alerts
        row.tag = e
    }

    /**
     * Uses a plain AlertDialog kept in m_dlgError, not a tagged fragment, so restoreState does not
     * bring it back after recreation.
     */
    private fun showMessageDialog(titleId: Int, messageId: Int) {
        dismissDialog()
        m_dlgError = AlertDialog.Builder(activity).create()
        m_dlgError?.setTitle(titleId)
        m_dlgError?.setMessage(getString(messageId))
        m_dlgError?.setButton(
            DialogInterface.BUTTON_NEGATIVE, getString(
                android.R.string.ok
            )
        ) { dialog, which -> onMessageDismissed(dialog, which) }
        m_dlgError?.show()
    }

    /**
     * Same pattern as the battery row: the summary is filled in later by onLoadFinished under the
     * data_alerts view id.
     */
    private fun addDataAlertRow() {
        val id = ResourceIds.data_alerts
        val summary = if (dataCursor != null) dataAlertsSummary(dataCursor!!.count) else ""
        val hintId = if (showHints) StringIds.hint_cellular_data_alerts else -1
        val row =
            ViewFactory.preferenceRow(requireActivity(), StringIds.cellular_data_alerts, summary, hintId)
        row.id = id
        sectionAdapter.addView(row, true)
        val e = RowTag()
        e.flags = 0
        e.accountId = ResourceIds.data_alerts
        row.tag = e
    }

    private fun onMessageDismissed(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        m_dlgError = null
    }

    /**
     * Creates the e-mail AlertRowAdapter and places it between a header and an add row. The add
     * row's tag has flags 1 and position -1, which the click handlers read as "add" instead of an
     * existing alert.
     */
    private fun addEmailSection() {
        sectionAdapter.addView(ViewFactory.header(requireActivity(), StringIds.email_alerts), false)
        emailAdapter = AlertRowAdapter(activity, ResourceIds.email_alerts)
        sectionAdapter.add(emailAdapter!!)
        val addEmailRow = ViewFactory.addRow(requireActivity(), StringIds.add_email_alert)
        val tag = RowTag()
        tag.flags = 1
        tag.accountId = ResourceIds.email_alerts
        tag.position = -1
        addEmailRow.tag = tag
        sectionAdapter.addView(addEmailRow, true)
    }

    /**
     * Sets the shared pendingContactPick flag so EmailAddressListener creates an alert only for a
     * picker opened this way. The contact id reaches the dialog through its arguments.
     */
    private fun showEmailAddressDialog(contactId: Int, c: EmailPickerDialog.Listener) {
        dismissDialog()
        pendingContactPick = true
        val transaction = requireActivity().supportFragmentManager.beginTransaction()
        dialogFragment = EmailPickerDialog.newInstance(c)
        val args = Bundle()
        args.putInt("contact_id", contactId)
        dialogFragment?.arguments = args
        try {
            dialogFragment?.show(transaction, "email_address_dialog_tag")
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    /**
     * Phone-number counterpart of the e-mail picker; ContactPhoneListener reads the same
     * pendingContactPick flag.
     */
    private fun showContactPhoneDialog(contactId: Int, c: PhoneNumberDialog.PhoneNumberListener) {
        dismissDialog()
        pendingContactPick = true
        val transaction = requireActivity().supportFragmentManager.beginTransaction()
        dialogFragment = PhoneNumberDialog.newInstance(c)
        val args = Bundle()
        args.putInt("contact_id", contactId)
        dialogFragment?.arguments = args
        try {
            dialogFragment?.show(transaction, "tag_phone_number")
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    /**
     * Uses profileAdapter from onCreate, unlike the alert sections, which create their adapters
     * here.
     */
    private fun addProfileSection() {
        sectionAdapter.addView(ViewFactory.header(requireActivity(), StringIds.profile_header), false)
        sectionAdapter.add(profileAdapter!!)
        val addEmailRow = ViewFactory.addRow(requireActivity(), StringIds.add_profile)
        val tag = RowTag()
        tag.flags = 1
        tag.accountId = ResourceIds.profile
        tag.position = -1
        addEmailRow.tag = tag
        sectionAdapter.addView(addEmailRow, true)
    }

    private fun showSenderEmailDialog(b: SenderDialog.Listener) {
        showInputDialog(
            "sender_dialog_tag",
            getString(StringIds.enter_sender_email_address), b
        )
    }

    /**
     * Only called when SMS is enabled, so smsAdapter stays null otherwise, and the SMS paths check
     * AppConfig.smsEnabled before using it.
     */
    private fun addSmsSection() {
        sectionAdapter.addView(ViewFactory.header(requireActivity(), StringIds.sms_alerts), false)
        smsAdapter = AlertRowAdapter(activity, ResourceIds.sms_alerts)
        sectionAdapter.add(smsAdapter!!)
        val addEmailRow = ViewFactory.addRow(requireActivity(), StringIds.add_sms_alert)
        val tag = RowTag()
        tag.flags = 1
        tag.accountId = ResourceIds.sms_alerts
        tag.position = -1
        addEmailRow.tag = tag
        sectionAdapter.addView(addEmailRow, true)
    }

    /**
     * Shared by the e-mail and SMS sender dialogs; the tag passed in decides which listener
     * restoreState reattaches.
     */
    private fun showInputDialog(tag: String, title: String?, b: SenderDialog.Listener) {
        dismissDialog()
        val transaction = requireActivity().supportFragmentManager.beginTransaction()
        dialogFragment = SenderDialog.newInstance(b)
        val args = Bundle()
        if (title != null) {
            args.putString("title", title)
        }
        dialogFragment?.arguments = args
        try {
            dialogFragment?.show(transaction, tag)
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    // Copies the alerts of the active profile, with their triggers and schedules, into a new profile.
    private fun createProfile(name: String) {
        val values = ContentValues()
        values.put("name", name)
        val resolver = requireActivity().contentResolver
        // The new profile id is the last path segment of the inserted URI, or -1 if the insert
        // returns null.
        val profileId = resolver.insert(AlertDatabase.profileTableUri, values)?.let {
            it.lastPathSegment!!.toInt()
        } ?: -1
        // The source is the profile stored in preferences (default 0). The new profile is not made
        // active.
        val oldProfileId = prefs!!.getInt("active_profile_id", 0)
        val cursor = resolver.query(
            AlertDatabase.alertTableUri, null,
            "profile_id=?", arrayOf("" + oldProfileId), null
        )
        cursor.use {
            while (cursor != null && cursor.moveToNext()) {
                val item = ContentValues()
                DatabaseUtils.cursorRowToContentValues(cursor, item)
                // The old _id is kept to look up triggers and schedules, then dropped so the
                // insert assigns a fresh id.
                val oldAlertId = item.getAsString("_id")
                item.put("profile_id", profileId)
                item.remove("_id")
                val result = resolver.insert(AlertDatabase.alertTableUri, item)
                val alertId = result?.let {
                    it.lastPathSegment!!.toInt()
                } ?: -1
                // Each copied trigger loses its _id and is pointed at the new alert. Empty value
                // sets are skipped.
                for (trigger in BulkAlertUtil.getTriggers(requireActivity(),
                    oldAlertId + "")
                ) {
                    if (trigger.keySet().size != 0) {
                        trigger.remove("_id")
                        trigger.remove("alert_id")
                        trigger.put("alert_id", alertId)
                        resolver.insert(AlertDatabase.triggerTableUri, trigger)
                    }
                }
                // Schedules are moved to the new alert in the same way, so a copied profile
                // reproduces timing as well as triggers.
                val schedules = BulkAlertUtil.getSchedules(requireActivity(),
                    oldAlertId + "")
                if (item.keySet().size != 0) {
                    for (schedule in schedules) {
                        schedule.remove("_id")
                        schedule.remove("alert_id")
                        schedule.put("alert_id", alertId)
                        resolver.insert(AlertDatabase.scheduleTableUri, schedule)
                    }
                }
            }
        }
    }

    /**
     * Differs from showPlainTextInput only by the type argument and the sms_text_tag tag, which
     * restoreState maps to SmsTextListener.
     */
    private fun showTypedTextInput(text: Int, hint: Int, type: Int, c: TextDialog.TextDialogCallback) {
        dismissDialog()
        val transaction = requireActivity().supportFragmentManager.beginTransaction()
        dialogFragment = TextDialog.newInstance(c)
        val args = Bundle()
        args.putString("title", getString(text))
        args.putString("hint", getString(hint))
        args.putInt("type", type)
        dialogFragment?.arguments = args
        try {
            dialogFragment?.show(transaction, "sms_text_tag")
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    /**
     * Shown under the TEXT tag, which restoreState maps to EmailTextListener.
     */
    private fun showPlainTextInput(text: Int, hint: Int, c: TextDialog.TextDialogCallback) {
        dismissDialog()
        val transaction = requireActivity().supportFragmentManager.beginTransaction()
        dialogFragment = TextDialog.newInstance(c)
        val args = Bundle()
        args.putString("title", getString(text))
        args.putString("hint", getString(hint))
        dialogFragment?.arguments = args
        try {
            dialogFragment?.show(transaction, "TEXT")
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    private fun showNewAlertNameDialog() {
        showEmailTextInput(
            StringIds.new_alert_name,
            StringIds.name
        )
    }

    private fun showNewSmsAlertNameDialog() {
        showSmsTextInput(StringIds.new_alert_name, StringIds.name, 0)
    }

    private fun createEmailAlert(subtype: Int, data: String) {
        // fireOrder is the row count of the e-mail alert adapter at this moment. A default alert
        // is inserted first only when that count is 0.
        val fireOrder: Int = emailAdapter!!.count

        // Make sure Default notification is created, too:
        if (fireOrder == 0) {
            if (!AlertDatabase.DefaultAlerts.insertDefaultAlert(
                    requireActivity().applicationContext, activeProfileId, 0)
            ) {
                Logger.log(TAG, "Cannot create default alert -- Allowing user to create")
            }
        }
        // The order is never below 1. With an empty list, the default alert is inserted and the
        // new alert gets order 1; with 3 rows, it gets 3. The last argument is 0 here and 1 in
        // createSmsAlert, matching the messageType filters of the two loaders.
        val result =
            AlertDatabase.DefaultAlerts.insertAlert(requireActivity().applicationContext, activeProfileId,
                subtype, data, maxOf(fireOrder, 1), 0)
        if (result != null) {
            ToastHelper.showToast(
                activity, requireActivity().getString(
                    StringIds.alert_created
                ), Toast.LENGTH_SHORT
            )
        }
    }

    /**
     * A null smsAdapter counts as an empty list, so the default SMS alert is inserted first.
     */
    private fun createSmsAlert(subtype: Int, data: String) {
        val fireOrder = smsAdapter?.count ?: 0

        // Make sure Default notification is created, too:
        if (fireOrder == 0) {
            if (!AlertDatabase.DefaultAlerts.insertDefaultAlert(
                    requireActivity().applicationContext, activeProfileId, 1)
            ) {
                Logger.log(TAG, "Cannot create default alert -- Allowing user to create")
            }
        }
        val result = AlertDatabase.DefaultAlerts.insertAlert(requireActivity().applicationContext, activeProfileId,
            subtype, data, maxOf(fireOrder, 1), 1)
        if (result != null) {
            ToastHelper.showToast(
                activity, requireActivity().getString(
                    StringIds.alerts_created
                ), Toast.LENGTH_SHORT
            )
        }
    }

    /**
     * Used for the add, rename and copy dialogs; each passes its own tag so restoreState can find
     * it again. The text argument pre-fills the field, as the rename dialog does with the current
     * name.
     */
    private fun showProfileTextInput(
        tag: String,
        title: String,
        text: String,
        hint: String,
        c: TextDialog.TextDialogCallback
    ) {
        dismissDialog()
        val transaction = requireActivity().supportFragmentManager.beginTransaction()
        dialogFragment = TextDialog.newInstance(c)
        val args = Bundle()
        args.putString("title", title)
        args.putString("text", text)
        args.putString("hint", hint)
        dialogFragment?.arguments = args
        try {
            dialogFragment?.show(transaction, tag)
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    /**
     * The tag chooses which listener restoreState reattaches; title and type reach
     * AlertOptionsDialog through its arguments.
     */
    private fun showProfileOptions(
        tag: String,
        title: String,
        type: Int,
        listener: AlertOptionsDialog.Listener
    ) {
        dismissDialog()
        val transaction = requireActivity().supportFragmentManager.beginTransaction()
        dialogFragment = AlertOptionsDialog.newInstance(listener)
        val args = Bundle()
        args.putString("title", title)
        args.putInt("type", type)
        dialogFragment?.arguments = args
        try {
            dialogFragment?.show(transaction, tag)
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    /**
     * AccountDialogListener turns the chosen account into an e-mail alert using the saved
     * triggerType.
     */
    private fun showAccountDialog(listener: AccountListDialog.AccountListener) {
        dismissDialog()
        val transaction = requireActivity().supportFragmentManager.beginTransaction()
        dialogFragment = AccountListDialog.newInstance(listener)
        val args = Bundle()
        dialogFragment?.arguments = args
        try {
            dialogFragment?.show(transaction, "account_dialog_tag")
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    private fun showBulkAddOptions(listener: BulkAlertDialog.Listener) {
        dismissDialog()
        val transaction = requireActivity().supportFragmentManager.beginTransaction()
        dialogFragment = BulkAlertDialog.newInstance(listener)
        val args = Bundle()
        dialogFragment?.arguments = args
        try {
            dialogFragment?.show(transaction, "bulk_add_dialog_tag")
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    /**
     * The trigger choice comes back to TriggerDialogListener, which stores it in triggerType
     * before the next dialog.
     */
    private fun showTriggerDialog(b: SendOptionsDialog.Listener) {
        dismissDialog()
        val transaction = requireActivity().supportFragmentManager.beginTransaction()
        dialogFragment = SendOptionsDialog.newInstance(b)
        val args = Bundle()
        dialogFragment?.arguments = args
        try {
            dialogFragment?.show(transaction, "trigger_dialog_tag")
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    private fun showSmsTriggerDialog(b: SmsTriggerDialog.SmsTriggerListener) {
        dismissDialog()
        val transaction = requireActivity().supportFragmentManager.beginTransaction()
        dialogFragment = SmsTriggerDialog.newInstance(b)
        val args = Bundle()
        dialogFragment?.arguments = args
        try {
            dialogFragment?.show(transaction, "sms_trigger_dialog_tag")
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    /**
     * restartLoader is needed, not initLoader, because the selection arguments are fixed when a
     * loader is created and initLoader would keep the old profile's query. The profile loader is
     * left alone since its query has no profile filter.
     */
    private fun restartLoaders() {
        val manager = requireActivity().supportLoaderManager
        manager.restartLoader(EMAIL_LOADER_ID, null, this)
        if (AppConfig.smsEnabled) {
            manager.restartLoader(SMS_LOADER_ID, null, this)
        }
        manager.restartLoader(BATTERY_LOADER_ID, null, this)
        manager.restartLoader(DATA_LOADER_ID, null, this)
    }

    // Makes the first remaining profile the active one.
    private fun selectOtherProfile(deletedId: Int) {
        val cursor = profileAdapter!!.cursor
        // Moving to -1 makes the loop start at the first row. The cursor may still hold the
        // deleted row until the loader reloads, hence the skip: with ids 1, 4 and 7 and id 1
        // deleted, 4 becomes active.
        cursor.moveToPosition(-1)
        while (cursor.moveToNext()) {
            val id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"))
            if (id == deletedId) {
                continue
            }
            prefs!!.edit().putInt("active_profile_id", id).apply()
            profileAdapter!!.notifyDataSetChanged()
            break
        }
    }

    /**
     * Releases cursors the loader is about to close. For the profile loader with no adapter, the
     * id falls through the chain below to the error log.
     */
    override fun onLoaderReset(loader: Loader<Cursor>) {
        Log.i(TAG, "onLoadFinished(): reset")
        val loaderId = loader.id
        if (loaderId == PROFILE_LOADER_ID) {
            if (profileAdapter != null) {
                profileAdapter!!.swapCursor(null)
                return
            }
        }
        if (loaderId == EMAIL_LOADER_ID) {
            emailAdapter!!.swapCursor(null)
        } else if (loaderId == SMS_LOADER_ID) {
            smsAdapter!!.swapCursor(null)
        } else if (loaderId == BATTERY_LOADER_ID) {
            batteryCursor = null
        } else if (loaderId == DATA_LOADER_ID) {
            dataCursor = null
        } else {
            Log.e(TAG, "bad reset")
        }
    }

    /**
     * Each id maps to one content URI. The e-mail and SMS queries bind activeProfileId at creation
     * time and sort by fireOrder; an unknown id gives null, and the non-null assertion throws.
     */
    override fun onCreateLoader(id: Int, bundle: Bundle?): Loader<Cursor> {
        Log.i(TAG, "onCreateLoader: Loading")
        val loader: Loader<Cursor>?
        val activity = requireActivity()
        loader = when (id) {
            PROFILE_LOADER_ID -> {
                CursorLoader(
                    activity, AlertDatabase.profileTableUri, PROFILE_PROJECTION,
                    null, null, null
                )
            }
            EMAIL_LOADER_ID -> {
                Log.i(TAG, "onCreateLoader: Loading")
                CursorLoader(
                    activity, AlertDatabase.alertTableUri, null, "profile_id=? AND messageType=0", arrayOf("" + activeProfileId),
                    "fireOrder ASC"
                )
            }
            SMS_LOADER_ID -> {
                Log.i(TAG, "onCreateLoader: Loading")
                CursorLoader(
                    activity, AlertDatabase.alertTableUri, null,
                    "profile_id=? AND messageType=1", arrayOf("" + activeProfileId),
                    "fireOrder ASC"
                )
            }
            BATTERY_LOADER_ID -> {
                CursorLoader(
                    activity, AlertDatabase.batteryAlertTableUri, BATTERY_PROJECTION,
                    null, null, null
                )
            }
            DATA_LOADER_ID -> {
                CursorLoader(
                    activity, AlertDatabase.getDataAlertTableUri(), DATA_PROJECTION,
                    null, null, null
                )
            }
            else -> {
                null
            }
        }
        return loader!!
    }

    /**
     * Profile, e-mail and SMS cursors go to their adapters. Battery and data cursors are kept only
     * for their counts, and their rows are found by view id so the summary text can be updated in
     * place.
     */
    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor?) {
        Log.i(TAG, "onLoadFinished(): Finishing xx")
        Log.i(TAG, "onLoadFinished(): " + loader.id + " xx")
        Log.i(TAG, "onLoadFinished(): " + view?.id + " xx")
        val loaderId = loader.id
        val count: Int
        if (loaderId == PROFILE_LOADER_ID) {
            profileAdapter!!.swapCursor(cursor)
        } else if (loaderId == EMAIL_LOADER_ID) {
            emailAdapter!!.swapCursor(cursor)
        } else if (loaderId == SMS_LOADER_ID) {
            if (smsAdapter != null) {
                smsAdapter!!.swapCursor(cursor)
            }
        } else if (loaderId == DATA_LOADER_ID) {
            dataCursor = cursor
            val row = sectionAdapter.findView(ResourceIds.data_alerts)
            var summaryText: TextView? = null
            if (row != null) {
                summaryText = row.findViewById(ResourceIds.txt_preview)
            }
            if (summaryText != null && cursor != null) {
                count = cursor.count
                summaryText.text = dataAlertsSummary(count)
            }
        } else if (loaderId == BATTERY_LOADER_ID) {
            batteryCursor = cursor
            val row = sectionAdapter.findView(ResourceIds.battery_alerts)
            var summaryText: TextView? = null
            if (row != null) {
                summaryText = row.findViewById(ResourceIds.txt_preview)
            }
            if (summaryText != null && cursor != null) {
                count = cursor.count
                summaryText.text = batteryAlertsSummary(count)
            }
        } else {
            Log.w(TAG, "bad loader ID")
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // LIFECYCLE
    //
    ///////////////////////////////////////////////////////////////////////////
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The title set here covers the case where the options menu was created before the action
        // bar was available.
        val activity = requireActivity() as AppCompatActivity
        actionBar = activity.supportActionBar
        if (titleNeedsUpdate && actionBar != null) {
            actionBar!!.setTitle(StringIds.alerts)
            titleNeedsUpdate = false
        }
        buildPreferenceScreen()
        listView.setSelector(android.R.color.transparent)
        listView.setOnItemLongClickListener { parent, view, position, id ->
            onItemLongClick(
                parent,
                view,
                position,
                id
            )
        }
        // The adapter is set only after every section exists, and the loaders start last so their
        // callbacks find the adapters.
        listAdapter = sectionAdapter
        initLoaders()
    }

    /**
     * 49152 is the request code used by every contact-pick launch here. Only the contact id is
     * read; the follow-up dialog waits for onResume.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 49152 && data != null) {
            val contactUri = data.data
            readContactId(contactUri)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            // Restoring comes before savedState and prefs are set, so only the two saved fields
            // and the dialog listeners are handled here.
            restoreState(savedInstanceState)
        }
        savedState = savedInstanceState
        prefs = PreferenceHelper.getPreferences(activity)
        prefs?.registerOnSharedPreferenceChangeListener(prefListener)
        setHasOptionsMenu(true)
        profileAdapter = ProfileAdapter(activity)
        // Start profile at default profile.
        activeProfileId = prefs?.getInt("active_profile_id", 1) ?: 1
    }

    /**
     * If the action bar is not known yet, the title is deferred through titleNeedsUpdate.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(MenuIds.fragment_profile, menu)
        if (actionBar != null) {
            actionBar!!.setTitle(StringIds.alerts)
        } else {
            titleNeedsUpdate = true
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.i(TAG, "onCreateView()")
        return inflater.inflate(LayoutIds.fragment_profile, null, false)
    }

    /**
     * Unregisters the listener added in onCreate; prefs is assumed set, since onCreate always
     * assigns it.
     */
    override fun onDestroy() {
        dismissDialog()
        prefs!!.unregisterOnSharedPreferenceChangeListener(prefListener)
        super.onDestroy()
    }

    /**
     * Each menu item opens one dialog; Home finishes the hosting activity instead of popping a
     * back stack.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        val handled: Boolean
        if (id == android.R.id.home) {
            finishActivity()
            handled = true
        } else if (id == ResourceIds.menu_add) {
            showProfileOptionsDialog()
            handled = true
        } else if (id == ResourceIds.menu_rename) {
            showRenameProfileDialog()
            handled = true
        } else if (id == ResourceIds.menu_copy_profile) {
            showCopyProfileDialog()
            handled = true
        } else if (id == ResourceIds.menu_reorder) {
            showReorderDialog()
            handled = true
        } else if (id == ResourceIds.menu_bulk_add) {
            showBulkAddDialog()
            handled = true
        } else {
            handled = super.onOptionsItemSelected(item)
        }
        return handled
    }

    override fun onPause() {
        super.onPause()
        prefs!!.unregisterOnSharedPreferenceChangeListener(prefChangeHandler)
    }

    /**
     * The three codes match the requestPermissions calls in SenderEmailListener (129),
     * TriggerDialogListener (131) and SmsSenderTriggerListener (133).
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            129 ->
                onContactsPermissionResult(grantResults)
            131 ->
                onSmsPermissionResult(grantResults)
            133 ->
                onAlertPermissionResult(grantResults)
            else -> Logger.log(TAG, "Unknown case:$requestCode")
        }
    }

    /**
     * Dialogs are shown here, after the picker returns, instead of in onActivityResult.
     * emailContact picks which one, and pendingAlertId is reset so a later resume does not show it
     * again.
     */
    override fun onResume() {
        super.onResume()
        if (pendingAlertId > 0) {
            if (emailContact) {
                showEmailAddressDialog(pendingAlertId, m_emailAddressListener)
            } else {
                showContactPhoneDialog(pendingAlertId, m_contactPhoneListener)
            }
            pendingAlertId = -1
        }
        prefs!!.registerOnSharedPreferenceChangeListener(prefChangeHandler)
    }

    /**
     * Only triggerType and emailContact are kept; restoreState reads them back under the same
     * keys.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("mTrigger", triggerType)
        outState.putBoolean("mEmailContact", emailContact)
    }

    /**
     * Taps toggle selection while an action mode is open and act normally otherwise. Battery and
     * data rows ignore the mode, and an unknown accountId hits Assertions.fail.
     */
    override fun onListItemClick(listView: ListView, v: View, position: Int, id: Long) {
        val e: RowTag = v.tag as RowTag
        when (e.accountId) {
            ResourceIds.profile -> {
                if (actionMode == null) {
                    onProfileRowClicked(e)
                } else {
                    toggleProfileSelection(e)
                }
            }
            ResourceIds.email_alerts -> {
                if (actionMode == null) {
                    onEmailRowClicked(e)
                } else {
                    toggleEmailSelection(e)
                }
            }
            ResourceIds.sms_alerts -> {
                if (actionMode == null) {
                    editSmsAlert(e)
                } else {
                    toggleSmsSelection(e)
                }
            }
            ResourceIds.battery_alerts -> openBatterySettings()
            ResourceIds.data_alerts -> openDataSettings()
            else -> Assertions.fail()
        }
    }

    // use setUserVisibleHint() to show tool tip on first use
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            Log.i(TAG, "settings fragment visible")
            val activity = activity as BaseMainActivity?
            if (activity != null) {
                val showHints = activity.areHintsEnabled()
                // The hint is skipped when savedState exists, so it shows on a first creation and
                // not after a recreation.
                if (showHints && savedState == null) {
                    activity.showHintDialog(
                        getString(StringIds.profiles),
                        getString(StringIds.profiles_hint)
                    )
                }
            }
        }

        // Any change of visibility ends an open action mode, and onDestroyActionMode then clears
        // the selections.
        if (actionMode != null) {
            actionMode!!.finish()
            actionMode = null
        }
        Log.i(TAG, "settings fragment not visible")
    }

    /**
     * Reattaches listeners to dialog fragments that survived recreation, matching the tags used by
     * the show methods. When several are found, dialogFragment ends up as the last one checked.
     */
    private fun restoreState(savedInstanceState: Bundle) {
        emailContact = savedInstanceState.getBoolean("mEmailContact")
        triggerType = savedInstanceState.getInt("mTrigger")
        val manager = requireActivity().supportFragmentManager
        var fragment: Fragment?
        fragment = manager.findFragmentByTag("dialog_add")
        if (fragment != null) {
            (fragment as TextDialog).setCallback(newProfileListener)
            dialogFragment = fragment as DialogFragment?
        }
        fragment = manager.findFragmentByTag("dialog_profile")
        if (fragment != null) {
            (fragment as AlertOptionsDialog).assignListener(addProfileListener)
            dialogFragment = fragment as DialogFragment?
        }
        fragment = manager.findFragmentByTag("dialog_reorder")
        if (fragment != null) {
            (fragment as AlertOptionsDialog).assignListener(reorderListener)
            dialogFragment = fragment as DialogFragment?
        }
        fragment = manager.findFragmentByTag("dialog_rename")
        if (fragment != null) {
            (fragment as TextDialog).setCallback(renameProfileListener)
            dialogFragment = fragment as DialogFragment?
        }
        fragment = manager.findFragmentByTag("account_dialog_tag")
        if (fragment != null) {
            (fragment as AccountListDialog).attachListener(accountListener)
            dialogFragment = fragment as DialogFragment?
        }
        fragment = manager.findFragmentByTag("trigger_dialog_tag")
        if (fragment != null) {
            (fragment as SendOptionsDialog).setListener(m_triggerListener)
            dialogFragment = fragment as DialogFragment?
        }
        fragment = manager.findFragmentByTag("sender_dialog_tag")
        if (fragment != null) {
            (fragment as SenderDialog).setListener(m_senderEmailListener)
            dialogFragment = fragment as DialogFragment?
        }
        fragment = manager.findFragmentByTag("sms_trigger_dialog_tag")
        if (fragment != null) {
            (fragment as SmsTriggerDialog).setListener(m_smsSenderTriggerListener)
            dialogFragment = fragment as DialogFragment?
        }
        fragment = manager.findFragmentByTag("bulk_add_dialog_tag")
        if (fragment != null) {
            (fragment as BulkAlertDialog).setListener(m_bulkAddListener)
            dialogFragment = fragment as DialogFragment?
        }
        fragment = manager.findFragmentByTag("tag_phone_number")
        if (fragment != null) {
            (fragment as PhoneNumberDialog).setListener(m_contactPhoneListener)
            dialogFragment = fragment as DialogFragment?
        }
        fragment = manager.findFragmentByTag("TEXT")
        if (fragment != null) {
            (fragment as TextDialog).setCallback(m_textListener)
            dialogFragment = fragment as DialogFragment?
        }
        fragment = manager.findFragmentByTag("email_address_dialog_tag")
        if (fragment != null) {
            (fragment as EmailPickerDialog).setListener(m_emailAddressListener)
            dialogFragment = fragment as DialogFragment?
        }
        fragment = manager.findFragmentByTag("sms_text_tag")
        if (fragment != null) {
            (fragment as TextDialog).setCallback(m_smsTextListener)
            dialogFragment = fragment as DialogFragment?
        }
        fragment = manager.findFragmentByTag("sender_sms_dialog_tag")
        if (fragment != null) {
            (fragment as SenderDialog).setListener(m_senderPhoneListener)
            dialogFragment = fragment as DialogFragment?
        }
    }

    /**
     * The add row opens the SMS trigger dialog; other rows open AlertEditActivity with the same
     * four values that openAlertEditor sends.
     */
    private fun editSmsAlert(e: RowTag) {
        if (e.flags == 1) {
            showSmsTriggerDialog(m_smsSenderTriggerListener)
        } else {
            val cur = smsAdapter!!.cursor
            cur.moveToPosition(e.position)
            val id = cur.getInt(cur.getColumnIndexOrThrow("_id"))
            val profileId = cur.getInt(cur.getColumnIndexOrThrow("profile_id"))
            val subType = cur.getInt(cur.getColumnIndexOrThrow("type"))
            val msgType = cur.getInt(cur.getColumnIndexOrThrow("messageType"))
            val bundle = Bundle()
            bundle.putInt("alert_id", id)
            bundle.putInt("profile_id", profileId)
            bundle.putInt("is_default_alert", subType)
            bundle.putInt("alert_type", msgType)
            val activity = requireActivity()
            ToastHelper.openActivity(activity, AlertEditActivity::class.java, bundle)
        }
    }

    private fun showSmsTextInput(title: Int, hint: Int, type: Int) {
        showTypedTextInput(title, hint, type, m_smsTextListener)
    }

    private fun showEmailTextInput(title: Int, hint: Int) {
        showPlainTextInput(title, hint, m_textListener)
    }

    /**
     * The cursor must already be on the wanted row. The type column is sent under is_default_alert
     * and messageType under alert_type.
     */
    private fun openAlertEditor(cursor: Cursor) {
        val alertId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"))
        val profileId = cursor.getInt(cursor.getColumnIndexOrThrow("profile_id"))
        val subType = cursor.getInt(cursor.getColumnIndexOrThrow("type"))
        val msgType = cursor.getInt(cursor.getColumnIndexOrThrow("messageType"))
        val bundle = Bundle()
        bundle.putInt("alert_id", alertId)
        bundle.putInt("profile_id", profileId)
        bundle.putInt("is_default_alert", subType)
        bundle.putInt("alert_type", msgType)
        val activity = requireActivity()
        ToastHelper.openActivity(activity, AlertEditActivity::class.java, bundle)
    }

    /**
     * Only launches the picker when the permission is already held; emailContact is set true so
     * onResume follows with the e-mail address picker.
     */
    private fun requestContactsPermission() {
        val permissionResult = ContextCompat.checkSelfPermission(
            requireActivity(),
            Manifest.permission.READ_CONTACTS
        )
        if (permissionResult == PackageManager.PERMISSION_GRANTED) {
            val contactPickerIntent = Intent(
                Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI
            )
            emailContact = true
            startActivityForResult(contactPickerIntent, 49152)
        }
    }

    companion object {
        /**
         * Lives in the companion, so it is shared by every instance of this fragment and survives
         * recreation within the process.
         */
        private var pendingContactPick = false
        private val TAG = ProfileSettingsFragment::class.java.name
        /**
         * Loader ids come from class hash codes at runtime plus small offsets, so they stay fixed
         * within one process but are not constant numbers.
         */
        private val PROFILE_LOADER_ID = ProfileSettingsFragment::class.java.hashCode()
        private val EMAIL_LOADER_ID = ProfileSettingsFragment::class.java.hashCode() + 1
        private val SMS_LOADER_ID = ProfileSettingsFragment::class.java.hashCode() + 2
        private val BATTERY_LOADER_ID = SettingsFragment::class.java.hashCode() + 3
        private val DATA_LOADER_ID = SettingsFragment::class.java.hashCode() + 4

        private val PROFILE_PROJECTION = arrayOf(
            "_id",
            "name"
        )
        private val BATTERY_PROJECTION = arrayOf(
            "_id"
        )
        private val DATA_PROJECTION = arrayOf(
            "_id"
        )
        fun newInstance(): ProfileSettingsFragment {
            return ProfileSettingsFragment()
        }
    }

    /**
     * Shown for the bulk-add dialog, under the tag that restoreState maps back to this listener.
     */
    inner class BulkAddListener : BulkAlertDialog.Listener {
        override fun onCancelled(dialog: DialogFragment?) {
            dialog?.dismiss()
            dialogFragment = null
        }

        override fun onOptionSelected(dialog: DialogFragment?, option: Int) {
            // The import runs on a new thread so the contact queries stay off the UI thread, and
            // it always runs option 0. The dialog is dismissed without waiting for the thread.
            Thread {
                handleBulkAddOption(0)
            }.start()
            dialog?.dismiss()
            dialogFragment = null
        }
    }

    /**
     * Renames the active profile. An empty name shows a toast and leaves the dialog open;
     * otherwise the dialog closes even when the update does not change exactly one row.
     */
    private inner class RenameProfileListener : TextDialog.TextDialogCallback {
        override fun onCancel(d: DialogFragment?) {
            if (d != null) {
                try {
                    d.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            dialogFragment = null
        }

        override fun onConfirm(d: DialogFragment?, text: String?) {
            val resolver = Objects.requireNonNull(activity)!!.contentResolver
            if (!TextUtils.isEmpty(text)) {
                val values = ContentValues()
                values.put("name", text)
                val whereArgs = arrayOf(
                    "" + prefs!!.getInt(
                        "active_profile_id",
                        0
                    )
                )
                val result = resolver.update(
                    AlertDatabase.profileTableUri, values, "_id=?",
                    whereArgs
                )
                if (result != 1) {
                    Log.e(TAG, "update failed")
                }
                if (d != null) {
                    try {
                        d.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                dialogFragment = null
            } else {
                val strId = StringIds.enter_profile_name
                ToastHelper.showToast(activity, getString(strId), Toast.LENGTH_SHORT)
            }
        }
    }

    /**
     * Inserts a profile under the given name and gives it two default alerts, one with message
     * type 0 and one with 1. The new profile does not become active.
     */
    private inner class NewProfileListener : TextDialog.TextDialogCallback {
        override fun onCancel(d: DialogFragment?) {
            if (d != null) {
                try {
                    d.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            dialogFragment = null
        }

        override fun onConfirm(d: DialogFragment?, text: String?) {
            val resolver = Objects.requireNonNull(activity)!!.contentResolver
            if (!TextUtils.isEmpty(text)) {
                val item = ContentValues()
                item.put("name", text)
                val result = resolver.insert(AlertDatabase.profileTableUri, item)
                val profileId = result?.let {
                    it.lastPathSegment!!.toInt()
                } ?: -1
                AlertDatabase.DefaultAlerts.insertDefaultAlert(activity!!.applicationContext,
                    profileId, 0)
                AlertDatabase.DefaultAlerts.insertDefaultAlert(activity!!.applicationContext,
                    profileId, 1)
                if (d != null) {
                    try {
                        d.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                dialogFragment = null
            } else {
                val str_id = StringIds.enter_profile_name
                ToastHelper.showToast(activity, getString(str_id), Toast.LENGTH_SHORT)
            }
        }
    }

    /**
     * The chosen item is compared with section ids, and each leads to the matching add flow: new
     * profile, e-mail trigger or SMS trigger.
     */
    inner class ProfileOptionListener : AlertOptionsDialog.Listener {
        override fun onCancel(d: DialogFragment?) {
            d?.dismiss()
            dialogFragment = null
        }

        override fun onSelect(d: DialogFragment?, item: Int) {
            d?.dismiss()
            dialogFragment = null
            if (item == ResourceIds.profile) {
                showAddProfileDialog()
            } else if (item == ResourceIds.email_alerts) {
                showTriggerDialog(m_triggerListener)
            } else if (item == ResourceIds.sms_alerts) {
                showSmsTriggerDialog(m_smsSenderTriggerListener)
            }
        }
    }

    inner class ReorderListener : AlertOptionsDialog.Listener {
        private fun launchEmailReorder() {
            val cursor = emailAdapter!!.cursor
            // More than 2 rows are needed, so a list holding only the default alert and one other,
            // or fewer, shows the message dialog instead of AlertOrderActivity.
            if (cursor != null && cursor.count > 2) {
                val bundle = Bundle()
                bundle.putString("profile_id", "" + activeProfileId)
                bundle.putInt("message_type", 0)
                val activity = requireActivity()
                ToastHelper.openActivity(activity, AlertOrderActivity::class.java, bundle)
            } else {
                showMessageDialog(StringIds.reorder_alerts, StringIds.dialog_no_reorder_message)
            }
        }

        private fun launchSmsReorder() {
            val cursor = smsAdapter!!.cursor
            if (cursor != null && cursor.count > 2) {
                val bundle = Bundle()
                bundle.putString("profile_id", "" + activeProfileId)
                bundle.putInt("message_type", 1)
                val activity = requireActivity()
                ToastHelper.openActivity(activity, AlertOrderActivity::class.java, bundle)
            } else {
                showMessageDialog(StringIds.reorder_alerts, StringIds.dialog_no_reorder_message)
            }
        }

        override fun onCancel(d: DialogFragment?) {
            d?.dismiss()
            dialogFragment = null
        }

        override fun onSelect(d: DialogFragment?, item: Int) {
            d?.dismiss()
            dialogFragment = null
            if (item == ResourceIds.email_alerts) {
                launchEmailReorder()
            } else if (item == ResourceIds.sms_alerts) {
                launchSmsReorder()
            }
        }
    }

    /**
     * A confirmed text, even an empty one, becomes an e-mail alert with the saved triggerType as
     * subtype.
     */
    private inner class EmailTextListener : TextDialog.TextDialogCallback {
        override fun onCancel(d: DialogFragment?) {
            if (d != null) {
                try {
                    d.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            dialogFragment = null
        }

        override fun onConfirm(d: DialogFragment?, text: String?) {
            if (d != null) {
                try {
                    d.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            dialogFragment = null
            if (text != null) {
                createEmailAlert(triggerType, text)
            }
        }
    }

    /**
     * Unlike the rename and new-profile callbacks, this one closes the dialog even after an empty
     * name, so the user has to reopen it.
     */
    private inner class AddProfileListener : TextDialog.TextDialogCallback {
        override fun onCancel(d: DialogFragment?) {
            if (d != null) {
                try {
                    d.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            dialogFragment = null
        }

        override fun onConfirm(d: DialogFragment?, text: String?) {
            if (!TextUtils.isEmpty(text)) {
                if (text != null) {
                    createProfile(text)
                }
            } else {
                val strId = StringIds.enter_profile_name
                ToastHelper.showToast(activity, getString(strId), Toast.LENGTH_SHORT)
            }
            d?.dismiss()
            dialogFragment = null
        }
    }

    /**
     * Binds profile rows and keeps the delete selection. The Hashtable is used as a set of profile
     * ids; the stored value 1 is never read.
     */
    inner class ProfileAdapter(context: Context?) : CursorAdapter(context, null, 0) {
        private val checkedIds = Hashtable<Int, Int>()
        fun toggleSelection(id: Int) {
            if (!checkedIds.containsKey(id)) {
                checkedIds[id] = 1
            } else {
                checkedIds.remove(id)
            }
            notifyDataSetChanged()
        }

        fun getSelectedIds(): Hashtable<Int, Int> {
            return checkedIds
        }

        override fun bindView(row: View, context: Context, cursor: Cursor) {
            val index = cursor.getColumnIndexOrThrow(
                "_id"
            )
            val id: Int = cursor.getInt(index)
            // The active profile is read from preferences on every bind, so notifyDataSetChanged
            // after a preference write is enough to move the radio check.
            val currentId: Int = prefs!!.getInt("active_profile_id", 0)
            val isCurrent = currentId == id
            val radioButton: RadioButton = row.findViewById(ResourceIds.rbn)
            radioButton.isChecked = isCurrent
            radioButton.tag = id
            val textView: TextView = row.findViewById(ResourceIds.txt)
            val formatted = String.format(
                getString(StringIds.profile_x),
                cursor.getString(cursor.getColumnIndexOrThrow("name"))
            )
            textView.text = formatted
            val checked = checkedIds.containsKey(id)
            (row as ProfileRow).setChecked(checked)
            row.refreshDrawableState()
            // The position stored is the cursor row inside this adapter, which selectProfile and
            // toggleProfileSelection read back from the same adapter.
            val tag = RowTag()
            tag.position = cursor.position
            tag.flags = 0
            tag.accountId = ResourceIds.profile
            row.tag = tag
        }

        override fun newView(context: Context, arg1: Cursor, parent: ViewGroup): View {
            val inflater = context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            return inflater.inflate(LayoutIds.row_profile_layout, parent, false)
        }
    }

    /**
     * Refreshes the cached active id and restarts the alert loaders whenever active_profile_id
     * changes, however it was written.
     */
    private inner class PreferenceChangeListener : SharedPreferences.OnSharedPreferenceChangeListener {
        override fun onSharedPreferenceChanged(arg0: SharedPreferences, key: String?) {
            if (key == "active_profile_id") {
                activeProfileId = prefs!!.getInt("active_profile_id", 1)
                restartLoaders()
            }
        }
    }

    private inner class TriggerDialogListener : SendOptionsDialog.Listener {
        override fun onCancelled(dialog: DialogFragment?) {
            if (dialog != null) {
                try {
                    dialog.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            dialogFragment = null
        }

        /**
         * The option is stored first because the follow-up dialogs create the alert later with it
         * as subtype.
         */
        override fun onOptionSelected(dialog: DialogFragment?, option: Int) {
            triggerType = option
            when (option) {
                1 -> showAccountDialog(accountListener)
                2 -> showSenderEmailDialog(m_senderEmailListener)
                // Options 9 and 11 go straight to the name dialog if contacts can be read;
                // otherwise they request permission with code 131, and the name dialog follows
                // once it is granted.
                9, 11 -> {
                    val hasPermission = ContextCompat.checkSelfPermission(
                        activity!!,
                        Manifest.permission.READ_CONTACTS
                    )
                    if (hasPermission == PackageManager.PERMISSION_GRANTED) {
                        showNewAlertNameDialog()
                    } else {
                        requestPermissions(
                            arrayOf(Manifest.permission.READ_CONTACTS),
                            131
                        )
                    }
                }
                else -> {
                    val titleId: Int
                    val hintId: Int
                    // Options 0 and 10 use their title as hint too; an unlisted option gets 0 for
                    // both ids.
                    when (option) {
                        0 -> {
                            titleId = StringIds.email_domain
                            hintId = titleId
                        }
                        10 -> {
                            titleId = StringIds.email_body
                            hintId = titleId
                        }
                        3 -> {
                            titleId = StringIds.subject_keyword_or_phrase
                            hintId = StringIds.keyword_or_phrase
                        }
                        4 -> {
                            titleId = StringIds.recipient_email_address
                            hintId = StringIds.email_address
                        }
                        5, 6 -> {
                            titleId = StringIds.new_alert_name
                            hintId = StringIds.name
                        }
                        else -> {
                            titleId = 0
                            hintId = 0
                        }
                    }
                    showEmailTextInput(titleId, hintId)
                }
            }
            if (dialog != null) {
                try {
                    dialog.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            dialogFragment = null
        }
    }

    private inner class EmailAddressListener : EmailPickerDialog.Listener {
        override fun onCancel(dialog: DialogFragment?) {
            if (dialog != null) {
                try {
                    dialog.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            dialogFragment = null
        }

        override fun onEmailSelected(dialog: DialogFragment?, address: String?) {
            try {
                if (dialog != null) {
                    try {
                        dialog.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                dialogFragment = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // The alert is created only if this picker was opened through showEmailAddressDialog;
            // subtype 2 is the same value option 2 leads to in TriggerDialogListener. The flag is
            // cleared even when no address came back.
            if (pendingContactPick) {
                if (address != null) {
                    createEmailAlert(2, address)
                }
                pendingContactPick = false
            }
        }
    }

    private inner class ContactPhoneListener : PhoneNumberDialog.PhoneNumberListener {
        override fun onCancelled(dialog: DialogFragment?) {
            if (dialog != null) {
                try {
                    dialog.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            dialogFragment = null
        }

        override fun onPhoneNumberSelected(dialog: DialogFragment?, number: String?) {
            if (dialog != null) {
                try {
                    dialog.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            dialogFragment = null
            // Creates an SMS alert of subtype 7, the same value the SMS trigger dialog uses to
            // reach the sender phone dialog.
            if (pendingContactPick) {
                if (number != null) {
                    createSmsAlert(7, number)
                }
                pendingContactPick = false
            }
        }
    }

    private inner class SenderPhoneListener : SenderDialog.Listener {
        override fun onCancel(dialog: DialogFragment?) {
            if (dialog != null) {
                try {
                    dialog.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            dialogFragment = null
        }

        /**
         * Option 1 asks for the number as text with input type 2. Option 2 launches the contact
         * picker and sets emailContact false so onResume follows with the phone picker.
         */
        override fun onOptionSelected(dialog: DialogFragment?, option: Int) {
            if (dialog != null) {
                try {
                    dialog.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            dialogFragment = null
            when (option) {
                1 -> {
                    val strId = StringIds.sender_phone_number
                    showSmsTextInput(strId, strId, 2)
                }
                2 -> {
                    val intent = Intent(
                        Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI
                    )
                    emailContact = false
                    startActivityForResult(intent, 49152)
                }
            }
        }
    }

    private inner class SenderEmailListener : SenderDialog.Listener {
        override fun onCancel(dialog: DialogFragment?) {
            if (dialog != null) {
                try {
                    dialog.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            dialogFragment = null
        }

        override fun onOptionSelected(dialog: DialogFragment?, option: Int) {
            if (dialog != null) {
                try {
                    dialog.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            dialogFragment = null
            when (option) {
                1 -> {
                    val strId = StringIds.sender_email_address
                    showEmailTextInput(strId, strId)
                }
                // If the permission is held, requestContactsPermission opens the picker at once;
                // otherwise code 129 brings the flow back through onContactsPermissionResult.
                2 -> {
                    val hasPermission = ContextCompat.checkSelfPermission(
                        activity!!,
                        Manifest.permission.READ_CONTACTS
                    )
                    if (hasPermission == PackageManager.PERMISSION_GRANTED) {
                        requestContactsPermission()
                    } else {
                        requestPermissions(
                            arrayOf(Manifest.permission.READ_CONTACTS),
                            129
                        )
                    }
                }
            }
        }
    }

    private inner class AccountDialogListener : AccountListDialog.AccountListener {
        override fun onCancel(dlg: DialogFragment?) {
            if (dlg != null) {
                try {
                    dlg.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            dialogFragment = null
        }

        /**
         * A null account creates nothing, but the dialog is still closed.
         */
        override fun onAccountSelected(dlg: DialogFragment?, data: String?) {
            if (data != null) {
                createEmailAlert(triggerType, data)
            }
            if (dlg != null) {
                try {
                    dlg.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            dialogFragment = null
        }
    }

    private inner class SmsTextListener : TextDialog.TextDialogCallback {
        override fun onCancel(dlg: DialogFragment?) {
            if (dlg != null) {
                try {
                    dlg.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            dialogFragment = null
        }

        /**
         * The text becomes an SMS alert with the saved triggerType as subtype.
         */
        override fun onConfirm(dlg: DialogFragment?, text: String?) {
            if (dlg != null) {
                try {
                    dlg.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            dialogFragment = null
            if (text != null) {
                createSmsAlert(triggerType, text)
            }
        }
    }

    private inner class SmsSenderTriggerListener : SmsTriggerDialog.SmsTriggerListener {
        override fun onCancelled(dialog: DialogFragment?) {
            if (dialog != null) {
                try {
                    dialog.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            dialogFragment = null
        }

        override fun onSmsTriggerSelected(dialog: DialogFragment?, option: Int) {
            triggerType = option
            // Option 7 asks for the sender's number first, through the sender_sms_dialog_tag
            // dialog; SenderPhoneListener then picks typed entry or contact pick.
            if (option == 7) {
                showInputDialog(
                    "sender_sms_dialog_tag",
                    getString(StringIds.enter_sender_phone_number), m_senderPhoneListener
                )
            } else {
                val titleId: Int
                val hintId: Int
                if (option == 8) {
                    titleId = StringIds.message_text
                    hintId = titleId
                } else if (option == 9 || option == 11) {
                    val hasPermission = ContextCompat.checkSelfPermission(
                        activity!!,
                        Manifest.permission.READ_CONTACTS
                    )
                    // Without the permission, code 133 is requested and the method returns early
                    // after closing the dialog; onAlertPermissionResult opens the name dialog once
                    // it is granted.
                    if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(
                            arrayOf(Manifest.permission.READ_CONTACTS),
                            133
                        )
                        dialog?.dismiss()
                        dialogFragment = null
                        return
                    }
                    titleId = StringIds.new_alert_name
                    hintId = StringIds.name
                } else {
                    titleId = 0
                    hintId = 0
                }
                showSmsTextInput(titleId, hintId, 0)
            }
            if (dialog != null) {
                try {
                    dialog.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            dialogFragment = null
        }
    }

}
