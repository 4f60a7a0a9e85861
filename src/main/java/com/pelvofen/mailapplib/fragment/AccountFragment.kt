/*
 * Lists the accounts whose hidden column is 0, loaded through a cursor loader from the account
 * table. Tapping a row opens the account editor, and a long press starts a contextual action mode
 * for choosing several accounts to delete. The adapter is built in onCreate and the layout is
 * inflated in onCreateView; onActivityCreated then attaches the header and footers, the adapter
 * and the empty view, and starts the loader, whose result onLoadFinished swaps in. The chosen
 * accounts live in the adapter's checkedIds, keyed by account id. Whether actionMode is null
 * decides whether a tap edits an account or toggles its selection.
 */
package com.pelvofen.mailapplib.fragment

import android.Manifest
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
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
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.ListFragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import app.alerts.AlertDatabase
import app.backup.AppConfig
import app.backup.LayoutIds
import iap.VersionChecker
import app.backup.ResourceIds
import app.PluralIds
import app.backup.StringIds
import app.backup.ViewFactory
import app.backup.ViewIds
import app.util.ToastHelper
import com.pelvofen.mailapplib.activity.AccountEditActivity
import com.pelvofen.mailapplib.activity.AccountTypeActivity
import com.pelvofen.mailapplib.customviews.CheckedTextRow
import com.pelvofen.mailapplib.service.mail.MailAppServiceStarter
import java.util.Hashtable

class AccountFragment : ListFragment(), LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Started by toggleSelection on the first selection. It deletes the accounts held in the
     * adapter's checkedIds, and it clears that selection when the mode ends.
     */
    private val actionModeCallback: ActionMode.Callback = object : ActionMode.Callback {
        // Makes three deletes for each selected id: the account row by _id, its folder rows by
        // account_id, and the EWS state row with the same _id. For example, selecting ids 3 and 7
        // makes six deletes. A zero count is only logged, so one failed delete does not stop the
        // others.
        private fun deleteSelectedAccounts() {
            val accountAdapter = adapter!!
            val accountIds = accountAdapter.checkedIds.keys
            if (accountIds.isEmpty()) {
                Log.i(logTag, "nothing selected to delete")
                return
            }
            for (accountId in accountIds) {
                val contentResolver = activity!!.contentResolver
                var deleteCount = contentResolver.delete(
                    AlertDatabase.getAccountTableUri(),
                    "_id=?", arrayOf(accountId.toString())
                )
                if (deleteCount <= 0) {
                    Log.e(logTag, "delete failed: $accountId")
                }
                deleteCount = contentResolver.delete(
                    AlertDatabase.getFolderTableUri(),
                    "account_id=?", arrayOf(accountId.toString())
                )
                if (deleteCount <= 0) {
                    Log.e(logTag, "delete failed: $accountId")
                }
                contentResolver.delete(
                    AlertDatabase.getEwsStateUri(),
                    "_id=?", arrayOf(accountId.toString())
                )
            }
            ToastHelper.showToast(activity, getString(StringIds.deleted), Toast.LENGTH_SHORT)
            // Finishing the mode runs onDestroyActionMode, which clears checkedIds. That is why
            // this call must come after the loop over its keys.
            actionMode!!.finish()
            // This is an explicit broadcast addressed to MailAppServiceStarter. It asks for the
            // message indexes to be updated once the accounts are gone.
            val updateMessageIndexesIntent = Intent()
            updateMessageIndexesIntent.action = AppConfig.ACTION_UPDATE_MESSAGE_INDEXES
            updateMessageIndexesIntent.component = ComponentName(
                activity!!,
                MailAppServiceStarter::class.java
            )
            activity!!.sendBroadcast(updateMessageIndexesIntent)
        }

        // Only the delete item is handled. Any other item ends the mode and returns false.
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            var handled = false
            val itemId = item.itemId
            if (itemId == ResourceIds.menu_delete) {
                Log.i(logTag, "delete")
                deleteSelectedAccounts()
                handled = true
            } else {
                mode.finish()
            }
            return handled
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            val inf = mode.menuInflater
            inf.inflate(ViewIds.context_history, menu)
            return true
        }

        // Sets actionMode to null only when the mode ending is the current one. Clearing the
        // selection and redrawing then removes every check mark.
        override fun onDestroyActionMode(mode: ActionMode) {
            if (actionMode == mode) {
                actionMode = null
            }

            // unselect everything
            adapter!!.checkedIds.clear()
            adapter!!.notifyDataSetChanged()
            Log.i(logTag, "destroyed")
        }

        // Returns false because the menu is not changed. The notify call redraws the rows so they
        // show the current check state.
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            adapter!!.notifyDataSetChanged()
            return false
        }
    }

    private fun finishActivity() {
        requireActivity().finish()
    }

    /**
     * The ListView position counts the spacer header, so headerViewsCount is taken off to get the
     * cursor row. For example, the first account arrives as position 1 and becomes row 0. Its _id
     * is passed to the editor as the "account_id" extra.
     */
    private fun openAccountEditor(l: ListView, position: Int) {
        var position = position
        position -= l.headerViewsCount
        val cursor = adapter!!.cursor
        cursor.moveToPosition(position)
        val accountId = cursor.getInt(cursor.getColumnIndex("_id"))

        // start the account editor
        val args = Bundle()
        args.putInt("account_id", accountId)
        ToastHelper.startActivity(requireActivity(), AccountEditActivity::class.java, args)
    }

    /**
     * Uses the same header offset as openAccountEditor. getItem returns the adapter's cursor, and
     * an empty cursor ends the call early. The first toggle starts the action mode. The title then
     * shows the number of selected accounts, which is passed both as the plural quantity and as
     * the format argument.
     */
    private fun toggleSelection(position: Int) {
        var position = position
        position -= listView.headerViewsCount
        val cursor = adapter!!.getItem(position) as Cursor
        if (cursor.count == 0) {
            return
        }
        cursor.moveToPosition(position)
        val accountId = cursor.getInt(cursor.getColumnIndex("_id"))
        adapter!!.toggleItem(accountId)
        if (actionMode == null) {
            actionMode = requireActivity().startActionMode(actionModeCallback)
        }
        val count = adapter!!.checkedIds.keys.size
        val displayableString =
            resources.getQuantityString(PluralIds.num_selected, count, count)
        actionMode!!.title = displayableString
    }

    /**
     * Any exception from dismiss is printed and swallowed, so onDestroy still reaches
     * super.onDestroy.
     */
    private fun dismissDialog() {
        if (dialog != null) {
            try {
                dialog!!.dismiss()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    private var rootView: View? = null
    private var emptyView: TextView? = null
    private var adapter: AccountAdapter? = null
    private var dialog: AlertDialog? = null
    private var actionMode: ActionMode? = null

    /**
     * The first account is always allowed, because the count is below 1. Any further account needs
     * feature 1 to be unlocked. For example, with one account stored and the feature locked, the
     * purchase dialog for the multiple-accounts SKU is shown instead.
     */
    private fun addAccount() {
        val localAccountCount = AlertDatabase.AccountQueries.countAccounts(requireContext())
        val purchaseManager = VersionChecker(requireActivity().applicationContext)
        val canAddMultipleAccounts = localAccountCount < 1 || purchaseManager.isFeatureUnlocked(1)

        if (canAddMultipleAccounts) {
            ToastHelper.startActivity(
                requireActivity(),
                AccountTypeActivity::class.java
            )
        } else {
            // another account needs the purchase
            purchaseManager.showPurchaseDialog(
                requireActivity(),
                VersionChecker.skuMultipleAccounts
            )
        }
    }

    /**
     * A null or empty cursor hides the whole ListView, including its header and footers, and shows
     * the empty view in its place.
     */
    override fun onLoadFinished(arg0: Loader<Cursor>, data: Cursor?) {
        Log.i(logTag, "onLoadFinished(): Finishing")
        adapter!!.swapCursor(data)
        if (data != null && data.count > 0) {
            listView.visibility = View.VISIBLE
            emptyView!!.visibility = View.GONE
        } else {
            listView.visibility = View.GONE
            emptyView!!.visibility = View.VISIBLE
        }
    }

    /**
     * Releases the old cursor by swapping in null, so the adapter no longer refers to it.
     */
    override fun onLoaderReset(arg0: Loader<Cursor>) {
        Log.i(logTag, "onLoadFinished(): reset")
        adapter!!.swapCursor(null)
    }

    /**
     * Queries every column of the account rows that have hidden=0, in the default sort order.
     */
    override fun onCreateLoader(arg0: Int, arg1: Bundle?): Loader<Cursor> {
        Log.i(logTag, "onCreateLoader: Loading")
        val loader: Loader<Cursor> = CursorLoader(
            requireActivity(), AlertDatabase.getAccountTableUri(),
            null, "hidden=0", null, null
        )
        return loader
    }

    /**
     * The header and both footers are added as not selectable. The spacer header is the reason
     * every click handler subtracts headerViewsCount. Until the first load the list stays hidden
     * and the "no accounts" text is shown.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val actionBar = (activity as AppCompatActivity?)!!.supportActionBar
        actionBar!!.setTitle(StringIds.accounts)
        listView.setSelector(android.R.color.transparent)
        listView.addHeaderView(ViewFactory.Companion.createSpacer(requireActivity()), null, false)
        listView.addFooterView(ViewFactory.Companion.createSpacer(requireActivity()), null, false)
        listView.addFooterView(
            ViewFactory.Companion.createFooterText(requireActivity(), StringIds.account_delete),
            null,
            false
        )
        listAdapter = adapter
        emptyView = rootView!!.findViewById(android.R.id.empty) as TextView?
        emptyView?.visibility = View.VISIBLE
        emptyView?.setText(StringIds.no_accounts)
        emptyView?.setPadding(0, 100, 0, 0)
        listView.visibility = View.GONE
        // A long press always consumes the event and toggles the row, which starts the action mode
        // if it is not already running.
        listView.onItemLongClickListener = AdapterView.OnItemLongClickListener { l, v, position, id ->
            toggleSelection(position)
            true
        }

        // Uses the fixed loaderId, so initLoader reconnects to an existing loader instead of
        // starting a new one.
        val bm = requireActivity().supportLoaderManager
        bm.initLoader(loaderId, null, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The adapter starts without a cursor. onLoadFinished supplies one later.
        adapter = AccountAdapter(activity)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inf: MenuInflater) {
        inf.inflate(ViewIds.fragment_account, menu)
    }

    /**
     * The row views are inflated with a null parent. If GET_ACCOUNTS is not yet granted, it is
     * requested with request code 1.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.i(logTag, "onCreateView()")
        // Inflate the layout for this fragment.
        rootView =
            inflater.inflate(LayoutIds.list, null)

        // permissions
        if (ContextCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.GET_ACCOUNTS
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.GET_ACCOUNTS), 1)
        }
        return rootView
    }

    override fun onDestroy() {
        dismissDialog()
        super.onDestroy()
    }

    /**
     * Home finishes the hosting activity and the add item goes to addAccount. Any other item falls
     * through to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var handled = false
        val itemId = item.itemId
        if (itemId == android.R.id.home) {
            finishActivity()
            handled = true
        } else if (itemId == ResourceIds.menu_add) {
            addAccount()
            handled = true
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item)
        }
        return handled
    }

    /**
     * A running action mode means a selection is in progress, so a tap toggles the row instead of
     * opening the editor.
     */
    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        // is there any selection?
        if (actionMode == null) {
            // no
            openAccountEditor(l, position)
        } else {
            // yes
            toggleSelection(position)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
    }

    /**
     * The selection is keyed by account _id, not by list position, so it still matches the right
     * rows after a cursor swap. The stored value is always 1.
     */
    inner class AccountAdapter(context: Context?) :
        CursorAdapter(context, null, 0) {
        // key: Integer id; value: Integer selected (currently not used)
        val checkedIds =
            Hashtable<Int, Int>()

        /**
         * Adds the id if it is missing and removes it if it is present, then redraws the rows so
         * the check marks match.
         */
        fun toggleItem(id: Int) {
            if (!checkedIds.containsKey(id)) {
                checkedIds[id] = 1
            } else {
                checkedIds.remove(id)
            }
            notifyDataSetChanged()
        }

        /**
         * Each row shows the account's description. The cast assumes that the row_text_checked
         * layout inflates to a CheckedTextRow, and refreshDrawableState applies the checked look
         * at once.
         */
        override fun bindView(row: View, context: Context, cursor: Cursor) {
            // Name
            val text = row.findViewById<TextView>(ResourceIds.txt)
            var columnIndex = cursor.getColumnIndexOrThrow("description")
            text.text = cursor.getString(columnIndex)
            columnIndex = cursor.getColumnIndexOrThrow("_id")
            val accountId = cursor.getInt(columnIndex)
            val checked = checkedIds.containsKey(accountId)
            (row as CheckedTextRow).isChecked = checked
            row.refreshDrawableState()
        }

        /**
         * Inflates with the parent for its layout parameters but does not attach the view, because
         * the ListView attaches rows itself.
         */
        override fun newView(context: Context, arg1: Cursor, parent: ViewGroup): View {
            val inflater =
                context.getSystemService("layout_inflater") as LayoutInflater
            val view: View = inflater.inflate(LayoutIds.row_text_checked, parent, false)
            return view
        }
    }

    companion object {
        private val logTag = AccountFragment::class.java.name
        /**
         * This is the Class object's hash, so it stays the same for the life of the process.
         * Recreated fragments therefore reuse the same loader.
         */
        private val loaderId = AccountFragment::class.java.hashCode()
    }
}
