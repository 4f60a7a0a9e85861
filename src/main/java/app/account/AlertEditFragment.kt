/*
 * Loads one alert row into a ContentValues through a CursorLoader and builds a list of rows from
 * it. Clicks and dialog callbacks change only that ContentValues and the row previews, until the
 * save item writes the EDITED_COLUMNS back in one update. Trigger and schedule rows are handled
 * differently: they arrive from their own loaders into two CursorAdapters, and each dialog result
 * is written to its table at once, with newTriggerType and editedRowId saying which row a pending
 * dialog is for. Sound and vibration come back from chooser activities through onActivityResult.
 * The ContentValues, the pending state and the dialog listeners survive recreation.
 */
package app.account

import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.database.DatabaseUtils
import android.media.AudioManager
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.CursorAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.ListFragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import app.adapter.ConcatAdapter
import app.alerts.AlertDatabase
import app.alerts.DaysFormatter
import app.backup.AppConfig
import app.backup.LayoutIds
import app.backup.MenuIds
import app.backup.OptionLabels
import app.backup.R
import app.backup.ResourceIds
import app.backup.StringIds
import app.backup.ViewFactory
import app.backup.ViewIds
import app.debug.Assertions
import app.dialog.AccountListDialog
import app.dialog.AlertStateDialog
import app.dialog.RepeatCountDialog
import app.dialog.RepeatIntervalDialog
import app.dialog.SendOptionsDialog
import app.dialog.SmsTriggerDialog
import app.dialog.TextDialog
import app.dialog.TimeRangeDialog
import app.dialog.VolumeDialog
import app.prefs.PreferenceHelper
import app.ui.adapters.NotificationOptionsAdapter
import app.ui.adapters.OverrideVolumeAdapter
import app.util.ToastHelper
import com.pelvofen.mailapplib.activity.AlertEditActivity
import com.pelvofen.mailapplib.activity.ChooseSoundActivity
import com.pelvofen.mailapplib.activity.ChooseVibrationActivity
import java.util.Locale

/**
 * Editor of one e-mail or SMS alert of a profile (a row of the alert table), the counterpart of
 * BatteryAlarmEditFragment for the alert table. Arguments: alert_id, profile_id, is_default_alert
 * (the alert's type column, 1 for the profile's default alert) and alert_type (its messageType, 0
 * e-mail or 1 SMS).
 *
 * The alert's own columns are edited in [alert] and written by the save menu item; its triggers
 * (not for the default alert, which has none) and schedules are rows of their own tables, written
 * as soon as they are added, changed or removed (long press).
 */
class AlertEditFragment : ListFragment(), LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Holds every row in screen order; rows are found again by their view id.
     */
    private val adapter = ConcatAdapter()
    /**
     * The alert row's columns by name, filled from the cursor once and then edited in place.
     * onSaveInstanceState keeps it as a Parcelable.
     */
    private var alert = ContentValues()
    /**
     * Used as the selection argument of all three loaders and as the alert id of new schedules and
     * triggers.
     */
    private var alertId = -1
    /**
     * The default alert gets no name row, no trigger rows and no trigger loader.
     */
    private var isDefaultAlert = false
    /**
     * Selects the SMS or the mail trigger dialog, and whether the move-to-spam row is shown.
     */
    private var messageType = 0
    private var built = false
    /**
     * Set in onCreate and read by volumeLabel for the audio stream.
     */
    private var preferences: SharedPreferences? = null
    /**
     * All dialogs go through this object's show, close, current and restore, under the tags in
     * DIALOG_TAGS.
     */
    private val dialogs = TrackedDialog(this, TAG)
    /**
     * Each of these adapters is created in buildUi and stays null before it, which is why the
     * loader callbacks use ?.
     */
    private var settingsAdapter: NotificationOptionsAdapter? = null
    private var volumeAdapter: OverrideVolumeAdapter? = null
    private var triggerAdapter: TriggerAdapter? = null
    private var scheduleAdapter: ScheduleAdapter? = null

    /** Trigger type chosen in the trigger dialog, waiting for its value. */
    private var newTriggerType = -1
    /** _id of the trigger or schedule row being edited, -1 when a new one is being added. */
    private var editedRowId = -1L

    /**
     * Every listener is a field so that restoreDialogCallbacks can hand the same instance to a
     * dialog restored after recreation.
     */
    private val stateListener = StateListener()
    private val repeatCountListener = RepeatCountListener()
    private val repeatIntervalListener = RepeatIntervalListener()
    private val volumeListener = VolumeListener()
    private val overrideVolumeListener = OverrideVolumeListener()
    private val textListener = TextListener()
    private val triggerListener = TriggerListener()
    private val smsTriggerListener = SmsTriggerListener()
    private val accountListener = AccountListener()
    private val scheduleListener = ScheduleListener()

    /**
     * A missing or null column reads as 0, so, for example, an empty alert row shows the disabled
     * state.
     */
    private fun int(column: String): Int = alert.getAsInteger(column) ?: 0

    /**
     * Only exactly 1 counts as set; 0, a missing column or any other number is unset.
     */
    private fun flag(column: String): Boolean = int(column) == 1

    /**
     * Booleans are stored as the integers 1 and 0, which flag reads back.
     */
    private fun setFlag(column: String, on: Boolean) = alert.put(column, if (on) 1 else 0)

    // ---- rows ----

    private fun addCheckboxRow(id: Int, title: Int, hint: Int, column: String) =
        SettingsRows.addCheckboxRow(requireActivity(), adapter, id, title, hint, flag(column))

    /**
     * Rows added with this helper get the field id as their view id, which the click dispatch
     * uses.
     */
    private fun addValueRow(id: Int, title: Int, value: String, hint: Int) =
        SettingsRows.addValueRow(requireActivity(), adapter, id, title, value, hint)

    /** Sets the preview line of a value row. */
    private fun showValue(id: Int, value: String?) = SettingsRows.showValue(adapter, id, value)

    /**
     * The sound row's icon depends on the sound type and on overrideSilent; updateSoundIcon
     * redraws it when either changes.
     */
    private fun addSoundRows() {
        val icon = AlertDatabase.AlertFlags.alertIconForFlags(int("soundType"), flag("overrideSilent"))
        val row = ViewFactory.Rows.iconRow(requireActivity(), icon, StringIds.sound, alert.getAsString("displayName"))
        row.id = ResourceIds.sound
        adapter.addRow(row, true)
        addValueRow(ResourceIds.vibrate, StringIds.vibration, vibrationLabel(), StringIds.hint_vibration)
        // The volume column uses -1 for the stream's own volume, as volumeLabel shows.
        addValueRow(ResourceIds.volume, StringIds.volume, volumeLabel(int("volume")), StringIds.hint_alert_volume)
    }

    /** The override silent row and its volume row, as in the battery and data alert editors. */
    private fun addOverrideSilentRows() {
        // The override-silent checkbox row is inflated here directly rather than through
        // SettingsRows, with its id, title, hint and check state set by hand.
        val view = requireActivity().layoutInflater.inflate(LayoutIds.row_checkbox, null)
        view.id = ResourceIds.override_silent
        view.findViewById<TextView>(ResourceIds.txt).setText(StringIds.override_silent)
        val txtHint = view.findViewById<TextView>(ResourceIds.txt_hint)
        txtHint.visibility = View.VISIBLE
        txtHint.setText(StringIds.hint_override_silent)
        view.findViewById<CompoundButton>(ResourceIds.chk).isChecked = flag("overrideSilent")
        adapter.addRow(view, true)
        // volumeAdapter holds the override volume row. Its items follow overrideSilent, here at
        // build and again in toggleOverrideSilent.
        volumeAdapter = OverrideVolumeAdapter(requireActivity(), ArrayList<Any>(1))
        volumeAdapter!!.setItems(flag("overrideSilent"), false)
        // The override volume is shown as the adapter's hint text, not as a preview line.
        volumeAdapter!!.setHintText(volumeLabel(int("overrideVolume")))
        adapter.addAdapter(volumeAdapter)
    }

    private fun addNotificationRows() {
        addCheckboxRow(
            ResourceIds.override_notifications, StringIds.override_notifications,
            StringIds.hint_override, "overrideNotifications"
        )
        // The three notification options start from their columns and are listed according to
        // overrideNotifications.
        settingsAdapter = NotificationOptionsAdapter(
            requireActivity(), ArrayList<Any>(3),
            flag("showSystemTray"), flag("showPopup"), flag("showAccessory")
        )
        settingsAdapter!!.populate(flag("overrideNotifications"), false)
        adapter.addAdapter(settingsAdapter)
    }

    private fun addRepeatRows() {
        addCheckboxRow(ResourceIds.repeat_alert, StringIds.repeat_alert, StringIds.hint_repeat, "repeat")
        addValueRow(ResourceIds.repeat_count, StringIds.repeat_count, repeatCountLabel(), StringIds.hint_repeat_number)
        addValueRow(
            ResourceIds.repeat_interval, StringIds.repeat_interval, repeatIntervalLabel(),
            StringIds.hint_repeat_interval
        )
    }

    private fun addMessageRows() {
        addCheckboxRow(ResourceIds.replace_sender, StringIds.replace_sender, StringIds.hint_replace_sender, "replace_sender")
        // The replacement and response rows pass -1 as their hint.
        addValueRow(ResourceIds.sender_replacement, StringIds.sender_replacement, alert.getAsString("sender_replacement") ?: "", -1)
        addCheckboxRow(ResourceIds.replace_subject, StringIds.replace_subject, StringIds.hint_replace_subject, "replace_subject")
        addValueRow(ResourceIds.subject_replacement, StringIds.subject_replacement, alert.getAsString("subject_replacement") ?: "", -1)
        adapter.addView(ViewFactory.Rows.divider(requireActivity()))
        addCheckboxRow(ResourceIds.auto_respond, StringIds.auto_respond, StringIds.hint_alert_auto_respond, "auto_respond")
        addValueRow(ResourceIds.auto_response, StringIds.response, alert.getAsString("auto_response") ?: "", -1)
        // Moving to the spam folder is a mail action, so SMS alerts do not offer it.
        if (messageType == 0) {
            addCheckboxRow(ResourceIds.move_to_spam, StringIds.move_to_spam, StringIds.hint_alert_move_to_spam, "isSpam")
        }
    }

    private fun addTriggerRows() {
        adapter.addView(ViewFactory.ListRows.createHeader(requireActivity(), StringIds.alert_triggers))
        // The trigger mode row shows which of the two match rules the triggers use; clicking it
        // flips trigger_mode.
        addValueRow(ViewIds.trigger_mode, StringIds.trigger_mode, triggerModeLabel(), StringIds.trigger_instructions)
        // The trigger adapter starts without a cursor and is filled when the trigger loader
        // delivers.
        triggerAdapter = TriggerAdapter(requireActivity())
        adapter.addAdapter(triggerAdapter)
        // The add row has no hint (-1) and its own id, so a click on it opens the trigger type
        // dialog.
        val add = ViewFactory.createLinkRow(requireActivity(), StringIds.add_trigger, -1)
        add.id = ViewIds.add_trigger
        adapter.addRow(add, true)
    }

    private fun addScheduleRows() {
        adapter.addView(ViewFactory.ListRows.createHeader(requireActivity(), StringIds.schedules))
        scheduleAdapter = ScheduleAdapter(requireActivity())
        adapter.addAdapter(scheduleAdapter)
        val add = ViewFactory.createLinkRow(requireActivity(), StringIds.add_schedule, StringIds.schedule_instructions)
        add.id = ViewIds.add_schedule
        adapter.addRow(add, true)
    }

    /** Adds every row once; the order of the calls is the order on screen. */
    private fun buildUi() {
        // Rows are only appended, so a second build would list every row twice.
        if (built) {
            Log.e(TAG, "build(): Cannot build UI twice")
            return
        }
        // The default alert keeps its name, as the profile screen refuses to rename or delete it.
        if (!isDefaultAlert) {
            addValueRow(ResourceIds.alert_name, StringIds.alert_name, alert.getAsString("name") ?: "", StringIds.hint_alert_name)
        }
        // The state row shows the label of the enabled column's current value.
        addValueRow(ResourceIds.enabled, StringIds.alert_state, getString(stateLabel(int("enabled"))), StringIds.hint_alert_enable)
        adapter.addView(ViewFactory.Rows.divider(requireActivity()))
        addSoundRows()
        adapter.addView(ViewFactory.Rows.divider(requireActivity()))
        addOverrideSilentRows()
        addCheckboxRow(
            ResourceIds.alert_priority_downtime, StringIds.alert_priority_downtime,
            StringIds.hint_alert_priority_downtime, "overrideDowntime"
        )
        addNotificationRows()
        adapter.addView(ViewFactory.Rows.divider(requireActivity()))
        addRepeatRows()
        adapter.addView(ViewFactory.Rows.divider(requireActivity()))
        addMessageRows()
        if (!isDefaultAlert) {
            addTriggerRows()
        }
        addScheduleRows()
        adapter.addView(ViewFactory.Rows.divider(requireActivity()))
        built = true
        // The trigger and schedule loaders start only after their adapters exist; a delivery
        // before that would be dropped by the ?. in onLoadFinished.
        val loaderManager = LoaderManager.getInstance(this)
        if (!isDefaultAlert) {
            loaderManager.initLoader(TRIGGER_LOADER_ID, null, this)
        }
        loaderManager.initLoader(SCHEDULE_LOADER_ID, null, this)
    }

    // ---- labels ----

    private fun stateLabel(state: Int): Int = when (state) {
        0 -> StringIds.state_disabled
        2 -> StringIds.state_do_nothing
        3 -> StringIds.state_non_final
        else -> StringIds.state_enabled
    }

    /** A volume of -1 is the stream's own (default) volume. */
    private fun volumeLabel(volume: Int): String {
        // The stream comes from the audio_stream preference, falling back to the notification
        // stream. The !! needs onCreate to have run.
        val stream = preferences!!.getInt("audio_stream", AudioManager.STREAM_NOTIFICATION)
        return ViewFactory.volumeLabel(requireActivity(), stream, volume)
    }

    /** The vibration's name from the vibrate table; none when the alert does not vibrate. */
    private fun vibrationLabel(): String {
        // Shows a vibration only when vibrateOnSound is 1 and a vibrateId is set. The name is then
        // read from that id's settings row, and none is shown if the row has no name.
        val vibrateId = alert.getAsString("vibrateId")
        if (!flag("vibrateOnSound") || vibrateId == null) {
            return getString(StringIds.none)
        }
        return AlertDatabase.AlertSettingsReader.readSettingsValues(requireContext(), vibrateId).getAsString("name")
            ?: getString(StringIds.none)
    }

    private fun repeatCountLabel(): String {
        // Example: 3 shows "3", while -1 shows the until-app-opens text.
        val count = int("repeatCount")
        return if (count == -1) getString(StringIds.until_app_opens) else count.toString()
    }

    /**
     * The column holds minutes (NotificationDispatcher waits repeatInterval * 60000 ms between
     * repeats); 0 repeats without a pause, the dialog's "continuous".
     */
    private fun repeatIntervalLabel(): String {
        val minutes = int("repeatInterval")
        // Example: 5 stored minutes is passed to toIntervalLabel as 300000 ms.
        return if (minutes == 0) getString(StringIds.continuous) else OptionLabels.toIntervalLabel(minutes * 60000)
    }

    /** trigger_mode 0: every trigger must match; 1: any one is enough (AlertManager.matchesTriggers). */
    private fun triggerModeLabel(): String =
        getString(if (int("trigger_mode") == 1) R.string.trigger_mode_any else R.string.trigger_mode_all)

    // ---- clicks ----

    override fun onListItemClick(l: ListView, view: View, position: Int, id: Long) {
        // Dispatches on the row's view id. Ids not listed reach Assertions.fail.
        super.onListItemClick(l, view, position, id)
        when (view.id) {
            ResourceIds.alert_name -> showTextDialog(StringIds.alert_name, StringIds.hint_alert_name, "name")
            ResourceIds.enabled -> showDialog(AlertStateDialog.create(stateListener), TAG_STATE)
            ResourceIds.sound -> chooseSound()
            ResourceIds.vibrate -> chooseVibration()
            ResourceIds.volume -> showVolumeDialog(int("volume"), true, volumeListener)
            ResourceIds.override_silent -> toggleOverrideSilent(view)
            ResourceIds.override_volume -> showVolumeDialog(int("overrideVolume"), false, overrideVolumeListener)
            ResourceIds.alert_priority_downtime -> toggle(view, "overrideDowntime")
            ResourceIds.override_notifications -> {
                toggle(view, "overrideNotifications")
                // The notification options are listed again to match the new overrideNotifications
                // flag.
                settingsAdapter!!.populate(flag("overrideNotifications"), true)
            }
            ResourceIds.system_tray_notifications -> {
                // The system tray, popup and accessory options flip their column and then tell
                // settingsAdapter the new value.
                setFlag("showSystemTray", !flag("showSystemTray"))
                settingsAdapter!!.setSystemTrayEnabled(flag("showSystemTray"))
            }
            ResourceIds.popup_notifications -> togglePopup()
            ResourceIds.accessory -> {
                setFlag("showAccessory", !flag("showAccessory"))
                settingsAdapter!!.setAccessoryEnabled(flag("showAccessory"))
            }
            ResourceIds.repeat_alert -> toggle(view, "repeat")
            ResourceIds.repeat_count -> showDialog(RepeatCountDialog.create(repeatCountListener), TAG_REPEAT_COUNT)
            ResourceIds.repeat_interval -> showDialog(RepeatIntervalDialog.create(repeatIntervalListener), TAG_REPEAT_INTERVAL)
            ResourceIds.replace_sender -> toggle(view, "replace_sender")
            ResourceIds.sender_replacement ->
                showTextDialog(StringIds.sender_replacement, StringIds.default_sender_replacement, "sender_replacement")
            ResourceIds.replace_subject -> toggle(view, "replace_subject")
            ResourceIds.subject_replacement ->
                showTextDialog(StringIds.subject_replacement, StringIds.default_subject_replacement, "subject_replacement")
            ResourceIds.auto_respond -> toggle(view, "auto_respond")
            ResourceIds.auto_response -> showTextDialog(StringIds.response, StringIds.default_auto_response, "auto_response")
            ResourceIds.move_to_spam -> toggle(view, "isSpam")
            ViewIds.trigger_mode -> {
                // Flips trigger_mode between 0 and 1 in the ContentValues only; like the other
                // columns it reaches the database on save.
                alert.put("trigger_mode", if (int("trigger_mode") == 1) 0 else 1)
                showValue(ViewIds.trigger_mode, triggerModeLabel())
            }
            // A trigger or schedule row's tag holds its cursor position, set in bindView.
            ResourceIds.trigger -> editTrigger(view.tag as Int)
            ViewIds.add_trigger -> showTriggerDialog()
            ResourceIds.schedule -> editSchedule(view.tag as Int)
            ViewIds.add_schedule -> {
                // -1 marks a new schedule, so saveSchedule inserts; the time range dialog opens at
                // 00:00 to 00:00.
                editedRowId = -1
                showScheduleDialog(0, 0, 0, 0, 0x7F)
            }
            else -> Assertions.fail()
        }
    }

    /** Long press on a trigger or schedule row removes it. */
    private fun onItemLongClick(view: View): Boolean {
        // Other rows return false, so the long press is not consumed. The row is found by position
        // in the adapter's current cursor and deleted by _id; no adapter or cursor is changed
        // here.
        val (cursor, uri) = when (view.id) {
            ResourceIds.trigger -> triggerAdapter!!.cursor to AlertDatabase.triggerTableUri
            ResourceIds.schedule -> scheduleAdapter!!.cursor to AlertDatabase.scheduleTableUri
            else -> return false
        }
        cursor.moveToPosition(view.tag as Int)
        val rowId = cursor.getString(cursor.getColumnIndexOrThrow("_id"))
        // Only a delete that removed exactly one row counts as done.
        if (requireActivity().contentResolver.delete(uri, "_id=?", arrayOf(rowId)) == 1) {
            ToastHelper.showToast(activity, getString(StringIds.removed), Toast.LENGTH_SHORT)
        } else {
            ToastHelper.showError(requireActivity())
        }
        return true
    }

    /** Flips the row's checkbox and the flag column behind it. */
    private fun toggle(row: View, column: String) {
        // The state returned by SettingsRows.toggle becomes the column value, so the checkbox and
        // the column stay equal.
        setFlag(column, SettingsRows.toggle(row))
    }

    private fun toggleOverrideSilent(row: View) {
        toggle(row, "overrideSilent")
        // The override volume row and the sound icon both follow the new overrideSilent value.
        volumeAdapter!!.setItems(flag("overrideSilent"), true)
        updateSoundIcon()
    }

    /** While changes are locked, the popup option stays as it is (as in the battery editors). */
    private fun togglePopup() {
        // While changes are locked, the popup click shows a toast and changes nothing.
        if (AppConfig.isLocked) {
            ToastHelper.showToast(activity, getString(StringIds.cannot_change), Toast.LENGTH_SHORT)
            return
        }
        setFlag("showPopup", !flag("showPopup"))
        settingsAdapter!!.setPopupEnabled(flag("showPopup"))
    }

    private fun updateSoundIcon() {
        // Recomputed from the same two columns that addSoundRows uses; does nothing if the sound
        // row is not found.
        val icon = AlertDatabase.AlertFlags.alertIconForFlags(int("soundType"), flag("overrideSilent"))
        adapter.findRow(ResourceIds.sound)?.findViewById<ImageView>(ResourceIds.img_icon)?.setImageResource(icon)
    }

    /** Opens the sound chooser, which also offers and configures text to speech for alert types 0 and 1. */
    private fun chooseSound() {
        // The chooser gets the current sound, text-to-speech and vibration values so it opens on
        // them; the alert id is passed as a string.
        val extras = Bundle()
        extras.putString("id", alertId.toString())
        extras.putInt("alert_type", messageType)
        extras.putString("name", alert.getAsString("displayName"))
        extras.putInt("type", int("soundType"))
        extras.putString("path", alert.getAsString("soundFile"))
        extras.putBoolean("override_silent", flag("overrideSilent"))
        extras.putInt("override_volume", int("overrideVolume"))
        extras.putBoolean("offer_override_silent", true)
        // Each pair maps a chooser key to the alert column behind it; onActivityResult reads the
        // same pairs back.
        for ((key, column) in TTS_TEXT_KEYS) extras.putString(key, alert.getAsString(column))
        for ((key, column) in TTS_INT_KEYS) extras.putInt(key, int(column))
        extras.putString("vibrate_id", alert.getAsString("vibrateId"))
        extras.putInt("vibrate_on_sound", int("vibrateOnSound"))
        val intent = Intent()
        intent.component = ComponentName(requireActivity(), ChooseSoundActivity::class.java)
        intent.putExtras(extras)
        // The result comes back to onActivityResult under RC_SOUND.
        startActivityForResult(intent, RC_SOUND)
    }

    /** The vibration chooser also writes the choice into the alert row itself (vibration_type 0). */
    private fun chooseVibration() {
        val extras = Bundle()
        extras.putString("id", alertId.toString())
        extras.putInt("alert_type", messageType)
        extras.putInt("vibration_type", 0)
        extras.putString("vibrate_id", alert.getAsString("vibrateId"))
        extras.putInt("vibrate_on_sound", int("vibrateOnSound"))
        val intent = Intent()
        intent.component = ComponentName(requireActivity(), ChooseVibrationActivity::class.java)
        intent.putExtras(extras)
        // The result comes back to onActivityResult under RC_VIBRATION.
        startActivityForResult(intent, RC_VIBRATION)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // resultCode is not checked: any result that carries data is applied, and a null Intent is
        // logged and ignored.
        if (data == null) {
            Log.e(TAG, "data null")
            return
        }
        when (requestCode) {
            RC_SOUND -> {
                // Missing extras fall back to -1 for the sound type, 0 for the text-to-speech
                // numbers and 1 for vibrateOnSound.
                alert.put("soundType", data.getIntExtra("type", -1))
                alert.put("displayName", data.getStringExtra("name"))
                alert.put("soundFile", data.getStringExtra("path"))
                for ((key, column) in TTS_TEXT_KEYS) alert.put(column, data.getStringExtra(key))
                for ((key, column) in TTS_INT_KEYS) alert.put(column, data.getIntExtra(key, 0))
                alert.put("vibrateId", data.getStringExtra("vibrate_id"))
                alert.put("vibrateOnSound", data.getIntExtra("vibrate_on_sound", 1))
                updateSoundIcon()
                // The sound row's second line is updated to the returned name.
                adapter.findRow(ResourceIds.sound)?.findViewById<TextView>(ResourceIds.txt2)?.text =
                    alert.getAsString("displayName")
                showValue(ResourceIds.vibrate, vibrationLabel())
            }
            RC_VIBRATION -> {
                alert.put("vibrateId", data.getStringExtra("vibrate_id"))
                // Here a missing vibrate_on_sound counts as false and is stored as 0, unlike the
                // sound result's fallback of 1.
                setFlag("vibrateOnSound", data.getBooleanExtra("vibrate_on_sound", false))
                showValue(ResourceIds.vibrate, vibrationLabel())
            }
            else -> Log.w(TAG, "Unrecognised request code: $requestCode")
        }
    }

    // ---- triggers and schedules ----

    private fun showTriggerDialog() {
        // SMS alerts choose from the SMS trigger types; mail alerts choose through
        // SendOptionsDialog.
        if (messageType == 1) {
            showDialog(SmsTriggerDialog.newInstance(smsTriggerListener), TAG_SMS_TRIGGER)
        } else {
            val dialog = SendOptionsDialog.newInstance(triggerListener)
            // Mode 0 leaves out the custom option, which makes no trigger.
            val args = Bundle()
            args.putInt("mode", 0)
            dialog.arguments = args
            showDialog(dialog, TAG_TRIGGER)
        }
    }

    /** Asks for the value of a new trigger of that type; an account trigger picks the account. */
    private fun onTriggerTypeChosen(type: Int) {
        // A newTriggerType other than -1 makes TextListener treat the next confirmed text as a
        // trigger value instead of an alert column.
        newTriggerType = type
        editedRowId = -1
        // An account trigger takes its value from AccountListDialog; every other type takes a
        // typed value.
        if (type == 1) {
            showDialog(AccountListDialog.newInstance(accountListener), TAG_ACCOUNT)
        } else {
            showTriggerValueDialog(type, null)
        }
    }

    /**
     * Editing keeps the trigger's type and row id; saveTrigger then updates only its value.
     */
    private fun editTrigger(position: Int) {
        val cursor = triggerAdapter!!.cursor
        cursor.moveToPosition(position)
        editedRowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"))
        newTriggerType = cursor.getInt(cursor.getColumnIndexOrThrow("triggerType"))
        if (newTriggerType == 1) {
            showDialog(AccountListDialog.newInstance(accountListener), TAG_ACCOUNT)
        } else {
            showTriggerValueDialog(newTriggerType, cursor.getString(cursor.getColumnIndexOrThrow("triggerValue")))
        }
    }

    private fun showTriggerValueDialog(type: Int, value: String?) {
        // Chooses the dialog's title and hint by trigger type. Type 7 asks for a phone number with
        // phone input, type 4 swaps in the recipient title, and types not listed fall back to
        // new_alert_name and name.
        val (title, hint) = when (type) {
            0 -> StringIds.email_domain to StringIds.email_domain
            2, 4 -> StringIds.sender to StringIds.email_address
            3 -> StringIds.subject_keyword_or_phrase to StringIds.keyword_or_phrase
            7 -> StringIds.sender to StringIds.phone_number
            8 -> StringIds.sms_text to StringIds.keyword_or_phrase
            10 -> StringIds.email_body to StringIds.keyword_or_phrase
            else -> StringIds.new_alert_name to StringIds.name
        }
        val args = Bundle()
        args.putString("title", getString(if (type == 4) StringIds.recipient_email_address else title))
        args.putString("hint", getString(hint))
        args.putString("text", value)
        if (type == 7) {
            args.putInt("type", InputType.TYPE_CLASS_PHONE)
        }
        val dialog = TextDialog.newInstance(textListener)
        dialog.arguments = args
        showDialog(dialog, TAG_TRIGGER_VALUE)
    }

    /**
     * A pending row id of -1 inserts a trigger of newTriggerType for this alert; otherwise only
     * triggerValue of that row is updated. The pending state is cleared whether or not the write
     * succeeded.
     */
    private fun saveTrigger(value: String) {
        val resolver = requireActivity().contentResolver
        if (editedRowId == -1L) {
            // insertTrigger's null result is treated as a failed insert.
            if (AlertDatabase.AlertTriggerWriter.insertTrigger(requireContext(), alertId.toString(), newTriggerType, value) == null) {
                ToastHelper.showError(requireActivity())
            }
        } else {
            val values = ContentValues()
            values.put("triggerValue", value)
            if (resolver.update(AlertDatabase.triggerTableUri, values, "_id=?", arrayOf(editedRowId.toString())) != 1) {
                ToastHelper.showError(requireActivity())
            }
        }
        newTriggerType = -1
        editedRowId = -1
    }

    /**
     * Opens the time range dialog prefilled with the stored row, and remembers its _id for
     * saveSchedule.
     */
    private fun editSchedule(position: Int) {
        val cursor = scheduleAdapter!!.cursor
        cursor.moveToPosition(position)
        editedRowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"))
        showScheduleDialog(
            cursor.getInt(cursor.getColumnIndexOrThrow("startHour")),
            cursor.getInt(cursor.getColumnIndexOrThrow("startMin")),
            cursor.getInt(cursor.getColumnIndexOrThrow("endHour")),
            cursor.getInt(cursor.getColumnIndexOrThrow("endMin")),
            cursor.getInt(cursor.getColumnIndexOrThrow("days"))
        )
    }

    private fun showScheduleDialog(startHour: Int, startMin: Int, endHour: Int, endMin: Int, days: Int) {
        val args = Bundle()
        args.putInt("start_hour", startHour)
        args.putInt("start_min", startMin)
        args.putInt("end_hour", endHour)
        args.putInt("end_min", endMin)
        args.putInt("days", days)
        val dialog = TimeRangeDialog.newInstance(scheduleListener)
        dialog.arguments = args
        showDialog(dialog, TAG_SCHEDULE)
    }

    /**
     * A new schedule is inserted with this alert's id; an existing one is updated by _id, and it
     * counts only if one row changed.
     */
    private fun saveSchedule(startHour: Int, startMin: Int, endHour: Int, endMin: Int, days: Int) {
        val resolver = requireActivity().contentResolver
        val values = ContentValues()
        values.put("startHour", startHour)
        values.put("startMin", startMin)
        values.put("endHour", endHour)
        values.put("endMin", endMin)
        values.put("days", days)
        val ok = if (editedRowId == -1L) {
            values.put("alert_id", alertId)
            resolver.insert(AlertDatabase.scheduleTableUri, values) != null
        } else {
            resolver.update(AlertDatabase.scheduleTableUri, values, "_id=?", arrayOf(editedRowId.toString())) == 1
        }
        if (!ok) {
            ToastHelper.showError(requireActivity())
        }
        editedRowId = -1
    }

    /** Trigger rows: the TriggerFormatter line, tag = cursor position. */
    private inner class TriggerAdapter(context: Context) : CursorAdapter(context, null, 0) {
        /**
         * Every trigger row gets the same id, so clicks and long presses reach the trigger
         * branches; bindView tells them apart by position.
         */
        override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
            val row = ViewFactory.createLinkRow(requireActivity(), StringIds.triggers, -1)
            row.id = ResourceIds.trigger
            return row
        }

        override fun bindView(view: View, context: Context, cursor: Cursor) {
            // The position is stored so editTrigger and onItemLongClick can move the cursor back
            // to this row.
            view.tag = cursor.position
            view.findViewById<TextView>(ResourceIds.txt).text =
                AlertDatabase.AlertTriggerWriter.TriggerFormatter.triggerFormatLabel(
                    context,
                    cursor.getInt(cursor.getColumnIndexOrThrow("triggerType")),
                    cursor.getString(cursor.getColumnIndexOrThrow("triggerValue"))
                )
        }
    }

    /** Schedule rows: the time range and the days, tag = cursor position. */
    private inner class ScheduleAdapter(context: Context) : CursorAdapter(context, null, 0) {
        override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
            val row = ViewFactory.createTimeRow(requireActivity(), StringIds.schedule, getString(StringIds.hint_time), "", "")
            row.id = ResourceIds.schedule
            return row
        }

        override fun bindView(view: View, context: Context, cursor: Cursor) {
            view.tag = cursor.position
            // Example: start 7:05 and end 18:30 show as "07:05 - 18:30".
            view.findViewById<TextView>(ResourceIds.txt_preview).text = String.format(
                Locale.getDefault(), "%02d:%02d - %02d:%02d",
                cursor.getInt(cursor.getColumnIndexOrThrow("startHour")),
                cursor.getInt(cursor.getColumnIndexOrThrow("startMin")),
                cursor.getInt(cursor.getColumnIndexOrThrow("endHour")),
                cursor.getInt(cursor.getColumnIndexOrThrow("endMin"))
            )
            view.findViewById<TextView>(ResourceIds.txt_preview2).text =
                DaysFormatter.format(context, cursor.getInt(cursor.getColumnIndexOrThrow("days")))
        }
    }

    // ---- dialogs ----

    /** Only one dialog is tracked at a time; an open one is closed before the next is shown. */
    private fun showDialog(dialog: DialogFragment, tag: String) = dialogs.show(dialog, tag)

    /**
     * Closes whichever dialog is tracked, if any; used on destroy.
     */
    private fun dismissDialog() = dialogs.close(dialogs.current)

    private fun closeDialog(dialog: DialogFragment?) = dialogs.close(dialog)

    /** The text dialog edits [column] of the alert, or the value of a trigger while one is pending. */
    private fun showTextDialog(title: Int, hint: Int, column: String) {
        // The column is remembered before the dialog opens, so TextListener knows where the
        // confirmed text goes.
        editedColumn = column
        val args = Bundle()
        args.putString("title", getString(title))
        args.putString("hint", getString(hint))
        // The dialog opens on the column's current text, or empty if it is not set.
        args.putString("text", alert.getAsString(column))
        val dialog = TextDialog.newInstance(textListener)
        dialog.arguments = args
        showDialog(dialog, TAG_TEXT)
    }

    /** Column the open text dialog edits. */
    private var editedColumn: String? = null

    /**
     * offerDefault marks the alert volume dialog: it adds the default choice and uses TAG_VOLUME.
     * restoreDialogCallbacks relies on that tag to pick the right listener.
     */
    private fun showVolumeDialog(volume: Int, offerDefault: Boolean, listener: VolumeDialog.VolumeListener) {
        val args = Bundle()
        args.putInt("volume", volume)
        if (offerDefault) {
            args.putBoolean("default", true)
        }
        val dialog = VolumeDialog.newInstance(listener)
        dialog.arguments = args
        showDialog(dialog, if (offerDefault) TAG_VOLUME else TAG_OVERRIDE_VOLUME)
    }

    /** Dialogs restored after recreation get this instance's listeners back. */
    private fun restoreDialogCallbacks() = dialogs.restore(DIALOG_TAGS) { tag, f ->
        when (f) {
            is AlertStateDialog -> f.setListener(stateListener)
            is RepeatCountDialog -> f.setListener(repeatCountListener)
            is RepeatIntervalDialog -> f.setListener(repeatIntervalListener)
            is VolumeDialog -> f.setListener(if (tag == TAG_VOLUME) volumeListener else overrideVolumeListener)
            is TextDialog -> f.setCallback(textListener)
            is SendOptionsDialog -> f.setListener(triggerListener)
            is SmsTriggerDialog -> f.setListener(smsTriggerListener)
            // The account list takes its listener only when created, so a restored one is closed.
            is AccountListDialog -> closeDialog(f)
            is TimeRangeDialog -> f.setListener(scheduleListener)
        }
    }

    private inner class StateListener : AlertStateDialog.AlertStateListener {
        override fun onStateSelected(dialog: DialogFragment, which: Int) {
            // The chosen index is stored as the enabled value; for example 2 shows the do-nothing
            // label.
            alert.put("enabled", which)
            showValue(ResourceIds.enabled, getString(stateLabel(which)))
            closeDialog(dialog)
        }

        override fun onCancelled(dialog: DialogFragment) = closeDialog(dialog)
    }

    private inner class RepeatCountListener : RepeatCountDialog.Listener {
        override fun onSelect(dlg: DialogFragment, repeatCount: Int) {
            // The chosen count is stored as is, and -1 shows as until-app-opens.
            alert.put("repeatCount", repeatCount)
            showValue(ResourceIds.repeat_count, repeatCountLabel())
            closeDialog(dlg)
        }

        override fun onCancel(dlg: DialogFragment) = closeDialog(dlg)
    }

    private inner class RepeatIntervalListener : RepeatIntervalDialog.Listener {
        /** The dialog reports milliseconds, -1 for continuous; the column holds minutes. */
        override fun onSelect(dlg: DialogFragment, interval: Int) {
            // Example: 900000 ms is stored as 15 minutes, and -1 is stored as 0.
            alert.put("repeatInterval", if (interval == -1) 0 else interval / 60000)
            showValue(ResourceIds.repeat_interval, repeatIntervalLabel())
            closeDialog(dlg)
        }

        override fun onCancel(dlg: DialogFragment) = closeDialog(dlg)
    }

    private inner class VolumeListener : VolumeDialog.VolumeListener {
        override fun onVolumeConfirmed(dialog: DialogFragment?, volume: Int) {
            // The preview is refreshed from the new value through volumeLabel.
            alert.put("volume", volume)
            showValue(ResourceIds.volume, volumeLabel(volume))
            closeDialog(dialog)
        }

        override fun onCancelled(dialog: DialogFragment?) = closeDialog(dialog)
    }

    private inner class OverrideVolumeListener : VolumeDialog.VolumeListener {
        override fun onVolumeConfirmed(dialog: DialogFragment?, volume: Int) {
            alert.put("overrideVolume", volume)
            // The override volume shows in the adapter's hint text, not in a preview line.
            volumeAdapter!!.setHintText(volumeLabel(volume))
            closeDialog(dialog)
        }

        override fun onCancelled(dialog: DialogFragment?) = closeDialog(dialog)
    }

    private inner class TextListener : TextDialog.TextDialogCallback {
        override fun onConfirm(dialog: DialogFragment?, text: String?) {
            // An empty value cancels the pending trigger without writing anything.
            if (newTriggerType != -1) {
                if (!text.isNullOrEmpty()) {
                    saveTrigger(text)
                } else {
                    newTriggerType = -1
                    editedRowId = -1
                }
            } else {
                // Any column other than name and the two replacements is shown on the
                // auto-response row.
                val column = editedColumn
                if (column != null) {
                    alert.put(column, text)
                    val id = when (column) {
                        "name" -> ResourceIds.alert_name
                        "sender_replacement" -> ResourceIds.sender_replacement
                        "subject_replacement" -> ResourceIds.subject_replacement
                        else -> ResourceIds.auto_response
                    }
                    showValue(id, text)
                }
            }
            // The edited column is cleared on both paths, so a later trigger dialog cannot write
            // into it.
            editedColumn = null
            closeDialog(dialog)
        }

        override fun onCancel(dialog: DialogFragment?) {
            // Cancelling clears the pending trigger type and the edited column.
            newTriggerType = -1
            editedColumn = null
            closeDialog(dialog)
        }
    }

    private inner class TriggerListener : SendOptionsDialog.Listener {
        override fun onOptionSelected(dialog: DialogFragment?, index: Int) {
            // The type dialog is closed before onTriggerTypeChosen opens the value or account
            // dialog.
            closeDialog(dialog)
            onTriggerTypeChosen(index)
        }

        override fun onCancelled(dialog: DialogFragment?) = closeDialog(dialog)
    }

    private inner class SmsTriggerListener : SmsTriggerDialog.SmsTriggerListener {
        override fun onSmsTriggerSelected(dialog: DialogFragment?, option: Int) {
            closeDialog(dialog)
            onTriggerTypeChosen(option)
        }

        override fun onCancelled(dialog: DialogFragment?) = closeDialog(dialog)
    }

    private inner class AccountListener : AccountListDialog.AccountListener {
        override fun onAccountSelected(dialog: DialogFragment?, account: String?) {
            closeDialog(dialog)
            // A null or empty account leaves the trigger unsaved.
            if (!account.isNullOrEmpty()) {
                saveTrigger(account)
            }
        }

        override fun onCancel(dialog: DialogFragment?) {
            newTriggerType = -1
            closeDialog(dialog)
        }
    }

    private inner class ScheduleListener : TimeRangeDialog.Listener {
        override fun onTimeRangeSaved(dialog: DialogFragment?, startHour: Int, startMin: Int, endHour: Int, endMin: Int, daysMask: Int) {
            // The schedule is saved before the dialog closes; saveSchedule clears editedRowId.
            saveSchedule(startHour, startMin, endHour, endMin, daysMask)
            closeDialog(dialog)
        }

        override fun onCancel(dialog: DialogFragment?) {
            // Cancelling drops the pending schedule row id, so the next add starts fresh.
            editedRowId = -1
            closeDialog(dialog)
        }
    }

    // ---- saving ----

    /** Writes the edited columns to the alert row and closes the screen. */
    private fun saveAlert() {
        // Only the listed columns present in the ContentValues are written, each as its string
        // form; for example enabled 2 is written as "2".
        val values = ContentValues()
        for (column in EDITED_COLUMNS) {
            if (alert.containsKey(column)) {
                values.put(column, alert.getAsString(column))
            }
        }
        // The update is by _id, and it counts as saved only if exactly one row changed.
        val n = requireActivity().contentResolver.update(
            AlertDatabase.alertTableUri, values, "_id=?", arrayOf(alertId.toString())
        )
        if (n == 1) {
            Log.i(TAG, "saveAlert(): alert updated")
            ToastHelper.showToast(activity, getString(StringIds.saved), Toast.LENGTH_SHORT)
        } else {
            Log.e(TAG, "saveAlert(): alert update failed: $alertId")
            ToastHelper.showError(requireActivity())
        }
        // The screen closes after the update whether or not it succeeded.
        requireActivity().finish()
    }

    // ---- lifecycle ----

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // volumeLabel needs these preferences, so they are read before any rows are built.
        preferences = PreferenceHelper.getPreferences(activity)
        val args = arguments
        if (args != null) {
            // Without arguments, alertId stays -1 and the alert loader finds no row.
            alertId = args.getInt("alert_id", -1)
            isDefaultAlert = args.getInt("is_default_alert") == 1
            messageType = args.getInt("alert_type")
        }
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(LayoutIds.list, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (requireActivity() as AppCompatActivity).supportActionBar!!.setTitle(StringIds.edit_alert)
        listView.setSelector(android.R.color.transparent)
        // The divider is added as a non-selectable header above all rows.
        listView.addHeaderView(ViewFactory.Rows.divider(requireActivity()), null, false)
        // Long presses go to onItemLongClick, which removes trigger and schedule rows.
        listView.onItemLongClickListener = AdapterView.OnItemLongClickListener { _, view, _, _ -> onItemLongClick(view) }
        // On first creation the list waits for the alert loader. After recreation it is built at
        // once from the saved ContentValues, and a later alert delivery is ignored because built
        // is set.
        if (savedInstanceState == null) {
            LoaderManager.getInstance(this).initLoader(ALERT_LOADER_ID, null, this)
        } else {
            alert = savedInstanceState.getParcelable("alert") ?: ContentValues()
            newTriggerType = savedInstanceState.getInt("newTriggerType", -1)
            editedRowId = savedInstanceState.getLong("editedRowId", -1)
            editedColumn = savedInstanceState.getString("editedColumn")
            // Listeners are reattached before the rows are built.
            restoreDialogCallbacks()
            buildUi()
            listAdapter = adapter
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saved together with the pending trigger, row and column so an open dialog can finish
        // after recreation.
        outState.putParcelable("alert", alert)
        outState.putInt("newTriggerType", newTriggerType)
        outState.putLong("editedRowId", editedRowId)
        outState.putString("editedColumn", editedColumn)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        dismissDialog()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The menu is the one from the battery edit screen; only home and save are handled here.
        inflater.inflate(MenuIds.fragment_battery_edit, menu)
    }

    /** Home closes without saving; only the save item writes the alert row. */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                requireActivity().finish()
                return true
            }
            ResourceIds.menu_save -> {
                saveAlert()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        // The same alert id selects the alert row by _id and its triggers and schedules by
        // alert_id.
        val selection = arrayOf(alertId.toString())
        return when (id) {
            ALERT_LOADER_ID -> CursorLoader(requireActivity(), AlertDatabase.alertTableUri, null, "_id=?", selection, null)
            // Triggers and schedules are ordered by fireOrder, then by _id.
            TRIGGER_LOADER_ID -> CursorLoader(
                requireActivity(), AlertDatabase.triggerTableUri, null, "alert_id=?", selection, "fireOrder, _id"
            )
            else -> CursorLoader(requireActivity(), AlertDatabase.scheduleTableUri, null, "alert_id=?", selection, "fireOrder, _id")
        }
    }

    /**
     * The alert row builds the list on its first delivery only, so later deliveries (the
     * choosers write into the row too) keep the edits on screen.
     */
    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor) {
        when (loader.id) {
            ALERT_LOADER_ID -> if (!built) {
                // If the alert row is missing, the error is logged and the list is built from an
                // empty ContentValues, so every int() reads 0.
                if (cursor.moveToFirst()) {
                    DatabaseUtils.cursorRowToContentValues(cursor, alert)
                } else {
                    Log.e(TAG, "no alert row: $alertId")
                }
                buildUi()
                listAdapter = adapter
            }
            // swapCursor leaves closing the old cursor to the loader that owns it.
            TRIGGER_LOADER_ID -> triggerAdapter?.swapCursor(cursor)
            SCHEDULE_LOADER_ID -> scheduleAdapter?.swapCursor(cursor)
        }
    }

    /**
     * The adapters drop their cursors before the loader closes them.
     */
    override fun onLoaderReset(loader: Loader<Cursor>) {
        when (loader.id) {
            TRIGGER_LOADER_ID -> triggerAdapter?.swapCursor(null)
            SCHEDULE_LOADER_ID -> scheduleAdapter?.swapCursor(null)
        }
    }

    companion object {
        /**
         * This tag is used both for log messages and for dialog tracking.
         */
        private val TAG = AlertEditActivity::class.java.name
        /**
         * The three loader ids are distinct and select the query in onCreateLoader and the branch
         * in onLoadFinished.
         */
        private const val ALERT_LOADER_ID = 1
        private const val TRIGGER_LOADER_ID = 2
        private const val SCHEDULE_LOADER_ID = 3
        /**
         * Request codes for the two chooser activities, matched in onActivityResult.
         */
        private const val RC_SOUND = 2
        private const val RC_VIBRATION = 3

        private const val TAG_STATE = "alert_state_tag"
        private const val TAG_REPEAT_COUNT = "repeat_count_tag"
        private const val TAG_REPEAT_INTERVAL = "repeat_interval_tag"
        private const val TAG_VOLUME = "volume_tag"
        private const val TAG_OVERRIDE_VOLUME = "override_volume_tag"
        private const val TAG_TEXT = "text_tag"
        private const val TAG_TRIGGER = "trigger_dialog_tag"
        private const val TAG_SMS_TRIGGER = "sms_trigger_dialog_tag"
        private const val TAG_TRIGGER_VALUE = "trigger_value_tag"
        private const val TAG_ACCOUNT = "account_dialog_tag"
        private const val TAG_SCHEDULE = "schedule_tag"
        /**
         * Every tag that restoreDialogCallbacks looks for; a dialog shown under another tag would
         * not get its listener back.
         */
        private val DIALOG_TAGS = arrayOf(
            TAG_STATE, TAG_REPEAT_COUNT, TAG_REPEAT_INTERVAL, TAG_VOLUME, TAG_OVERRIDE_VOLUME, TAG_TEXT,
            TAG_TRIGGER, TAG_SMS_TRIGGER, TAG_TRIGGER_VALUE, TAG_ACCOUNT, TAG_SCHEDULE
        )

        /** Text-to-speech settings: the sound chooser's keys and the alert columns behind them. */
        private val TTS_TEXT_KEYS = arrayOf(
            "tts_before" to "ttsBefore", "tts_pre_sender" to "ttsPreSender", "tts_pre_subject" to "ttsPreSubjecct",
            "tts_pre_body" to "ttsPreBody", "tts_after" to "ttsAfter"
        )
        /**
         * Number-valued text-to-speech settings, read and written with getIntExtra, putInt and
         * int().
         */
        private val TTS_INT_KEYS = arrayOf(
            "tts_read_sender" to "ttsReadSender", "tts_read_subject" to "ttsReadSubject",
            "tts_read_body" to "ttsReadBody", "tts_body_n" to "ttsBodyN"
        )

        /** The alert columns this screen edits and saves. */
        private val EDITED_COLUMNS = arrayOf(
            "name", "enabled", "soundType", "soundFile", "displayName", "vibrateId", "vibrateOnSound", "volume",
            "overrideSilent", "overrideVolume", "overrideDowntime", "overrideNotifications", "showSystemTray",
            "showPopup", "showAccessory", "repeat", "repeatCount", "repeatInterval", "replace_sender",
            "sender_replacement", "replace_subject", "subject_replacement", "auto_respond", "auto_response",
            "isSpam", "trigger_mode", "ttsBefore", "ttsReadSender", "ttsPreSender", "ttsReadSubject",
            "ttsPreSubjecct", "ttsReadBody", "ttsPreBody", "ttsBodyN", "ttsAfter"
        )
    }
}
