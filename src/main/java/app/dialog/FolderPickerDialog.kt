/*
 * Lists one account's folders in a dialog, ticks the primary folder's checkbox and reports the
 * tapped folder's id and name to a Listener. The account and primary folder ids come from the
 * arguments on first creation and from saved state afterwards. onActivityCreated attaches the
 * adapter and starts a CursorLoader, and onLoadFinished hands the result to FolderAdapter. Item
 * clicks read the tapped row back from that same cursor.
 */
package app.dialog

import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.CompoundButton
import android.widget.CursorAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import app.alerts.AlertDatabase
import app.backup.LayoutIds
import app.backup.ResourceIds
import app.backup.StringIds
import app.main.BaseDialogFragment
import app.util.ToastHelper

class FolderPickerDialog : BaseDialogFragment(), LoaderManager.LoaderCallbacks<Cursor> {
    interface Listener {
        fun onCancelled(dialog: DialogFragment)
        fun onItemSelected(dialog: DialogFragment, folderId: Int, folderName: String?)
    }

    private var listener: Listener? = null
    /**
     * This is never assigned, so the query passes null and returns all columns; the rows must
     * contain _id and name.
     */
    private var projection: Array<String?>? = null
    private var listView: ListView? = null
    private var adapter: FolderAdapter? = null
    private var accountId = 0
    private var primaryFolderId = 0

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, 0)
        if (savedInstanceState == null) {
            // On first creation the arguments must be set or the !! throws, and newInstance sets
            // none. Missing keys fall back to 0.
            val arguments = arguments!!
            accountId = arguments.getInt("account_id", 0)
            primaryFolderId = arguments.getInt("primary_folder_id", 0)
        } else {
            accountId = savedInstanceState.getInt("account_id", 0)
            primaryFolderId = savedInstanceState.getInt("primary_folder_id", 0)
        }
        // The adapter starts with no cursor, and rows appear only after onLoadFinished swaps one
        // in.
        adapter = FolderAdapter(activity)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(LayoutIds.dialog_list, container, false)
        dialog!!.setTitle(StringIds.dialog_folder_title)

        listView = root.findViewById(ResourceIds.lst)
        listView?.setSelector(android.R.color.transparent)
        listView?.onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ ->
                if (listener == null) {
                    Log.w(TAG, "no listener")
                } else {
                    val cursor = adapter!!.cursor
                    // The list position maps directly onto cursor rows. For example, tapping the
                    // third row moves to index 2 and reports that folder's _id and name. The
                    // dialog is not dismissed here.
                    if (cursor != null && cursor.count != 0) {
                        cursor.moveToPosition(position)
                        val id = cursor.getInt(cursor.getColumnIndex("_id"))
                        val name = cursor.getString(cursor.getColumnIndex("name"))
                        listener!!.onItemSelected(this@FolderPickerDialog, id, name)
                    } else {
                        Log.e(TAG, "no data")
                        ToastHelper.showError(requireActivity())
                    }
                }
            }

        root.findViewById<Button>(ResourceIds.btn_cancel).setOnClickListener {
            if (listener == null) {
                Log.w(TAG, "no listener")
                try {
                    dismiss()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            } else {
                listener!!.onCancelled(this)
            }
        }

        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        listView!!.adapter = adapter
        val lm = requireActivity().supportLoaderManager
        // The LoaderManager belongs to the activity, so a loader with this id can outlive an
        // earlier dialog. Restarting it runs a fresh query with the current accountId and these
        // callbacks.
        if (lm.getLoader<Cursor>(LOADER_ID) == null) {
            lm.initLoader(LOADER_ID, null, this)
        } else {
            lm.restartLoader(LOADER_ID, null, this)
        }
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
        savedInstanceState.putInt("account_id", accountId)
        savedInstanceState.putInt("primary_folder_id", primaryFolderId)
    }

    /**
     * Selects folders whose account_id equals accountId; for example, accountId 7 gives the
     * selection args ["7"]. No sort order is given.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        Log.i(TAG, "onCreateLoader: Loading")
        return CursorLoader(
            requireActivity(), AlertDatabase.getFolderTableUri(),
            projection,
            "account_id=?",
            arrayOf(accountId.toString()), null
        )
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor) {
        Log.i(TAG, "onLoadFinished(): Finishing")
        // The loader owns the cursor, and swapCursor hands back the old one without closing it.
        adapter!!.swapCursor(cursor)
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        Log.i(TAG, "onLoadFinished(): reset")
        adapter!!.swapCursor(null)
    }

    companion object {
        private val TAG = FolderPickerDialog::class.java.name
        /**
         * The id comes from the Class object, so every instance of this dialog shares one loader
         * slot in the activity.
         */
        private val LOADER_ID = FolderPickerDialog::class.java.hashCode()

        fun newInstance(listener: Listener): FolderPickerDialog {
            val dialog = FolderPickerDialog()
            dialog.listener = listener
            return dialog
        }
    }

    /**
     * The adapter is an inner class so bindView can read primaryFolderId.
     */
    inner class FolderAdapter(context: Context?) : CursorAdapter(context, null, 0) {
        override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val root = inflater.inflate(LayoutIds.row_checkbox, parent, false)
            return root
        }

        override fun bindView(view: View, context: Context, cursor: Cursor) {
            val id = cursor.getInt(cursor.getColumnIndex("_id"))
            val chk = view.findViewById<CompoundButton>(ResourceIds.chk)
            // The checkbox is set on every bind because rows are recycled. For example, with
            // primaryFolderId 4 only the row whose _id is 4 is checked.
            chk.isChecked = id == primaryFolderId
            val txt = view.findViewById<TextView>(ResourceIds.txt)
            txt.text = cursor.getString(cursor.getColumnIndex("name"))
        }
    }
}
