/*
 * Edits a single battery alert row in the content provider, either loaded by id through a
 * CursorLoader or started from built-in defaults when no id is set. All values live in one
 * AlarmSettings instance. buildUi turns them once into rows of a ConcatAdapter, and list clicks,
 * dialog callbacks and the sound picker result then update both the settings and the matching row
 * views in place. onCreate must read the id before onActivityCreated chooses between loading,
 * defaults or restoring a saved Bundle. Saving updates or inserts every field and then finishes
 * the host activity.
 */
package app.account

import app.adapter.ConcatAdapter
import app.util.ToastHelper
import app.debug.Assertions
import app.backup.AppConfig
import app.backup.DrawableIds
import app.backup.LayoutIds
import app.backup.ResourceIds
import app.backup.StringIds
import app.backup.ViewFactory
import app.backup.ViewIds
import app.ui.adapters.NotificationOptionsAdapter
import app.ui.adapters.OverrideVolumeAdapter
import app.dialog.BatteryLevelDialog
import app.dialog.VolumeDialog
import app.alerts.AlertDatabase
import app.prefs.PreferenceHelper

import android.content.ComponentName
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.net.Uri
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
import androidx.fragment.app.ListFragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader

import com.pelvofen.mailapplib.activity.BatteryActivity
import com.pelvofen.mailapplib.activity.ChooseSoundActivity

import java.util.ArrayList

/**
 * Fragment to edit battery alerts.
 */
class BatteryAlarmEditFragment : ListFragment(), LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Data struct to hold battery alarm settings.
     */
    private inner class AlarmSettings {
        private var enabled: Boolean = true
        /**
         * An id of -1 marks an alert not yet stored. onActivityCreated then skips the loader and
         * applies setDefaults, and saveAlarm inserts a new row instead of updating one.
         */
        private var id = -1
        private var overrideSilent: Boolean = false
        /**
         * Sent to VolumeDialog as its starting value and shown through ViewFactory.volumeLabel in
         * the volume adapter's hint.
         */
        private var overrideVolume: Int = 0
        private var soundDisplayName: String? = null
        private var soundPath: String? = null
        /**
         * Read together with overrideSilent by AlertDatabase.AlertFlags.alertIconForFlags to
         * choose the sound row's icon after a sound is picked.
         */
        private var soundType: Int = 0
        /**
         * A battery percentage shown as "N%", for example 20 becomes "20%". BatteryLevelCallback
         * only stores values from 1 to 100.
         */
        private var triggerLevel: Int = 0
        private var vibrateId: String? = null
        private var vibrateOnSound: Int = 0
        /**
         * Drives NotificationOptionsAdapter.populate, which receives this flag both on first build
         * and on each toggle.
         */
        private var overrideNotifications: Boolean = false
        private var showSystemTray: Boolean = false
        private var showPopup: Boolean = false
        private var showAccessory: Boolean = false

        fun isShowAccessory(): Boolean {
            return showAccessory
        }

        fun isEnabled(): Boolean {
            return enabled
        }

        fun getId(): Int {
            return id
        }

        fun isOverrideNotifications(): Boolean {
            return overrideNotifications
        }

        fun isOverrideSilent(): Boolean {
            return overrideSilent
        }

        fun getOverrideVolume(): Int {
            return overrideVolume
        }

        fun isShowPopup(): Boolean {
            return showPopup
        }

        fun getSoundDisplayName(): String? {
            return soundDisplayName
        }

        fun getSoundPath(): String? {
            return soundPath
        }

        fun getSoundType(): Int {
            return soundType
        }

        fun isShowSystemTray(): Boolean {
            return showSystemTray
        }

        fun getTriggerLevel(): Int {
            return triggerLevel
        }

        fun getVibrateId(): String? {
            return vibrateId
        }

        fun getVibrateOnSound(): Int {
            return vibrateOnSound
        }

        fun setShowAccessory(showAccessory: Boolean) {
            this.showAccessory = showAccessory
        }

        fun setEnabled(enabled: Boolean) {
            this.enabled = enabled
        }

        fun setId(id: Int) {
            this.id = id
        }

        fun setOverrideNotifications(overrideNotifications: Boolean) {
            this.overrideNotifications = overrideNotifications
        }

        fun setOverrideSilent(overrideSilent: Boolean) {
            this.overrideSilent = overrideSilent
        }

        fun setOverrideVolume(overrideVolume: Int) {
            this.overrideVolume = overrideVolume
        }

        fun setShowPopup(showPopup: Boolean) {
            this.showPopup = showPopup
        }

        fun setSoundDisplayName(soundDisplayName: String?) {
            this.soundDisplayName = soundDisplayName
        }

        fun setSoundPath(soundPath: String?) {
            this.soundPath = soundPath
        }

        fun setSoundType(soundType: Int) {
            this.soundType = soundType
        }

        fun setShowSystemTray(showSystemTray: Boolean) {
            this.showSystemTray = showSystemTray
        }

        fun setTriggerLevel(triggerLevel: Int) {
            this.triggerLevel = triggerLevel
        }

        fun setVibrateId(vibrateId: String?) {
            this.vibrateId = vibrateId
        }

        fun setVibrateOnSound(vibrateOnSound: Int) {
            this.vibrateOnSound = vibrateOnSound
        }
    }

    /**
     * Listener for choosing battery level.
     */
    inner class BatteryLevelCallback : BatteryLevelDialog.LevelListener {
        /**
         * Out-of-range levels such as 0 or 101 only show a toast, so the dialog stays open and the
         * stored level is unchanged. A level of 35 is stored and writes "35%" straight into the
         * existing trigger row, because rows are built once and never rebuilt.
         */
        override fun onLevelSet(dialog: DialogFragment?, level: Int) {
            if (level < 1 || level > 100) {
                ToastHelper.show(activity, getString(StringIds.battery_level_invalid), Toast.LENGTH_LONG)
            } else {
                Log.i(TAG, "BatteryLevelDialogCallback(): battery level set to: $level")
                val lvl = level
                settings.setTriggerLevel(lvl)
                val txt = Integer.toString(lvl) + "%"
                // The row is found by the id given in addTriggerLevelRow. If the row is missing,
                // the safe calls skip the text update, but the setting is still stored.
                val row = adapter.findRow(ResourceIds.trigger_level)
                val txtPreview = row?.findViewById<View>(ResourceIds.txt_preview) as TextView?
                txtPreview?.text = txt
                // Clearing dialogFragment after dismissing stops a later dismissDialog from acting
                // on a dialog that is already closed.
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
         * Cancelling closes the dialog and drops the reference, leaving the trigger level as it
         * was.
         */
        override fun onCancelled(dialog: DialogFragment?) {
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
     * Listener for choosing volume override.
     */
    private inner class VolumeCallback : VolumeDialog.VolumeListener {
        /**
         * Stores the new volume and rebuilds the volume hint from the "audio_stream" preference,
         * so preferences must already be set by onCreate.
         */
        override fun onVolumeConfirmed(dialog: DialogFragment?, volume: Int) {
            settings.setOverrideVolume(volume)
            val audioStream = preferences!!.getInt("audio_stream", 5)
            volumeAdapter!!.setHintText(ViewFactory.volumeLabel(activity!!, audioStream, volume))
            dialog?.dismiss()
            dialogFragment = null
        }

        override fun onCancelled(dialog: DialogFragment?) {
            dialog?.dismiss()
            dialogFragment = null
        }
    }

    /**
     * Set by the first buildUi call. A second call adds no rows, so the adapter never holds
     * duplicates.
     */
    private var built: Boolean = false
    /**
     * Holds the first cursor delivered by the loader. While it is non-null, later deliveries only
     * replace it and do not reload settings or rebuild the UI, so edits in progress are kept.
     */
    private var cursor: Cursor? = null
    private lateinit var settings: AlarmSettings

    /**
     * Joins single rows and the two sub-adapters into one list. findRow looks up rows by the view
     * ids set when they are added.
     */
    private val adapter: ConcatAdapter = ConcatAdapter()

    /**
     * At most one dialog is tracked. Each open method dismisses the previous one before creating
     * its own.
     */
    private var dialogFragment: DialogFragment? = null
    private var volumeAdapter: OverrideVolumeAdapter? = null
    private var settingsAdapter: NotificationOptionsAdapter? = null
    /**
     * Both listeners are created once per fragment, so dialogs reattached by tag after recreation
     * report back into the current settings.
     */
    private val levelCallback = BatteryLevelCallback()
    private val volumeCallback = VolumeCallback()
    /**
     * Set in onCreate and read by addOverrideSilentRow and VolumeCallback, which both run later.
     */
    private var preferences: SharedPreferences? = null

    init {
        settings = AlarmSettings()
        cursor = null
        built = false
    }

    /**
     * The row's id is what onListItemClick switches on to call toggleEnabled.
     */
    private fun addEnabledRow() {

        val row = ViewFactory.Rows.checkboxRow(requireActivity(), StringIds.enabled, StringIds.hint_battery_alert_enabled)
        row.id = ResourceIds.enabled
        val cb = row.findViewById<View>(ResourceIds.chk) as CompoundButton
        cb.isChecked = settings.isEnabled()
        adapter.addRow(row, true)
    }

    /**
     * Adds a divider, the override-notifications checkbox row, and then the options adapter. The
     * adapter is seeded with the tray, popup and accessory flags, and populate gets the current
     * override flag.
     */
    private fun addNotificationRows() {

        adapter.addView(ViewFactory.Rows.divider(requireActivity()))
        val row = ViewFactory.Rows.checkboxRow(requireActivity(), StringIds.override_notifications, StringIds.hint_override)
        row.id = ResourceIds.override_notifications
        val cb = row.findViewById<View>(ResourceIds.chk) as CompoundButton
        cb.isChecked = settings.isOverrideNotifications()
        adapter.addRow(row, true)
        val items = ArrayList<View>(3)
        settingsAdapter = NotificationOptionsAdapter(
            requireActivity(),
            items,
            settings.isShowSystemTray(),
            settings.isShowPopup(),
            settings.isShowAccessory()
        )
        settingsAdapter!!.populate(
            settings.isOverrideNotifications(),
            false
        )
        adapter.addAdapter(settingsAdapter)
    }

    /**
     * Inflates the checkbox layout directly and fills in the label and hint itself. The box is
     * checked only when override silent is on, otherwise it keeps the layout's default state.
     */
    private fun addOverrideSilentRow() {

        val view = requireActivity().layoutInflater.inflate(LayoutIds.row_checkbox, null)
        view.setId(ResourceIds.override_silent)
        val txtHint = view.findViewById<View>(ResourceIds.txt_hint) as TextView
        txtHint.visibility = View.VISIBLE
        txtHint.setText(StringIds.hint_override_silent)
        val txt = view.findViewById<View>(ResourceIds.txt) as TextView
        txt.setText(StringIds.override_silent)

        if (settings.isOverrideSilent()) {
            view.findViewById<View>(ResourceIds.override_silent)
            val chk = view.findViewById<View>(ResourceIds.chk) as CompoundButton
            chk.isChecked = true
        }

        volumeAdapter = if (activity != null) OverrideVolumeAdapter(
            requireActivity(),
            ArrayList(1)
        ) else null
        // The volume adapter gets the override-silent state here. toggleOverrideSilent calls
        // setItems again with true as the second argument when the flag changes.
        volumeAdapter!!.setItems(settings.isOverrideSilent(), false)
        val stream = preferences!!.getInt("audio_stream", 5)
        volumeAdapter!!.setHintText(ViewFactory.volumeLabel(requireActivity(), stream, settings.getOverrideVolume()))
        adapter.addRow(view, true)
        // The volume adapter is added right after the override-silent row, so its items appear
        // beneath that row.
        adapter.addAdapter(volumeAdapter)
    }

    /**
     * Starts with a fixed alert icon and the stored display name. onActivityResult later swaps
     * both icon and text on this same row, found by the sound id.
     */
    private fun addSoundRow() {

        val soundName = settings.getSoundDisplayName()
        val iconId = DrawableIds.ic_list_alert
        val strId = StringIds.battery_alert_sound
        val row = ViewFactory.Rows.iconRow(requireActivity(), iconId, strId, soundName)
        row.id = ResourceIds.sound
        adapter.addRow(row, true)
    }

    /**
     * Formats the level as a percentage, for example 20 becomes "20%", under the trigger_level id
     * that BatteryLevelCallback uses to find this row again.
     */
    private fun addTriggerLevelRow() {

        val strId = StringIds.trigger_level
        val value = settings.getTriggerLevel().toString() + "%"
        val strHint = StringIds.hint_battery_alert_trigger_level
        val row = ViewFactory.Rows.valueRow(requireActivity(), strId, value, strHint)
        row.id = ResourceIds.trigger_level
        adapter.addRow(row, true)
    }

    /**
     * Row order is: enabled, divider, sound, trigger level, divider, override silent with its
     * volume adapter, divider, override notifications with its options adapter, divider. Settings
     * must be filled in before this runs, because each row copies its current values.
     */
    private fun buildUi() {

        if (!built) {
            addEnabledRow()
            adapter.addView(ViewFactory.Rows.divider(requireActivity()))
            addSoundRow()
            addTriggerLevelRow()
            adapter.addView(ViewFactory.Rows.divider(requireActivity()))
            addOverrideSilentRow()
            addNotificationRows()
            adapter.addView(ViewFactory.Rows.divider(requireActivity()))
            built = true
        } else {
            Log.e(TAG, "build(): Cannot build UI twice")
        }
    }

    /**
     * Finishes the host activity without writing anything. Unsaved edits are dropped.
     */
    private fun closeActivity() {

        requireActivity().finish()
    }

    /**
     * Dismisses the tracked dialog if there is one and swallows any exception from doing so. It
     * does not clear the reference itself, and the open methods overwrite it right after.
     */
    private fun dismissDialog() {

        if (dialogFragment != null) {
            try {
                dialogFragment!!.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * There are three start paths. A fresh start with a stored id starts the loader and builds the
     * UI in onCursorLoaded. A fresh start with id -1 builds from defaults at once. A restored
     * Bundle reloads settings through restoreState and builds at once.
     */
    override fun onActivityCreated(bundle: Bundle?) {
        super.onActivityCreated(bundle)

        val act = requireActivity() as AppCompatActivity
        val actBar = act.supportActionBar
        actBar!!.setTitle(StringIds.edit_battery_alert)

        // Clearing the selector stops rows from showing a highlight. The divider header is added
        // as not selectable.
        listView.setSelector(android.R.color.transparent)
        val divider = ViewFactory.Rows.divider(requireActivity())
        listView.addHeaderView(divider, null, false)

        if (bundle == null) {
            if (settings.getId() != -1) {
                val loaderManager = requireActivity().supportLoaderManager
                // LOADER_ID scopes this loader in the activity's LoaderManager. Results arrive
                // through onLoadFinished.
                loaderManager.initLoader(LOADER_ID, null, this)
            } else {
                setDefaults()
                buildUi()
                listView.adapter = adapter
            }
        } else {
            restoreState(bundle)
            buildUi()
            listView.adapter = adapter
        }

        // A battery-level dialog left over from before recreation is found by the "batteryDialog"
        // tag used in openBatteryLevelDialog and pointed back at levelCallback.
        val fragMgr = requireActivity().supportFragmentManager
        val fragment = fragMgr.findFragmentByTag("batteryDialog")
        if (fragment != null) {
            dialogFragment = fragment as DialogFragment
            (dialogFragment as BatteryLevelDialog).setListener(levelCallback)
        }
    }

    /**
     * Request code 2 matches the one passed to startActivityForResult for the sound row. A null
     * result leaves every setting untouched.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            2 -> {
                if (data == null) {
                    Log.e(TAG, "data null")
                    return
                }
                val overrideSilent = data.getBooleanExtra("override_silent", false)
                val overrideVolume = data.getIntExtra("override_volume", 0)
                // Absent extras fall back to these defaults: type -1, volume 0, vibrate-on-sound
                // 1. The name, path and vibrate id become null.
                val soundType = data.getIntExtra("type", -1)
                val soundName = data.getStringExtra("name")
                val soundPath = data.getStringExtra("path")
                val vibrateId = data.getStringExtra("vibrate_id")
                val vibrateOnSound = data.getIntExtra("vibrate_on_sound", 1)
                settings.setOverrideSilent(overrideSilent)
                settings.setOverrideVolume(overrideVolume)
                settings.setSoundType(soundType)
                settings.setSoundDisplayName(soundName)
                settings.setSoundPath(soundPath)
                settings.setVibrateId(vibrateId)
                settings.setVibrateOnSound(vibrateOnSound)
                // The icon depends on both sound type and override silent, so it is worked out
                // only after both are stored.
                val iconId = AlertDatabase.AlertFlags.alertIconForFlags(settings.getSoundType(), settings.isOverrideSilent())
                val row = adapter.findRow(ResourceIds.sound)
                val imgIcon = row?.findViewById<View>(ResourceIds.img_icon) as ImageView?
                imgIcon?.setImageResource(iconId)
                val txtSound = row?.findViewById<View>(ResourceIds.txt2) as TextView?
                txtSound?.text = settings.getSoundDisplayName()
            }
            else -> Log.w(TAG, "Unrecognised request code: $requestCode")
        }
    }

    /**
     * Preferences are fetched before super.onCreate. The "id" argument is read here so
     * onActivityCreated can decide whether to load.
     */
    override fun onCreate(bundle: Bundle?) {
        preferences = PreferenceHelper.getPreferences(activity)
        super.onCreate(bundle)

        val args = arguments
        if (args != null) {
            // Bundle.getInt returns 0 when the key is absent, so arguments without "id" select
            // record 0. With no arguments at all, the id stays -1.
            settings.setId(args.getInt("id"))
        }
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected would not be invoked
        // for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inf: MenuInflater) {
        inf.inflate(ViewIds.fragment_battery_edit, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View {
        Log.i(TAG, "onCreateView()")
        return inflater.inflate(LayoutIds.list, null)
    }

    override fun onDestroy() {

        dismissDialog()
        super.onDestroy()
    }

    /**
     * Handle item selection
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Home leaves without saving. The save item writes the alert and also finishes the
        // activity.
        val id = item.itemId
        if (id == android.R.id.home) {
            closeActivity()
            return true
        } else if (id == ResourceIds.menu_save) {
            saveAlarm()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {

    }

    /**
     * Reads only the first row. Integer columns stand in for booleans, so only the value 1 counts
     * as true. A null or empty cursor leaves settings as they were, with enabled still true and
     * the other fields at their initial values.
     */
    private fun loadFromCursor(cursor: Cursor?) {

        if (cursor != null && cursor.count != 0) {
            cursor.moveToFirst()
            settings.setId(cursor.getInt(cursor.getColumnIndex("_id")))
            settings.setEnabled(cursor.getInt(cursor.getColumnIndex("enabled")) == 1)
            settings.setTriggerLevel(cursor.getInt(cursor.getColumnIndex("triggerLevel")))
            settings.setOverrideSilent(cursor.getInt(cursor.getColumnIndex("overrideSilent")) == 1)
            settings.setOverrideVolume(cursor.getInt(cursor.getColumnIndex("overrideVolume")))
            settings.setSoundType(cursor.getInt(cursor.getColumnIndex("soundType")))
            settings.setSoundDisplayName(
                cursor.getString(
                    cursor.getColumnIndex(
                        "displayName"
                    )
                )
            )
            settings.setSoundPath(cursor.getString(cursor.getColumnIndex("soundFile")))
            settings.setVibrateId(cursor.getString(cursor.getColumnIndex("vibrateId")))
            settings.setVibrateOnSound(
                cursor.getInt(
                    cursor.getColumnIndex(
                        "vibrateOnSound"
                    )
                )
            )
            settings.setOverrideNotifications(cursor.getInt(cursor.getColumnIndex("overrideNotifications")) == 1)
            settings.setShowSystemTray(cursor.getInt(cursor.getColumnIndex("showSystemTray")) == 1)
            settings.setShowPopup(cursor.getInt(cursor.getColumnIndex("showPopup")) == 1)
            settings.setShowAccessory(cursor.getInt(cursor.getColumnIndex("showAccessory")) == 1)
        }
    }

    /**
     * The first delivery fills settings, builds rows and sets the adapter. Any later delivery only
     * stores the new cursor.
     */
    fun onCursorLoaded(loader: Loader<Cursor>, cursor: Cursor) {

        Log.i(TAG, "onCreateLoader")
        if (this.cursor == null) {
            loadFromCursor(cursor)
            buildUi()
            listAdapter = adapter
        }

        this.cursor = cursor
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {

        Log.d(TAG, "onLoaderReset")
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor) {

        onCursorLoaded(loader, cursor)
    }

    /**
     * Queries the battery alert table with no projection, so all columns come back, limited to the
     * row whose _id equals the current id.
     */
    override fun onCreateLoader(id: Int, bundle: Bundle?): Loader<Cursor> {

        Log.i(TAG, "onCreateLoader")
        val uri: Uri = AlertDatabase.batteryAlertTableUri
        val selArgs: Array<String> = arrayOf(settings.getId().toString())
        return CursorLoader(requireActivity(), uri, null, "_id=?", selArgs, null)
    }

    /**
     * Any open dialog is dismissed before every setting is written into the Bundle for
     * restoreState.
     */
    override fun onSaveInstanceState(outState: Bundle) {

        dismissDialog()
        saveState(outState)
        super.onSaveInstanceState(outState)
    }

    /**
     * Dispatches on the clicked view's id rather than its position, so the header and sub-adapter
     * rows do not shift the mapping. Ids not listed fall through to Assertions.fail().
     */
    override fun onListItemClick(listView: ListView, view: View, position: Int, id: Long) {
        super.onListItemClick(listView, view, position, id)

        when (view.id.toLong()) {
            ResourceIds.enabled.toLong() -> toggleEnabled(view)
            ResourceIds.override_silent.toLong() -> toggleOverrideSilent()
            ResourceIds.override_volume.toLong() -> openVolumeDialog()
            // Sends the current sound settings to ChooseSoundActivity. The keys mirror those read
            // back in onActivityResult for request code 2.
            ResourceIds.sound.toLong() -> {
                val args = Bundle()
                args.putString("id", "")
                args.putInt("alert_type", 2)
                args.putString("name", settings.getSoundDisplayName())
                args.putInt("type", settings.getSoundType())
                args.putString("path", settings.getSoundPath())
                args.putBoolean("override_silent", settings.isOverrideSilent())
                args.putInt("override_volume", settings.getOverrideVolume())
                args.putBoolean("offer_override_silent", true)
                args.putString("vibrate_id", settings.getVibrateId())
                args.putInt("vibrate_on_sound", settings.getVibrateOnSound())
                val intent = Intent()
                intent.component = ComponentName(requireActivity(), ChooseSoundActivity::class.java)
                intent.putExtras(args)
                startActivityForResult(intent, 2)
            }
            ResourceIds.trigger_level.toLong() -> openBatteryLevelDialog()
            ResourceIds.override_notifications.toLong() -> toggleOverrideNotifications(view)
            ResourceIds.popup_notifications.toLong() -> togglePopupNotifications(view)
            ResourceIds.system_tray_notifications.toLong() -> toggleSystemTrayNotifications(view)
            ResourceIds.accessory.toLong() -> toggleAccessory(view)
            else -> Assertions.fail()
        }
    }

    /**
     * Replaces any open dialog with a new level dialog that starts at the stored level. Its
     * "batteryDialog" tag lets onActivityCreated reconnect it after recreation. A failure during
     * show is only logged.
     */
    private fun openBatteryLevelDialog() {

        dismissDialog()
        val fragMgr = requireActivity().supportFragmentManager
        val transaction = fragMgr.beginTransaction()
        dialogFragment = BatteryLevelDialog.newInstance(levelCallback)

        try {
            val bundle = Bundle()
            bundle.putInt("level", settings.getTriggerLevel())
            dialogFragment?.setArguments(bundle)
            dialogFragment?.show(transaction, "batteryDialog")
        } catch (ew: Exception) {
            Log.e(TAG, ew.toString())
        }
    }

    /**
     * Starts the volume dialog from the stored override volume and reports back through
     * VolumeCallback.
     */
    private fun openVolumeDialog() {

        showVolumeDialog(settings.getOverrideVolume(), volumeCallback)
    }

    /**
     * Keys mirror saveState. The enabled flag comes back as an int where 1 means true, and each
     * default applies only when its key is missing.
     */
    private fun restoreState(bundle: Bundle) {

        settings.setId(bundle.getInt("mId", 0))
        settings.setEnabled(bundle.getInt("mEnabled", 1) == 1)
        settings.setTriggerLevel(bundle.getInt("mTriggerLevel", 0))
        settings.setOverrideSilent(bundle.getBoolean("mOverrideSilent", false))
        settings.setOverrideVolume(bundle.getInt("mOverrideVolume", 0))
        settings.setSoundType(bundle.getInt("mSoundType", 0))
        settings.setSoundDisplayName(bundle.getString("mSoundDisplayName"))
        settings.setSoundPath(bundle.getString("mSoundPath"))
        settings.setVibrateId(bundle.getString("mVibrateId"))
        settings.setVibrateOnSound(bundle.getInt("mVibrateOnSound"))
        settings.setOverrideNotifications(bundle.getBoolean("mOverrideNotifications", false))
        settings.setShowSystemTray(bundle.getBoolean("mSystemTrayNotifications", false))
        settings.setShowPopup(bundle.getBoolean("mPopupNotifications", false))
        settings.setShowAccessory(bundle.getBoolean("mAccessory", false))

        // find the previous dialog (if there was one) and reconnect to it (ie. for screen
        // orientation change)
        val fragMgr = requireActivity().supportFragmentManager
        val fragment = fragMgr.findFragmentByTag("volume_tag")
        if (fragment != null) {
            dialogFragment = fragment as DialogFragment
            (dialogFragment as VolumeDialog).setListener(volumeCallback)
        }
    }

    /**
     * Writes every field except the id. An id of 0 or more updates that row, and success means
     * exactly one row changed. Otherwise a new row is inserted, and a non-null returned Uri counts
     * as success. The activity finishes after either outcome, including failure.
     */
    private fun saveAlarm() {

        val cr: ContentResolver = requireActivity().contentResolver
        val values = ContentValues()
        values.put("enabled", settings.isEnabled())
        values.put("overrideSilent", settings.isOverrideSilent())
        values.put("overrideVolume", settings.getOverrideVolume())
        values.put("displayName", settings.getSoundDisplayName())
        values.put("soundFile", settings.getSoundPath())
        values.put("soundType", settings.getSoundType())
        values.put("triggerLevel", settings.getTriggerLevel())
        values.put("vibrateId", settings.getVibrateId())
        values.put("vibrateOnSound", settings.getVibrateOnSound())
        values.put("overrideNotifications", settings.isOverrideNotifications())
        values.put("showSystemTray", settings.isShowSystemTray())
        values.put("showPopup", settings.isShowPopup())
        values.put("showAccessory", settings.isShowAccessory())

        if (settings.getId() >= 0) {
            val uri = AlertDatabase.batteryAlertTableUri
            val whereArgs = arrayOf(settings.getId().toString())
            if (cr.update(uri, values, "_id=?", whereArgs) == 1) {
                Log.i(TAG, "handleSave(): Battery alarm updated")
                ToastHelper.show(activity, getString(StringIds.saved), Toast.LENGTH_SHORT)
            } else {
                Log.e(TAG, "handleSave(): Battery alarm update failed: " + settings.getId())
                ToastHelper.showError(requireActivity())
            }
        } else {
            val uri = cr.insert(AlertDatabase.batteryAlertTableUri, values)
            if (uri != null) {
                Log.i(TAG, "handleSave(): Battery alarm created")
                ToastHelper.show(activity, getString(StringIds.saved), Toast.LENGTH_SHORT)
            } else {
                Log.e(TAG, "handleSave(): Battery alarm create failed: ")
                ToastHelper.showError(requireActivity())
            }
        }

        requireActivity().finish()
    }

    /**
     * Stores enabled as 1 or 0 and everything else in its own type, under the keys restoreState
     * reads.
     */
    private fun saveState(bundle: Bundle) {

        bundle.putInt("mId", settings.getId())
        bundle.putInt("mEnabled", if (settings.isEnabled()) 1 else 0)
        bundle.putInt("mTriggerLevel", settings.getTriggerLevel())
        bundle.putBoolean("mOverrideSilent", settings.isOverrideSilent())
        bundle.putInt("mOverrideVolume", settings.getOverrideVolume())
        bundle.putInt("mSoundType", settings.getSoundType())
        bundle.putString("mSoundDisplayName", settings.getSoundDisplayName())
        bundle.putString("mSoundPath", settings.getSoundPath())
        bundle.putString("mVibrateId", settings.getVibrateId())
        bundle.putInt("mVibrateOnSound", settings.getVibrateOnSound())
        bundle.putBoolean("mOverrideNotifications", settings.isOverrideNotifications())
        bundle.putBoolean("mSystemTrayNotifications", settings.isShowSystemTray())
        bundle.putBoolean("mPopupNotifications", settings.isShowPopup())
        bundle.putBoolean("mAccessory", settings.isShowAccessory())
    }

    /**
     * Fills every field a new alert needs except id and enabled, which keep their initial -1 and
     * true.
     */
    private fun setDefaults() {

        settings.setTriggerLevel(20)
        settings.setOverrideSilent(false)
        settings.setOverrideVolume(4)
        settings.setSoundType(8)
        settings.setSoundDisplayName(AppConfig.defaultSoundName)
        settings.setSoundPath(AppConfig.defaultSoundPath)
        settings.setVibrateId("1")
        settings.setVibrateOnSound(1)
        settings.setOverrideNotifications(false)
        settings.setShowSystemTray(false)
        settings.setShowPopup(false)
        settings.setShowAccessory(false)
    }

    /**
     * Dismisses any open dialog, then shows a VolumeDialog tagged "volume_tag", the tag
     * restoreState searches for. Exceptions from show are logged and otherwise ignored.
     */
    private fun showVolumeDialog(volume: Int, listener: VolumeDialog.VolumeListener) {

        dismissDialog()
        val fragMgr = requireActivity().supportFragmentManager
        val transaction = fragMgr.beginTransaction()
        dialogFragment = VolumeDialog.newInstance(listener)
        try {
            val bundle = Bundle()
            bundle.putInt("volume", volume)
            dialogFragment?.setArguments(bundle)
            dialogFragment?.show(transaction, "volume_tag")
        } catch (ew: Exception) {
            Log.e(TAG, ew.toString())
        }
    }

    /**
     * The new state is the inverse of the row's current checkbox. The options adapter receives it
     * and this method does not set the checkbox itself.
     */
    private fun toggleAccessory(view: View) {

        val cb = view.findViewById<View>(ResourceIds.chk) as CompoundButton
        val ison = !cb.isChecked
        settingsAdapter!!.setAccessoryEnabled(ison)
        settings.setShowAccessory(ison)
    }

    /**
     * Flips the clicked row's checkbox directly and copies the result into settings.
     */
    private fun toggleEnabled(view: View) {

        val cb = view.findViewById<View>(ResourceIds.chk) as CompoundButton
        val chked = !cb.isChecked
        cb.isChecked = chked
        settings.setEnabled(chked)
    }

    /**
     * Flips the checkbox and passes the new state to populate with true as the second argument, so
     * the options adapter follows the override flag.
     */
    private fun toggleOverrideNotifications(view: View) {

        val cb = view.findViewById<View>(ResourceIds.chk) as CompoundButton
        val chked = !cb.isChecked
        cb.isChecked = chked
        settingsAdapter!!.populate(chked, true)
        settings.setOverrideNotifications(chked)
    }

    /**
     * Looks the row up through the adapter instead of the clicked view. If the row or its checkbox
     * cannot be found, the current state counts as unchecked, so the new state becomes true.
     */
    private fun toggleOverrideSilent() {

        val row = adapter.findRow(ResourceIds.override_silent)
        var cb: CompoundButton? = null
        if (row != null) {
            cb = row.findViewById<View>(ResourceIds.chk) as CompoundButton
        }
        val chked = !(cb != null && cb.isChecked)
        settings.setOverrideSilent(chked)
        volumeAdapter!!.setItems(chked, true)
        if (cb != null) {
            // The checkbox is set from settings after the volume adapter has been updated, so the
            // row and the stored flag end up the same.
            cb.isChecked = settings.isOverrideSilent()
        }
    }

    /**
     * Of the toggles, only this one checks AppConfig.changesLocked. When it is set, a toast is
     * shown and nothing changes.
     */
    private fun togglePopupNotifications(v: View) {

        if (AppConfig.changesLocked) {
            ToastHelper.show(activity, getString(StringIds.cannot_change), Toast.LENGTH_SHORT)
            return
        }

        val cb = v.findViewById<View>(ResourceIds.chk) as CompoundButton
        val ison = !cb.isChecked
        settingsAdapter!!.setPopupEnabled(ison)
        settings.setShowPopup(ison)
    }

    private fun toggleSystemTrayNotifications(view: View) {

        val cb = view.findViewById<View>(ResourceIds.chk) as CompoundButton
        val ison = !cb.isChecked
        settingsAdapter!!.setSystemTrayEnabled(ison)
        settings.setShowSystemTray(ison)
    }

    companion object {

        private val TAG = BatteryActivity::class.java.name
        /**
         * The class hash code serves as the loader id within the activity's LoaderManager.
         */
        private val LOADER_ID = BatteryAlarmEditFragment::class.java.hashCode()
    }
}
