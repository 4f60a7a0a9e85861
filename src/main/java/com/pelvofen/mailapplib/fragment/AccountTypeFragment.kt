/*
 * Shows the account types from Types.getAccountTypeEntries() as a list and routes a tap by the
 * entry's type number. Some types open a host-type dialog first, type 1 asks for GET_ACCOUNTS and
 * then opens the Google account picker, and the rest go straight to AccountEditActivity. Choices
 * that go through launch AccountEditActivity with a Bundle holding "type" and "server_type", plus
 * "email_address" when a picked name contains "@". The open dialog is tracked in currentDialog,
 * and the tags used when showing dialogs must match the tags searched in restoreDialogListeners.
 * Permission and picker results return through onRequestPermissionsResult and onActivityResult,
 * told apart by the two request codes.
 */
package com.pelvofen.mailapplib.fragment

import android.Manifest
import android.accounts.AccountManager
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.ListFragment

import com.google.android.gms.common.AccountPicker

import app.backup.LayoutIds
import app.backup.ResourceIds
import app.backup.StringIds
import app.backup.ViewFactory
import app.alerts.AlertDatabase.Accounts.AccountTypeEntry
import app.alerts.AlertDatabase.Accounts.Types
import app.alerts.AlertDatabase.Accounts.MailServers
import app.dialog.AccountDialog
import app.dialog.HostTypeDialog
import app.dialog.HostTypeDialog2
import app.adapter.ConcatAdapter
import logging.Logger
import app.util.ToastHelper

import com.pelvofen.mailapplib.activity.AccountEditActivity

import java.util.Vector

/**
 * Tracks at most one dialog at a time through currentDialog. The listeners are fields so the same
 * instances can be handed both to newly shown dialogs and to dialogs the fragment manager
 * restores.
 */
class AccountTypeFragment : ListFragment() {
    /**
     * Set in onCreate and read in onListItemClick, which maps a row's tag back to its
     * AccountTypeEntry.
     */
    private var adapter: AccountTypeAdapter? = null

    /**
     * Wraps a header row, the account type rows and a second header row after them into the single
     * adapter given to the list.
     */
    private val adapterWrapper = ConcatAdapter()

    // Dialogs
    private var currentDialog: DialogFragment? = null
    /**
     * Each listener ends by dismissing its dialog and clearing currentDialog, so dismissDialog
     * never touches a dialog that is already gone.
     */
    private val exchangeListener = ExchangeDialogListener()
    private val otherListener: HostTypeDialog.Listener = OtherDialogListener()
    private val hotmailListener: HostTypeDialog.Listener = HotmailDialogListener()
    /**
     * Handles an AccountDialog found under the "dialog_folder" tag. A chosen name becomes
     * email_address for a type 1 account only when it contains "@", so "user@host" is kept and
     * "user" is dropped.
     */
    private val folderListener: AccountDialog.AccountListener = object : AccountDialog.AccountListener {
        override fun onCancel(dialog: DialogFragment?) {
            dialog?.dismiss()
            currentDialog = null
        }

        override fun onAccountSelected(dialog: DialogFragment?, accountName: String?) {
            val b = Bundle().apply {
                putInt("type", 1)
                putInt("server_type", 1)
            }

            if (!accountName.isNullOrEmpty() && accountName != null) {
                if (accountName.contains("@")) {
                    b.putString("email_address", accountName)
                }
            }

            requireActivity().let {
                ToastHelper.launchActivity(it, AccountEditActivity::class.java, b)
            }
            dialog?.dismiss()
            currentDialog = null
        }
    }

    private fun finishActivity() {
        requireActivity().finish()
    }

    /**
     * Dismisses any tracked dialog first, then shows the new one under a tag that
     * restoreDialogListeners searches for. show(transaction, tag) commits the transaction itself.
     * If showing throws, the error is logged and the dialog stays in currentDialog unshown.
     */
    private fun showExchangeDialog() {
        dismissDialog()
        val fm = requireActivity().supportFragmentManager.beginTransaction()
        currentDialog = HostTypeDialog2.create(exchangeListener)
        currentDialog?.let {
            try {
                it.show(fm, "exchange_dialog_tag")
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
        }
    }

    /**
     * Same pattern as showExchangeDialog, using the hotmail listener and tag.
     */
    private fun showHotmailDialog() {
        dismissDialog()
        val fm = requireActivity().supportFragmentManager.beginTransaction()
        currentDialog = HostTypeDialog.create(hotmailListener)
        currentDialog?.let {
            try {
                it.show(fm, "hotmail_dialog_tag")
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
        }
    }

    /**
     * Same pattern, using the listener for type 7 and its tag.
     */
    private fun showOtherDialog() {
        dismissDialog()
        val fm = requireActivity().supportFragmentManager.beginTransaction()
        currentDialog = HostTypeDialog.create(otherListener)
        currentDialog?.let {
            try {
                it.show(fm, "other_dialog_tag")
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
        }
    }

    /**
     * Leaves currentDialog set. Any exception from dismissing is printed and ignored, so onDestroy
     * and the show methods carry on.
     */
    private fun dismissDialog() {
        try {
            currentDialog?.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Needs the host to be an AppCompatActivity with an action bar, since the bar is read with !!.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireActivity().let {
            val bar = (it as AppCompatActivity).supportActionBar!!
            bar.setTitle(StringIds.select_account_type)
            listView.setSelector(android.R.color.transparent)
        }
    }

    /**
     * Handles only the account picker's request code, and ignores any result code other than OK or
     * CANCELED.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_CODE_ACCOUNTS -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        // Receiving a result from the AccountPicker
                        val accountType = data!!.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE)
                        System.out.println(accountType)
                        val authAccount = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
                        System.out.println(authAccount)

                        // Uses the same extras as folderListener: type 1 with server type 1, plus
                        // the picked account name as email_address when it contains "@".
                        val b = Bundle().apply {
                            putInt("type", 1)
                            putInt("server_type", 1)
                        }

                        if (!authAccount.isNullOrEmpty()) {
                            if (authAccount.contains("@")) {
                                b.putString("email_address", authAccount)
                            }
                        }

                        requireActivity().let {
                            ToastHelper.launchActivity(it, AccountEditActivity::class.java, b)
                        }
                    }
                    // A cancelled picker only shows a toast and launches nothing.
                    Activity.RESULT_CANCELED -> Toast.makeText(
                        activity,
                        StringIds.cancel,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    /**
     * Order matters here. Listeners are reattached first when the fragment is recreated from saved
     * state. Then the header, the account type rows and the trailing row are added in that order,
     * so list positions are offset by the leading row.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            restoreDialogListeners()
        }

        // Add header
        val act = requireActivity()
        adapterWrapper.addHeader(ViewFactory.ListRows.createHeader(act), false)

        // Add adapter
        adapter = AccountTypeAdapter(activity, Types.getAccountTypeEntries()!!)
        adapterWrapper.addAdapter(adapter!!)

        // Add footer
        requireActivity().apply {
            adapterWrapper.addHeader(ViewFactory.ListRows.createHeader(this), false)
        }

        setListAdapter(adapterWrapper)

        // Enables the options menu so onOptionsItemSelected receives the home button; the two menu
        // callbacks below add no items.
        setHasOptionsMenu(true)
    }

    /**
     * Inflates without a parent, so container is not used.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, b: Bundle?): View {
        Log.i(TAG, "onCreateView()")
        return inflater.inflate(LayoutIds.list, null)
    }

    /**
     * Dismisses the tracked dialog, if any, before the fragment is destroyed.
     */
    override fun onDestroy() {
        dismissDialog()

        super.onDestroy()
    }

    /**
     * The home button finishes the host activity rather than popping back within it.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finishActivity()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    // Reattaches the listeners of dialogs restored after a configuration change
    private fun restoreDialogListeners() {
        // Checks each tag in turn. If several dialogs are found, currentDialog ends up holding the
        // last one in the order exchange, other, hotmail, folder. The cast lets setListener be
        // called on the found fragment.
        requireActivity().let {
            // Find the Dialog and restore the listener
            val eFragment = it.supportFragmentManager.findFragmentByTag("exchange_dialog_tag")
            if (eFragment != null) {
                currentDialog = eFragment as HostTypeDialog2?
                eFragment.setListener(exchangeListener)
            }
            val pFragment = it.supportFragmentManager.findFragmentByTag("other_dialog_tag")
            if (pFragment != null) {
                currentDialog = pFragment as HostTypeDialog?
                pFragment.setListener(otherListener)
            }
            val fFragment = it.supportFragmentManager.findFragmentByTag("hotmail_dialog_tag")
            if (fFragment != null) {
                currentDialog = fFragment as HostTypeDialog?
                fFragment.setListener(hotmailListener)
            }
            val cFragment = it.supportFragmentManager.findFragmentByTag("dialog_folder")
            if (cFragment != null) {
                currentDialog = cFragment as AccountDialog?
                cFragment.setListener(folderListener)
            }
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {}

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {}

    // Asks for the GET_ACCOUNTS permission before launching the account chooser.
    private fun requestAccountsPermission() {
        // When permission is already granted, the chooser opens at once. Otherwise the answer
        // arrives in onRequestPermissionsResult under REQUEST_PERMISSION_ACCOUNTS.
        if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
            launchAccountChooser()
        } else {
            requestPermissions(
                arrayOf(Manifest.permission.GET_ACCOUNTS),
                REQUEST_PERMISSION_ACCOUNTS
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Results for any other request code are ignored.
        if (requestCode == REQUEST_PERMISSION_ACCOUNTS) {
            handleAccountsPermission(grantResults)
        }
    }

    // This should only be called if the user chooses to grant this App permission to get accounts.
    private fun launchAccountChooser() {
        // Limits the picker to "com.google" accounts and always shows the prompt, even when only
        // one account exists. The choice returns to onActivityResult under REQUEST_CODE_ACCOUNTS.
        val intent = AccountPicker.newChooseAccountIntent(null, null,
            arrayOf("com.google"), true, null, null, null, null
        )

        try {
            startActivityForResult(intent, REQUEST_CODE_ACCOUNTS)
        } catch (e: ActivityNotFoundException) {
            // No chooser available: fall back to the regular account creation activity
            val b = Bundle().apply {
                // This fallback opens the edit screen for type 1 without an email_address extra.
                putInt("type", 1)
                putInt("server_type", 1)
            }

            requireActivity().let {
                ToastHelper.launchActivity(it, AccountEditActivity::class.java, b)
            }
        }
    }

    private fun handleAccountsPermission(grantResults: IntArray) {
        // An empty result array, as when the request is interrupted, counts as a denial.
        val isPermissionGranted =
            grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        if (isPermissionGranted) {
            launchAccountChooser()
        } else {
            ToastHelper.showToast(activity, getString(StringIds.disabled), Toast.LENGTH_SHORT)
        }
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        // Launch activity using the data in the tag
        val pos = v.tag as Int
        val accountTypeId = adapter!!.getItem(pos)?.type ?: 1
        // Types 0, 5 and 7 pick a host type in a dialog first, and type 1 goes through the
        // permission check and account picker. Every other type opens the edit activity at once
        // with the first server of that type.
        when (accountTypeId) {
            0 -> {
                Log.d(TAG, "show exchange dialog")
                showExchangeDialog()
            }
            1 -> {
                requestAccountsPermission()
            }
            5 -> {
                showHotmailDialog()
            }
            7 -> {
                showOtherDialog()
            }
            2, 3, 4, 6, 8, 9 -> {
                // For example, a type 3 row launches with type 3 and whatever id MailServers
                // returns as the first server for type 3.
                val sid: Int = MailServers.getFirstServerId(accountTypeId)
                // Launch the edit activity
                val b = Bundle().apply {
                    putInt("type", accountTypeId)
                    putInt("server_type", sid)
                }
                requireActivity().let {
                    ToastHelper.launchActivity(it, AccountEditActivity::class.java, b)
                }
            }
            else -> {
                // Launches the same way as the listed types, but logs a warning first; the log
                // shows the row position, not the type.
                Logger.warn(TAG, "Unsupported account option: $pos")
                val sid: Int = MailServers.getFirstServerId(accountTypeId)
                // Launch the edit activity
                val b = Bundle().apply {
                    putInt("type", accountTypeId)
                    putInt("server_type", sid)
                }
                requireActivity().let {
                    ToastHelper.launchActivity(it, AccountEditActivity::class.java, b)
                }
            }
        }
    }

    /**
     * Handles type 0: the position picked in the dialog is passed on unchanged as the server type.
     */
    private inner class ExchangeDialogListener : HostTypeDialog2.HostTypeListener {
        override fun onHostTypeSelected(dialog: DialogFragment?, pos: Int) {
            val b = Bundle().apply {
                putInt("type", 0)
                putInt("server_type", pos)
            }

            requireActivity().let {
                ToastHelper.launchActivity(it, AccountEditActivity::class.java, b)
            }

            // Hide the dialog
            dialog?.dismiss()
            currentDialog = null
        }

        override fun onCancelled(dialog: DialogFragment?) {
            dialog?.dismiss()
            currentDialog = null
        }
    }

    /**
     * Handles type 7. For position 2 under one specific package name, an alert is shown first and
     * its OK button launches with the same extras; in that branch the host-type dialog stays open.
     */
    private inner class OtherDialogListener : HostTypeDialog.Listener {
        override fun onSelect(dialog: DialogFragment?, pos: Int) {
            val b = Bundle().apply {
                putInt("type", 7)
                putInt("server_type", pos)
            }
            if (activity!!.packageName == "com.example.filterapp" && pos == 2) {
                showSpamNotSupportedDialog(
                    activity,
                    getString(StringIds.title_pop_spam_not_supported),
                    getString(StringIds.message_pop_spam_not_supported),
                    b
                )
            } else {
                requireActivity().let {
                    ToastHelper.launchActivity(it, AccountEditActivity::class.java, b)
                }

                // Hide the dialog
                dialog?.dismiss()
                currentDialog = null
            }
        }

        /**
         * Returns the alert after it has been shown. The OK handler clears currentDialog, even
         * though the alert itself is not the tracked dialog.
         */
        fun showSpamNotSupportedDialog(activity: Activity?, title: String?, msg: String?, extras: Bundle?): AlertDialog {
            val alertDialog: AlertDialog = AlertDialog.Builder(activity).create()
            alertDialog.setTitle(title)
            alertDialog.setMessage(msg)
            alertDialog.setButton(
                DialogInterface.BUTTON_POSITIVE, activity!!.getString(android.R.string.ok)
            ) { dialog, _ ->
                ToastHelper.launchActivity(requireActivity(), AccountEditActivity::class.java, extras)
                dialog.dismiss()
                currentDialog = null
            }
            alertDialog.show()
            return alertDialog
        }

        override fun onCancel(dialog: DialogFragment?) {
            dialog?.dismiss()
            currentDialog = null
        }
    }

    /**
     * Handles type 5. For position 2 under the same package name, it only shows an alert and
     * launches nothing. The host-type dialog is dismissed on both branches.
     */
    private inner class HotmailDialogListener : HostTypeDialog.Listener {
        override fun onSelect(dialog: DialogFragment?, pos: Int) {
            val b = Bundle().apply {
                putInt("type", 5)
                putInt("server_type", pos)
            }
            if (activity!!.packageName == "com.example.filterapp" && pos == 2) {
                ViewFactory.showAlert(
                    activity!!,
                    getString(StringIds.title_pop_spam_not_supported),
                    getString(StringIds.message_pop_spam_not_supported)
                )
            } else {
                requireActivity().let {
                    ToastHelper.launchActivity(it, AccountEditActivity::class.java, b)
                }
            }

            // Hide the dialog
            dialog?.dismiss()
            currentDialog = null
        }

        override fun onCancel(dialog: DialogFragment?) {
            dialog?.dismiss()
            currentDialog = null
        }
    }

    /**
     * Resource id 0 is not used for these rows because getView is overridden without calling the
     * base version. Rows are recycled through convertView.
     */
    inner class AccountTypeAdapter(context: Context?, entries: Vector<AccountTypeEntry?>) : ArrayAdapter<AccountTypeEntry?>(context!!, 0, entries) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            @SuppressLint("InflateParams") val v = convertView ?: run {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                inflater.inflate(LayoutIds.row_text_icon, null)
            }

            // Row indentation - map pixels to DP
            activity.let {
                // Converts 10 dp to pixels, with + 0.5 rounding to the nearest pixel. For example,
                // at density 2.0: 10 * 2.0 + 0.5 = 20.5, truncated to 20 pixels of left padding.
                val scale = it!!.resources.displayMetrics.density
                val dpWidth: Int = (10 * scale + 0.5f).toInt()
                v.setPadding(dpWidth, 0, 0, 0)
            }

            // Point to the model...
            val d = getItem(position)
            // A null entry leaves whatever a recycled row last showed.
            if (d != null) {
                v.findViewById<TextView>(ResourceIds.txt).text = d.label
                // Point to row icon resource
                val row_icon: ImageView = v.findViewById(ResourceIds.img_icon)
                row_icon.setImageResource(d.iconRes)
                row_icon.visibility = View.VISIBLE
            }

            // Point to the position
            v.tag = position

            // The position stored as the tag just above is what onListItemClick reads back.
            return v
        }
    }

    companion object {
        private val TAG = AccountTypeFragment::class.java.name

        /**
         * These values only need to be distinct among this fragment's own requests.
         */
        private const val REQUEST_PERMISSION_ACCOUNTS = 128
        private const val REQUEST_CODE_ACCOUNTS = 32
    }
}
