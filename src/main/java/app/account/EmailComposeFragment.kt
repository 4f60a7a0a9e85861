/*
 * Composes a reply or forward for a stored alert notification, then sends it with a background
 * task or hands it to a mail app. onCreate reads the fragment arguments: the command, the
 * notification id, the account id and any preset To/Cc addresses. onCreateView builds two
 * recipient token fields that share one contact adapter, wires the buttons and starts a cursor
 * loader. onLoadFinished decrypts the notification's subject and body into the form. Sending
 * collects the token emails, builds a quoted body (HTML for the background send, plain text for
 * the mail app) and finishes the host activity.
 */
package app.account

import app.backup.ViewFactory.AppInfoHelper
import app.backup.BaseApplication
import app.backup.LayoutIds
import app.backup.ResourceIds
import app.backup.StringIds
import app.backup.ViewIds
import app.alerts.AlertDatabase
import crypto.HexAesCipher
import logging.Logger
import app.util.ToastHelper
import android.app.ProgressDialog
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import com.pelvofen.mailapplib.emaileditor.ContactsCompletionView
import com.tokenautocomplete.FilteredArrayAdapter
import com.tokenautocomplete.TokenCompleteTextView
import java.util.Locale
import java.util.Objects

/**
 * Listens to token changes in both recipient fields and receives the loader callbacks for the
 * single notification row.
 */
class EmailComposeFragment : Fragment(),
    TokenCompleteTextView.TokenListener<Contact?>,
    LoaderManager.LoaderCallbacks<Cursor?> {
    private var toField: ContactsCompletionView? = null
    private var ccField: ContactsCompletionView? = null
    private var subjectField: EditText? = null
    private var bodyField: EditText? = null
    private var originalBodyField: EditText? = null
    private var attachBodyCheckBox: CheckBox? = null
    /**
     * Taken from "cmd". 2 means forward: the subject gets "Fwd: " and the attach checkbox is
     * pre-checked. 0 or 1 means reply with "Re: ". Any other value leaves the subject unchanged.
     */
    private var command = 0
    /**
     * Kept so onLoadFinished can tell a first creation from a restore, and so does not override
     * the checkbox state the user chose before recreation.
     */
    private var savedInstanceState: Bundle? = null
    private var contactAdapter: ArrayAdapter<Contact>? = null
    private var sendTask: SendMailTask? = null
    /**
     * Stays -1 when the argument is absent. It is the _id matched by the loader query and is also
     * passed to sendMail.
     */
    private var notificationId = -1
    private var accountId = -1
    /**
     * Replaced only when the "to" key exists. The declared type allows null, which addTokens
     * treats as nothing to add.
     */
    private var toAddresses: Array<String>? = arrayOf()
    private var ccAddresses: Array<String>? = arrayOf()
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (requireActivity() as AppCompatActivity).supportActionBar!!.setTitle(StringIds.simple_email_composer)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.savedInstanceState = savedInstanceState
        val bundle = arguments
        if (bundle != null) {
            // getInt returns 0 for a missing key, which prefixSubject treats as a reply.
            command = bundle.getInt("cmd")
            notificationId = bundle.getInt("notification_info_id", -1)
            accountId = bundle.getInt("accountId", -1)
            if (bundle.containsKey("to")) {
                toAddresses = bundle.getStringArray("to")
            }
            if (bundle.containsKey("cc")) {
                ccAddresses = bundle.getStringArray("cc")
            }
        } else {
            Logger.error(TAG, "Email composer called with no arguments")
        }
        // Without this call, onCreateOptionsMenu is never invoked and the send item never appears.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(ViewIds.fragment_email_compose, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {}
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the send item is handled here; every other item falls through to the default
        // handling.
        return if (item.itemId == ResourceIds.menu_send) {
            sendMail()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        Log.i(TAG, "onCreateView()")
        val v = inflater.inflate(LayoutIds.fragment_email_compose, null)
        val manager = BaseApplication.mContactManager
        // Contacts are loaded before they are read. The resulting adapter is shared by both
        // fields, so addresses added by addTokens become suggestions in To and Cc alike.
        manager.loadContacts()
        val contacts = manager.getContacts()
        contactAdapter = ContactAdapter(contacts, activity, LayoutIds.person_layout)
        toField = v.findViewById(ResourceIds.edt_to)
        if (toField != null) {
            toField!!.setAdapter(contactAdapter)
        }
        if (toField != null) {
            toField!!.setTokenListener(this)
        }
        if (toField != null) {
            toField!!.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Select)
        }
        if (toField != null) {
            toField!!.setPrefix("To: ")
        }
        // Must run after contactAdapter is assigned, because addTokens dereferences it with !!.
        addTokens(toField, toAddresses)
        ccField = v.findViewById(ResourceIds.edt_cc)
        if (ccField != null) {
            ccField!!.setAdapter(contactAdapter)
        }
        if (ccField != null) {
            ccField!!.setTokenListener(this)
        }
        if (ccField != null) {
            ccField!!.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Select)
        }
        if (ccField != null) {
            ccField!!.setPrefix("Cc: ")
        }
        addTokens(ccField, ccAddresses)
        subjectField = v.findViewById(ResourceIds.edt_subject)
        bodyField = v.findViewById(ResourceIds.edt_body)
        originalBodyField = v.findViewById(ResourceIds.edt_original_body)
        attachBodyCheckBox = v.findViewById(ResourceIds.chk_attach_body)
        if (attachBodyCheckBox != null) {
            // Only toggles visibility. buildBody reads the checkbox state itself, so the quoted
            // text is included exactly when it is shown.
            attachBodyCheckBox!!.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    originalBodyField?.visibility = View.VISIBLE
                } else {
                    originalBodyField?.visibility = View.GONE
                }
            }
        }
        // Finishes the activity without sending anything.
        v.findViewById<Button>(ResourceIds.btn_close).setOnClickListener { v2: View ->
            Logger.info(
                TAG,
                "Email Viewer: Closing email viewer"
            )
            requireActivity().finish()
        }
        v.findViewById<Button>(ResourceIds.btn_switch_to_app).setOnClickListener { v1: View ->
            val toAddresses = getAddresses(toField!!)
            val ccAddresses = getAddresses(ccField!!)
            val subject = subjectField?.text.toString()
            val bodyText = buildBody(false)
            AppInfoHelper.openMailApp(
                requireActivity(),
                toAddresses,
                ccAddresses,
                subject,
                bodyText
            )
            requireActivity().finish()
        }
        // Registered on the activity's loader manager under LOADER_ID, with this fragment
        // receiving the callbacks.
        val supportLoaderManager = requireActivity().supportLoaderManager
        supportLoaderManager.initLoader(
            LOADER_ID,
            null,
            this
        )
        return v
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only logs. The running task is not cancelled and may still reach onPostExecute.
        if (sendTask != null && !sendTask!!.isCancelled) {
            Logger.warn(TAG, "Exiting activity before send mail task complete")
        }
    }

    class ContactAdapter(people: List<Contact>, activity: FragmentActivity?, resource: Int) :
        FilteredArrayAdapter<Contact>(
            activity, resource,
            people
        ) {
        /**
         * Keeps a contact when its lowercased name or email starts with the lowercased filter. For
         * example, filter "AL" keeps a contact named "Smith" whose email is "alice@x". A null
         * filter keeps nothing.
         */
        override fun keepObject(person: Contact, filter: String?): Boolean {
            val filterText = filter?.lowercase(Locale.getDefault())
            if (filterText != null && person.name.lowercase(
                    Locale.getDefault()
                ).startsWith(filterText)
            ) {
                return true
            }
            if (filterText != null && person.email.lowercase(
                    Locale.getDefault()
                ).startsWith(filterText)
            ) {
                return true
            }
            return false
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            // Inflates a new row only when no recycled view is supplied; otherwise it reuses the
            // old one and overwrites its name and email texts.
            if (convertView == null) {
                val infalInflater =
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                Objects.requireNonNull(infalInflater)
                convertView = infalInflater.inflate(LayoutIds.person_layout, parent, false)
            }
            val person = getItem(position) as Contact?
            if (person != null) {
                val name = convertView!!.findViewById<TextView>(ResourceIds.name)
                name.text = person.name
                val email = convertView.findViewById<TextView>(ResourceIds.email)
                email.text = person.email
            }
            return convertView!!
        }
    }

    /**
     * A token change in either field logs only the To field's current tokens.
     */
    override fun onTokenAdded(token: Contact?) {
        logTokens()
    }

    override fun onTokenRemoved(token: Contact?) {
        logTokens()
    }

    /**
     * Each address becomes a Contact whose name and email are both the address. It is added to the
     * adapter as a suggestion and to the field as a token. A null array adds nothing.
     */
    private fun addTokens(field: ContactsCompletionView?, addresses: Array<String>?) {
        if (addresses == null) {
            return
        }
        for (email in addresses) {
            val person = Contact(email, email)
            contactAdapter!!.add(person)
            field!!.addObject(person)
        }
    }

    /**
     * Logs the tokens currently in the To field.
     */
    private fun logTokens() {
        val text = StringBuilder("Current tokens:\n")
        if (toField != null && toField!!.objects != null) {
            for (token in toField!!.objects) {
                text.append(token.toString()).append("\n")
            }
        }
        Log.d(TAG, String.format("updateTokenConfirmation: %s", text))
    }

    /**
     * For example, with command 2 and "Alarm" the result is "Fwd: Alarm", and with command 1 it is
     * "Re: Alarm".
     */
    private fun prefixSubject(subject: String): String {
        return if (command == 2) {
            "Fwd: $subject"
        } else if (command == 0 || command == 1) {
            "Re: $subject"
        } else {
            subject
        }
    }

    /**
     * Prefixes every line with an escaped ">". Example: "a\nb" becomes "&gt;a<BR>&gt;b".
     */
    private fun quoteHtml(text: String): String {
        val regex = "\n"
        val replacement = "<BR>&gt;"
        return ("&gt;" + text).replace(regex, replacement)
    }

    /**
     * Plain-text counterpart of quoteHtml. For example, "a\nb" becomes ">a\n>b".
     */
    private fun quotePlain(text: String): String {
        val regex = "\n"
        val replacement = "\n>"
        return (">" + text).replace(regex, replacement)
    }

    /**
     * The array length is the token count, so zero tokens gives an empty array. Otherwise each
     * slot holds the token's email, in token order.
     */
    private fun getAddresses(field: ContactsCompletionView): Array<String?>? {
        var size: Int? = null
        if (field.objects != null) {
            size = field.objects.size
        }
        if (size != null && size <= 0) {
            return arrayOfNulls(0)
        }
        val addresses = if (size != null) arrayOfNulls<String>(size) else null
        for ((i, t) in field.objects?.withIndex()!!) {
            val person = t as Contact
            if (addresses != null) {
                addresses[i] = person.email
            }
        }
        return addresses
    }

    /**
     * Starts from the body text. Only when the checkbox is checked is the original body appended,
     * quoted with quoteHtml or quotePlain according to html.
     */
    private fun buildBody(html: Boolean): String {
        var body = bodyField!!.text.toString()
        if (attachBodyCheckBox!!.isChecked) {
            val previousBody = originalBodyField!!.text.toString()
            if (html) {
                // HTML form: two line breaks, then the escaped quoted original.
                body += "<BR><BR>" + quoteHtml(previousBody)
            } else {
                // The template is indented and then trimIndent drops the blank first and last
                // lines and the shared indent. For single-line texts, body "Hi" with original "x"
                // yields "Hi\n\n>x".
                body = (
                    "\n" +
                            "                    " + body + "\n" +
                            "                    \n" +
                            "                    " + quotePlain(previousBody) + "\n" +
                            "                    "
                ).trimIndent()
            }
        }
        return body
    }

    private fun sendMail() {
        // Addresses are gathered from token objects; text typed but not turned into a token is not
        // included.
        val toAddresses: MutableList<String> = ArrayList()
        if (toField != null && toField!!.objects != null) {
            for (t in toField!!.objects) {
                val person = t as Contact
                Log.i(TAG, person.email)
                toAddresses.add(person.email)
            }
        }
        val ccAddresses: MutableList<String> = ArrayList()
        if (ccField != null && ccField!!.objects != null) {
            for (t in ccField!!.objects) {
                val person = t as Contact
                Log.i(TAG, person.email)
                ccAddresses.add(person.email)
            }
        }
        val subject = subjectField!!.text.toString()
        Log.i(TAG, subject)
        val bodyText = buildBody(true)

        // A task that exists and is not cancelled means a send is in progress, so a second tap is
        // ignored. sendTask returns to null once onPostExecute runs.
        if (sendTask != null && !sendTask!!.isCancelled) {
            return
        }
        sendTask =
            SendMailTask(activity, toAddresses, ccAddresses, subject, bodyText)
        sendTask!!.execute()
    }

    /**
     * Inner class, so it can read accountId and notificationId and clear sendTask on the fragment.
     */
    private inner class SendMailTask(
        private val context: Context?,
        private val to: List<String>,
        private val cc: List<String>,
        private val subject: String,
        private val body: String
    ) :
        AsyncTask<Void?, Void?, Void?>() {
        private var progressDialog: ProgressDialog? = null
        /**
         * Written by doInBackground on the worker thread and read in onPostExecute, which runs
         * after doInBackground has returned.
         */
        private var sent = false
        override fun onPreExecute() {
            progressDialog = ProgressDialog(activity)
            progressDialog!!.setMessage("Sending")
            progressDialog!!.show()
        }

        override fun doInBackground(vararg p0: Void?): Void? {
            // The context must be non-null. It is the fragment's activity captured when the task
            // was created.
            sent = AppInfoHelper.sendMail(
                context!!, null,
                accountId.toString(), to, cc, subject, body, notificationId
            )
            return null
        }

        /**
         * When the activity is already finishing, this dismisses the dialog, clears sendTask and
         * returns without showing a toast.
         */
        override fun onPostExecute(result: Void?) {
            // This is the fragment's current host activity; requireNonNull throws if the fragment
            // has been detached by then.
            val activity = activity
            Objects.requireNonNull(activity)
            // When the activity is already finishing, the dialog is dismissed and sendTask cleared
            // before returning, so the dialog does not stay on screen.
            if (activity!!.isFinishing) {
                progressDialog!!.dismiss()
                sendTask = null
                return
            }
            progressDialog!!.dismiss()
            // Success shows the "sent" toast and failure the "failed" toast; the activity is
            // finished in both cases.
            if (sent) {
                ToastHelper.show(
                    context, getString(
                        StringIds.sent
                    ), Toast.LENGTH_SHORT
                )
                activity.finish()
            } else {
                ToastHelper.show(
                    context, getString(
                        StringIds.failed
                    ), Toast.LENGTH_SHORT
                )
            }
            // Cleared so that sendMail would accept a new send.
            sendTask = null
            activity.finish()
        }
    }

    //
    // Loader implementation
    //
    override fun onCreateLoader(loaderId: Int, data: Bundle?): Loader<Cursor?> {
        // Queries the notification table for the row whose _id equals notificationId, selecting
        // all columns and applying no sort order.
        Log.i(TAG, "onCreateLoader: Loading")
        var loader: Loader<Cursor?>? = null
        if (loaderId == LOADER_ID) {
            val baseUri: Uri = AlertDatabase.notificationTableUri
            // Now create and return a CursorLoader that will take care of
            // creating a Cursor for the data being displayed.
            loader = CursorLoader(
                requireActivity(), baseUri,
                null, "_id=?", arrayOf<String?>(notificationId.toString()), null
            )
        }
        // A loader is built only for LOADER_ID.
        return loader!!
    }

    override fun onLoadFinished(loader: Loader<Cursor?>, data: Cursor?) {
        Log.i(TAG, "onLoadFinished(): Finishing")
        // With no matching row, the subject and original body stay empty.
        if ((loader.id == LOADER_ID) && (data != null) && (data.count != 0)) {
            // Only the first row is used.
            data.moveToFirst()
            try {
                // The forward case pre-checks the attach box only on first creation; after a
                // restore, the user's earlier choice stands.
                if (savedInstanceState == null) {
                    if (command == 2) {
                        attachBodyCheckBox!!.isChecked = true
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // The subject comes from column "data4" and is decrypted before the reply or forward
            // prefix is added. A null value or a decryption failure is caught, leaving the subject
            // field unchanged.
            val encryptedSubject = data.getString(data.getColumnIndex("data4"))
            try {
                subjectField!!.setText(prefixSubject(HexAesCipher.decrypt(
                    requireActivity(),
                    "alrt_lg_snd_40_drellf_gl_4a1_5b2_90a_",
                    encryptedSubject!!
                )))
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // The body comes from column "data3" and fills the original-body field, which is shown
            // and quoted only when the checkbox is checked.
            val encryptedBody = data.getString(data.getColumnIndex("data3"))
            try {
                originalBodyField!!.setText(HexAesCipher.decrypt(
                    requireActivity(),
                    "alrt_lg_snd_40_drellf_gl_4a1_5b2_90a_",
                    encryptedBody!!
                ))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor?>) {
        // No reference to the cursor is kept, so there is nothing to release.
        Log.i(TAG, "onLoadFinished(): reset")
    }

    companion object {
        private val TAG = EmailComposeFragment::class.java.name
        /**
         * Derived from the class name's hash, so the id is the same every time this class
         * registers its loader.
         */
        private val LOADER_ID = TAG.hashCode()
    }
}
