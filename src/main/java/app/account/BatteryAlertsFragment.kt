/*
 * Lists battery alerts from the alert database, loaded by a CursorLoader whose cursors are swapped
 * into the inner CursorAdapter. A tap opens the editor for that row's _ID unless a contextual
 * action mode is active; in that case taps and long presses toggle the id in the adapter's
 * selection table. The action mode's delete item removes each selected id through the content
 * resolver, and ending the mode clears the selection. onCreate must build the adapter before
 * onActivityCreated attaches it to the list and starts the loader.
 */
package app.account

import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.provider.BaseColumns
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
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.ListFragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import app.alerts.AlertDatabase
import app.backup.LayoutIds
import app.backup.MenuIds
import app.backup.ResourceIds
import app.PluralIds
import app.backup.StringIds
import app.backup.ViewFactory
import app.util.ToastHelper
import com.pelvofen.mailapplib.activity.BatteryActivity
import com.pelvofen.mailapplib.activity.BatteryEditActivity
import com.pelvofen.mailapplib.customviews.CheckedTextRow
import java.util.Hashtable

class BatteryAlertsFragment: ListFragment(), LoaderManager.LoaderCallbacks<Cursor> {
    private var rootView: View? = null
    private var adapter: BatteryAdapter? = null
    private var actionMode: ActionMode? = null

    /**
     * Drives the contextual bar started by toggleSelection. Its menu's delete item deletes the
     * selection, and any other item simply ends the mode.
     */
    private val actionModeCallback = object : ActionMode.Callback {
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            return if (item.itemId == ResourceIds.menu_delete) {
                Log.i(TAG, "delete")
                deleteSelected()
                true
            } else {
                mode.finish()
                false
            }
        }

        // Deletes one row per selected id and adds up the row counts the resolver reports. The
        // toast shows only if at least one row was removed, and a failed id is logged but does not
        // stop the loop.
        private fun deleteSelected() {
            val ids = adapter!!.getSelectedIds().keys
            if (ids.isEmpty()) {
                Log.i(TAG, "nothing selected to delete")
                return
            }
            var numDeleted = 0

            for (id in ids) {
                // The selection argument is a one-element array holding the id as text, which
                // fills the single "=?" placeholder on _ID.
                val rows = activity!!.contentResolver
                    .delete(
                        AlertDatabase.batteryAlertTableUri,
                        BaseColumns._ID + "=?",
                        Array(1, { _ -> "" + id }))
                if (rows <= 0) {
                    Log.e(TAG, "delete failed: $id")
                }
                numDeleted += rows
            }

            if (numDeleted > 0) {
                ToastHelper.showToast(activity , getString(StringIds.deleted), Toast.LENGTH_SHORT)
            }
            // Finishing the mode runs onDestroyActionMode, which empties the selection table and
            // redraws the rows.
            actionMode!!.finish()
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            adapter!!.notifyDataSetChanged()
            // Returning false tells the framework the menu was not changed. The adapter is still
            // refreshed so the check marks match the current selection.
            return false
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(MenuIds.context_history, menu)
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            // The field is cleared only if it still refers to this mode, so a newer mode is not
            // lost.
            if (actionMode == mode) {
                actionMode = null
            }
            adapter!!.getSelectedIds().clear()
            adapter!!.notifyDataSetChanged()
            Log.i(TAG, "destroyed")
        }
    }

    /**
     * The new cursor is swapped in, and the row count chooses between showing the list and showing
     * the empty view. A null cursor leaves both views as they were.
     */
    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor?) {
        Log.i(TAG, "onCreateLoader")
        adapter!!.swapCursor(cursor)
        if (cursor != null) {
            if (cursor!!.getCount() == 0) {
                listView.visibility = View.GONE
                rootView!!.findViewById<View>(android.R.id.empty).visibility = View.VISIBLE
            } else {
                listView.visibility = View.VISIBLE
                rootView!!.findViewById<View>(android.R.id.empty).visibility = View.GONE
            }
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        Log.d(TAG, "onLoaderReset")
        if (adapter != null) {
            // Drops the adapter's reference to the old cursor so nothing reads from it after the
            // reset.
            adapter!!.swapCursor(null)
        }
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        Log.i(TAG, "onCreateLoader")
        // With null projection, selection and sort order, the query returns every column of every
        // row in the provider's default order.
        return CursorLoader(requireActivity(),
            AlertDatabase.batteryAlertTableUri,
            null, null, null, null)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val actionBar = (activity as AppCompatActivity?)!!.supportActionBar
        actionBar!!.setTitle(StringIds.battery_alerts)
        // The header and footers are not selectable. Because of the header, list positions must be
        // shifted by headerViewsCount before they index the cursor.
        listView.addHeaderView(ViewFactory.ListRows.blankRow(requireActivity()), null, false)
        listView.adapter = adapter
        listView.addFooterView(ViewFactory.ListRows.blankRow(requireActivity()), null, false)
        listView.addFooterView(ViewFactory.ListRows.textRow(requireActivity(), StringIds.battery_footer), null, false)

        listView.setSelector(android.R.color.transparent)
        // A long press starts or extends a selection. Returning true consumes the event so that no
        // click follows.
        listView.onItemLongClickListener = AdapterView.OnItemLongClickListener { _, _, position, _ ->
            toggleSelection(position)
            true
        }

        // initLoader reuses an existing loader with this id on the activity's loader manager, if
        // there is one, instead of creating a new loader.
        requireActivity().supportLoaderManager.initLoader(loaderId, null, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built here because onActivityCreated and the loader callbacks dereference it with !!.
        adapter = BatteryAdapter(activity)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(MenuIds.fragment_battery, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(LayoutIds.list, null)

        val empty : TextView? = rootView?.findViewById(android.R.id.empty)
        empty?.setText(StringIds.battery_alert_empty)

        return rootView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            android.R.id.home -> {
                closeActivity()
                return true
            }

            ResourceIds.menu_add -> {
                openAddScreen()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        return
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        if (actionMode == null) {
            openEditor(l, position)
        } else {
            toggleSelection(position)
        }
    }

    private fun openEditor(list: ListView, position: Int) {
        // ListView positions count the header row, so with one header, list position 3 maps to
        // cursor row 2.
        val positionInList = position - list.headerViewsCount
        // CursorAdapter.getItem returns the adapter's single cursor, already moved to that
        // position.
        val cursor = adapter!!.getItem(positionInList) as Cursor
        cursor.moveToPosition(positionInList)
        val stamp = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID))
        val args = Bundle()
        // The editor receives the row's _ID under "id". openAddScreen passes no arguments, which
        // distinguishes adding from editing.
        args.putInt("id", stamp)
        ToastHelper.startActivity(requireActivity(), BatteryEditActivity::class.java,  args)
    }

    private fun toggleSelection(position: Int) {
        val positionInList = position - listView.headerViewsCount
        val cursor = adapter!!.getItem(positionInList) as Cursor

        // With no rows there is no id to toggle, so no action mode is started.
        if (cursor.count == 0) {
            return
        }

        cursor.moveToPosition(positionInList)
        val stamp = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID))
        adapter!!.toggleItem(stamp)

        if (actionMode == null) {
            // The first toggle opens the action mode, and later toggles only update its title.
            actionMode = requireActivity().startActionMode(actionModeCallback)
        }
        val selected = adapter!!.getSelectedIds().keys.size
        // With two ids selected, quantity 2 selects the plural form and is also the formatted
        // number in the title.
        val title = resources.getQuantityString(PluralIds.num_selected, selected, selected)
        actionMode!!.title = title
    }

    private fun openAddScreen() {
        ToastHelper.startActivity(requireActivity(), BatteryEditActivity::class.java)
    }

    private fun closeActivity() {
        requireActivity().finish()
    }

    inner class BatteryAdapter (context: Context?): CursorAdapter(context, null, 0) {
        /**
         * Keys are the selected row _IDs and every value is 1. The same table is read and cleared
         * by the fragment and the action mode.
         */
        private val selectedIds = Hashtable<Int, Int>()
        private val inflater = LayoutInflater.from(context)

        fun getSelectedIds(): Hashtable<Int, Int> {
            return selectedIds
        }

        /**
         * Adds the id if it is absent and removes it if it is present, then redraws so each row's
         * check state follows.
         */
        fun toggleItem(id: Int){
            if (!selectedIds.containsKey(id)) {
                selectedIds[id] = 1
            } else {
                selectedIds.remove(id)
            }
            notifyDataSetChanged()
        }

        override fun newView(context: Context, cursor: Cursor, viewGroup: ViewGroup): View {
            val itemView = inflater.inflate(LayoutIds.row_text_layout, viewGroup, false)
            return itemView
        }

        override fun bindView(row: View, context: Context, cursor: Cursor) {
            // For a trigger level of 20 and a name of Phone, this gives "20% - Phone"; the "%%"
            // writes a literal percent sign.
            val label = String.format("%s%% - %s",
                cursor.getString(cursor.getColumnIndex("triggerLevel")),
                cursor.getString(cursor.getColumnIndex("displayName")))
            (row.findViewById<View>(ResourceIds.txt) as TextView).text = label
            // The check state is looked up from the selection table by _ID on every bind, so it
            // stays correct when row views are recycled. The row layout's root must be a
            // CheckedTextRow for the cast to succeed.
            val currentId = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID))
            val isChecked = selectedIds.containsKey(currentId)
            (row as CheckedTextRow).isChecked = isChecked
            row.refreshDrawableState()
        }
    }

    companion object {
        private val TAG = BatteryActivity::class.java.name
        /**
         * The loader id is the class object's hash code, which stays the same for the life of the
         * process.
         */
        private val loaderId = BatteryAlertsFragment::class.java.hashCode()
    }
}
