/*
 * Shows a dialog listing the device's accounts of type "com.google" plus a final "Other" entry,
 * and reports the tapped account's name to an AccountListener. The lifecycle order matters:
 * onCreate builds the AccountAdapter from AccountManager, onCreateView inflates the list and the
 * cancel button, and onActivityCreated then attaches the adapter to the list found in
 * onCreateView. Clicks go to private companion functions that take the fragment explicitly and
 * read its listener field.
 */
package app.dialog

import app.backup.LayoutIds
import app.backup.ResourceIds
import app.backup.StringIds
import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.main.BaseDialogFragment
import java.util.Arrays

class AccountDialog : BaseDialogFragment() {
    interface AccountListener {
        fun onCancel(dialog: DialogFragment?)
        fun onAccountSelected(dialog: DialogFragment?, name: String?)
    }

    /**
     * The listener is held only in this field, not in arguments or saved state, so a fragment
     * recreated by the system has none until setListener is called again.
     */
    private var listener: AccountListener? = null
    fun setListener(l: AccountListener?) {
        listener = l
    }

    private var accountList: ListView? = null
    private var adapter: AccountAdapter? = null
    /**
     * Runs after onCreateView, so accountList is already set here; the !! throws if the layout had
     * no ResourceIds.lst view.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        accountList!!.adapter = adapter
    }

    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, 0)
        val manager = AccountManager.get(activity)
        val accountsList = manager.getAccountsByType("com.google")
        // The array is copied into a mutable list so an entry can be appended; with no accounts on
        // the device the list holds only the "Other" entry.
        val accounts: MutableList<Account?> = ArrayList(Arrays.asList(*accountsList))
        // Appended last, so it is always the final row, and tapping it passes the name "Other" to
        // onAccountSelected just as a real account would.
        accounts.add(Account("Other", "com.google"))
        adapter = AccountAdapter(activity, accounts)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(LayoutIds.dialog_list, container, false)
        // dialog is non-null only when the fragment is shown as a dialog, so this line requires
        // showing it that way.
        dialog!!.setTitle(StringIds.dialog_gmail_title)
        accountList = v.findViewById<View?>(ResourceIds.lst) as ListView?
        accountList?.setSelector(android.R.color.transparent)
        // position indexes the adapter's list, so with two device accounts, positions 0 and 1 are
        // those accounts and position 2 is "Other".
        accountList?.onItemClickListener =
            AdapterView.OnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
                onAccountItemClicked(
                    this,
                    parent,
                    view,
                    position,
                    id
                )
            }
        val cancel: Button = v.findViewById<View?>(ResourceIds.btn_cancel) as Button
        cancel.setOnClickListener { view: View? -> onCancelClicked(this, view) }
        return v
    }

    inner class AccountAdapter(context: Context?, values: MutableList<Account?>?) :
        ArrayAdapter<Account?>(context!!, LayoutIds.row_text, values!!) {
        /**
         * Reuses convertView when the list recycles a row and inflates row_text only when there is
         * none; in both cases the txt view is rewritten with the current item's name.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            if (view == null) {
                val inflater = context.getSystemService("layout_inflater") as LayoutInflater
                view = inflater.inflate(LayoutIds.row_text, null)
            }
            val item = getItem(position)
            if (item != null) {
                view!!.findViewById<TextView>(ResourceIds.txt).text = item.name
            }
            return view!!
        }
    }

    companion object Factory {
        private val TAG: String = AccountDialog::class.java.name
        private fun onAccountItemClicked(
            frag: AccountDialog,
            list: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long
        ) {
            // Without a listener, a selection is logged and ignored. Unlike cancel, dismiss() is not
            // called.
            if (frag.listener == null) {
                Log.w(TAG, "no listener")
                return
            }
            // The cast holds because every item the adapter supplies is an Account; only its name
            // is passed on, never its type.
            val account = list!!.getItemAtPosition(position) as Account
            frag.listener!!.onAccountSelected(frag, account.name)
        }

        /**
         * With a listener, only onCancel is called and closing the dialog is left to that
         * listener.
         */
        private fun onCancelClicked(frag: AccountDialog?, v: View?) {
            if (frag!!.listener == null) {
                Log.w(TAG, "no listener")
                try {
                    frag.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return
            }
            frag.listener!!.onCancel(frag)
        }
    }
}
