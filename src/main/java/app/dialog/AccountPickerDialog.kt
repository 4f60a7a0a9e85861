/*
 * Shows a list of profile table rows, leaving out the row whose _id matches the "exclude_id"
 * argument, and reports the tapped row's _id to a Listener. onCreate reads the excluded id and
 * creates an adapter with no cursor. onCreateView wires up the list and the cancel button.
 * onActivityCreated attaches the adapter and starts the loader, and the loader callbacks swap each
 * loaded or reset cursor into that adapter. A tap reads _id from whichever cursor the adapter
 * holds at that moment. Arguments must be set before onCreate runs, because it reads them with
 * args!!.
 */
package app.dialog

import android.database.Cursor
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import app.alerts.AlertDatabase
import app.backup.LayoutIds
import app.backup.ResourceIds
import app.backup.StringIds
import app.main.BaseDialogFragment
import app.ui.adapters.TextCursorAdapter
import com.pelvofen.mailapplib.fragment.AccountFragment

class AccountPickerDialog : BaseDialogFragment(), LoaderManager.LoaderCallbacks<Cursor>
{
    companion object {

        // constants

        private val TAG = AccountPickerDialog::class.java.name
        /**
         * The loader is registered with the fragment's own loader manager, so it ends with this
         * dialog and a new dialog queries anew with its own exclude id.
         */
        private val LOADER_ID = AccountFragment::class.java.hashCode()


// creation

        fun newInstance(listener: Listener?): AccountPickerDialog {
            // create dialog
            val dialog = AccountPickerDialog()
            // The listener is kept only in a field and not in the arguments, so a dialog the
            // framework recreates on its own starts with no listener.
            dialog.setListener(listener)
            return dialog
        }
    }


    /**
     * While this is null, item taps are only logged and the cancel button dismisses the dialog
     * itself.
     */
    private var listener: Listener? = null


    private var listView: ListView? = null

    // adapter

    private var adapter: app.ui.adapters.TextCursorAdapter? = null

    // data

    private var excludeId: Int = 0

    /**
     * When a listener is set, the dialog dismisses itself on neither callback, so closing it is
     * the listener's job.
     */
    interface Listener {
        fun onAccountSelected(dialog: androidx.fragment.app.DialogFragment, accountId: Int)
        fun onCancel(dialog: androidx.fragment.app.DialogFragment)
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.setStyle(STYLE_NORMAL, 0)

        // get arguments
        val args = this.arguments
        // A missing key reads as 0, so the query then leaves out only a row with _id 0.
        excludeId = args!!.getInt("exclude_id")

        adapter = TextCursorAdapter(activity, null)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(LayoutIds.dialog_list, container, false)
        // dialog is null when the fragment is shown as a plain fragment rather than as a dialog,
        // and then this line throws.
        val dialog = dialog!!
        dialog.setTitle(StringIds.dialog_profile_title)
        listView = v.findViewById(ResourceIds.lst)

        listView?.setSelector(android.R.color.transparent)
        listView?.setOnItemClickListener { parent, view, position, id -> onItemClick(parent, view, position, id) }
        var cancelButton = v.findViewById<Button>(ResourceIds.btn_cancel)
        cancelButton.setOnClickListener{view->onCancelClicked(view)}
        return v
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // initLoader reuses a loader already running under LOADER_ID and hands back its last
        // cursor instead of starting a new query.
        listView!!.adapter = adapter
        LoaderManager.getInstance(this).initLoader(
                LOADER_ID, null, this
        )
    }

    // loader
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        Log.i(TAG, "onCreateLoader: Loading")
        // With excludeId 3, the selection becomes _id!=3, so every row except profile 3 is listed,
        // showing only the _id and name columns.
        return CursorLoader(
                requireActivity(),
                AlertDatabase.profileTableUri, arrayOf("_id", "name"), "_id!=?", arrayOf(excludeId.toString()), null
        )
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor) {
        onCursorLoaded(loader,data)
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        Log.i(TAG, "onLoadFinished(): reset")
        // Clearing the adapter here stops it from reading a cursor that the loader is about to
        // close.
        adapter!!.swapCursor(null)
    }

    fun onCursorLoaded(arg0: Loader<Cursor>,data: Cursor) {
        Log.i(TAG, "onLoadFinished(): Finishing")
        adapter!!.swapCursor(data)
    }

    // events

    private fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (listener == null) {
            Log.e(TAG, "no listener")
            return
        }

        val cursor = adapter!!.cursor
        // This is still null until the first load finishes, so a tap that early is ignored.
        if (cursor == null) {
            Log.e(TAG, "no data")
            return
        }

        // List positions follow cursor row order, so the clicked position is the matching row; the
        // result of moveToPosition is not checked.
        cursor.moveToPosition(position)
        val profileId = cursor.getInt(cursor.getColumnIndex("_id"))

        listener!!.onAccountSelected(this, profileId)
    }

    private fun onCancelClicked(view: View?) {
        if (listener == null) {
            Log.w(TAG, "no listener")

            try {
                dismiss()
            } catch (exception: Exception) {
                exception.printStackTrace()
            }

            return
        }

        listener!!.onCancel(this)
    }

}
