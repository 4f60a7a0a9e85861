/*
 * Lets the user pick the vibration for one alert row from a list with a "none" row, an optional
 * section of user-created vibrations with a row that opens the recorder, and the built-in
 * patterns, all joined in one ConcatAdapter. Two cursor loaders fill two VibrateAdapter instances
 * from the vibrate table, split on user_created. Each tap previews the pattern and writes the
 * choice through the content resolver to the alert row named by the "id" argument. The home button
 * returns the choice to the calling activity. Long-pressing user-created rows selects them for an
 * action mode that edits or deletes them.
 */
package app.account

import app.backup.AppConfig
import app.backup.ViewFactory
import app.backup.LayoutIds
import app.backup.MenuIds
import app.backup.NotifyFlags
import app.PluralIds
import app.backup.StringIds
import app.backup.ViewIds
import app.alerts.AlertDatabase
import app.adapter.ConcatAdapter
import app.util.ToastHelper

import android.app.Activity
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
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
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.ListFragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader

import com.pelvofen.mailapplib.activity.RecordVibrationActivity
import com.pelvofen.mailapplib.customviews.SoundRow

import java.util.Hashtable

/**
 * onCreate builds the adapters and reads the arguments, onActivityCreated assembles the sections
 * and starts the loaders, and the loader callbacks then fill the cursors, so the adapter fields
 * are non-null from onCreate onward.
 */
class ChooseVibrationFragment : ListFragment(), LoaderManager.LoaderCallbacks<Cursor> {

    private var sectionAdapter : ConcatAdapter? = null
    private var patternAdapter: VibrateAdapter? = null
    private var userAdapter: VibrateAdapter? = null
    /**
     * The _id of the alert row being edited, from the "id" argument; saveVibration writes nothing
     * while it equals "-1".
     */
    private var selectedId : String? = null
    private var actionMode: ActionMode? = null

    private var editMenuItem: MenuItem? = null

    /**
     * 0 writes the vibrateId and vibrateOnSound columns; any other value writes the accessory
     * columns instead, in both save methods.
     */
    private var vibrationType: Int = 0
    /**
     * The vibrate table _id last chosen; it is saved to the alert row and returned to the caller
     * as vibrate_id.
     */
    private var selectedVibrateId: String? = null
    /**
     * Passed to alertTypeUri to pick the uri that both save methods update; when that uri is null
     * nothing is written.
     */
    private var alertType: Int = 0

    /**
     * Kept so setSilentChecked can reach the none row's check image, which lives outside any
     * cursor adapter.
     */
    private var silentRowView: View? = null

    /**
     * Shows one cursor of vibrate rows; the same class serves both sections, and only the user
     * instance has enableCheckboxes called, which is what marks its rows as user-created in their
     * Tag.
     */
    inner class VibrateAdapter(context: Context?) : CursorAdapter(context, null, 0) {


        /**
         * Attached to each bound row so click and long-press handlers can find its cursor row
         * again: position indexes into the owning adapter's cursor, and isUserCreated says which
         * adapter that is.
         */
        inner class Tag {
            var position: Int = 0
            var isUserCreated: Boolean = false
        }

        private val inflater: LayoutInflater
        private var checkboxesEnabled: Boolean = false
        /**
         * Keys are vibrate _id strings and the value is always 1; bindView and toggleSelection
         * reach the user adapter's table by name, whichever instance runs them.
         */
        private val selections = Hashtable<String, Int>()

        init {
            inflater = LayoutInflater.from(context)
            // checkedId is a field of the fragment, so both instances share it; building an
            // adapter resets it to empty, which is why onCreate calls setSelectedId only after
            // both adapters exist.
            checkedId = ""
        }

        override fun newView(arg0: Context, arg1: Cursor, parent: ViewGroup): View {

            return inflater.inflate(LayoutIds.row_sound_layout, parent, false)
        }

        override fun bindView(row: View, context: Context, cursor: Cursor) {

            val tag = Tag()
            tag.position = cursor.position
            tag.isUserCreated = checkboxesEnabled
            row.tag = tag

            val id = cursor.getString(cursor.getColumnIndex("_id"))
            val name = cursor.getString(cursor.getColumnIndex("name"))

            val txt = row.findViewById<TextView>(ViewIds.txt)
            txt.text = name

            val checkImg = row.findViewById<ImageView>(ViewIds.img_check)
            // The check shows only while vibration is on; with the none row chosen, every row
            // stays unchecked even if checkedId still matches.
            if (checkedId == id && vibrateOnSound) {
                checkImg.visibility = View.VISIBLE
            } else {
                checkImg.visibility = View.INVISIBLE
            }

            val index = cursor.position

            // reflect check boxes
            val checkbox = (row as SoundRow)
            // The row is cast to SoundRow, so row_sound_layout's root must be one; its checkbox
            // mirrors whether this _id is in the user selections.
            val selected = userAdapter!!.selections.containsKey(id)
            checkbox.setChecked(selected)
            row.refreshDrawableState()

        }

        fun enableCheckboxes() {
            checkboxesEnabled = true
        }

        /**
         * Adds the id if absent and removes it if present, so two long presses on one row undo
         * each other; the redraw updates the checkboxes.
         */
        fun toggleSelection(id: String) {
            if (!userAdapter!!.selections.containsKey(id)) {
                userAdapter!!.selections[id] = 1
            } else {
                userAdapter!!.selections.remove(id)
            }
            notifyDataSetChanged()
        }

        /**
         * Passing "-1" clears the check mark because no _id matches it; since checkedId is shared,
         * the call moves the mark in both sections.
         */
        fun setSelectedId(id: String?) {
            checkedId = id
            notifyDataSetChanged()
        }

        fun getSelections(): Hashtable<String, Int> {
            return selections
        }
    }

    /**
     * Appends the sections one after another: spacer, none row, then (if enabled) the user header,
     * record row and user list, then the pattern header and list. Rows added with true are the
     * tappable none and record rows; headers go in with false.
     */
    private fun setupAdapters() {

        sectionAdapter!!.addSpacer(ViewFactory.createSpacer(requireActivity()))
        addSilentRow()

        if (NotifyFlags.showUserVibrations) {
            sectionAdapter!!.addView(ViewFactory.createSectionHeader(requireActivity(), getString(StringIds.user_custom_vibrations)), false)
            addRecordRow()
            sectionAdapter!!.addAdapter(userAdapter)

            sectionAdapter!!.addSpacer(ViewFactory.createSpacer(requireActivity()))
        }
        sectionAdapter!!.addView(ViewFactory.createSectionHeader(requireActivity(), getString(StringIds.vibration_patterns)), false)
        sectionAdapter!!.addAdapter(patternAdapter)
        sectionAdapter!!.addSpacer(ViewFactory.createSpacer(requireActivity()))
        sectionAdapter!!.addSpacer(ViewFactory.createSpacer(requireActivity()))
    }

    /**
     * Builds the none row from the same layout as the vibration rows with the icon hidden; it is
     * checked when vibration is off. Its view id is what onListItemClick matches, and it carries
     * no Tag, so long press skips it.
     */
    private fun addSilentRow() {

        val inflater = requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(LayoutIds.row_sound_layout, null)

        // eliminate icon
        val icon = view.findViewById<ImageView>(ViewIds.img_icon)
        icon.visibility = View.INVISIBLE

        val txt = view.findViewById<TextView>(ViewIds.txt)
        txt.setText(StringIds.none)

        // add check mark
        val checkImage = view.findViewById<ImageView>(ViewIds.img_check)
        if (vibrateOnSound == false) {
            checkImage.visibility = View.VISIBLE
        } else {
            checkImage.visibility = View.INVISIBLE
        }

        view.id = ViewIds.silent
        silentRowView = view
        sectionAdapter!!.addView(view, true)

    }

    private fun addRecordRow() {
        val view = ViewFactory.createTextRow(requireActivity(), StringIds.record_my_own)
        // This view id routes a tap to openRecordActivity.
        view.id = ViewIds.record_my_own
        ViewFactory.createTextRow(requireActivity(), StringIds.record_my_own)
        sectionAdapter!!.addView(view, true)
    }



    private fun openRecordActivity() {
        ToastHelper.launchActivity(requireActivity(), RecordVibrationActivity::class.java)
    }

    private var vibrateOnSound = false
    private var checkedId: String? = null

    /**
     * Tapping none acts only when something else is active, meaning vibration is on or a selection
     * exists: setSilentChecked(false) shows the none check, clears the mark, turns vibration off
     * and saves, and then the user selections are dropped. Tapping it when already chosen only
     * logs.
     */
    private fun toggleSilentRow() {

        if (vibrateOnSound || patternAdapter!!.getSelections().containsValue(1) || userAdapter!!.getSelections().containsValue(1)) {
            setSilentChecked(false)
            userAdapter!!.getSelections().clear()
        } else {
            Log.i(TAG, "double tap on silent row")
        }
    }

    /**
     * Example: a user row at cursor position 3 with _id "12" has Tag {3, true}, so the user cursor
     * moves to 3, its pattern is previewed, checkedId and selectedVibrateId become "12", and the
     * choice is saved.
     */
    private fun onPatternRowClicked(view: View) {

        userAdapter!!.setSelectedId("-1")
        patternAdapter!!.setSelectedId("-1")


        val tag = view.tag as VibrateAdapter.Tag

        val cursor: Cursor?

        if (tag.isUserCreated) {
            cursor = userAdapter!!.cursor
        } else {
            cursor = patternAdapter!!.cursor
        }
        // Rows are bound lazily, so the cursor may sit anywhere; it must be moved back to the
        // saved position before columns are read.
        cursor!!.moveToPosition(tag.position)
        val pattern = cursor!!.getString(cursor!!.getColumnIndex("pattern"))
        previewPattern(pattern!!)

        val id = cursor!!.getString(cursor!!.getColumnIndex("_id"))

        if (tag.isUserCreated) {
            userAdapter!!.setSelectedId(id)
        } else {
            patternAdapter!!.setSelectedId(id)
        }
        selectedVibrateId = id
        // This save still uses the old vibrateOnSound; onListItemClick then calls
        // setSilentChecked(true), which saves again with vibration on.
        saveVibration()
    }

    private fun previewPattern(pattern: String) {
        // play the vibration
        ViewFactory.playVibration(requireActivity().getApplicationContext(), pattern, -1)
    }

    /**
     * checked refers to vibration: false shows the none row's check and turns vibration off, true
     * hides it and turns vibration on. Either way the result is saved at once.
     */
    private fun setSilentChecked(checked: Boolean) {

        val checkImage = silentRowView!!.findViewById<ImageView>(ViewIds.img_check)

        if (checked == false) {
            checkImage.visibility = View.VISIBLE
            // make sure no vibration is selected
            patternAdapter!!.setSelectedId("-1")
            vibrateOnSound = false
        } else {
            checkImage.visibility = View.INVISIBLE
            vibrateOnSound = true
        }
        saveVibration()
    }

    private fun toggleSilentCheck() {

        // check image
        val checkImage = silentRowView!!.findViewById<ImageView>(ViewIds.img_check)

        if (checkImage.visibility != View.VISIBLE) {

            checkImage.visibility = View.VISIBLE
            // make sure no vibration is selected
            patternAdapter!!.setSelectedId("-1")
            vibrateOnSound = false
        } else {
            checkImage.visibility = View.INVISIBLE
            vibrateOnSound = true

        }
        saveVibration()
    }

    /**
     * Updates one alert row, matched by selectedId, at the uri for alertType. Example:
     * vibrationType 0, selectedVibrateId "7" and vibration on give vibrateId=7 and
     * vibrateOnSound=1.
     */
    private fun saveVibration() {
        if (selectedId == "-1") {
            return
        }
        val uri = AlertDatabase.AlertTypeIcons.alertTypeUri(alertType)

        val resolver = requireActivity().getContentResolver()
        val values = ContentValues()
        if (vibrationType == 0) {
            values.put("vibrateId", selectedVibrateId)
            values.put("vibrateOnSound", if (vibrateOnSound) 1 else 0)
        } else {
            values.put("accessoryVibrateId", selectedVibrateId)
            values.put("accessoryIsVibrate", if (vibrateOnSound) 1 else 0)
        }

        if (uri != null) {
            // Any row count other than 1 is logged and skips the copy to all alerts; with
            // AppConfig.updateAllAlerts set, a successful update is then spread to every row.
            if (resolver.update(uri, values, "_id=?", arrayOf(selectedId)) != 1) {
                Log.e(TAG, "problem")
            } else {
                if (AppConfig.updateAllAlerts) {
                    updateAllVibrationRecords()
                }
            }
        }
    }

    /**
     * Only reached after the single-row update succeeded. A null uri returns silently, and an
     * update touching no rows is logged with the values.
     */
    private fun updateAllVibrationRecords() {

        val resolver = requireActivity().getContentResolver()

        var result = -1;

        val values = ContentValues()

        // The columns follow vibrationType as in saveVibration, and the update has no where
        // clause, so every row at the uri receives them.
        if (vibrationType == 0) {
            values.put("vibrateId", selectedVibrateId)
            values.put("vibrateOnSound", vibrateOnSound)
        } else {
            values.put("accessoryVibrateId", selectedVibrateId)
            values.put("accessoryIsVibrate", if (vibrateOnSound) 1 else 0)
        }

        val uri = AlertDatabase.AlertTypeIcons.alertTypeUri(alertType)

        if (uri != null) {
            result = resolver.update(uri, values, null, null)
        } else {
            return
        }
        if (result > 0) {
            return
        }

        Log.i(TAG, "update error: $values")
    }

    /**
     * Rows are told apart by view id: the none and record rows set theirs, and anything else is
     * taken as a vibration row. For those, the pattern is saved first and setSilentChecked(true)
     * then saves again, so the stored state ends with vibration enabled.
     */
    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)
        when (v.id) {
            ViewIds.silent -> toggleSilentRow()

            ViewIds.record_my_own -> openRecordActivity()

            else -> {
                onPatternRowClicked(v)
                setSilentChecked(true)
            }
        }
    }

    override fun onCreateOptionsMenu(
        menu : Menu,
        inflater : MenuInflater) {

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        when (id) {
            android.R.id.home -> {
                // returnResult runs before finish so the result is set before the activity closes.
                returnResult()
                (requireActivity()).finish()
                return true
            }
            else -> Log.w(TAG, "Unknown command: " + id)
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Hands back the current choice as extras; vibrate_on_sound goes back as a Boolean.
     */
    fun returnResult() {
        val data = Intent()
        data.putExtra("vibrate_id", selectedVibrateId)
        data.putExtra("vibrate_on_sound", vibrateOnSound)
        requireActivity().setResult(Activity.RESULT_OK, data)
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        Log.i(TAG, "onCreateView()")
        val view = inflater.inflate(LayoutIds.list, null)
        return view
    }

    /**
     * Missing argument keys leave the defaults, 0 for ints and null for strings; vibrate_on_sound
     * arrives as an Int where 1 means on.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        sectionAdapter = ConcatAdapter()
        patternAdapter = VibrateAdapter(activity)
        userAdapter = VibrateAdapter(activity)
        userAdapter!!.enableCheckboxes()

        val args = getArguments()
        if (args != null) {
            selectedId = args.getString("id")
            selectedVibrateId = args!!.getString("vibrate_id")
            vibrateOnSound = args!!.getInt("vibrate_on_sound") == 1

            vibrationType = args!!.getInt("vibration_type", 0)

            // Both adapters exist by now, so their constructors can no longer reset the shared
            // checkedId.
            patternAdapter!!.setSelectedId(selectedVibrateId)
            userAdapter!!.setSelectedId(selectedVibrateId)

            alertType = args!!.getInt("alert_type")
        }
        setHasOptionsMenu(true)
    }

    /**
     * The list view exists only after onCreateView, so the listeners, sections and loaders are set
     * up here; the loaders then fill the adapters asynchronously through onLoadFinished.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        listView!!.setSelector(android.R.color.transparent)
        listView!!.choiceMode = ListView.CHOICE_MODE_NONE
        listView!!.onItemLongClickListener = LongPressListener()

        setupAdapters()
        setListAdapter(sectionAdapter)

        val manager = requireActivity().getSupportLoaderManager()

        manager.initLoader(DEFAULT_LOADER_ID, null, this)
        manager.initLoader(USER_LOADER_ID, null, this)
    }

    /**
     * Both loaders read the same table and split it on user_created; an id other than these two
     * leaves loader null, and the !! throws.
     */
    override fun onCreateLoader(i: Int, bundle: Bundle?): Loader<Cursor> {
        Log.i(TAG, "onCreateLoader: Loading")
        var loader: CursorLoader? = null
        if (i == DEFAULT_LOADER_ID) {
            loader = CursorLoader(
                requireActivity(),
                AlertDatabase.getVibrateTableUri(),
                null,
                "user_created=0",
                null,
                null)
        } else if (i == USER_LOADER_ID) {
            loader = CursorLoader(
                requireActivity(),
                AlertDatabase.getVibrateTableUri(),
                null,
                "user_created=1",
                null,
                null)
        }
        return loader!!
    }

    /**
     * swapCursor, unlike changeCursor, does not close the old cursor, leaving that to the loader
     * that owns it.
     */
    override fun onLoadFinished(arg0: Loader<Cursor>, cursor: Cursor) {
        Log.i(TAG, "onLoadFinished(): Finishing")
        val i = arg0.id
        if (i == DEFAULT_LOADER_ID) {
            patternAdapter!!.swapCursor(cursor)
        } else if (i == USER_LOADER_ID) {
            userAdapter!!.swapCursor(cursor)
        }
    }

    /**
     * Dropping the cursors keeps the adapters from reading them once the loader closes them.
     */
    override fun onLoaderReset(arg0: Loader<Cursor>) {
        Log.i(TAG, "onLoadFinished(): reset")
        val i = arg0.id
        if (i == DEFAULT_LOADER_ID) {
            patternAdapter!!.swapCursor(null)
        } else if (i == USER_LOADER_ID) {
            userAdapter!!.swapCursor(null)
        }
    }

    fun setEditMenuItem(item: MenuItem?) {
        editMenuItem = item;
    }

    /**
     * Does nothing until onPrepareActionMode has stored the edit item.
     */
    fun setEditVisible(visible: Boolean) {
        val item = editMenuItem ?: return
        item.setVisible(visible)
    }

    /**
     * Drives the edit and delete bar for user-created rows selected by long press; the selections
     * are cleared whenever the mode ends.
     */
    private val actionModeCallback = object : ActionMode.Callback {

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(MenuIds.context_choose_vibration, menu)
            return true
        }

        // Stores the edit item so the long-press listener can hide it when more than one row is
        // selected; returning false reports the menu unchanged.
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            sectionAdapter!!.notifyDataSetChanged()
            val item = mode.menu.findItem(ViewIds.menu_edit)
            setEditMenuItem(item)
            return false
        }

        // Delete and edit return true and finish the mode themselves once they act; any other item
        // ends the mode here.
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            val id = item.itemId
            if (id == ViewIds.menu_delete) {
                Log.i(TAG, "delete")
                deleteSelected();
            } else if (id == ViewIds.menu_edit) {
                Log.i(TAG, "delete")
                editSelected()
            } else {
                mode.finish()
                return false
            }
            return true;
        }

        // Edits the first key of the user selections; Hashtable keys come in no set order, but the
        // edit item is shown only when at most one row is selected. The row's name and pattern are
        // passed with its _id to the recorder.
        private fun editSelected() {
            val selected = userAdapter!!.getSelections().keys.toTypedArray()
            if (selected.size == 0) {
                Log.i(TAG, "nothing selected to edit")
                return
            }
            val whereArgs = Array<String?>(1) {null}
            whereArgs[0] = selected[0]

            val cursor = requireActivity().contentResolver.query(
                AlertDatabase.getVibrateTableUri(),
                null,
                "_id=?",
                whereArgs,
                null)

            // A missing row means there is nothing to edit; a non-null but empty cursor is still
            // closed.
            if (cursor == null || cursor.count == 0) {
                Log.i(TAG, "cursor empty nothing to edit")
                cursor?.close()
                return
            }
            cursor.moveToFirst()
            val editIntent = Intent.makeMainActivity(
                ComponentName(
                    activity!!,
                    RecordVibrationActivity::class.java)
            )
            val actIntent = Intent(editIntent)
            actIntent.putExtra(
                "extra_id1",
                whereArgs[0])
            actIntent.putExtra(
                "extra_name",
                cursor.getString(cursor.getColumnIndex("name"))
            )
            actIntent.putExtra(
                "extra_pattern",
                cursor.getString(cursor.getColumnIndex("pattern"))
            )
            // The cursor is closed before the activity starts, after its columns were copied into
            // the intent.
            cursor.close()
            startActivity(actIntent)
            actionMode!!.finish()
        }

        // Deletes each selected _id with its own delete call, then finishes the mode, which clears
        // the selections in onDestroyActionMode.
        private fun deleteSelected() {
            val selected = userAdapter!!.getSelections().keys
            if (selected.isEmpty()) {
                Log.i(TAG, "nothing selected to delete")
                return;
            }
            for (id in selected) {
                val whereArgs = arrayOfNulls<String>(1)
                whereArgs[0] = id.toString()
                requireActivity().contentResolver.delete(
                    AlertDatabase.getVibrateTableUri(),
                    "_id=?",
                    whereArgs)
                userAdapter!!.notifyDataSetChanged()
            }
            ToastHelper.showToast(activity, getString(StringIds.deleted), Toast.LENGTH_SHORT)
            actionMode!!.finish()
        }

        // Called when the user exits the action mode
        override fun onDestroyActionMode(mode: ActionMode) {
            // Clears actionMode only if it is this mode, so a newer mode stored meanwhile is kept.
            if (actionMode === mode) {
                actionMode = null
            }
            userAdapter!!.getSelections().clear()
            sectionAdapter!!.notifyDataSetChanged()
            Log.i(TAG, "destroyed")
        }
    }

    /**
     * Example: long-pressing the user rows with _id 4 and 9 selects both, starts the action mode
     * on the first press, hides edit, and sets the title from the plural for 2.
     */
    private inner class LongPressListener : AdapterView.OnItemLongClickListener {
        override fun onItemLongClick(av: AdapterView<*>?, view: View, position: Int, arg3: Long): Boolean {
            // rows without a tag (silent row, record row, headers) are not selectable
            val tag = view.tag as? VibrateAdapter.Tag ?: return true

            if (tag.isUserCreated) {

                val cursor = userAdapter!!.getItem(tag.position) as Cursor
                val _id = cursor.getInt(cursor.getColumnIndex("_id"))
                userAdapter!!.toggleSelection(_id.toString())


                // The mode starts once; later long presses reuse it and only update the title and
                // edit item.
                if (actionMode == null) {
                    actionMode = getActivity()!!.startActionMode(actionModeCallback)
                }
                val numSelected = userAdapter!!.getSelections().keys.size
                // Zero or one selection shows edit; deselecting the last row leaves the mode open
                // with a count of 0.
                if (numSelected > 1) {
                    setEditVisible(false)
                } else {
                    setEditVisible(true)
                }
                val title = resources.getQuantityString(
                    PluralIds.secs, numSelected, numSelected
                )
                actionMode!!.title = title

            }
            // Returning true consumes the long press, so the click handler does not also fire for
            // it.
            return true
        }
    }

    /**
     * The loader ids come from the class hashCode, the user one offset by 1, so the two differ.
     */
    companion object {
        private val TAG = ChooseVibrationFragment::class.java!!.getName()
        private val DEFAULT_LOADER_ID = ChooseVibrationFragment::class.java!!.hashCode()
        private val USER_LOADER_ID = ChooseVibrationFragment::class.java!!.hashCode() + 1
    }
}
