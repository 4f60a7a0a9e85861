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
import java.util.Objects

/**
 * A dialog that lists the accounts contained in the database.
 */
class AccountListDialog : BaseDialogFragment(), LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Held in a field only, not in the arguments Bundle. Both the click and cancel handlers check
     * it for null before use.
     */
    private var listener: AccountListener? = null

    /**
     * Kept from onCreateView so that onActivityCreated can attach the adapter after the view
     * exists.
     */
    private var listView: ListView? = null

    private var adapter: AccountAdapter? = null

    /**
     * The loader ID is the class's hashCode. It is registered with this dialog's own loader
     * manager.
     */
    companion object Factory {
        /**
         * The tag for this class, used for logging.
         */
        private val tag: String = AccountListDialog::class.java.name

        /**
         * The loader ID for this class.
         */
        private val loaderId: Int = AccountListDialog::class.java.hashCode()

        /**
         * The fields to retrieve from the database.
         */
        private val projection: Array<String> = arrayOf("_id", "description")

        /**
         * Creates a new instance of [AccountListDialog].
         * @param listener The listener to be notified of dialog events.
         * @return A new instance of [AccountListDialog].
         */
        fun newInstance(listener: AccountListener): AccountListDialog {
            // Create the dialog
            val dia = AccountListDialog()
            // Attach the listener
            attachListener(dia, listener)
            // Return the dialog
            return dia
        }

        /**
         * Attaches a listener to the dialog.
         * @param dia The dialog to which to attach the listener.
         * @param listener The listener to be notified of dialog events.
         */
        private fun attachListener(dia: AccountListDialog, listener: AccountListener) {
            dia.listener = listener
        }
    }

    //region Lifecycle methods

    /**
     * Sets up the dialog style and creates the adapter.
     * @param savedInstanceState The saved instance state of the dialog.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The adapter starts without a cursor. The list stays empty until onLoadFinished swaps one
        // in.
        super.onCreate(savedInstanceState)
        // Normal style, default theme
        setStyle(STYLE_NORMAL, 0)
        // Create the adapter
        this.adapter = AccountAdapter(activity)
    }

    /**
     * Creates the dialog view.
     * @param inflater The layout inflater.
     * @param container The container that the view will be connected to once it's created.
     * @param savedInstanceState The saved instance state data.
     * @return The view to use for the dialog.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the fragment layout
        val view: View = inflater.inflate(LayoutIds.dialog_list, container, false)
        // Set the title
        dialog!!.setTitle(StringIds.dialog_account_title)
        // Get the list view
        listView = view.findViewById<ListView>(ResourceIds.lst)
        // A transparent selector draws no highlight on the pressed row.
        listView?.setSelector(android.R.color.transparent)
        listView?.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            this@AccountListDialog.onAccountClicked(parent, view, position, id)
        }
        // Find the cancel button
        val btnCancel = view.findViewById<Button>(ResourceIds.btn_cancel)
        // Set the cancel button click handler
        btnCancel.setOnClickListener { v: View? ->
            onCancelClicked(v)
        }
        return view
    }

    /**
     * Handles the activity creation.
     * @param savedInstanceState The saved instance state.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // Runs after onCreateView, so listView is set here. The loader manager belongs to this
        // dialog, so the loader ends with it rather than with the activity.
        super.onActivityCreated(savedInstanceState)
        // Set the adapter for the list view
        listView!!.adapter = adapter
        // Get the dialog's loader manager
        val mgr = LoaderManager.getInstance(this)
        // Load the accounts through the loader manager
        mgr.initLoader(loaderId, null, this@AccountListDialog)
    }

    //endregion Lifecycle methods

    //region Event handlers

    /**
     * Handles the item click event.
     * @param parent The parent adapter view.
     * @param view The item view.
     * @param position The item position.
     * @param id The item ID.
     */
    private fun onAccountClicked(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Get the cursor
        val cursor = adapter!!.cursor
        // Clicks that arrive before the first load finishes, or while no listener is set, are
        // ignored.
        if (cursor != null && listener != null) {
            // Move the cursor to the selected position
            cursor.moveToPosition(position)
            // Get the description
            val account = cursor.getString(cursor.getColumnIndex("description"))
            // Call the listener
            listener!!.onAccountSelected(this, account)
        }
    }

    /**
     * Handles the cancel button click event.
     * @param v The cancel button.
     */
    private fun onCancelClicked(v: View?) {
        // Cancel goes to the listener when one is set; otherwise the dialog handles it here.
        if (listener == null) {
            // Log a warning
            Log.w(Factory.tag, "no listener")
            // Dismiss the dialog
            try {
                // Any Exception thrown here is caught and only printed, so the click handler does
                // not propagate it.
                this.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            // Call the listener to handle the cancel click
            listener!!.onCancel(this)
        }
    }

    /**
     * swapCursor, unlike changeCursor, leaves the previous cursor open. The loader owns the
     * cursors it delivers and closes them itself.
     */
    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor) {
        // Log the finish
        Log.i(Factory.tag, "onLoadFinished(): Finishing")
        // Bind the entity to the view
        adapter!!.swapCursor(cursor)
    }

    fun attachListener(listener: AccountListener) {
        this.listener = listener
    }

    /**
     * The adapter drops its cursor reference before the loader closes that cursor, so no row binds
     * from a closed cursor.
     */
    override fun onLoaderReset(loader: Loader<Cursor>) {
        // Log the reset
        Log.i(Factory.tag, "onLoadFinished(): reset")
        // Clear the adapter
        adapter!!.swapCursor(null)
    }

    /**
     * Queries only rows where hidden=0, in the provider's default order. The selection is a
     * literal, so no selection arguments are passed. The projection includes "_id" because
     * CursorAdapter requires a column with that name.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        // Log the load
        Log.i(Factory.tag, "onCreateLoader: Loading")
        // Create the content loader
        return CursorLoader(
            requireActivity(),
            AlertDatabase.getAccountTableUri(),
            projection,
            "hidden=0",
            null,
            null)
    }

    //endregion Event handlers

    //region Nested classes

    /**
     * An adapter that binds the account list to the list view.
     */
    inner class AccountAdapter(aContext: Context?) : CursorAdapter(aContext, null, 0) {
        /**
         * Reads "description" by column name on every bind, so the row does not depend on the
         * projection order.
         */
        override fun bindView(row: View, context: Context, cursor: Cursor) {
            // Get the text view
            val sub = row.findViewById<TextView>(ResourceIds.txt)
            // Get the description
            val t = cursor.getString(cursor.getColumnIndex("description"))
            // Set the value
            sub.text = t
        }

        /**
         * Inflates with the parent and attachToRoot false. This applies the parent's layout params
         * without adding the row, because the ListView adds it itself.
         */
        override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            Objects.requireNonNull(inflater)
            return inflater.inflate(LayoutIds.row_text, parent, false)
        }
    }

    //endregion Nested classes

    //region Listener interface

    /**
     * The listener for account selections.
     */
    interface AccountListener {
        /**
         * Called when an account is selected.
         * @param dialog The dialog that contains the account list.
         * @param account The description of the selected account.
         */
        fun onAccountSelected(dialog: DialogFragment?, account: String?)

        /**
         * Called when the operation is cancelled.
         * @param dialog The dialog that contains the account list.
         */
        fun onCancel(dialog: DialogFragment?)
    }

    //endregion Listener interface
}
