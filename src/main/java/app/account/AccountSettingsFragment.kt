/*
 * Lets the user fill in the fields of one account row and writes them through the ContentResolver.
 * onCreate fills the private AccountSettings from the saved bundle, from the stored row
 * (loadAccount) or from per-type defaults. onActivityCreated then builds one list row per field
 * from those values, so the settings must be set before buildUi runs. A row click flips a flag or
 * opens a text or interval dialog, whose callback writes into settings and the row's preview and
 * sets changed. Save or Up checks isComplete, encrypts three columns, inserts or updates the row,
 * adds a scanned primary folder for server types other than 3, and broadcasts a restart.
 */
package app.account

import app.adapter.ConcatAdapter
import app.alerts.AlertDatabase
import app.backup.AppConfig
import app.backup.LayoutIds
import app.backup.ResourceIds
import app.backup.StringIds
import app.backup.ViewFactory
import app.backup.ViewIds
import app.dialog.CheckIntervalDialog
import app.dialog.TextDialog
import app.util.ToastHelper
import crypto.CipherSeeds
import crypto.HexAesCipher

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ComponentName
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.ListFragment

/**
 * Adds or edits one mail account (AccountEditActivity). Arguments: "account_id" to edit a stored
 * account; otherwise "type", "server_type" and optionally "email_address" for a new one. User
 * name, password and e-mail address are stored encrypted with the account seed, the way
 * AccountThread reads them back.
 */
class AccountSettingsFragment : ListFragment() {

    /** The account being edited; the names follow the account table's columns. */
    private class AccountSettings {
        /** -1 until the account is stored. */
        var id = -1
        /**
         * Account type, used as a position in the account type entries by typeLabel and as the key
         * of defaultHost. 7 is the fallback when neither arguments nor saved state give one. Types
         * 1, 8 and 9 get the use-password row.
         */
        var type = 7
        /** 1 IMAP, 2 POP3, 3 Exchange Web Services. */
        var serverType = 1
        /**
         * Every text field is plain text while editing. Only emailAddress, userName and password
         * are passed through encrypt on save; the others are stored as they are.
         */
        var description: String? = null
        var emailAddress: String? = null
        var userName: String? = null
        var password: String? = null
        /**
         * When false, isComplete accepts an empty password. The row that flips it exists only for
         * types 1, 8 and 9; setDefaults clears it for type 1 when an address is given.
         */
        var usePassword = true
        var host: String? = null
        var domain: String? = null
        /**
         * Read instead of host when serverType is 3, both by isComplete and by saveAccount, which
         * stores the URL's host part in the host column.
         */
        var serviceUrl: String? = null
        /** Milliseconds; -1 is push, 0 never. */
        var checkInterval = 5 * 60 * 1000
        /**
         * Offered as a row only for server types other than 3, but saved for every type.
         */
        var useTls = true
        /**
         * This flag and the two auth flags after it are reachable only through the options menu,
         * not through list rows, and are stored as 0/1 integer columns.
         */
        var acceptAllCerts = false
        var disableAuthPlain = false
        var disableAuthNtlm = false
        /** -1 only while pushing, 1 always, 0 never. */
        var wakelock = -1
        /**
         * setFieldText and loadAccount fall back to "INBOX" when the name is empty or missing.
         * addPrimaryFolder finds or creates the folder row by this exact name.
         */
        var primaryFolderName: String? = "INBOX"
        /**
         * The archive and spam names stay null until typed, and only server type 1 shows rows for
         * them.
         */
        var archiveFolderName: String? = null
        var spamFolderName: String? = null
        /** The server replies and auto-responses are sent through. */
        var smtpHost: String? = null
        /**
         * setFieldText keeps this value when the typed port does not parse as an integer.
         */
        var smtpPort = 587
    }

    /**
     * A single instance, shared by the dialog callbacks, the menu handlers and the SMTP check
     * thread.
     */
    private val settings = AccountSettings()
    /**
     * Holds one child row per field; showValue and openTextDialog find a row again by the field id
     * it was given.
     */
    private val adapter: ConcatAdapter = ConcatAdapter()
    /**
     * Set at the end of buildUi, so a second call only logs and returns.
     */
    private var built = false

    /** Whether the user changed anything since the account was opened. */
    private var changed = false

    /**
     * The dialog this fragment has open. dismissDialog closes it before another is shown and on
     * destroy, and every listener method sets it back to null.
     */
    private var dialogFragment: DialogFragment? = null
    /**
     * Both listeners are fields so that onActivityCreated can hand the same instances to dialogs
     * restored after recreation.
     */
    private val textCallback = TextCallback()
    private val intervalListener = IntervalListener()

    /** Takes the text typed for the row the dialog was shown for (its tag is the row id). */
    private inner class TextCallback : TextDialog.TextDialogCallback {
        override fun onConfirm(dialog: DialogFragment?, text: String?) {
            // openTextDialog tags each text dialog with TAG_TEXT_DIALOG followed by the row id, so
            // stripping the prefix gives the id back. For the user-name row the tag is
            // "account_text_" plus that id. A missing tag or a non-numeric rest throws here.
            val rowId = dialog!!.tag!!.removePrefix(TAG_TEXT_DIALOG).toInt()
            // A null text is stored as an empty string, which isComplete treats as not filled in.
            setFieldText(rowId, text ?: "")
            dialog.dismiss()
            dialogFragment = null
        }

        override fun onCancel(dialog: DialogFragment?) {
            dialog?.dismiss()
            dialogFragment = null
        }
    }

    /**
     * Receives the check interval chosen in CheckIntervalDialog.
     */
    private inner class IntervalListener : CheckIntervalDialog.IntervalListener {
        /**
         * The interval arrives in milliseconds, with -1 for push and 0 for never, and is shown
         * through intervalLabel. Any value that table does not list is shown as every 5 minutes.
         */
        override fun onIntervalSelected(dialog: DialogFragment, interval: Int) {
            settings.checkInterval = interval
            changed = true
            showValue(ResourceIds.check_interval, getString(intervalLabel(interval)))
            dialog.dismiss()
            dialogFragment = null
        }

        override fun onCancel(dialog: DialogFragment) {
            dialog.dismiss()
            dialogFragment = null
        }
    }

    /**
     * A saved bundle is used in preference to the arguments, so edits survive recreation; the
     * stored row is read only on first creation.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        if (bundle != null) {
            restoreState(bundle)
        } else {
            val args = arguments ?: Bundle()
            // -1 means no stored account was given, so a new one is set up.
            val accountId = args.getInt("account_id", -1)
            if (accountId != -1) {
                loadAccount(accountId)
            } else {
                // The fallbacks 7 and 1 are the same as the AccountSettings defaults; a missing
                // email_address leaves the address and user name null.
                setDefaults(args.getInt("type", 7), args.getInt("server_type", 1), args.getString("email_address"))
            }
        }
        // The options menu carries save and the three auth and certificate flags.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View {
        Log.i(TAG, "onCreateView()")
        // Inflated without a parent; the list layout is expected to provide the ListFragment's
        // list view.
        return inflater.inflate(LayoutIds.list, null)
    }

    override fun onActivityCreated(bundle: Bundle?) {
        super.onActivityCreated(bundle)

        // The !! throws if the hosting activity has no support action bar.
        val actBar = (requireActivity() as AppCompatActivity).supportActionBar
        actBar!!.setTitle(StringIds.account_setup)
        listView.setSelector(android.R.color.transparent)
        // The rows are added before the adapter is set on the list.
        buildUi()
        listView.adapter = adapter

        // Dialogs come back after recreation without their listeners.
        val fragMgr = requireActivity().supportFragmentManager
        // Text dialogs are matched by the tag prefix, because their tags end in a row id. The
        // interval dialog is matched by its exact tag, and fragments with no tag are skipped.
        for (fragment in fragMgr.fragments) {
            val tag = fragment.tag ?: continue
            if (tag.startsWith(TAG_TEXT_DIALOG)) {
                dialogFragment = fragment as DialogFragment
                (fragment as TextDialog).setCallback(textCallback)
            } else if (tag == TAG_INTERVAL_DIALOG) {
                dialogFragment = fragment as DialogFragment
                (fragment as CheckIntervalDialog).setListener(intervalListener)
            }
        }
    }

    /**
     * The settings go into the bundle before the superclass saves its own state.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        saveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // Any open dialog is closed before the fragment goes, so none is left holding this
        // fragment's listeners.
        dismissDialog()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu, inf: MenuInflater) {
        inf.inflate(ViewIds.fragment_account_settings, menu)
    }

    /**
     * Menu items are brought in line with settings each time the menu is prepared.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        menu.findItem(ResourceIds.menu_accept_all_certificates2).isChecked = settings.acceptAllCerts
        menu.findItem(ResourceIds.menu_disable_auth_plain).isChecked = settings.disableAuthPlain
        menu.findItem(ResourceIds.menu_disable_auth_ntlm).isChecked = settings.disableAuthNtlm
        // Shows the effective wake lock state: 1 forces it on, and -1 counts as on only with the
        // push interval -1. With wakelock -1 and the default 300000 ms interval the item shows
        // unchecked.
        menu.findItem(ResourceIds.menu_wakelock).isChecked =
            settings.wakelock == 1 || settings.wakelock == -1 && settings.checkInterval == -1
    }

    /**
     * Home goes through navigateUp. Save closes the screen only when isComplete holds; otherwise
     * the incomplete dialog asks first.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            navigateUp()
            return true
        } else if (id == ResourceIds.menu_save) {
            if (isComplete()) {
                saveAccount()
                // The activity finishes after saveAccount returns, whether it wrote the row or
                // showed an error toast.
                requireActivity().finish()
            } else {
                showIncompleteDialog()
            }
            return true
        }
        // The checkable items flip their column.
        val checked = !item.isChecked
        when (id) {
            ResourceIds.menu_accept_all_certificates2 -> settings.acceptAllCerts = checked
            ResourceIds.menu_disable_auth_plain -> settings.disableAuthPlain = checked
            ResourceIds.menu_disable_auth_ntlm -> settings.disableAuthNtlm = checked
            // Choosing the wake lock item replaces -1 with an explicit 1 or 0; nothing on this
            // screen sets -1 again.
            ResourceIds.menu_wakelock -> settings.wakelock = if (checked) 1 else 0
            else -> return super.onOptionsItemSelected(item)
        }
        item.isChecked = checked
        changed = true
        return true
    }

    /**
     * Dispatches on the clicked row's view id, which addValueRow and addCheckRow set to the field
     * id. Any other id opens the text dialog for that row.
     */
    override fun onListItemClick(listView: ListView, view: View, position: Int, id: Long) {
        super.onListItemClick(listView, view, position, id)
        when (view.id) {
            ResourceIds.use_tls -> {
                settings.useTls = !settings.useTls
                changed = true
                // The row's checkbox is set to the new flag value so the two stay equal.
                setChecked(view, settings.useTls)
            }
            ResourceIds.has_password -> {
                settings.usePassword = !settings.usePassword
                changed = true
                setChecked(view, settings.usePassword)
            }
            ResourceIds.check_interval -> openIntervalDialog()
            // This row has no stored value (buildUi gives it null); clicking it runs the
            // connection test.
            ResourceIds.check_smtp_connection -> checkSmtpConnection()
            else -> openTextDialog(view.id)
        }
    }

    /**
     * Up and Back: a changed account is saved and the screen left; one that cannot be checked
     * yet asks first whether to leave it unsaved. Nothing changed just leaves.
     */
    fun navigateUp() {
        // An open dialog is closed before the screen is left or the incomplete dialog is shown.
        dismissDialog()
        if (!changed) {
            requireActivity().finish()
        } else if (isComplete()) {
            saveAccount()
            requireActivity().finish()
        } else {
            showIncompleteDialog()
        }
    }

    // ---- rows ----

    private fun buildUi() {
        // Rows are only appended, so a second build would list every field twice.
        if (built) {
            Log.e(TAG, "buildUi(): Cannot build UI twice")
            return
        }
        addValueRow(ResourceIds.description, StringIds.description, settings.description, StringIds.hint_description)
        addValueRow(ResourceIds.email_address, StringIds.email_address, settings.emailAddress, StringIds.hint_email_address)
        addValueRow(ResourceIds.user_name, StringIds.user_name, settings.userName, StringIds.hint_user_name)
        // Gmail and the Microsoft types can sign in with a token instead of the password.
        if (settings.type == 1 || settings.type == 8 || settings.type == 9) {
            addCheckRow(ResourceIds.has_password, StringIds.use_password, settings.usePassword, StringIds.hint_use_password)
        }
        // The password row shows only bullets, one per character, and never the text.
        addValueRow(ResourceIds.password, StringIds.password, masked(settings.password), StringIds.hint_password)
        // Server type 3 gets the service URL and domain rows. Every other type gets host, TLS and
        // SMTP rows instead.
        if (settings.serverType == 3) {
            addValueRow(ResourceIds.service_url, StringIds.service_url, settings.serviceUrl, StringIds.hint_service_url)
            addValueRow(ResourceIds.domain, StringIds.domain, settings.domain, StringIds.hint_domain)
        } else {
            // hostTitle names the host row after the protocol: POP3 for server type 2, IMAP
            // otherwise.
            addValueRow(ResourceIds.host, hostTitle(), settings.host, StringIds.hint_host)
            addCheckRow(ResourceIds.use_tls, StringIds.use_tls, settings.useTls, StringIds.hint_use_tls)
            addValueRow(ResourceIds.smtp_host, StringIds.smtp_host, settings.smtpHost, StringIds.hint_smtp_host)
            addValueRow(ResourceIds.smtp_port, StringIds.smtp_port, settings.smtpPort.toString(), StringIds.hint_smtp_port)
            addValueRow(ResourceIds.check_smtp_connection, StringIds.check_smtp_connection, null, StringIds.hint_check_smtp_connection)
        }
        // The interval row shows the label that intervalLabel maps the stored milliseconds to.
        addValueRow(
            ResourceIds.check_interval, StringIds.check_interval,
            getString(intervalLabel(settings.checkInterval)), StringIds.hint_check_interval
        )
        // POP3 has only the inbox, and EWS watches the inbox itself.
        if (settings.serverType == 1) {
            addValueRow(ResourceIds.idle_folder, StringIds.idle_folder, settings.primaryFolderName, StringIds.hint_idle_folder)
            // Where "archive" and "move to spam" put a notified message.
            addValueRow(ResourceIds.archive_folder, StringIds.archive_folder, settings.archiveFolderName, StringIds.hint_archive_folder)
            addValueRow(ResourceIds.spam_folder, StringIds.spam_folder, settings.spamFolderName, StringIds.hint_spam_folder)
        }
        built = true
    }

    /**
     * The row's view id is set to rowId, which onListItemClick, showValue and openTextDialog rely
     * on. title and hint are string resources, and a null value shows as empty.
     */
    private fun addValueRow(rowId: Int, title: Int, value: String?, hint: Int) {
        val row = requireActivity().layoutInflater.inflate(LayoutIds.row_account_value, null)
        row.id = rowId
        row.findViewById<TextView>(ResourceIds.txt).setText(title)
        row.findViewById<TextView>(ResourceIds.txt_preview).text = value ?: ""
        row.findViewById<TextView>(ResourceIds.txt_hint).setText(hint)
        adapter.addRow(row, true)
    }

    /**
     * Same scheme as addValueRow, with a checkbox set from checked in place of a preview text.
     */
    private fun addCheckRow(rowId: Int, title: Int, checked: Boolean, hint: Int) {
        val row = requireActivity().layoutInflater.inflate(LayoutIds.row_checkbox, null)
        row.id = rowId
        row.findViewById<TextView>(ResourceIds.txt).setText(title)
        val txtHint = row.findViewById<TextView>(ResourceIds.txt_hint)
        txtHint.visibility = View.VISIBLE
        txtHint.setText(hint)
        setChecked(row, checked)
        adapter.addRow(row, true)
    }

    private fun setChecked(row: View, checked: Boolean) {
        (row.findViewById<View>(ResourceIds.chk) as CompoundButton).isChecked = checked
    }

    /**
     * Does nothing when no row with that id was built, for example the domain row under a server
     * type other than 3.
     */
    private fun showValue(rowId: Int, value: String?) {
        adapter.findRow(rowId)?.findViewById<TextView>(ResourceIds.txt_preview)?.text = value ?: ""
    }

    private fun hostTitle(): Int = if (settings.serverType == 2) StringIds.pop3_host else StringIds.imap_host

    /**
     * A six-character password becomes six U+2022 bullets and null becomes an empty string, so
     * only the length is shown.
     */
    private fun masked(password: String?): String = "\u2022".repeat(password?.length ?: 0)

    /** The check_interval label of an interval, as AccountIntervals reads it back. */
    private fun intervalLabel(interval: Int): Int = when (interval) {
        -1 -> StringIds.push_email
        0 -> StringIds.never
        15 * 1000 -> StringIds.every_15_seconds
        30 * 1000 -> StringIds.every_30_seconds
        60 * 1000 -> StringIds.every_minute
        10 * 60 * 1000 -> StringIds.every_10_minutes
        15 * 60 * 1000 -> StringIds.every_15_minutes
        30 * 60 * 1000 -> StringIds.every_30_minutes
        60 * 60 * 1000 -> StringIds.every_hour
        24 * 60 * 60 * 1000 -> StringIds.every_day
        else -> StringIds.every_5_minutes
    }

    // ---- dialogs ----

    private fun dismissDialog() {
        // Any exception from dismiss() is printed and swallowed, and the reference is cleared
        // either way.
        if (dialogFragment != null) {
            try {
                dialogFragment!!.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            dialogFragment = null
        }
    }

    /**
     * Opens the text editor for one field, prefilled with its current value.
     */
    private fun openTextDialog(rowId: Int) {
        val args = Bundle()
        // The dialog title is read back from the built row's title text. The !! assumes the row
        // exists, which holds for rows reached by a click.
        args.putString("title", adapter.findRow(rowId)!!.findViewById<TextView>(ResourceIds.txt).text.toString())
        // fieldText gives the value in clear, including the password.
        args.putString("text", fieldText(rowId))
        // Type 1 masks the input and offers "show".
        if (rowId == ResourceIds.password) {
            args.putInt("type", 1)
        } else if (rowId == ResourceIds.smtp_port) {
            args.putInt("type", 2)
        }
        // The previous dialog is closed first, so that dialogFragment tracks one dialog at a time.
        dismissDialog()
        val dialog = TextDialog.newInstance(textCallback)
        dialog.arguments = args
        dialogFragment = dialog
        // The tag carries the row id; TextCallback and onActivityCreated both depend on it.
        dialog.show(requireActivity().supportFragmentManager.beginTransaction(), TAG_TEXT_DIALOG + rowId)
    }

    private fun openIntervalDialog() {
        val args = Bundle()
        // Server types 2 (POP3) and 3 (EWS) cannot push, so the dialog leaves push out.
        args.putInt("type", settings.serverType)
        dismissDialog()
        val dialog = CheckIntervalDialog.create(intervalListener)
        dialog.arguments = args
        dialogFragment = dialog
        dialog.show(requireActivity().supportFragmentManager.beginTransaction(), TAG_INTERVAL_DIALOG)
    }

    /** Signs in to the SMTP server as a reply would, off the main thread, and tells how it went. */
    private fun checkSmtpConnection() {
        // The activity is captured before the thread starts, so the result can still be posted to
        // it.
        val activity = requireActivity()
        // An indeterminate progress dialog stays up until the thread's result is posted back.
        val progress = ProgressDialog.show(
            activity, getString(StringIds.connecting_smtp_title), getString(StringIds.connecting_smtp_message), true
        )
        // s refers to the same object as settings, so the thread reads each field at the moment it
        // uses it.
        val s = settings
        Thread {
            val error = try {
                val port = s.smtpPort.toString()
                // smtpSession returns a mail Session and the secret to sign in with. connect uses
                // that secret, not the password field directly, which lets token sign-in go
                // through the same call.
                val (session, secret) = ViewFactory.smtpSession(
                    activity, s.type, s.smtpHost ?: "", port, s.useTls, s.userName, s.password, s.usePassword
                )
                // connect throws on any failure to reach the server or to sign in, which ends up
                // in the catch. A successful transport is closed at once, so no mail is sent.
                session.getTransport("smtp").apply { connect(s.smtpHost, s.smtpPort, s.userName, secret) }.close()
                null
            } catch (e: Exception) {
                // error stays null on success; otherwise it carries the exception's message, or
                // its toString when there is no message.
                e.message ?: e.toString()
            }
            activity.runOnUiThread {
                // If the activity is finishing or destroyed, the result is dropped and no dialog
                // is shown on it.
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                progress.dismiss()
                AlertDialog.Builder(activity)
                    .setTitle(if (error == null) StringIds.check_smtp_connection_success_title else StringIds.check_smtp_connection_fail_title)
                    .setMessage(
                        if (error == null) activity.getString(StringIds.check_smtp_connection_success_message)
                        else activity.getString(StringIds.check_smtp_connection_fail_message, error)
                    )
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }
        }.start()
    }

    /**
     * Yes leaves the screen without saving; No keeps the user on it with the edits intact.
     */
    private fun showIncompleteDialog() {
        AlertDialog.Builder(requireActivity())
            .setTitle(StringIds.account_incomplete_title)
            .setMessage(StringIds.account_incomplete_message)
            .setPositiveButton(android.R.string.yes) { _, _ -> requireActivity().finish() }
            .setNegativeButton(android.R.string.no, null)
            .show()
    }

    /**
     * Gives a row's current value for the text dialog and for the preview. The password comes back
     * in clear, and rows without a text field, such as check_interval, give null.
     */
    private fun fieldText(rowId: Int): String? = when (rowId) {
        ResourceIds.description -> settings.description
        ResourceIds.email_address -> settings.emailAddress
        ResourceIds.user_name -> settings.userName
        ResourceIds.password -> settings.password
        ResourceIds.host -> settings.host
        ResourceIds.domain -> settings.domain
        ResourceIds.service_url -> settings.serviceUrl
        ResourceIds.idle_folder -> settings.primaryFolderName
        ResourceIds.archive_folder -> settings.archiveFolderName
        ResourceIds.spam_folder -> settings.spamFolderName
        ResourceIds.smtp_host -> settings.smtpHost
        ResourceIds.smtp_port -> settings.smtpPort.toString()
        else -> null
    }

    /**
     * changed is set on every confirm, even when the text did not change.
     */
    private fun setFieldText(rowId: Int, text: String) {
        changed = true
        when (rowId) {
            ResourceIds.description -> settings.description = text
            ResourceIds.email_address -> {
                // The address is also the usual sign-in name, and names the account while the
                // description is still the one it was given.
                if (TextUtils.isEmpty(settings.userName) || settings.userName == settings.emailAddress) {
                    settings.userName = text
                    showValue(ResourceIds.user_name, text)
                }
                // The description follows in the same way while it is empty, equal to the old
                // address, or still the type label that setDefaults gave it.
                if (TextUtils.isEmpty(settings.description) || settings.description == settings.emailAddress ||
                    settings.description == typeLabel(settings.type)
                ) {
                    settings.description = text
                    showValue(ResourceIds.description, text)
                }
                // The address is assigned last because both checks above compare against the old
                // address.
                settings.emailAddress = text
            }
            ResourceIds.user_name -> settings.userName = text
            ResourceIds.password -> {
                settings.password = text
                // The password returns early so that the showValue at the end, which would put
                // fieldText's clear text on screen, is skipped.
                showValue(rowId, masked(text))
                return
            }
            ResourceIds.host -> settings.host = text
            ResourceIds.domain -> settings.domain = text
            ResourceIds.service_url -> settings.serviceUrl = text
            // An empty name is stored as "INBOX", and the preview below then shows "INBOX".
            ResourceIds.idle_folder -> settings.primaryFolderName = if (text.isEmpty()) "INBOX" else text
            ResourceIds.archive_folder -> settings.archiveFolderName = text
            ResourceIds.spam_folder -> settings.spamFolderName = text
            ResourceIds.smtp_host -> settings.smtpHost = text
            // Text that is not an integer keeps the old port: "abc" leaves 587, and the preview
            // below shows 587 again.
            ResourceIds.smtp_port -> settings.smtpPort = text.toIntOrNull() ?: settings.smtpPort
        }
        // The preview is refreshed from fieldText, so it shows the value as stored after any
        // fallback.
        showValue(rowId, fieldText(rowId))
    }

    // ---- the account row ----

    /** A new account starts on its type's server; Gmail picked from the device signs in with it. */
    private fun setDefaults(type: Int, serverType: Int, emailAddress: String?) {
        // Sets up a new account from the chosen type, server type and optional address.
        settings.type = type
        settings.serverType = serverType
        settings.emailAddress = emailAddress
        settings.userName = emailAddress
        settings.host = defaultHost(type, serverType)
        // Only type 1 with an address given starts without a password; every other case starts
        // with usePassword true.
        settings.usePassword = !(type == 1 && !TextUtils.isEmpty(emailAddress))
        // With no address, the description starts as the type's label, which setFieldText later
        // treats as replaceable.
        settings.description = if (!TextUtils.isEmpty(emailAddress)) emailAddress else typeLabel(type)
    }

    /**
     * A type beyond the entries list gives null rather than throwing.
     */
    private fun typeLabel(type: Int): String? = AlertDatabase.Accounts.Types.getAccountTypeEntries().getOrNull(type)?.label

    /**
     * For server type 2 the POP host is chosen, otherwise the IMAP host. Types 6 and 8 have a
     * single host for both, and types not listed start with no host.
     */
    private fun defaultHost(type: Int, serverType: Int): String? {
        val pop = serverType == 2
        return when (type) {
            1 -> if (pop) "pop.gmail.com" else "imap.gmail.com"
            2 -> if (pop) "pop.aol.com" else "imap.aol.com"
            3 -> if (pop) "pop.aim.com" else "imap.aim.com"
            4 -> if (pop) "pop.mail.yahoo.com" else "imap.mail.yahoo.com"
            5, 9 -> if (pop) "pop-mail.outlook.com" else "imap-mail.outlook.com"
            6 -> "imap.mail.me.com"
            8 -> "outlook.office365.com"
            else -> null
        }
    }

    /**
     * If no row is found, the defaults stay and id stays -1, so a later save inserts a new row.
     */
    private fun loadAccount(accountId: Int) {
        val values = AlertDatabase.AccountQueries.loadAccountValues(requireContext(), accountId)
        if (values == null) {
            Log.e(TAG, "No account: $accountId")
            return
        }
        settings.id = accountId
        settings.type = values.getAsInteger("type")
        settings.serverType = values.getAsInteger("serverType")
        settings.description = values.getAsString("description")
        // The address, user name and password columns are stored encrypted; decrypt turns them
        // back into plain text for editing.
        settings.emailAddress = decrypt(values.getAsString("emailAddress"))
        settings.userName = decrypt(values.getAsString("userName"))
        settings.password = decrypt(values.getAsString("password"))
        settings.usePassword = values.getAsInteger("use_password") == 1
        settings.host = values.getAsString("host")
        settings.domain = values.getAsString("domain")
        settings.serviceUrl = values.getAsString("serviceUrl")
        settings.checkInterval = values.getAsInteger("checkInterval")
        settings.useTls = values.getAsInteger("use_tls") == 1
        settings.acceptAllCerts = values.getAsInteger("accept_all_certs2") == 1
        settings.disableAuthPlain = values.getAsInteger("disable_auth_plain") == 1
        settings.disableAuthNtlm = values.getAsInteger("disable_auth_ntlm") == 1
        settings.wakelock = values.getAsInteger("wakelock")
        // A missing folder name falls back to "INBOX", and a missing SMTP port below keeps 587.
        settings.primaryFolderName = values.getAsString("primaryFolderName") ?: "INBOX"
        settings.archiveFolderName = values.getAsString("archiveFolderName")
        settings.spamFolderName = values.getAsString("spamFolderName")
        settings.smtpHost = values.getAsString("smtp_host")
        settings.smtpPort = values.getAsInteger("smtp_port") ?: settings.smtpPort
    }

    /**
     * An empty or null value passes through unchanged. A value that fails to decrypt is logged and
     * becomes null, so the field shows empty and a later save stores it as empty.
     */
    private fun decrypt(value: String?): String? =
        if (TextUtils.isEmpty(value)) value else try {
            HexAesCipher.decrypt(requireContext(), CipherSeeds.ACCOUNT, value!!)
        } catch (e: Exception) {
            Log.e(TAG, "Cannot decrypt: " + e.message)
            null
        }

    /**
     * An empty or null value is stored as "" rather than as ciphertext, so it reads back empty.
     */
    private fun encrypt(value: String?): String =
        if (TextUtils.isEmpty(value)) "" else HexAesCipher.encrypt(requireContext(), CipherSeeds.ACCOUNT, value!!)

    /** A server, a user name and, unless signing in with a token, a password. */
    private fun isComplete(): Boolean {
        // The server is the service URL for type 3 and the host otherwise. A type 3 account with a
        // URL, a user name and usePassword false counts as complete with no host and no password.
        val server = if (settings.serverType == 3) settings.serviceUrl else settings.host
        return !TextUtils.isEmpty(server) && !TextUtils.isEmpty(settings.userName) &&
            (!settings.usePassword || !TextUtils.isEmpty(settings.password))
    }

    private fun saveAccount() {
        val cr: ContentResolver = requireActivity().contentResolver
        val values = ContentValues()
        values.put("type", settings.type)
        values.put("serverType", settings.serverType)
        // An empty description is replaced by the user name.
        values.put("description", if (TextUtils.isEmpty(settings.description)) settings.userName else settings.description)
        values.put("emailAddress", encrypt(settings.emailAddress))
        values.put("userName", encrypt(settings.userName))
        values.put("password", encrypt(settings.password))
        values.put("use_password", if (settings.usePassword) 1 else 0)
        // AccountThread reads host and domain for every server type; Exchange's server is its URL's.
        values.put("host", if (settings.serverType == 3) Uri.parse(settings.serviceUrl).host ?: settings.serviceUrl else settings.host)
        // A null domain is stored as an empty string.
        values.put("domain", settings.domain ?: "")
        values.put("serviceUrl", settings.serviceUrl)
        values.put("checkInterval", settings.checkInterval)
        values.put("use_tls", if (settings.useTls) 1 else 0)
        values.put("accept_all_certs2", if (settings.acceptAllCerts) 1 else 0)
        values.put("disable_auth_plain", if (settings.disableAuthPlain) 1 else 0)
        values.put("disable_auth_ntlm", if (settings.disableAuthNtlm) 1 else 0)
        values.put("wakelock", settings.wakelock)
        values.put("primaryFolderName", settings.primaryFolderName)
        values.put("archiveFolderName", settings.archiveFolderName)
        values.put("spamFolderName", settings.spamFolderName)
        values.put("smtp_host", settings.smtpHost)
        values.put("smtp_port", settings.smtpPort)

        // An id of 0 or more means a stored row to update; -1 means a new row to insert.
        if (settings.id >= 0) {
            // The update counts as successful only if it changed exactly one row; otherwise the
            // method stops before the folder and restart steps.
            if (cr.update(AlertDatabase.getAccountTableUri(), values, "_id=?", arrayOf(settings.id.toString())) != 1) {
                Log.e(TAG, "saveAccount(): update failed: " + settings.id)
                ToastHelper.showError(requireActivity())
                return
            }
        } else {
            val uri = cr.insert(AlertDatabase.getAccountTableUri(), values)
            if (uri == null) {
                Log.e(TAG, "saveAccount(): insert failed")
                ToastHelper.showError(requireActivity())
                return
            }
            // The new row's id is taken from the returned URI, because addPrimaryFolder needs it
            // as account_id.
            settings.id = ContentUris.parseId(uri).toInt()
        }
        // Server type 3 gets no folder row.
        if (settings.serverType != 3) {
            addPrimaryFolder(cr)
        }
        // A saved toast is shown only when the account row was written.
        ToastHelper.show(activity, getString(StringIds.saved), Toast.LENGTH_SHORT)

        // The mail service restarts, so the scans and alarms take the account as it is now.
        val intent = Intent(AppConfig.restartAction)
        // The broadcast names its receiver's class explicitly as a string.
        intent.component = ComponentName(requireContext(), STARTER_CLASS)
        requireActivity().sendBroadcast(intent)
    }

    /**
     * AccountThread scans only the folder rows marked scanned=1, so the primary folder gets one
     * (kept if it is there already) and the account points at it.
     */
    private fun addPrimaryFolder(cr: ContentResolver) {
        // Makes sure the account's primary folder has a row and stores that row's id on the
        // account.
        val accountId = settings.id.toString()
        // The lookup gives -1 when the query returns no cursor or no matching row.
        var folderId = cr.query(
            AlertDatabase.getFolderTableUri(), arrayOf("_id"), "account_id=? AND name=?",
            arrayOf(accountId, settings.primaryFolderName), null
        )?.use { c -> if (c.moveToFirst()) c.getLong(0) else -1L } ?: -1L
        if (folderId == -1L) {
            val folder = ContentValues()
            folder.put("account_id", settings.id)
            folder.put("name", settings.primaryFolderName)
            folder.put("scanned", 1)
            // A new folder row is inserted with scanned=1. If the insert fails, the account keeps
            // whatever primaryFolderId it had.
            val uri = cr.insert(AlertDatabase.getFolderTableUri(), folder)
            if (uri == null) {
                Log.e(TAG, "addPrimaryFolder(): insert failed: " + settings.primaryFolderName)
                return
            }
            // The id comes from the insert's URI, the same way saveAccount gets the account id.
            folderId = ContentUris.parseId(uri)
        }
        val values = ContentValues()
        values.put("primaryFolderId", folderId)
        // The account row is updated to point at the folder found or created above.
        cr.update(AlertDatabase.getAccountTableUri(), values, "_id=?", arrayOf(accountId))
    }

    /**
     * One key per field plus changed. The password is put in the bundle as the plain text that
     * settings holds.
     */
    private fun saveState(bundle: Bundle) {
        bundle.putInt("mId", settings.id)
        bundle.putInt("mType", settings.type)
        bundle.putInt("mServerType", settings.serverType)
        bundle.putString("mDescription", settings.description)
        bundle.putString("mEmailAddress", settings.emailAddress)
        bundle.putString("mUserName", settings.userName)
        bundle.putString("mPassword", settings.password)
        bundle.putBoolean("mUsePassword", settings.usePassword)
        bundle.putString("mHost", settings.host)
        bundle.putString("mDomain", settings.domain)
        bundle.putString("mServiceUrl", settings.serviceUrl)
        bundle.putInt("mCheckInterval", settings.checkInterval)
        bundle.putBoolean("mUseTls", settings.useTls)
        bundle.putBoolean("mAcceptAllCerts", settings.acceptAllCerts)
        bundle.putBoolean("mDisableAuthPlain", settings.disableAuthPlain)
        bundle.putBoolean("mDisableAuthNtlm", settings.disableAuthNtlm)
        bundle.putInt("mWakelock", settings.wakelock)
        bundle.putString("mPrimaryFolderName", settings.primaryFolderName)
        bundle.putString("mArchiveFolderName", settings.archiveFolderName)
        bundle.putString("mSpamFolderName", settings.spamFolderName)
        bundle.putString("mSmtpHost", settings.smtpHost)
        bundle.putInt("mSmtpPort", settings.smtpPort)
        bundle.putBoolean("mChanged", changed)
    }

    /**
     * Reads the keys saveState wrote, using the field defaults where a key is missing, and
     * restores changed so Up still knows whether to save.
     */
    private fun restoreState(bundle: Bundle) {
        settings.id = bundle.getInt("mId", -1)
        settings.type = bundle.getInt("mType", 7)
        settings.serverType = bundle.getInt("mServerType", 1)
        settings.description = bundle.getString("mDescription")
        settings.emailAddress = bundle.getString("mEmailAddress")
        settings.userName = bundle.getString("mUserName")
        settings.password = bundle.getString("mPassword")
        settings.usePassword = bundle.getBoolean("mUsePassword", true)
        settings.host = bundle.getString("mHost")
        settings.domain = bundle.getString("mDomain")
        settings.serviceUrl = bundle.getString("mServiceUrl")
        settings.checkInterval = bundle.getInt("mCheckInterval")
        settings.useTls = bundle.getBoolean("mUseTls", true)
        settings.acceptAllCerts = bundle.getBoolean("mAcceptAllCerts")
        settings.disableAuthPlain = bundle.getBoolean("mDisableAuthPlain")
        settings.disableAuthNtlm = bundle.getBoolean("mDisableAuthNtlm")
        settings.wakelock = bundle.getInt("mWakelock", -1)
        settings.primaryFolderName = bundle.getString("mPrimaryFolderName")
        settings.archiveFolderName = bundle.getString("mArchiveFolderName")
        settings.spamFolderName = bundle.getString("mSpamFolderName")
        settings.smtpHost = bundle.getString("mSmtpHost")
        settings.smtpPort = bundle.getInt("mSmtpPort", settings.smtpPort)
        changed = bundle.getBoolean("mChanged")
    }

    companion object {
        private val TAG = AccountSettingsFragment::class.java.name

        /** A text dialog's tag is this followed by the id of the row it edits. */
        private const val TAG_TEXT_DIALOG = "account_text_"
        /**
         * The interval dialog has one fixed tag, since only one can be open at a time.
         */
        private const val TAG_INTERVAL_DIALOG = "check_interval_dialog"

        /** By name: the receiver is built with the services. */
        private const val STARTER_CLASS = "com.pelvofen.mailapplib.service.mail.MailAppServiceStarter"
    }
}
