/*
 * Shows the alert history table as a list that a CursorLoader fills, newest first, and lets the
 * user delete selected rows, clear the whole table, flip a preference flag or open an entry's
 * detail viewer. onCreate builds the adapter and onActivityCreated wires the list, its click
 * listeners and the loader. onLoadFinished stores the delivered cursor in a field that the click
 * handler then moves through to find rows. Row selection lives in the adapter's selectedItems map,
 * keyed by row _id, and is emptied when the action mode ends. While loadTask is non-null, item
 * clicks are ignored until OpenHistoryItemTask clears it.
 */
package app.account

import android.app.AlertDialog
import android.content.ContentResolver
import android.content.Context
import android.content.DialogInterface
import android.database.Cursor
import android.os.AsyncTask
import android.os.Bundle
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
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.ListFragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import app.alerts.AlertDatabase
import app.backup.R
import app.backup.ViewFactory
import logging.Logger
import app.main.BaseMainActivity
import app.prefs.PreferenceHelper
import app.util.ToastHelper
import com.pelvofen.mailapplib.customviews.HistoryRow
import java.lang.ref.WeakReference
import java.util.Date
import java.util.Hashtable
import java.util.Objects
import com.ocpsoft.pretty.time.PrettyTime

internal class HistoryFragment : ListFragment(), LoaderManager.LoaderCallbacks<Cursor> {
    private var rootView: View? = null
    private var adapter: HistoryAdapter? = null
    /**
     * Same cursor the adapter currently holds; the click handler moves its position, so its
     * position after a click is the last row that hasItemWithId checked.
     */
    private var cursor: Cursor? = null
    private var clearDialog: AlertDialog? = null
    private var emptyView: TextView? = null
    /**
     * Set when the options menu is built before actionBar is known; onActivityCreated applies the
     * title later and resets the flag.
     */
    private var titlePending = false
    /**
     * Only checked for null, so the hint dialog appears on a fresh creation but not after a state
     * restore.
     */
    private var savedState: Bundle? = null
    /**
     * Non-null while selection mode runs; in that state a plain click toggles selection instead of
     * opening the item.
     */
    private var actionMode: ActionMode? = null
    private var actionBar: ActionBar? = null
    /**
     * Non-null from the moment an open task starts until its onPostExecute resets it, which blocks
     * further item clicks.
     */
    private var loadTask: AsyncTask<*, *, *>? = null

    private val actionModeCallback: ActionMode.Callback = object : ActionMode.Callback {
        override fun onPrepareActionMode(
            mode: ActionMode,
            menu: Menu
        ): Boolean {
            Log.d(TAG, "onCreateActionMode()")
            // Redraws rows so their checked state matches selectedItems; returning false tells the
            // framework the menu was not changed.
            adapter!!.notifyDataSetChanged()
            return false
        }

        override fun onActionItemClicked(
            mode: ActionMode,
            item: MenuItem
        ): Boolean {
            var handled = false
            val itemId = item.itemId
            Log.d(TAG, "onCreateActionMode(): " + item.itemId)
            if (itemId == R.id.menu_delete) {
                Log.i(TAG, "delete")
                deleteSelectedHistory()
                handled = true
            } else {
                // Any item other than delete ends the mode and is reported as unhandled.
                mode.finish()
            }
            return handled
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            Log.d(TAG, "onDestroyActionMode()")
            // The field is only cleared if it still points at this mode, so a newer mode started
            // in the meantime is kept.
            if (actionMode == mode) {
                actionMode = null
            }
            // Emptying the map and notifying redraws every row as unchecked once the mode ends.
            adapter!!.selectedItems.clear()
            adapter!!.notifyDataSetChanged()
        }

        override fun onCreateActionMode(
            mode: ActionMode,
            menu: Menu
        ): Boolean {
            Log.d(TAG, "onCreateActionMode()")
            mode.menuInflater.inflate(R.menu.context_history, menu)
            return true
        }

        // Deletes one row per selected _id and sums the counts; for example with three selected
        // and one already gone, two rows are deleted, one error is logged and the toast still
        // shows because the sum is above zero.
        private fun deleteSelectedHistory() {
            val selectedItems = adapter!!.selectedItems.keys
            if (selectedItems.isEmpty()) {
                Log.i(TAG, "nothing selected to delete")
            } else {
                var deleted = 0
                for (notificationId in selectedItems) {
                    val deletedRows =
                        Objects.requireNonNull(activity)!!.contentResolver
                            .delete(
                                AlertDatabase.historyTableUri,
                                "_id=?",
                                arrayOf(Integer.toString(notificationId))
                            )
                    if (deletedRows <= 0) {
                        Log.e(TAG, "delete failed: $notificationId")
                    }
                    deleted += deletedRows
                }
                if (deleted > 0) {
                    ToastHelper.showToast(activity, getString(R.string.deleted), Toast.LENGTH_SHORT)
                }
                // Finishing the mode triggers onDestroyActionMode, which clears the selection;
                // with nothing selected the mode stays open.
                actionMode!!.finish()
            }
        }
    }

    private fun closeActivity() {
        requireActivity().finish()
    }

    private fun confirmClearHistory() {
        // An empty table shows no dialog at all.
        if (historyCount > 0) {
            showClearDialog()
        }
    }

    private fun toggleIncognito(item: MenuItem) {
        val prefs = PreferenceHelper.getPreferences(activity)
        // isChecked still holds the state from before the tap, so the stored value is its inverse;
        // onPrepareOptionsMenu later copies the stored value back onto the item.
        val enabled = !item.isChecked
        prefs.edit().putBoolean("icognito", enabled).apply()
    }

    private val historyCount: Int
            
        get() {
            // Runs a full query on the calling thread at every read and counts the rows; a null
            // cursor counts as zero, and the cursor is closed in finally.
            val cr: ContentResolver = requireActivity().contentResolver
            var count = 0
            val cursor = cr.query(AlertDatabase.historyTableUri, null, null, null, null)
            try {
                if (cursor != null) {
                    count = cursor.count
                }
            } finally {
                cursor?.close()
            }
            return count
        }

    private fun onRowLongClick(
        adapter: AdapterView<*>?,
        v: View,
        position: Int,
        rowId: Long
    ): Boolean {
        toggleRowSelection(v)
        // Returning true consumes the long press, so the ordinary click listener does not also
        // fire for it.
        return true
    }

    private fun toggleRowSelection(view: View) {
        // bindView stores the row's _id as the tag, so this maps the view back to its database
        // row.
        val notificationId = view.tag as Int
        if (adapter!!.selectedItems.containsKey(notificationId)) {
            val value = adapter!!.selectedItems.remove(notificationId)
            Log.i(TAG, "remove value: $value")
        } else {
            // The map acts as a set; only its keys are read elsewhere.
            adapter!!.selectedItems[notificationId] = 1
        }
        adapter!!.notifyDataSetChanged()
        // The first selection starts the mode; later toggles reuse it.
        if (actionMode == null) {
            actionMode = requireActivity().startActionMode(actionModeCallback)
        }
        val count = adapter!!.selectedItems.keys.size
        // The title follows the key count, e.g. two selected rows give the quantity string for 2;
        // deselecting the last row leaves the mode open with a count of zero.
        val title = resources.getQuantityString(R.plurals.num_selected, count, count)
        actionMode!!.title = title
        view.refreshDrawableState()
    }

    private fun showClearDialog() {
        // A new dialog is built each time; both buttons reset clearClearDialog's field to null
        // after dismissing.
        clearDialog = AlertDialog.Builder(activity).create()
        clearDialog?.setTitle(R.string.delete_all_history)
        clearDialog?.setMessage(getString(R.string.dialog_data_rest_message))
        clearDialog
            ?.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes)) {
                dialog: DialogInterface,
                which: Int ->
                deleteAllHistory(dialog, which)
            }
        clearDialog?.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.no)
            ) { dialog: DialogInterface, which: Int ->
                dismissClearDialog(dialog, which)
            }
        clearDialog?.show()
    }

    private fun deleteAllHistory(dialog: DialogInterface, which: Int) {
        // A null selection deletes every row of the history table.
        val deleted = requireActivity().applicationContext
            .contentResolver.delete(AlertDatabase.historyTableUri, null, null)
        if (deleted == 0) {
            Log.w(TAG, "delete failed: list empty?")
        }
        // Dismiss failures are only printed so the field below is still reset.
        try {
            dialog.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        clearDialog = null
    }

    private fun dismissClearDialog(dialog: DialogInterface, which: Int) {
        try {
            dialog.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        clearDialog = null
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        Log.i(TAG, "onLoadFinished(): refreshing adapter")
        // swapCursor hands back the old cursor without closing it; the loader owns the cursors it
        // delivers.
        adapter!!.swapCursor(data)
        cursor = data
        try {
            // Switches between list and empty text; the listView getter throws
            // IllegalStateException if the content view does not exist yet, which is caught and
            // logged.
            if (data == null || data.count <= 0) {
                listView.visibility = View.GONE
                emptyView!!.visibility = View.VISIBLE
            } else {
                listView.visibility = View.VISIBLE
                emptyView!!.visibility = View.GONE
            }
        } catch (e: IllegalStateException) {
            Log.w(TAG, "content not yet created: ")
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        Log.d(TAG, "onLoaderReset(): emptying adapter")
        // The adapter may be absent if the reset happens before onCreate has run.
        if (adapter != null) {
            adapter!!.swapCursor(null)
        }
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        Log.i(TAG, "onCreateLoader: Loading")
        // A null projection returns all columns, which bindView and the click handler read by
        // name.
        return CursorLoader(
            requireActivity(), AlertDatabase.historyTableUri,
            null, null, null,
            "date DESC"
        )
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setListAdapter(null)
        val baseActivity = requireActivity() as AppCompatActivity
        actionBar = baseActivity.supportActionBar
        if (titlePending) {
            actionBar!!.setTitle(R.string.history)
            titlePending = false
        }
        listView.setSelector(android.R.color.transparent)
        // Header and footers are added with isSelectable false; they shift adapter positions by
        // one, which is why click handlers read the row tag instead of the position.
        listView.addHeaderView(ViewFactory.ListRows.blankRow(requireActivity()), null, false)
        setListAdapter(adapter)
        listView.addFooterView(ViewFactory.ListRows.blankRow(requireActivity()), null, false)
        listView.addFooterView(ViewFactory.ListRows.textRow(requireActivity(), R.string.history_delete), null, false)
        listView.addFooterView(ViewFactory.ListRows.blankRow(requireActivity()), null, false)
        // The empty text stays visible and the list hidden until the first load result decides
        // otherwise.
        emptyView = rootView!!.findViewById(android.R.id.empty)
        emptyView?.visibility = View.VISIBLE
        emptyView?.setText(R.string.no_history)
        listView.visibility = View.GONE
        listView.onItemLongClickListener =
            AdapterView.OnItemLongClickListener { arg0: AdapterView<*>?, v: View, pos: Int, id: Long ->
                onRowLongClick(arg0, v, pos, id)
            }
        listView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(
                adapterView: AdapterView<*>?, row: View, position: Int, id: Long
            ) {
                // A pending open task makes every click a no-op so the same item cannot be opened
                // twice.
                if (loadTask != null) {
                    return
                }
                // Without loaded rows there is nothing to match the tapped row against.
                if (cursor == null || cursor!!.count == 0) {
                    Logger.info(TAG, "Cannot open history item cursor is empty")
                    return
                }
                if (actionMode != null) {
                    toggleRowSelection(row)
                } else {
                    val subjectId = row.tag as Int
                    // Confirms the tapped row is still in the current cursor and leaves the cursor
                    // positioned on it for openSelectedItem.
                    if (!hasItemWithId(subjectId)) {
                        Logger
                            .info(TAG, "Cannot open item removed from history")
                        return
                    }
                    openSelectedItem()
                }
            }

            // Leaves the cursor on the row with the given id when found
            private fun hasItemWithId(id: Int): Boolean {
                var containsSubject = false
                // Resetting to before the first row makes the first moveToNext land on row 0,
                // whatever position an earlier search left behind.
                cursor!!.moveToPosition(-1)
                while (cursor!!.moveToNext()) {
                    if (id == cursor!!.getInt(cursor!!.getColumnIndex("_id"))) {
                        containsSubject = true
                        break
                    }
                }
                return containsSubject
            }

            private fun openSelectedItem() {
                // Read from the row hasItemWithId stopped on; a value below zero means no linked
                // detail and produces the toast instead.
                val notificationId = cursor!!
                    .getInt(cursor!!.getColumnIndex("notification_id"))
                if (notificationId > -1) {
                    openItem(notificationId)
                } else {
                    ToastHelper.showToast(activity, getString(R.string.no_history_detail), Toast.LENGTH_SHORT)
                }
            }

            private fun openItem(id: Int) {
                if (id > -1) {
                    loadTask = OpenHistoryItemTask(
                        this@HistoryFragment,
                        id
                    ).execute()
                }
            }
        }
        // initLoader reuses an existing loader with this id or creates one through onCreateLoader,
        // then delivers results to onLoadFinished.
        requireActivity().supportLoaderManager.initLoader(
            LOADER_ID, null, this@HistoryFragment
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedState = savedInstanceState
        // Built before the view exists so onActivityCreated can attach it to the list.
        adapter = HistoryAdapter(activity)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_history, menu)
        // actionBar is only set in onActivityCreated; if the menu comes first, the title is
        // deferred through titlePending.
        if (actionBar != null) {
            actionBar!!.setTitle(R.string.history)
        } else {
            titlePending = true
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        Log.d(TAG, "onCreateView()")
        rootView = inflater.inflate(R.layout.list, null)
        return rootView!!
    }

    override fun onDestroy() {
        // Destroying the loader calls onLoaderReset, which detaches the cursor from the adapter.
        requireActivity().supportLoaderManager.destroyLoader(LOADER_ID)
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        return if (itemId == android.R.id.home) {
            closeActivity()
            true
        } else if (itemId == R.id.menu_clear) {
            confirmClearHistory()
            true
        } else if (itemId == R.id.menu_incognito) {
            toggleIncognito(item)
            // After storing the new flag, the result of the default handling is returned.
            super.onOptionsItemSelected(item)
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        val preferences = PreferenceHelper.getPreferences(activity)
        val icognito = preferences.getBoolean("icognito", false)
        // The checkbox is refreshed from the stored flag each time the menu is prepared.
        menu.findItem(R.id.menu_incognito).isChecked = icognito
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            Log.i(TAG, "settings fragment visible")
            val activity = activity as BaseMainActivity?
            if (activity != null) {
                if (activity.areHintsEnabled()) {
                    // Limits the hint to a fresh creation; after a restore savedState is non-null.
                    if (savedState == null) {
                        activity.showHintDialog(
                            getString(R.string.history),
                            getString(R.string.history_hint)
                        )
                    }
                }
            }
        }

        // Any running selection mode is ended on every visibility change
        if (actionMode != null) {
            actionMode!!.finish()
            actionMode = null
        }
        Log.i(TAG, "settings fragment not visible")
    }

    /**
     * Starts with no cursor and flags 0; the loader supplies and replaces cursors through
     * swapCursor.
     */
    inner class HistoryAdapter(context: Context?) :
        CursorAdapter(context, null, 0) {
        private val prettyTime: PrettyTime

        /**
         * Keyed by row _id, so selections survive cursor swaps and row recycling; emptied when the
         * action mode ends.
         */
        val selectedItems: Hashtable<Int, Int?> =
            Hashtable<Int, Int?>()

        init {
            this.prettyTime = PrettyTime()
        }

        override fun bindView(row: View, context: Context?, cursor: Cursor) {
            val id = cursor.getInt(cursor.getColumnIndex("_id"))
            // The tag is what long-click, click and selection code use to identify the row.
            row.tag = id
            val ivIcon = row.findViewById<ImageView>(R.id.img_icon)
            val type = cursor.getInt(cursor.getColumnIndex("type"))
            val quietActive = cursor.getInt(cursor.getColumnIndex("overrode_silent")) == 1
            // The icon depends on the type together with whether the overrode_silent column equals
            // 1.
            val iconRes = AlertDatabase.AlertFlags.alertIconForFlags(type, quietActive)
            ivIcon.setImageResource(iconRes)
            var profile = cursor.getString(cursor.getColumnIndex("profile"))
            val name = cursor.getString(cursor.getColumnIndex("alert_name"))
            // With profile "Work" and name "Boss" the text becomes "Work: Boss"; if either is
            // empty, the profile value is shown alone.
            if (!TextUtils.isEmpty(profile) && !TextUtils.isEmpty(name)) {
                profile = "$profile: $name"
            }
            row.findViewById<TextView>(R.id.txt_profile).text = profile
            val date = row.findViewById<TextView>(R.id.txt_date)
            val receivedDate =
                cursor.getLong(cursor.getColumnIndex("date"))
            // The stored date is read as epoch milliseconds and shown as relative time.
            date.text = prettyTime.format(Date(receivedDate))
            row.findViewById<TextView>(R.id.txt_sender).text =
                cursor.getString(cursor.getColumnIndex("sender"))
            row.findViewById<TextView>(R.id.txt_subject).text =
                cursor.getString(cursor.getColumnIndex("subject"))
            val isChecked = selectedItems.containsKey(id)
            (row as HistoryRow).isChecked = isChecked
            // Checked state is reapplied on every bind because recycled rows keep whatever state
            // they last showed.
            row.refreshDrawableState()
        }

        override fun newView(context: Context?, cursor: Cursor?, parent: ViewGroup?): View {
            val inflater = Objects.requireNonNull<Any>(
                context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
            ) as LayoutInflater
            // newView only inflates the layout; bindView fills it for each row.
            return inflater.inflate(R.layout.row_history_layout, parent, false)
        }
    }

    /**
     * Looks up a notification by id off the main thread, then on the main thread opens the viewer
     * matching its type; the weak reference keeps the task from holding the fragment alive.
     */
    private class OpenHistoryItemTask(
        fragment: HistoryFragment,
        notificationId: Int
    ) : AsyncTask<Void?, Void?, Void?>() {
        private val fragmentRef: WeakReference<HistoryFragment?> = WeakReference<HistoryFragment?>(fragment)
        private val notificationId: Int

        private var cursor: Cursor? = null
            
        init {
            this.notificationId = notificationId
        }

        override fun doInBackground(vararg voids: Void?): Void?  {
            try {
                // Any exception here, including a cleared reference, leaves cursor null, which
                // sends onPostExecute to its else branch.
                val context = fragmentRef.get()!!.requireActivity()
                cursor = context.contentResolver
                    .query(
                        AlertDatabase.notificationTableUri,
                        null,
                        "_id=?",
                        arrayOf(notificationId.toString()),
                        null
                    )
            } catch (e: Exception) {
                Logger.error(TAG, "Could not decode contact photo: " + e.message)
            }
            return null
        }

        override fun onPostExecute(arg: Void?) {
            val activity = fragmentRef.get()!!.activity
            // Proceeds only while the activity is alive and the query produced a cursor.
            if (activity != null && !activity.isFinishing && cursor != null) {
                // No matching notification: the task clears loadTask so clicks work again and
                // closes the cursor.
                if (cursor!!.count == 0) {
                    fragmentRef.get()!!.loadTask = null
                    cursor!!.close()
                    return
                }
                try {
                    cursor!!.moveToFirst()
                    val type = cursor!!
                        .getInt(cursor!!.getColumnIndex("type"))
                    // Type 0 opens the email viewer, type 1 the SMS viewer, and any other value
                    // shows a toast.
                    when (type) {
                        0 -> {
                            ViewFactory.openEmailViewer(activity, notificationId, true)
                            Logger.info(TAG, "Opening Email Viewer from history")
                        }
                        1 -> {
                            Logger.info(TAG, "Opening SMS viewer from history")
                            ViewFactory.openSmsViewer(activity, notificationId)
                        }
                        else -> ToastHelper.showToast(
                            activity,
                            activity.getString(R.string.no_history_detail), Toast.LENGTH_SHORT
                        )
                    }
                } finally {
                    // Runs even if opening a viewer throws, so loadTask is reset and the cursor
                    // closed in every case.
                    fragmentRef.get()!!.loadTask = null
                    cursor!!.close()
                }
            } else {
                // The fragment may already be gone here, hence the safe call before resetting
                // loadTask.
                fragmentRef.get()?.loadTask = null
                cursor?.close()
            }
        }

    }

    companion object {
        private val TAG: String = HistoryFragment::class.java.name
        /**
         * Derived from the class hash, so onActivityCreated and onDestroy refer to the same loader
         * within a process.
         */
        private val LOADER_ID: Int = HistoryFragment::class.java.hashCode()

        fun newInstance(): HistoryFragment {
            return HistoryFragment()
        }
    }
}
