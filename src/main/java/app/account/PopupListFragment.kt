/*
 * Lists the rows of the popup table, each with a radio button, and records the chosen one as the
 * int preference active_popup_id. onCreate prepares the preferences and a cursor-backed
 * PopupAdapter. onActivityCreated adds spacer header and footer rows, shows the empty text in
 * place of the list and starts the loader, whose cursor updateCursor swaps into the adapter.
 * Tapping a radio button changes only the preference and redraws the rows, while tapping a row
 * also opens the popup editor for that id. An action-mode callback deletes account, folder and
 * state rows for the ids in the adapter's selectedIds and then broadcasts an account-deleted
 * action.
 */
package app.account

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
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
import android.widget.CursorAdapter
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.ListFragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.preference.PreferenceManager
import app.alerts.AlertDatabase
import app.backup.AppConfig
import app.backup.LayoutIds
import app.backup.LoggerConfig
import app.backup.ResourceIds
import app.backup.StringIds
import app.backup.ViewFactory
import app.backup.ViewIds
import app.util.ToastHelper
import com.pelvofen.mailapplib.activity.PopupEditorActivity
import com.pelvofen.mailapplib.service.mail.MailAppServiceStarter
import java.util.Hashtable

/**
 * Lists the popups and lets the user pick the active one
 */
class PopupListFragment : ListFragment(), LoaderManager.LoaderCallbacks<Cursor> {
    private var rootView: View? = null
    private var emptyView: TextView? = null
    private var adapter: PopupAdapter? = null
    private var actionMode: ActionMode? = null
    /**
     * Default shared preferences; the adapter and click handlers read and write active_popup_id
     * here to decide which radio is checked.
     */
    private var prefs: SharedPreferences? = null

    /**
     * Called when the fragment is first created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity().applicationContext)
        // Starts with no cursor; rows appear only after the loader's cursor is swapped in.
        adapter = PopupAdapter(activity)
        setHasOptionsMenu(true)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // label the action bar
        (activity as AppCompatActivity?)!!.supportActionBar!!.setTitle(StringIds.choose_popup)
        listView.setSelector(android.R.color.transparent)
        // Spacers are added as non-selectable rows, which shifts every list position by the header
        // count that onListItemClick later subtracts.
        listView.addHeaderView(ViewFactory.SpacerViews.createSpacerView(requireActivity()), null, false)
        listView.addFooterView(ViewFactory.SpacerViews.createSpacerView(requireActivity()), null, false)
        listAdapter = adapter
        emptyView = rootView!!.findViewById<View>(android.R.id.empty) as TextView?
        emptyView?.setVisibility(View.VISIBLE)
        emptyView?.setText(StringIds.no_accounts)
        // The list stays hidden behind the empty text until a load returns at least one row.
        listView.setVisibility(View.GONE)
        val lm = requireActivity().supportLoaderManager
        lm.initLoader(LOADER_ID, null, this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.i(TAG, "onCreateView()")
        rootView = inflater.inflate(LayoutIds.list, null)
        return rootView
    }

    override fun onCreateOptionsMenu(menu: Menu, inf: MenuInflater) {}

    override fun onPrepareOptionsMenu(menu: Menu) {}
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        return if (itemId == android.R.id.home) {
            closeScreen()
            true
        } else if (itemId == ResourceIds.menu_add) {
            true
        } else super.onOptionsItemSelected(item)
    }

    private fun closeScreen() {
        requireActivity().finish()
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        Log.i(TAG, "onCreateLoader: Loading")
        // Loads every popup row with no filter or sort order.
        return CursorLoader(requireActivity(), AlertDatabase.popupTableUri, null, null, null, null)
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        updateCursor(loader, data)
    }

    fun updateCursor(loader: Loader<Cursor>, data: Cursor?) {
        Log.i(TAG, "onLoadFinished(): Finishing")
        // swapCursor does not close the old cursor, which the loader still owns.
        adapter!!.swapCursor(data)
        // A null or zero-row result keeps the empty text visible and the list hidden.
        if (data != null && data.count > 0) {
            listView.setVisibility(View.VISIBLE)
            emptyView!!.setVisibility(View.GONE)
        } else {
            listView.visibility = View.GONE
            emptyView!!.setVisibility(View.VISIBLE)
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        Log.i(TAG, "onLoadFinished(): reset")
        // Drops the cursor reference before the loader closes it, so the adapter never reads a
        // closed cursor.
        adapter!!.swapCursor(null)
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        // account for the presence of the header
        var position = position
        // Example: with one spacer header, a tap at list position 3 maps to cursor row 2.
        position -= l.headerViewsCount
        val cursor = adapter!!.cursor
        cursor.moveToPosition(position)
        val popupId = cursor.getString(cursor.getColumnIndex("_id"))
        val bundle = Bundle()
        // The popup id travels to the editor under the LoggerConfig.className key.
        bundle.putString(LoggerConfig.className, popupId)
        // The _id string must parse as an int; the selection is saved before the editor opens, so
        // it holds even if the user backs out.
        prefs!!.edit().putInt("active_popup_id", Integer.parseInt(popupId!!)).apply()
        // Redrawing rebinds every row, moving the checked radio to the tapped popup.
        adapter!!.notifyDataSetChanged()
        ToastHelper.startActivityWithExtras(requireActivity(), PopupEditorActivity::class.java, bundle)
    }

    inner class PopupAdapter(context: Context?) : CursorAdapter(context, null, 0) {
        private val clickListener: RadioClickListener = RadioClickListener()
        /**
         * Keys are the row ids targeted by deleteSelectedAccounts; the action-mode callback clears
         * the table when it ends.
         */
        val selectedIds = Hashtable<Any, Any>()
        override fun bindView(row: View, context: Context, cursor: Cursor) {
            val id = cursor.getInt(cursor.getColumnIndex("_id"))
            // A row is checked when its _id matches the stored preference; with nothing stored,
            // the row whose _id equals AppConfig.DEFAULT_POPUP_ID is checked.
            val selected = prefs!!.getInt("active_popup_id", AppConfig.DEFAULT_POPUP_ID) == id
            val check = row.findViewById<View>(ResourceIds.rbn) as RadioButton
            check.isChecked = selected
            // The tag carries the row id so the shared click listener knows which popup was picked
            // without a cursor lookup.
            check.tag = id
            check.setOnClickListener(clickListener)
            val desc = row.findViewById<View>(ResourceIds.txt) as TextView
            desc.text = cursor.getString(cursor.getColumnIndex("desc"))
        }

        override fun newView(context: Context, arg1: Cursor, parent: ViewGroup): View {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            return inflater.inflate(LayoutIds.row_radio_text_preview_layout, parent, false)
        }

        /**
         * One listener serves every radio button; it saves the tagged id and redraws the rows, but
         * opens no editor.
         */
        inner class RadioClickListener : View.OnClickListener {
            override fun onClick(v: View) {
                val id = (v as RadioButton).tag as Int
                prefs!!.edit().putInt("active_popup_id", id).apply()
                adapter!!.notifyDataSetChanged()
            }
        }
    }

    private val actionModeCallback: ActionMode.Callback = object : ActionMode.Callback {
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            val itemId = item.itemId
            return if (itemId == ResourceIds.menu_delete) {
                Log.i(TAG, "delete")
                deleteSelectedAccounts()
                true
            } else {
                mode.finish()
                false
            }
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(ViewIds.context_history, menu)
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            // Clears the field only when the ending mode is the one stored, so a newer mode is not
            // forgotten.
            if (actionMode === mode) {
                actionMode = null
            }
            adapter!!.selectedIds.clear()
            adapter!!.notifyDataSetChanged()
            Log.i(TAG, "destroyed")
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            adapter!!.notifyDataSetChanged()
            // Returning false reports that the menu was not changed.
            return false
        }

        /**
         * Delete the accounts corresponding to the rows IDs in selected.
         */
        private fun deleteSelectedAccounts() {
            // Ids are read from the adapter's selectedIds table; an empty set logs and returns
            // before any delete, toast or broadcast.
            val selected = adapter!!.selectedIds.keys
            if (selected.isEmpty()) {
                Log.i(TAG, "nothing selected to delete")
                return
            }
            val it: Iterator<*> = selected.iterator()
            while (it.hasNext()) {
                val id = it.next() as Int
                val cr = activity!!.contentResolver
                // delete the account
                var cnt = cr.delete(AlertDatabase.getAccountTableUri(), "_id=?", arrayOf(id.toString()))
                if (cnt <= 0) {
                    Log.e(TAG, "delete failed: $id")
                }
                // delete the associated folders
                cnt = cr.delete(AlertDatabase.getFolderTableUri(), "account_id=?", arrayOf(id.toString()))
                if (cnt <= 0) {
                    Log.e(TAG, "delete failed: $id")
                }
                // delete the associated ews row
                cr.delete(AlertDatabase.getEwsStateUri(), "_id=?", arrayOf(id.toString()))
            }
            ToastHelper.showToast(activity, getString(StringIds.deleted), Toast.LENGTH_SHORT)
            // Ending the mode runs onDestroyActionMode, which clears the selection and redraws the
            // rows.
            actionMode!!.finish()

            // tell the mail service starter about the deletion
            val bcast = Intent()
            bcast.action = AppConfig.ACTION_ACCOUNT_DELETED

            // The explicit component sends the deletion broadcast to MailAppServiceStarter alone.
            val component = ComponentName(activity!!, MailAppServiceStarter::class.java)
            bcast.component = component
            activity!!.sendBroadcast(bcast)
        }
    }

    companion object {
        private val TAG = PopupListFragment::class.java.name
        private val LOADER_ID = PopupListFragment::class.java.hashCode()
    }
}
