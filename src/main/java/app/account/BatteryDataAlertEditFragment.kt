/*
 * Edits a single data alert, either loaded from the alert table by id or started from defaults,
 * and writes it back through the content resolver. All values live in one AlertState, which is
 * filled by the loader, by setDefaults or from the saved-instance bundle. buildUi then turns that
 * state into rows inside a ConcatAdapter. Row clicks are routed by view id to toggles or dialogs.
 * Dialog results arrive through the inner callback classes, and the chosen sound returns through
 * onActivityResult. Each of these paths updates the state and the matching row preview in place.
 * The save menu item persists the state and finishes the activity.
 */
package app.account

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.media.AudioManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.ListFragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import app.alerts.AlertDatabase
import app.backup.AppConfig
import app.backup.R
import app.backup.ViewFactory
import app.debug.Assertions
import app.dialog.BatteryLevelDialog
import app.dialog.DataAlertTypeDialog
import app.dialog.VolumeDialog
import app.prefs.PreferenceHelper
import app.ui.adapters.NotificationOptionsAdapter
import app.ui.adapters.OverrideVolumeAdapter
import app.adapter.ConcatAdapter
import app.util.ToastHelper
import com.pelvofen.mailapplib.activity.BatteryActivity
import com.pelvofen.mailapplib.activity.ChooseSoundActivity

/**
 * The lint suppression covers the transactions begun in the show*Dialog methods; they are handed
 * to DialogFragment.show, which commits them, instead of being committed here.
 */
@SuppressLint("CommitTransaction")
class BatteryDataAlertEditFragment : ListFragment(), LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Holds every header, row and sub-adapter of the screen; it becomes the list adapter only
     * after buildUi has filled it.
     */
    private val concatAdapter = ConcatAdapter()
    /**
     * The single source of values shown, saved to the bundle and written to the database; rows
     * only mirror it.
     */
    private val state = AlertState()
    /**
     * Assigned in onCreate; read for "audio_stream" whenever a volume label is built, so it must
     * be set before buildUi runs.
     */
    private var prefs: SharedPreferences? = null
    /**
     * Guards buildUi, because appending rows a second time would duplicate every entry in
     * concatAdapter.
     */
    private var uiBuilt = false
    /**
     * Remembers the last delivered cursor. Only the first delivery fills the state and builds
     * rows, so later loader results cannot overwrite edits in progress.
     */
    private var cursor: Cursor? = null
    /**
     * The most recently shown dialog; it is dismissed before another is shown and on destroy or
     * state save, and the callbacks reset it to null.
     */
    private var dialogFragment: DialogFragment? = null
    /**
     * The callbacks are created once per fragment so the same instances can be re-attached to
     * dialogs restored after recreation.
     */
    private val batteryLevelCallback = BatteryLevelCallback()
    private val volumeCallback = VolumeCallback()
    private val alertTypeCallback = AlertTypeCallback()
    /**
     * Created during buildUi; the toggle methods dereference it with !!, so they rely on the UI
     * having been built first.
     */
    private var settingsAdapter: NotificationOptionsAdapter? = null
    private var volumeAdapter: OverrideVolumeAdapter? = null

    /**
     * Adds the alert type row to the ui.
     */
    private fun addAlertTypeRow() {
        // The preview text is the display name for the current trigger type; AlertTypeCallback
        // rewrites it through R.id.txt_preview after a new type is picked.
        val row = ViewFactory.Rows.valueRow(
            requireActivity(), R.string.alert_type,
            AlertDatabase.DataAlerts.AlertTypeNames.nameFor(requireContext(), state.triggerType),
            R.string.hint_data_alert_type
        )
        // The id is what onListItemClick switches on and what concatAdapter.findRow looks up
        // later.
        row.id = R.id.alert_type
        concatAdapter.addRow(row, true)
    }

    /**
     * Adds the enabled row to the ui. Whether the alert is enabled or not
     */
    private fun addEnabledRow() {
        val row = ViewFactory.Rows.checkboxRow(
            requireActivity(), R.string.enabled, R.string.hint_data_alert_enabled
        )
        row.id = R.id.enabled
        // The checkbox starts from state.enabled; toggleEnabled later flips it in place.
        val chk = row.findViewById<CompoundButton>(R.id.chk)
        chk.isChecked = state.enabled
        concatAdapter.addRow(row, true)
    }

    /**
     * Adds a header and the override notifications row to the ui, followed by the notification
     * option rows.
     */
    private fun addOverrideNotificationsRow() {
        // This divider separates the override silent block from the override notifications block.
        concatAdapter.addHeader(ViewFactory.Rows.divider(requireActivity()))
        val overrideRow = ViewFactory.Rows.checkboxRow(
            requireActivity(), R.string.override_notifications, R.string.hint_override
        )
        overrideRow.id = R.id.override_notifications
        val overrideChk = overrideRow.findViewById<CompoundButton>(R.id.chk)
        overrideChk.isChecked = state.overrideNotifications
        concatAdapter.addRow(overrideRow, true)
        // Initial capacity 3 matches the three option flags handed in: system tray, popup and
        // accessory.
        settingsAdapter = NotificationOptionsAdapter(
            requireActivity(), ArrayList<Any>(3),
            state.systemTrayEnabled, state.popupEnabled, state.accessoryEnabled
        )
        // Called with false during the first build; toggleOverrideNotifications calls populate
        // again with true when the user flips the checkbox.
        settingsAdapter!!.populate(state.overrideNotifications, false)
        // Added after the override row so the option rows appear directly beneath it.
        concatAdapter.addAdapter(settingsAdapter)
    }

    /**
     * Adds the override silent row to the list. Whether the alert overrides silent mode or not.
     */
    private fun addOverrideSilentRow() {
        val inflater = requireActivity().layoutInflater
        // Inflated directly from R.layout.row_checkbox with no parent, unlike the ViewFactory
        // rows, so the hint view has to be made visible by hand.
        val con = inflater.inflate(R.layout.row_checkbox, null)
        con.id = R.id.override_silent
        val tv = con.findViewById<TextView>(R.id.txt)
        tv.setText(R.string.override_silent)
        val tvHint = con.findViewById<TextView>(R.id.txt_hint)
        tvHint.visibility = View.VISIBLE
        tvHint.setText(R.string.hint_override_silent)
        if (state.overrideSilent) {
            con.findViewById<View>(R.id.override_silent)
            val chk = con.findViewById<CompoundButton>(R.id.chk)
            chk.isChecked = true
        }
        // The volume adapter gets the same overrideSilent flag that toggleOverrideSilent later
        // passes, so its rows follow the checkbox.
        volumeAdapter = activity?.let { OverrideVolumeAdapter(it, ArrayList<Any>(1)) }
        volumeAdapter!!.setItems(state.overrideSilent, false)
        // Falls back to the notification stream when no stream preference is stored; for example,
        // the default volume 4 is labelled against STREAM_NOTIFICATION.
        val stream = prefs!!.getInt("audio_stream", AudioManager.STREAM_NOTIFICATION)
        volumeAdapter!!.setHintText(ViewFactory.volumeLabel(requireActivity(), stream, state.volume))
        concatAdapter.addRow(con, true)
        // The sub-adapter is appended after its checkbox row so the volume entry sits below
        // override silent.
        concatAdapter.addAdapter(volumeAdapter)
    }

    /**
     * Adds the sound row to the ui. The current sound assigned to the alert.
     */
    private fun addSoundRow() {
        // Built with the battery sound title; the next lines replace txt1 with the data alert
        // wording, while the sound name stays in the row.
        val row = ViewFactory.Rows.iconRow(
            requireActivity(), R.drawable.ic_list_alert,
            R.string.battery_alert_sound, state.soundName
        )
        row.id = R.id.sound
        val tv = row.findViewById<TextView>(R.id.txt1)
        tv.setText(R.string.data_alert_sound)
        concatAdapter.addRow(row, true)
    }

    /**
     * Adds the trigger level row to the ui, showing the usage at which the alert is triggered.
     */
    private fun addTriggerLevelRow() {
        val value: String
        // triggerType 1 shows the level as megabytes used, and any other type shows it as a
        // percentage of the plan. For example, level 20 with type 1 goes through format_mb_used.
        // With another type, "%" is passed as a second argument for the format string to place.
        value = if (state.triggerType == 1) {
            String.format(getString(R.string.format_mb_used), state.triggerLevel)
        } else {
            String.format(getString(R.string.format_percent_plan_used), state.triggerLevel, "%")
        }
        val row = ViewFactory.Rows.valueRow(
            requireActivity(), R.string.trigger_level,
            value, R.string.hint_data_alert_trigger_level
        )
        row.id = R.id.trigger_level
        concatAdapter.addRow(row, true)
    }

    /**
     * Load the contents from the current cursor into the alert state if it holds an entry.
     * @param c cursor
     */
    private fun loadFromCursor(c: Cursor?) {
        // A null or empty cursor leaves the state as it is: the AlertState initial values plus the
        // id taken from the arguments, not the setDefaults values.
        if (c == null || c.count == 0) {
        } else {
            // Only the first row is read; the loader query already restricts results to the one
            // _id.
            c.moveToFirst()
            // Integer flag columns count as true only when they equal 1; any other value reads as
            // false.
            state.enabled = c.getInt(c.getColumnIndex("enabled")) == 1
            state.id = c.getInt(c.getColumnIndex("_id"))
            state.triggerLevel = c.getInt(c.getColumnIndex("triggerLevel"))
            state.overrideSilent = c.getInt(c.getColumnIndex("overrideSilent")) == 1
            state.volume = c.getInt(c.getColumnIndex("overrideVolume"))
            state.soundType = c.getInt(c.getColumnIndex("soundType"))
            state.soundName = c.getString(c.getColumnIndex("displayName"))
            state.soundFile = c.getString(c.getColumnIndex("soundFile"))
            state.triggerType = c.getInt(c.getColumnIndex("triggerType"))
            state.vibrateId = c.getString(c.getColumnIndex("vibrateId"))
            state.vibrateOnSound = c.getInt(c.getColumnIndex("vibrateOnSound"))
            state.overrideNotifications = c.getInt(c.getColumnIndex("overrideNotifications")) == 1
            state.systemTrayEnabled = c.getInt(c.getColumnIndex("showSystemTray")) == 1
            state.popupEnabled = c.getInt(c.getColumnIndex("showPopup")) == 1
            state.accessoryEnabled = c.getInt(c.getColumnIndex("showAccessory")) == 1
        }
    }

    /**
     * Set the default state values for a new data alert.
     */
    private fun setDefaults() {
        // Keeps state.id untouched, so a new alert still has id -1 and saveAlert takes the insert
        // path.
        state.enabled = true
        state.triggerLevel = 20
        state.overrideSilent = false
        state.volume = 4
        state.soundType = 8
        state.soundName = AppConfig.defaultSoundName
        state.soundFile = AppConfig.defaultSoundPath
        // Type 1 means the default level 20 is shown with the megabytes-used wording.
        state.triggerType = 1
        state.vibrateId = "1"
        state.vibrateOnSound = 1
        state.overrideNotifications = false
        state.systemTrayEnabled = false
        state.popupEnabled = false
        state.accessoryEnabled = false
    }

    /**
     * Exceptions from dismiss are only printed. The reference itself is left set here and cleared
     * by the dialog callbacks.
     */
    private fun dismissDialog() {
        dialogFragment?.let {
                try {
                    it.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
        }
    }

    /**
     * Close the screen.
     */
    private fun closeScreen() {
        // Finishes without calling saveAlert, so unsaved edits are dropped.
        requireActivity().finish()
    }

    /**
     * Save the alert to the database, updating the existing entry or inserting a new one, then
     * close the screen.
     */
    private fun saveAlert() {
        val resolver = requireActivity().contentResolver
        val values = ContentValues()
        // Booleans are put as Boolean values, and loadFromCursor reads the stored columns back as
        // ints compared against 1.
        values.put("enabled", state.enabled)
        values.put("overrideSilent", state.overrideSilent)
        values.put("overrideVolume", state.volume)
        values.put("displayName", state.soundName)
        values.put("soundFile", state.soundFile)
        values.put("soundType", state.soundType)
        values.put("triggerLevel", state.triggerLevel)
        values.put("triggerType", state.triggerType)
        // triggered is written as 0 on every save, for inserts and updates alike.
        values.put("triggered", 0)
        values.put("vibrateId", state.vibrateId)
        values.put("vibrateOnSound", state.vibrateOnSound)
        values.put("overrideNotifications", state.overrideNotifications)
        values.put("showSystemTray", state.systemTrayEnabled)
        values.put("showPopup", state.popupEnabled)
        values.put("showAccessory", state.accessoryEnabled)
        // A non-negative id updates the matching row, for example id 5 becomes "_id=?" with "5",
        // and exactly one changed row counts as success. An id of -1 inserts a new row instead.
        if (state.id >= 0) {
            val n = resolver.update(
                AlertDatabase.getDataAlertTableUri(),
                values, "_id=?", arrayOf(state.id.toString())
            )
            if (n == 1) {
                Log.i(Companion.TAG, "handleSave(): Data alarm updated")
                ToastHelper.showToast(activity, getString(R.string.saved), Toast.LENGTH_SHORT)
            } else {
                Log.e(Companion.TAG, "handleSave(): Data alarm update failed: " + state.id)
                ToastHelper.showError(requireActivity())
            }
        } else {
            // A null uri from insert is treated as failure and shows the error toast.
            val uri = resolver.insert(AlertDatabase.getDataAlertTableUri(), values)
            if (uri != null) {
                Log.i(Companion.TAG, "handleSave(): Data alarm created")
                ToastHelper.showToast(activity, getString(R.string.saved), Toast.LENGTH_SHORT)
            } else {
                Log.e(Companion.TAG, "handleSave(): Data alarm create failed: ")
                ToastHelper.showError(requireActivity())
            }
        }
        // The activity is finished whether the write succeeded or not.
        requireActivity().finish()
    }

    /**
     * Restore entries from the bundle we passed during onSaveInstanceState
     * @param savedInstanceState bundle with entries.
     */
    private fun restoreState(savedInstanceState: Bundle) {
        // Keys mirror saveState. enabled was stored as an int, so it is compared with 1, and the
        // defaults apply only when a key is absent.
        state.enabled = savedInstanceState.getInt("mEnabled", 1) == 1
        state.id = savedInstanceState.getInt("mId", 0)
        state.triggerLevel = savedInstanceState.getInt("mTriggerLevel", 0)
        state.overrideSilent = savedInstanceState.getBoolean("mOverrideSilent", false)
        state.volume = savedInstanceState.getInt("mOverrideVolume", 0)
        state.soundType = savedInstanceState.getInt("mSoundType", 0)
        state.soundName = savedInstanceState.getString("mSoundDisplayName")
        state.soundFile = savedInstanceState.getString("mSoundPath")
        state.triggerType = savedInstanceState.getInt("mType")
        state.vibrateId = savedInstanceState.getString("mVibrateId")
        state.vibrateOnSound = savedInstanceState.getInt("mVibrateOnSound")
        state.overrideNotifications = savedInstanceState.getBoolean("mOverrideNotifications")
        state.systemTrayEnabled = savedInstanceState.getBoolean("mSystemTrayNotifications")
        state.popupEnabled = savedInstanceState.getBoolean("mPopupNotifications")
        state.accessoryEnabled = savedInstanceState.getBoolean("mAccessoryNotifications")
        // The volume dialog listener is re-attached here, while the trigger and alert type dialogs
        // are handled in restoreDialogCallbacks.
        val fm = requireActivity().supportFragmentManager
        val f = fm.findFragmentByTag("volume_tag")
        if (f != null) {
            dialogFragment = f as DialogFragment
            (dialogFragment as VolumeDialog).setListener(volumeCallback)
        }
    }

    /**
     * Toggles the state of the accessory checkbox.
     * @param view checkbox view.
     */
    private fun toggleAccessory(view: View) {
        // The new value is the negation of the current checkbox. It goes to settingsAdapter and
        // state, but this method does not set the checkbox itself.
        val checkBox = view.findViewById<CompoundButton>(R.id.chk)
        val newValue = !checkBox.isChecked
        settingsAdapter!!.setAccessoryEnabled(newValue)
        state.accessoryEnabled = newValue
    }

    /**
     * Shows alert type dialog.
     */
    private fun onAlertTypeClicked() {
        showAlertTypeDialog()
    }

    /**
     * Toggles the state of the enable checkbox.
     * @param view checkbox view.
     */
    private fun toggleEnabled(view: View) {
        // Reads the current check, inverts it and writes it back to both the checkbox and the
        // state.
        val chk = view.findViewById<CompoundButton>(R.id.chk)
        val enabled = !chk.isChecked
        chk.isChecked = enabled
        state.enabled = enabled
    }

    /**
     * Toggles the state of the override notifications checkbox.
     * @param row checkbox view.
     */
    private fun toggleOverrideNotifications(row: View) {
        val chk = row.findViewById<CompoundButton>(R.id.chk)
        val enabled = !chk.isChecked
        chk.isChecked = enabled
        // The adapter gets the new flag so the option rows reflect whether overriding is on; the
        // true argument marks a user change.
        settingsAdapter!!.populate(enabled, true)
        state.overrideNotifications = enabled
    }

    /**
     * Toggles the state of the override silent checkbox.
     */
    private fun toggleOverrideSilent() {
        // Looks the row up through concatAdapter, not from the clicked view. A missing row or
        // checkbox is treated as unchecked, so the flag becomes true.
        val row = concatAdapter.findRow(R.id.override_silent)
        val chk: CompoundButton? = row?.findViewById(R.id.chk)
        val enabled = !(chk != null && chk.isChecked)
        state.overrideSilent = enabled
        volumeAdapter!!.setItems(enabled, true)
        if (chk != null) {
            chk.isChecked = state.overrideSilent
        }
    }

    /**
     * Shows volume dialog.
     */
    private fun onVolumeClicked() {
        // The dialog opens at the currently stored volume.
        showVolumeDialog(state.volume, volumeCallback)
    }

    /**
     * Toggles the state of the popup notification checkbox.
     * @param contentView checkbox view.
     */
    private fun togglePopup(contentView: View) {
        // While AppConfig.isLocked is set, the popup flag cannot change: only a toast is shown and
        // neither state nor adapter is touched.
        if (AppConfig.isLocked) {
            ToastHelper.showToast(
                getActivity(),
                getString(R.string.cannot_change),
                Toast.LENGTH_SHORT
            )
            return
        }
        val chk = contentView.findViewById<CompoundButton>(R.id.chk)
        val enabled = !chk.isChecked
        settingsAdapter!!.setPopupEnabled(enabled)
        state.popupEnabled = enabled
    }

    /**
     * Opens the choose sound activity from which the current sound for the alarm can be changed.
     */
    private fun chooseSound() {
        val extras = Bundle()
        // Passes the current sound, volume and vibrate settings; the same keys are read back from
        // the result in onActivityResult.
        extras.putString("id", "")
        extras.putInt("alert_type", 3)
        extras.putString("name", state.soundName)
        extras.putInt("type", state.soundType)
        extras.putString("path", state.soundFile)
        extras.putBoolean("override_silent", state.overrideSilent)
        extras.putInt("override_volume", state.volume)
        extras.putBoolean("offer_override_silent", true)
        extras.putString("vibrate_id", state.vibrateId)
        extras.putInt("vibrate_on_sound", state.vibrateOnSound)
        val intent = Intent()
        intent.component = ComponentName(requireActivity(), ChooseSoundActivity::class.java)
        intent.putExtras(extras)
        // Request code 2 is the only code onActivityResult handles; any other is logged as
        // unrecognised.
        startActivityForResult(intent, 2)
    }

    /**
     * Toggles the state of the system tray notification checkbox.
     * @param contentView checkbox view.
     */
    private fun toggleSystemTray(contentView: View) {
        val chk = contentView.findViewById<CompoundButton>(R.id.chk)
        val enabled = !chk.isChecked
        settingsAdapter!!.setSystemTrayEnabled(enabled)
        state.systemTrayEnabled = enabled
    }

    /**
     * Displays the trigger level dialog.
     */
    private fun onTriggerLevelClicked() {
        showTriggerDialog()
    }

    /**
     * Set the call back and listeners on any dialog which have been restored and are showing as the
     * device has been rotated etc.
     */
    private fun restoreDialogCallbacks() {
        // Re-attaches listeners to dialogs the FragmentManager recreated, found by the tags used
        // in the show methods. If both are present, dialogFragment ends up pointing at the alert
        // type dialog.
        val fm = requireActivity().supportFragmentManager
        var f: Fragment? = fm.findFragmentByTag("dataDialog")
        if (f != null) {
            dialogFragment = f as DialogFragment
            (dialogFragment as BatteryLevelDialog?)!!.setListener(batteryLevelCallback)
        }
        f = fm.findFragmentByTag("dataAlertType")
        if (f != null) {
            dialogFragment = f as DialogFragment
            (dialogFragment as DataAlertTypeDialog?)!!.setListener(alertTypeCallback)
        }
    }

    /**
     * Saves the ui state to the passed in bundle.
     * @param outState bundle to store state in.
     */
    private fun saveState(outState: Bundle) {
        // enabled is stored as 1 or 0, and every other key matches what restoreState reads.
        outState.putInt("mEnabled", if (state.enabled) 1 else 0)
        outState.putInt("mId", state.id)
        outState.putInt("mTriggerLevel", state.triggerLevel)
        outState.putBoolean("mOverrideSilent", state.overrideSilent)
        outState.putInt("mOverrideVolume", state.volume)
        outState.putInt("mSoundType", state.soundType)
        outState.putString("mSoundDisplayName", state.soundName)
        outState.putString("mSoundPath", state.soundFile)
        outState.putInt("mType", state.triggerType)
        outState.putString("mVibrateId", state.vibrateId)
        outState.putInt("mVibrateOnSound", state.vibrateOnSound)
        outState.putBoolean("mOverrideNotifications", state.overrideNotifications)
        outState.putBoolean("mSystemTrayNotifications", state.systemTrayEnabled)
        outState.putBoolean("mPopupNotifications", state.popupEnabled)
        outState.putBoolean("mAccessoryNotifications", state.accessoryEnabled)
    }

    /**
     * Shows the alert type dialog
     */
    private fun showAlertTypeDialog() {
        // Any open dialog is closed first, so at most one tracked dialog is showing.
        dismissDialog()
        val ft = requireActivity().supportFragmentManager.beginTransaction()
        dialogFragment = DataAlertTypeDialog.newInstance(alertTypeCallback)
        try {
            val args = Bundle()
            args.putInt("level", state.triggerLevel)
            dialogFragment?.arguments = args
            // The tag "dataAlertType" is what restoreDialogCallbacks searches for after
            // recreation.
            dialogFragment?.show(ft, "dataAlertType")
        } catch (e: Exception) {
            Log.e(Companion.TAG, e.toString())
        }
    }

    /**
     * Shows the trigger dialog
     */
    private fun showTriggerDialog() {
        dismissDialog()
        val ft = requireActivity().supportFragmentManager.beginTransaction()
        dialogFragment = BatteryLevelDialog.newInstance(batteryLevelCallback)
        try {
            val args = Bundle()
            args.putInt("level", state.triggerLevel)
            // Type 1 opens the dialog with the megabytes title. Any other type also sets "percent"
            // and uses the percent-of-plan title, matching the wording in addTriggerLevelRow.
            if (state.triggerType == 1) {
                args.putString("title", getString(R.string.trigger_mb_used))
            } else {
                args.putBoolean("percent", true)
                args.putString("title", getString(R.string.trigger_percent_plan_used))
            }
            args.putString("hint", getString(R.string.dialog_hint_data_level))
            dialogFragment?.arguments = args
            // Shown under "dataDialog", the tag restoreDialogCallbacks uses to re-attach
            // batteryLevelCallback.
            dialogFragment?.show(ft, "dataDialog")
        } catch (e: Exception) {
            Log.e(Companion.TAG, e.toString())
        }
    }

    /**
     * Shows a dialog allowing the volume selected for a specific sound to be changed.
     * @param vol initial volume to set the play back to.
     * @param volListener listener called when volume changed.
     */
    private fun showVolumeDialog(vol: Int, volListener: VolumeDialog.VolumeListener) {
        dismissDialog()
        val ft = requireActivity().supportFragmentManager.beginTransaction()
        dialogFragment = VolumeDialog.newInstance(volListener)
        try {
            val args = Bundle()
            args.putInt("volume", vol)
            dialogFragment?.arguments = args
            // Shown under "volume_tag", the tag restoreState searches for.
            dialogFragment?.show(ft, "volume_tag")
        } catch (e: Exception) {
            Log.e(Companion.TAG, e.toString())
        }
    }

    /**
     * Rows are added in a fixed order: enabled, divider, sound, alert type, trigger level,
     * divider, override silent with its volume adapter, then override notifications with its own
     * divider and options, and a closing divider. The order is the on-screen order.
     */
    private fun buildUi() {
        if (!uiBuilt) {
            addEnabledRow()
            concatAdapter.addHeader(ViewFactory.Rows.divider(requireActivity()))
            addSoundRow()
            addAlertTypeRow()
            addTriggerLevelRow()
            concatAdapter.addHeader(ViewFactory.Rows.divider(requireActivity()))
            addOverrideSilentRow()
            addOverrideNotificationsRow()
            concatAdapter.addHeader(ViewFactory.Rows.divider(requireActivity()))
            uiBuilt = true
        } else {
            Log.e(Companion.TAG, "build(): Cannot build UI twice")
        }
    }

    /**
     * Changing the type also refreshes the trigger level preview, because its wording depends on
     * the type. The level number is kept, so switching to type 1 with level 20 shows 20 with the
     * megabytes wording.
     */
    private inner class AlertTypeCallback : DataAlertTypeDialog.Listener {
        override fun onSelect(dialog: DialogFragment?, which: Int) {
            state.triggerType = which
            val row = concatAdapter.findRow(R.id.alert_type)
            val hintTextView: TextView? =
                row?.findViewById(R.id.txt_preview)
            hintTextView?.text =
                AlertDatabase.DataAlerts.AlertTypeNames.nameFor(requireContext(), which)
            val levelRow = concatAdapter.findRow(R.id.trigger_level)
            val levelPreview: TextView? =
                levelRow?.findViewById(R.id.txt_preview)
            val value: String
            value = if (state.triggerType == 1) {
                String.format(getString(R.string.format_mb_used), state.triggerLevel)
            } else {
                String.format(getString(R.string.format_percent_plan_used), state.triggerLevel, "%")
            }
            if (levelPreview != null) levelPreview.text = value
            // The dialog is dismissed and the reference cleared, so a later dismissDialog does not
            // touch it again.
            dialog?.dismiss()
            dialogFragment = null
        }

        override fun onCancel(dialog: DialogFragment?) {
            dialog?.dismiss()
            dialogFragment = null
        }
    }

    /**
     * Receives the level chosen in the trigger dialog.
     */
    private inner class BatteryLevelCallback : BatteryLevelDialog.LevelListener {
        override fun onCancelled(dialog: DialogFragment?) {
            try {
                dialog?.dismiss()
                dialogFragment = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
            Log.i(TAG, "BatteryLevelDialogCallback(): cancelled")
        }

        override fun onLevelSet(dialog: DialogFragment?, level: Int) {
            Log.i(TAG, "BatteryLevelDialogCallback(): battery level set to: $level")
            // Only the level changes; the preview is reformatted with the same type-dependent
            // wording used when the row was built.
            state.triggerLevel = level
            val row = concatAdapter.findRow(R.id.trigger_level)
            val levelPreview: TextView? =
                row?.findViewById(R.id.txt_preview)
            val value: String
            value = if (state.triggerType == 1) {
                String.format(getString(R.string.format_mb_used), state.triggerLevel)
            } else {
                String.format(getString(R.string.format_percent_plan_used), state.triggerLevel, "%")
            }
            if (levelPreview != null) levelPreview.text = value
            try {
                dialog?.dismiss()
                dialogFragment = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
            Log.i(TAG, "BatteryLevelDialogCallback(): cancelled")
        }
    }

    /**
     * Holds the values which make up the data alert being edited.
     */
    private inner class AlertState {
        var enabled = true
        var id = -1
        var overrideSilent = false
        var soundType = 0
        var accessoryEnabled = false
        var soundFile: String? = null
        var soundName: String? = null
        var systemTrayEnabled = false
        var popupEnabled = false
        var volume = 0
        var triggerType = 0
        var triggerLevel = 0
        var vibrateId: String? = null
        var vibrateOnSound = 0
        var overrideNotifications = false
    }

    /**
     * Receives the outcome of the volume dialog.
     */
    private inner class VolumeCallback : VolumeDialog.VolumeListener {
        override fun onCancelled(dialog: DialogFragment?) {
            dialog?.dismiss()
            dialogFragment = null
        }

        override fun onVolumeConfirmed(dialog: DialogFragment?, volume: Int) {
            // Stores the volume and rebuilds the hint label with the stream from preferences, as
            // addOverrideSilentRow does.
            state.volume = volume
            val audioStream = prefs!!.getInt("audio_stream", AudioManager.STREAM_NOTIFICATION)
            volumeAdapter!!.setHintText(ViewFactory.volumeLabel(activity!!, audioStream, volume))
            dialog?.dismiss()
            dialogFragment = null
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Assumes the host is an AppCompatActivity with an action bar; both the cast and the !!
        // fail otherwise.
        val actionBar = (requireActivity() as AppCompatActivity).supportActionBar
        actionBar!!.setTitle(R.string.edit_data_alert)
        listView.setSelector(android.R.color.transparent)
        // The divider header is added as not selectable, so it never reaches onListItemClick.
        listView.addHeaderView(ViewFactory.Rows.divider(requireActivity()), null, false)
        // There are three start paths: a stored id starts the loader, and the UI is built in
        // onLoadFinished; an id of -1 gets defaults and an immediate build; a saved bundle
        // restores the state and builds right away.
        if (savedInstanceState == null) {
            if (state.id != -1) {
                val loaderManager = requireActivity().supportLoaderManager
                loaderManager.initLoader(
                    LOADER_ID, null, this)
            } else {
                setDefaults()
                buildUi()
                listAdapter = concatAdapter
            }
        } else {
            // Dialog listeners are re-attached before the state is read back, and the volume
            // dialog is re-attached inside restoreState.
            restoreDialogCallbacks()
            restoreState(savedInstanceState)
            buildUi()
            listAdapter = concatAdapter
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 2) {
            // A missing result intent leaves the sound settings as they were.
            if (data == null) {
                Log.e(Companion.TAG, "data null")
                return
            }
            state.overrideSilent = data.getBooleanExtra("override_silent", false)
            state.volume = data.getIntExtra("override_volume", 0)
            // A missing type becomes -1 and a missing vibrate_on_sound becomes 1.
            state.soundType = data.getIntExtra("type", -1)
            state.soundName = data.getStringExtra("name")
            state.soundFile = data.getStringExtra("path")
            state.vibrateId = data.getStringExtra("vibrate_id")
            state.vibrateOnSound =
                data.getIntExtra("vibrate_on_sound", 1)
            // The sound row icon is chosen from the returned sound type together with the override
            // silent flag, then the row's second line shows the new sound name.
            val icon = AlertDatabase.AlertFlags.alertIconForFlags(state.soundType, state.overrideSilent)
            val row = concatAdapter.findRow(R.id.sound)
            val imageView: ImageView? =
                row?.findViewById(R.id.img_icon)
            imageView?.setImageResource(icon)
            val txt2: TextView? =
                row?.findViewById(R.id.txt2)
            txt2?.text = state.soundName
        } else {
            Log.w(Companion.TAG, "Unrecognised request code: $requestCode")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before buildUi, which reads the preferences through prefs!!.
        prefs = PreferenceHelper.preferencesFor(activity)
        val args = arguments
        if (args != null) {
            // Bundle.getInt returns 0 when "id" is absent, so arguments without an id take the
            // loader path with id 0. Null arguments keep -1.
            state.id = args.getInt("id")
        }
        // Needed for onCreateOptionsMenu to be called, which supplies the save item.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inf: MenuInflater) {
        inf.inflate(R.menu.fragment_battery_edit, menu)
    }

    /**
     * Create the instance of the screen.
     * @param inflater Inflater we are to use for this view.
     * @param container View group we are attached to.
     * @param savedInstanceState State we might need to recreate.
     * @return Content view we have inflated for this screen context
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.i(Companion.TAG, "onCreateView()")
        // Inflated without a parent; the ListFragment finds its list inside this layout.
        return inflater.inflate(R.layout.list, null)
    }

    override fun onDestroy() {
        // Closes any tracked dialog so it does not outlive the fragment.
        dismissDialog()
        super.onDestroy()
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor) {
        Log.i(Companion.TAG, "onCreateLoader")
        // Only the first delivery fills the state and builds the UI; later deliveries just replace
        // the stored cursor.
        if (this.cursor == null) {
            loadFromCursor(cursor)
            buildUi()
            listAdapter = concatAdapter
        }
        this.cursor = cursor
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        Log.d(Companion.TAG, "onLoaderReset")
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        Log.i(Companion.TAG, "onCreateLoader")
        // Queries every column of the one row whose _id equals state.id, as loadFromCursor
        // expects.
        return CursorLoader(
            requireActivity(),
            AlertDatabase.getDataAlertTableUri(),
            null,
            "_id=?",
            arrayOf(state.id.toString()),
            null
        )
    }

    /**
     * Allow home button to close screen, store data and close the screen.
     * @param item Menu item tapped
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Home closes the screen without saving; only the save item writes to the database.
        if (id == android.R.id.home) {
            closeScreen()
            return true
        }
        if (id == R.id.menu_save) {
            saveAlert()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Left empty, so the menu is not changed before it is shown.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Open dialogs are dismissed before the state bundle is written.
        dismissDialog()
        saveState(outState)
        super.onSaveInstanceState(outState)
    }

    /**
     * Handle click on the row. Delegate to appropriate method.
     * @param l List that fired the event.
     * @param view Item list item clicked.
     * @param position position of the item which was clicked.
     * @param id row id of the row which was clicked.
     */
    override fun onListItemClick(l: ListView, view: View, position: Int, id: Long) {
        super.onListItemClick(l, view, position, id)
        // Row ids come from the add*Row methods; override_volume, system_tray_notifications,
        // popup_notifications and accessory come from the two sub-adapters. Any other id goes to
        // Assertions.fail.
        when (view.id) {
            R.id.alert_type -> {
                onAlertTypeClicked()
            }
            R.id.enabled -> {
                toggleEnabled(view)
            }
            R.id.override_silent -> {
                toggleOverrideSilent()
            }
            R.id.override_volume -> {
                onVolumeClicked()
            }
            R.id.sound -> {
                chooseSound()
            }
            R.id.trigger_level -> {
                onTriggerLevelClicked()
            }
            R.id.override_notifications -> {
                toggleOverrideNotifications(view)
            }
            R.id.system_tray_notifications -> {
                toggleSystemTray(view)
            }
            R.id.popup_notifications -> {
                togglePopup(view)
            }
            R.id.accessory -> {
                toggleAccessory(view)
            }
            else -> {
                Assertions.fail()
            }
        }
    }

    companion object {
        /**
         * TAG is taken from the BatteryActivity class name, so log entries appear under that name.
         */
        private val TAG = BatteryActivity::class.java.name
        /**
         * The loader id comes from the class object's hash code, which stays the same for the life
         * of the process.
         */
        private val LOADER_ID = BatteryDataAlertEditFragment::class.java.hashCode()
    }
}
