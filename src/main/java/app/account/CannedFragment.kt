package app.account

import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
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
import app.backup.ResourceIds
import app.PluralIds
import app.backup.StringIds
import app.backup.ViewFactory
import app.backup.ViewIds
import app.main.BaseMainActivity
import app.util.ToastHelper
import com.pelvofen.mailapplib.activity.EditorActivity
import com.pelvofen.mailapplib.customviews.CheckedTextRow
import java.util.Hashtable
import org.jsoup.Jsoup

/**
 * This fragment allows the user to manage (add/edit/delete) "canned" responses.  A "canned"
 * response is one in which the user selects a reply option and a pre-defined
 * reply is sent.
 */
class CannedFragment :
    ListFragment(),
    LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Set by onCreateView and read in onActivityCreated to find the empty-list text view.
     */
    private var rootView: View? = null
    /**
     * Created in onCreate, before any view exists, so every later callback can use it with a
     * non-null assertion.
     */
    private var adapter: CannedAdapter? = null
    /**
     * Non-null only while multi-select is active. onListItemClick uses this to choose between
     * toggling a row and opening the editor.
     */
    private var actionMode: ActionMode? = null
    /**
     * Null on a first creation and non-null when the fragment is restored. setUserVisibleHint uses
     * this so the hint dialog is only offered the first time.
     */
    private var savedState: Bundle? = null

    /**
     * Deletes each checked row with a separate delete keyed by its _id, then adds up the counts.
     * For example, checked ids {3, 7} that each remove one row give deleted = 2 and a single
     * toast.
     */
    private fun deleteSelected() {
        // make sure something is selected
        val checkedIds: MutableSet<Int> = adapter!!.checked.keys
        // With nothing checked it returns early, so the action mode stays open and nothing is
        // shown.
        if (checkedIds.isEmpty()) {
            Log.i(logTag, "nothing selected to delete")
            return
        }
        var deleted: Int = 0
        for (i in checkedIds) {
            val args = arrayOf<String>(i.toString())
            val id: Int = i
            val count: Int =
                activity!!.contentResolver.delete(
                    AlertDatabase.cannedTableUri,
                    "_id=?",
                    args,
                )
            // A count of zero is logged but does not stop the loop, so the remaining ids are still
            // tried.
            if (count <= 0) Log.e(logTag, "delete failed: $id")
            deleted += count
        }
        if (deleted > 0) ToastHelper.show(activity, getString(StringIds.deleted), Toast.LENGTH_SHORT)
        // Finishing the mode triggers onDestroyActionMode, which clears the checked ids and
        // redraws the rows.
        actionMode!!.finish()
    }

    /**
     * Drives the contextual bar that appears once a row is selected; its menu offers delete.
     */
    private val actionModeCallback: ActionMode.Callback =
        object : ActionMode.Callback {
            override fun onCreateActionMode(
                mode: ActionMode,
                menu: Menu,
            ): Boolean {
                val inflater: MenuInflater = mode.menuInflater
                inflater.inflate(ViewIds.context_history, menu)
                return true
            }

            override fun onPrepareActionMode(
                mode: ActionMode,
                menu: Menu,
            ): Boolean {
                // Redraws the rows so their checked state shows. Returning false reports that the
                // menu itself was not changed.
                adapter!!.notifyDataSetChanged()
                return false
            }

            override fun onActionItemClicked(
                mode: ActionMode,
                item: MenuItem,
            ): Boolean {
                // Delete hands off to deleteSelected, which ends the mode itself. Any other item
                // just closes the mode without acting on the selection.
                return if (item.itemId == ResourceIds.menu_delete) {
                    Log.i(logTag, "delete")
                    deleteSelected()
                    true
                } else {
                    mode.finish()
                    false
                }
            }

            override fun onDestroyActionMode(mode: ActionMode) {
                // The field is cleared only when it still holds this mode, so destroying an older
                // mode cannot null out a newer one.
                if (actionMode === mode) {
                    actionMode = null
                }
                // Clearing before the redraw makes every row bind as unchecked again.
                adapter!!.checked.clear()
                adapter!!.notifyDataSetChanged()
                Log.i(logTag, "destroyed")
            }
        }

    /**
     * Used by the adapter to store additional metadata for each row.
     */
    inner class Tag : Any() {
        /**
         * The row's _id, which is the key used in the adapter's checked map and in delete and
         * update calls.
         */
        var id: Int = 0
        /**
         * The cursor position captured at bind time, not the list position, so the header spacer
         * row does not shift it.
         */
        var position: Int = 0
    }

    /**
     * Called when the user hits the home button.
     */
    private fun closeActivity() {
        requireActivity().finish()
    }

    /**
     * Called when the user needs to edit an existing response.
     */
    private fun openEditor(v: View) {
        // Reads the message and _id from the tapped row and sends them as "text" and "id" extras
        // to EditorActivity. The result comes back through onActivityResult under RESULT_EDIT.
        val tag: Tag = v.tag as Tag
        val c: Cursor = adapter!!.getItem(tag.position) as Cursor
        // The adapter shares one cursor across all rows, so it is moved to this row before its
        // columns are read.
        c.moveToPosition(tag.position)
        val message: String? = c.getString(c.getColumnIndex("message"))
        val id: String? = c.getString(c.getColumnIndex("_id"))
        val intent: Intent = Intent()
        intent.setComponent(ComponentName(requireActivity(), EditorActivity::class.java))
        val extras: Bundle = Bundle()
        extras.putString("text", message)
        extras.putString("id", id)
        intent.putExtras(extras)
        startActivityForResult(intent, RESULT_EDIT)
    }

    /**
     * Adjusts the view's internal tag for being checked/unchecked.
     */
    private fun toggleSelection(view: View) {
        // The checked map is used as a set keyed by row _id, so tapping a checked row removes it
        // and tapping an unchecked row adds it.
        val tag: Tag = view.tag as Tag
        val id: Int = tag.id
        if (adapter!!.checked.containsKey(id)) {
            val i: Int? = adapter!!.checked.remove(id)
            Log.i(logTag, "remove value: $i")
        } else {
            adapter!!.checked.put(id, 1)
        }
        adapter!!.notifyDataSetChanged()
        // Selection mode starts on the first toggle, which is how a long press on a row enters it.
        if (actionMode == null) {
            actionMode = requireActivity().startActionMode(actionModeCallback)
        }
        val howMany: Int = adapter!!.checked.keys.size
        // The title shows the live count. For example, two checked rows pick the plural form for 2
        // and pass 2 as the format argument.
        val str: String = resources.getQuantityString(PluralIds.num_selected, howMany, howMany)
        actionMode!!.title = str
        view.refreshDrawableState()
    }

    /**
     * Updates existing canned response by row.
     */
    private fun updateReply(id: String?, message: String?) {
        // Rewrites only the message column of the row whose _id matches. Anything other than
        // exactly one updated row is logged as a failure.
        val values: ContentValues = ContentValues()
        values.put("message", message)
        val updated: Int =
            requireActivity().contentResolver.update(
                AlertDatabase.cannedTableUri,
                values,
                "_id=?",
                arrayOf<String?>(id),
            )
        if (updated != 1) Log.e(logTag, "Update failed: $values")
    }

    /**
     * Inserts a new reply into the list of "canned" responses.
     */
    private fun insertReply(message: String?) {
        // Lets the provider assign the new _id. A null returned Uri is treated as a failed insert
        // and only logged.
        val values: ContentValues = ContentValues()
        values.put("message", message)
        val uri: Uri? =
            requireActivity().contentResolver.insert(
                AlertDatabase.cannedTableUri,
                values,
            )
        if (uri == null) Log.e(logTag, "insert failed: $values")
    }

    /**
     * Opens the editor for a new response.
     */
    private fun openNewEditor() {
        // Sends an empty extras bundle, so no "id" comes back and onActivityResult takes the
        // insert path.
        val intent: Intent = Intent()
        intent.setComponent(ComponentName(requireActivity(), EditorActivity::class.java))
        intent.putExtras(Bundle())
        startActivityForResult(intent, RESULT_EDIT)
    }

    /**
     * Cursor is loaded for this list view.
     */
    fun onCursorLoaded(
        loader: Loader<Cursor>,
        data: Cursor,
    ) {
        Log.i(logTag, "onLoadFinished(): Finishing")
        // Replaces the adapter's cursor with the freshly loaded one.
        adapter!!.swapCursor(data)
    }

    override fun onLoadFinished(
        loader: Loader<Cursor>,
        data: Cursor,
    ) {
        onCursorLoaded(loader, data)
    }

    /**
     * The loader is reset; the adapter releases its cursor.
     */
    override fun onLoaderReset(arg0: Loader<Cursor>) {
        Log.i(logTag, "onLoadFinished(): reset")
        // Drops the adapter's reference to the old cursor so it is no longer read after the loader
        // releases it.
        if (adapter != null) adapter!!.swapCursor(null)
    }

    /**
     * Called when the loader needs to be setup.
     */
    override fun onCreateLoader(
        id: Int,
        data: Bundle?,
    ): Loader<Cursor> {
        Log.i(logTag, "onCreateLoader: Loading")
        // Queries the whole canned table with no projection, selection or sort order. Rows
        // therefore appear in the provider's default order.
        val cursorLoader: Loader<Cursor> =
            CursorLoader(
                requireActivity(),
                AlertDatabase.cannedTableUri,
                null,
                null,
                null,
                null,
            )
        return cursorLoader
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // a hack so we can add non-data rows to the list
        listAdapter = null

        // initialize the list
        (activity as AppCompatActivity).supportActionBar!!.setTitle(StringIds.preset_replies)
        // A transparent selector means a tap does not leave a highlight; checked state is shown by
        // the row itself instead.
        this.listView.setSelector(android.R.color.transparent)
        // The spacer header is added while no adapter is attached, which is why listAdapter was
        // set to null just above. It is not selectable, so taps on it never reach onListItemClick.
        listView.addHeaderView(
            ViewFactory.ViewFactory.createSpacerRow(
                requireActivity(),
            ),
            null,
            false,
        )
        listAdapter = adapter
        // The spacer and the button row are added as non-selectable footers after the data rows.
        listView.addFooterView(
            ViewFactory.ViewFactory.createSpacerRow(
                requireActivity(),
            ),
            null,
            false,
        )
        listView.addFooterView(
            ViewFactory.ViewFactory.createButtonRow(
                requireActivity(),
                StringIds.canned_delete,
            ),
            null,
            false,
        )

        // we need a view if the cursor is empty
        var empty: TextView = rootView!!.findViewById(android.R.id.empty) as TextView
        // The list starts hidden with the empty-state text showing.
        empty.visibility = View.VISIBLE
        empty.setText(StringIds.preset_replies_empty)
        listView.visibility = View.GONE

        // The long-press path goes to onItemLongPress, which returns true so the press is consumed
        // and does not also fire as a click.
        listView.onItemLongClickListener =
            AdapterView.OnItemLongClickListener { parent, row, position, id ->
                onItemLongPress(this, parent, row, position, id)
            }

        // get the database cursor setup
        val loader: LoaderManager = requireActivity().supportLoaderManager
        // Uses the activity's loader manager with loaderId. onDestroy destroys the same id on the
        // same manager.
        loader.initLoader(loaderId, null, this)
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        intent: Intent?,
    ) {
        // Returns at once if the fragment is no longer attached, since insert and update both need
        // requireActivity().
        if (activity == null) return
        super.onActivityResult(requestCode, resultCode, intent)

        // no intent is returned, non-op
        if (null == intent) return

        // extract the required content
        var id: String? = null
        var extras: Bundle? = intent.getExtras()
        if (null == extras) return
        // A missing, empty or "0" id means a new response and is inserted. Any other id updates
        // that row. Exceptions are printed and swallowed, so a failed save leaves the list
        // unchanged.
        if (requestCode == RESULT_EDIT) {
            try {
                if (extras.containsKey("id")) {
                    id = extras.getString("id")
                }
                if (TextUtils.isEmpty(id) || id == "0") {
                    insertReply(extras.getString("text"))
                } else {
                    updateReply(id, extras.getString("text"))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedState = savedInstanceState
        // The adapter starts with no cursor; onLoadFinished supplies one later.
        adapter = CannedAdapter(activity)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(
        menu: Menu,
        inflater: MenuInflater,
    ) {
        super.onCreateOptionsMenu(menu, inflater)
        // This menu supplies the add item handled in onOptionsItemSelected.
        inflater.inflate(ViewIds.fragment_canned, menu)
    }

    /**
     * The fragment is being created.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        Log.i(logTag, "onCreateView()")
        // Inflated without a parent; the fragment manager attaches the returned view.
        rootView = inflater.inflate(LayoutIds.list, null)
        return rootView
    }

    override fun onDestroy() {
        val loader: LoaderManager = LoaderManager.getInstance(requireActivity())
        // Destroys the loader so no cursor callbacks arrive after the fragment is gone.
        loader.destroyLoader(loaderId)
        super.onDestroy()
    }

    /**
     * Handles the home button and the action bar item for adding a new response.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id: Int = item.itemId
        // Home finishes the whole activity; add opens a blank editor.
        if (id == android.R.id.home) {
            closeActivity()
            return true
        } else if (id == ResourceIds.menu_add) {
            openNewEditor()
            return true
        } else {
            return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Left empty, and super is not called either.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {}

    override fun onListItemClick(
        list: ListView,
        view: View,
        position: Int,
        id: Long,
    ) {
        // Taps toggle selection while the contextual bar is open and open the editor otherwise.
        if (actionMode != null) {
            toggleSelection(view)
        } else {
            openEditor(view)
        }
        super.onListItemClick(list, view, position, id)
    }

    /*
     * Records when the tab and fragment becomes completely visible.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            Log.i(logTag, "settings fragment visible")
            val activity: BaseMainActivity? = (activity as BaseMainActivity?)
            // Throws IllegalStateException if there is no activity when the fragment becomes
            // visible.
            checkNotNull(activity)
            // The hint needs hints enabled in the activity and a fresh, non-restored fragment.
            if (activity.areHintsEnabled() && savedState == null) {
                activity.showHintDialog(
                    getString(StringIds.history),
                    getString(StringIds.history_hint),
                )
            }
        }
        // Any visibility change, in either direction, ends an open selection mode.
        if (actionMode != null) {
            actionMode!!.finish()
            actionMode = null
        }
        Log.i(logTag, "settings fragment not visible")
    }

    /**
     * The main instance of the adapter for this fragment.
     */
    inner class CannedAdapter(context: Context?) :
        CursorAdapter(
            context,
            null,
            0,
        ) {
        /**
         * Maps row _id to 1 and is used only for membership. Because it is keyed by _id rather
         * than position, selections survive cursor swaps.
         */
        val checked: Hashtable<Int, Int> = Hashtable<Int, Int>()

        override fun bindView(
            row: View,
            context: Context,
            cur: Cursor,
        ) {
            val tag: Tag =
                Tag()
            // The tag is rebuilt on every bind, because recycled row views carry a different
            // cursor row each time.
            tag.id = cur.getInt(cur.getColumnIndex("_id"))
            tag.position = cur.position
            row.tag = tag
            var holder: TextView = row.findViewById(ResourceIds.txt) as TextView
            // The stored message is parsed as HTML and only its text is shown, so markup never
            // appears in the list.
            holder.text =
                Jsoup.parse(
                    cur.getString(
                        cur.getColumnIndex("message"),
                    ),
                ).text()
            holder.maxLines = 3
            val isChecked: Boolean = checked.containsKey(tag.id)
            (row as CheckedTextRow).isChecked = isChecked
            row.refreshDrawableState()
        }

        override fun newView(
            context: Context,
            cursor: Cursor,
            parent: ViewGroup,
        ): View {
            val inflater: LayoutInflater =
                context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE,
                ) as LayoutInflater
            // attachToRoot is false because the ListView adds the row itself.
            val view: View =
                inflater.inflate(
                    LayoutIds.row_text_layout,
                    parent,
                    false,
                )
            return view
        }
    }

    companion object {
        private val logTag: String = CannedFragment::class.java.name
        /**
         * The class hash code gives one loader id shared by initLoader and destroyLoader within
         * the process.
         */
        private val loaderId: Int = CannedFragment::class.java.hashCode()

        /** Request code for the response editor. */
        private const val RESULT_EDIT: Int = 49172

        /**
         * Receives the fragment explicitly because companion functions have no instance of their
         * own.
         */
        private fun onItemLongPress(
            self: CannedFragment,
            parent: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long,
        ): Boolean {
            self.toggleSelection(view!!)
            return true
        }
    }
}
