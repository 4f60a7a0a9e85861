/*
 * Shows one stored email notification and lets the user reply, reply to all or forward it. Two
 * cursor loaders fill notificationCursor and accountCursor. They select rows by the notification
 * and account ids taken from the fragment arguments. onLoadFinished then decrypts the subject and
 * body, fills the header views and WebView, and starts the account loader once the notification
 * row supplies the account id. Menu actions go through reply or forward. These either launch the
 * in-app compose activity with a Bundle of ids and recipients, or pass decrypted subject text to
 * an external compose helper. Two AsyncTasks load the sender's contact photo and gather reply-all
 * recipients off the main thread, and both read the shared cursors.
 */
package app.account

import android.app.Activity
import android.content.ContentResolver
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.content.SharedPreferences
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import app.alerts.AlertDatabase
import app.backup.ViewFactory.AppInfoHelper
import app.backup.R
import app.backup.ServiceFlags
import app.backup.ViewFactory
import app.util.ToastHelper
import app.prefs.PreferenceHelper
import logging.Logger.logDebug
import logging.Logger.logError
import logging.Logger.logInfo
import logging.Logger.logWarn
import crypto.CipherSeeds
import crypto.HexAesCipher
import com.pelvofen.mailapplib.activity.EmailComposeActivity
import com.ocpsoft.pretty.time.PrettyTime
import java.io.InputStream
import java.util.Date
import java.util.Locale

@Suppress("UNUSED_ANONYMOUS_PARAMETER")
class EmailViewerFragment : Fragment(), LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Set in initLoaders, not at construction. Composer-related reads dereference it with !!, so
     * they depend on initLoaders having run first.
     */
    private var prefs: SharedPreferences? = null
    /**
     * Row _id of the notification, or -1 when the argument is absent. It is the selection value of
     * the notification loader and is passed to every compose launch.
     */
    private var notificationInfoId = 0
    /**
     * Starts from the 'account_id' argument. When that is 0 or below, onLoadFinished replaces it
     * with the notification row's accountId column and only then starts the account loader.
     */
    private var accountId = 0
    /**
     * Holds the account loader's result. isExchangeAccount, the open-app button and
     * ReplyRecipientsTask each move it to its first row themselves before reading.
     */
    private var accountCursor: Cursor? = null
    private var rootView: View? = null
    private var senderPhoto: ImageView? = null
    private var bodyWebView: WebView? = null
    private var useComposerCheckBox: CheckBox? = null
    /**
     * Guards initLoaders, which both onCreate and onActivityCreated call, so the loaders are
     * initialised once.
     */
    private var loadersStarted = false
    /**
     * Set only when the notification load returns at least one row. It is left on the first row,
     * and every later column read assumes that position.
     */
    private var notificationCursor: Cursor? = null
    private val prettyTime = PrettyTime()

    /**
     * Scans every row and collects the address column of rows whose addressType equals type,
     * keeping cursor order. A null or empty cursor yields an empty list, not null.
     */
    private fun getAddressesByType(cursor: Cursor?, type: Int): MutableList<String> {
        val addressesByType: MutableList<String> = java.util.ArrayList()
        if (cursor != null && cursor.count != 0) {
            // Rewinds to before the first row so the moveToNext loop visits every row even if the
            // cursor was moved earlier.
            cursor.moveToPosition(-1)
            while (cursor.moveToNext()) {
                if (cursor.getInt(cursor.getColumnIndexOrThrow("addressType")) == type) {
                    addressesByType.add(
                        cursor.getString(
                            cursor.getColumnIndexOrThrow("address")
                        )
                    )
                }
            }
        }

        return addressesByType
    }

    private fun finishActivity() {
        requireActivity().finish()
    }

    /**
     * With the in-app composer on, only ids are passed, with cmd 2. Otherwise the stored subject
     * and body are decrypted and handed to the external compose helper.
     */
    private fun forward() {
        logInfo(TAG, "Email Viewer: forward")
        if (inAppComposerEnabled) {
            val args = Bundle()
            args.putInt("cmd", 2)
            args.putInt("notification_info_id", notificationInfoId)
            args.putInt("accountId", accountId)
            ToastHelper.launch(requireActivity(), EmailComposeActivity::class.java, args)
        } else {
            try {
                var messageTitle = notificationCursor!!.getString(notificationCursor!!.getColumnIndexOrThrow("data4"))
                val cipher = HexAesCipher
                // Empty stored values are kept as they are instead of being decrypted.
                if (!TextUtils.isEmpty(messageTitle)) {
                    messageTitle = cipher.decrypt(requireActivity(), "alrt_lg_snd_40_drellf_gl_4a1_5b2_90a_", messageTitle)
                }
                var messageContent = notificationCursor!!.getString(notificationCursor!!.getColumnIndexOrThrow("data3"))
                if (!TextUtils.isEmpty(messageContent)) {
                    messageContent = cipher.decrypt(requireActivity(), "alrt_lg_snd_40_drellf_gl_4a1_5b2_90a_", messageContent)
                }
                // The subject becomes 'Fwd: ' plus the decrypted title, and the body is quoted
                // line by line. Any exception here, including one from a null body, is caught
                // below and only logged.
                AppInfoHelper.composeForward(requireActivity(), "", "Fwd: $messageTitle", quoteText(messageContent!!))
            } catch (ex: Exception) {
                logError(TAG, "Unable to open forward compose intent: " + ex.message)
            }
        }
    }

    /**
     * Replies to the notification's replyTo address alone, so reply receives exactly one
     * recipient. Does nothing until the notification load has produced a cursor.
     */
    private fun replyToSender() {
        val cursor = notificationCursor ?: return
        val to = arrayOf(cursor.getString(cursor.getColumnIndexOrThrow("replyTo")))
        reply(to, null)
    }

    /**
     * Gathering recipients needs a database query, so it goes to ReplyRecipientsTask, which calls
     * reply and finishes the activity itself. That is why the menu handler does not finish after
     * reply-all.
     */
    private fun replyAll() {
        if (notificationCursor == null) return
        ReplyRecipientsTask(notificationInfoId).execute()
    }

    /**
     * Reads the preferences and starts the notification loader. The account loader starts here
     * only when an account id above -1 came in the arguments. Otherwise onLoadFinished may start
     * it later.
     */
    private fun initLoaders(activity: Activity?) {
        if (!loadersStarted && activity != null) {
            prefs = PreferenceHelper.getPreferences(this.activity)
            val loaderManager = requireActivity().supportLoaderManager
            loaderManager.initLoader(notificationLoaderId, null, this)
            if (accountId > -1) {
                loaderManager.initLoader(accountLoaderId, null, this)
            }
            loadersStarted = true
        }
    }

    /**
     * True only when the account cursor has a row whose serverType column equals 3. A missing
     * cursor, an empty cursor or a failed column read all give false.
     */
    private val isExchangeAccount: Boolean
        private get() {
            if (accountCursor == null) {
                return false
            }
            if (accountCursor!!.getCount() != 0) {
                accountCursor!!.moveToFirst()
                try {
                    val serverType = accountCursor!!.getInt(accountCursor!!.getColumnIndexOrThrow("serverType"))
                    return serverType == 3
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
            return false
        }

    /**
     * The in-app composer is used only when three things hold: the service flag allows it,
     * canUseComposerPref is true, and the 'use_simple_composer' preference (default true) is set.
     */
    private val inAppComposerEnabled: Boolean
        private get() {
            if (!ServiceFlags.isComposerEnabled) {
                return false
            }
            return if (canUseComposerPref) {
                prefs!!.getBoolean("use_simple_composer", true)
            } else false
        }

    // Prefixes every line of the text with a quote marker
    private fun quoteText(s: String): String {
        // Example: 'hi\nthere' becomes '>hi\n>there'. A trailing newline leaves a lone '>' at the
        // end.
        return ">$s".replace("\n", "\n>")
    }

    /**
     * Negation of isExchangeAccount. onLoadFinished also uses it to decide whether the composer
     * checkbox stays visible.
     */
    private val canUseComposerPref: Boolean
        private get() = if (isExchangeAccount) {
            false
        } else true

    /**
     * The combined recipient count picks the composer command. For example, to = [a] with cc =
     * null gives size 1 and cmd 0, while to = [a, b] with cc = [c] gives size 3 and cmd 1.
     */
    private fun reply(to: Array<String>?, cc: Array<String>?) {
        logInfo(TAG, "Email Viewer: reply")
        val size = (to?.size ?: 0) + (cc?.size ?: 0)
        if (inAppComposerEnabled) {
            val args = Bundle()
            val cmd = if (size == 1) 0 else 1
            args.putInt("cmd", cmd)
            args.putInt("notification_info_id", notificationInfoId)
            args.putInt("accountId", accountId)
            args.putStringArray("to", to)
            args.putStringArray("cc", cc)
            ToastHelper.launch(requireActivity(), EmailComposeActivity::class.java, args)
        } else {
            try {
                var messageTitle: String? =
                    notificationCursor!!.getString(notificationCursor!!.getColumnIndexOrThrow("data4"))
                if (!TextUtils.isEmpty(messageTitle)) {
                    val cipher = HexAesCipher
                    messageTitle = cipher.decrypt(requireActivity(), "alrt_lg_snd_40_drellf_gl_4a1_5b2_90a_", messageTitle!!)
                }
                // The external path gets 'Re: ' plus the decrypted subject and an empty body. The
                // to and cc arrays, null or not, are passed unchanged.
                AppInfoHelper.composeReply(requireActivity(), to, cc, "Re: $messageTitle", "")
            } catch (ex: Exception) {
                logError(TAG, "Unable to open reply compose intent: " + ex.message)
            }
        }
    }

    /**
     * Dispatches on loader id. The notification branch fills the views only when a row exists. The
     * account branch stores whatever cursor arrives.
     */
    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor?) {
        Log.i(TAG, "onLoadFinished(): Finishing")
        val loaderId = loader.id
        if (loaderId == notificationLoaderId && cursor != null) {
            // An empty result shows a placeholder in the WebView and leaves notificationCursor
            // null. The reply and forward paths that check it then do nothing.
            if (cursor.count == 0) {
                logWarn(TAG, "Notification Cursor is empty")
                bodyWebView!!.loadData("No data", "text/html", "UTF-8")
                return
            }
            notificationCursor = cursor
            cursor.moveToFirst()
            // Covers the case where no usable account id arrived in the arguments, either the -1
            // default from onCreate or 0.
            if (accountId <= 0) {
                accountId = notificationCursor!!.getInt(notificationCursor!!.getColumnIndexOrThrow("accountId"))
                val loaderManager = requireActivity().supportLoaderManager
                loaderManager.initLoader(accountLoaderId, null, this)
            }
            // Started after the cursor is positioned, because the task reads replyTo from it on a
            // background thread.
            SenderPhotoTask().execute()
            var titleStr = notificationCursor!!.getString(notificationCursor!!.getColumnIndexOrThrow("senderName"))
            rootView!!.findViewById<View>(R.id.txt_sender).let { (it as TextView).text = titleStr }

            titleStr = notificationCursor!!.getString(notificationCursor!!.getColumnIndexOrThrow("data4"))
            // A decryption failure is only printed, and the subject view keeps its previous text.
            try {
                val cipher = HexAesCipher
                titleStr = cipher.decrypt(requireActivity(), "alrt_lg_snd_40_drellf_gl_4a1_5b2_90a_", titleStr)
                rootView!!.findViewById<View>(R.id.txt_subject).let { (it as TextView).text = titleStr }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            titleStr = notificationCursor!!.getString(notificationCursor!!.getColumnIndexOrThrow("date"))
            // The date column is parsed as a millisecond epoch value. PrettyTime formats it as a
            // relative phrase rather than an absolute date.
            val date = Date(titleStr!!.toLong())
            rootView!!.findViewById<View>(R.id.txt_date).let { (it as TextView).text = prettyTime.format(date) }

            var content = notificationCursor!!.getString(notificationCursor!!.getColumnIndexOrThrow("body"))
            try {
                val cipher = HexAesCipher
                content = cipher.decrypt(requireActivity(), "alrt_lg_snd_40_drellf_gl_4a1_5b2_90a_", content)
                // The body is loaded only after successful decryption. On failure the WebView
                // keeps its previous contents.
                bodyWebView!!.loadData(content, "text/html", "UTF-8")
            } catch (e: Exception) {
                e.printStackTrace()
            }
            (rootView!!.findViewById<View>(R.id.btn_close) as Button).setOnClickListener {
                logInfo(TAG, "Email Viewer: Closing email viewer")
                requireActivity().finish()
            }

            (rootView!!.findViewById<View>(R.id.btn_open_app) as Button).setOnClickListener(View.OnClickListener {
                logInfo(TAG, "Email Viewer: Opening user's main email app")
                var packageName = "None"
                // The package name stays 'None' unless the account cursor has exactly one row with
                // a non-null secondaryClientPackageName.
                if (accountCursor != null) {
                    val count = accountCursor!!.count
                    if (count == 1) {
                        accountCursor!!.moveToFirst()
                        val clientPackageName =
                            accountCursor!!.getString(accountCursor!!.getColumnIndexOrThrow("secondaryClientPackageName"))
                        if (clientPackageName != null) {
                            packageName = clientPackageName
                        }
                    }
                }
                startActivity(
                    ViewFactory.createAccountIntent(
                        requireActivity(),
                        accountId,
                        packageName,
                        notificationInfoId,
                        true
                    )
                )
            })

        } else if (loaderId == accountLoaderId) {
            // Arrives from either initLoaders or the notification branch above. canUseComposerPref
            // now reads this cursor, so the checkbox visibility is decided here.
            accountCursor = cursor
            if (!canUseComposerPref) {
                useComposerCheckBox!!.visibility = View.GONE
            }
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        Log.i(TAG, "onLoadFinished(): reset")
    }

    /**
     * Each loader selects a single row by _id, using the field's value when the loader is created.
     * accountId must therefore be settled before the account loader is initialised.
     */
    override fun onCreateLoader(id: Int, bundle: Bundle?): Loader<Cursor> {
        Log.i(TAG, "onCreateLoader: Loading")
        var loader: CursorLoader? = null
        if (id == notificationLoaderId) {
            loader = CursorLoader(
                requireActivity(),
                AlertDatabase.notificationTableUri,
                null,
                "_id=?",
                arrayOf(notificationInfoId.toString()),
                null
            )
        } else if (id == accountLoaderId) {
            loader = CursorLoader(
                requireActivity(),
                AlertDatabase.getAccountTableUri(),
                null,
                "_id=?",
                arrayOf(accountId.toString()),
                null
            )
        }

        return loader!!
    }

    /**
     * Second call to initLoaders. loadersStarted makes it do nothing if onCreate already started
     * the loaders.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initLoaders(activity)
        (activity as AppCompatActivity?)!!.supportActionBar!!.setSubtitle(R.string.simple_email_viewer)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The argument keys differ from the composer Bundle keys: 'account_id' here, 'accountId'
        // in the compose launches.
        notificationInfoId = requireArguments().getInt("notification_info_id", -1)
        accountId = requireArguments().getInt("account_id", -1)
        setHasOptionsMenu(true)
        initLoaders(activity)
    }

    override fun onCreateOptionsMenu(menu: Menu, inf: MenuInflater) {
        inf.inflate(R.menu.fragment_email_viewer, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.i(TAG, "onCreateView()")
        rootView = inflater.inflate(R.layout.fragment_email_viewer, null)
        senderPhoto = rootView?.findViewById(R.id.img_icon)
        bodyWebView = rootView?.findViewById(R.id.wbv)
        useComposerCheckBox = rootView?.findViewById(R.id.chk_use_app_reply_forward)
        // With the composer feature off, the checkbox is hidden and the preference is left alone.
        // Otherwise the checkbox shows and writes 'use_simple_composer', which
        // inAppComposerEnabled reads.
        if (ServiceFlags.isComposerEnabled) {
            val useSimpleComposer = prefs!!.getBoolean("use_simple_composer", true)
            useComposerCheckBox?.setOnCheckedChangeListener { compoundButton, checked ->
                prefs!!.edit().putBoolean("use_simple_composer", checked)
                    .apply()
            }
            // The checked state is set after the listener is attached. If it changes from
            // unchecked, the listener fires and writes back the same value just read, so the
            // preference is unchanged.
            useComposerCheckBox?.isChecked = useSimpleComposer
        } else {
            useComposerCheckBox?.visibility = View.GONE
        }
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        senderPhoto!!.setImageBitmap(null)
    }

    /**
     * Reply and forward finish the activity right after launching. Reply-all does not, because
     * ReplyRecipientsTask finishes it once recipients are gathered.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        if (itemId == android.R.id.home) {
            finishActivity()
            return true
        }
        if (itemId == R.id.menu_reply) {
            replyToSender()
            requireActivity().finish()
            return true
        }
        if (itemId == R.id.menu_reply_all) {
            replyAll()
            return true
        }
        if (itemId == R.id.menu_forward) {
            forward()
            requireActivity().finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
    }

    /**
     * Looks up a contact photo for the replyTo address in the background and shows it. A generic
     * contact icon is shown when no photo is found or decoded.
     */
    private inner class SenderPhotoTask : AsyncTask<Void?, Void?, Void?>() {

        private var photo: Bitmap? = null
        private var photoUri: Uri? = null

        override fun doInBackground(vararg params: Void?): Void? {
            try {
                // Skips the lookup when the shared cursor has been closed. photoUri then stays
                // null, and the decode step returns early.
                if (!notificationCursor!!.isClosed) {
                    val replyTo =
                        notificationCursor!!.getString(notificationCursor!!.getColumnIndexOrThrow("replyTo"))
                    photoUri = AppInfoHelper.getContactPhotoUri(activity!!, replyTo)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                logError(TAG, "Error: " + ex.message)
            }

            try {
                var inputStream: InputStream? = null
                if (photoUri != null) inputStream =
                    activity!!.contentResolver.openInputStream(photoUri!!)
                if (inputStream == null) return null
                // use closes the stream whether or not decoding succeeds. A stream BitmapFactory
                // cannot decode leaves photo null, so the default icon is shown.
                photo = inputStream.use { BitmapFactory.decodeStream(it) }
            } catch (ex: Exception) {
                logError(TAG, "Could not decode contact photo: " + ex.message)
            }
            return null
        }

        override fun onPostExecute(aVoid: Void?) {
            // Skips updating views once the fragment is detached or its activity is finishing.
            if (activity == null || activity!!.isFinishing) return
            try {
                if (photo != null) senderPhoto!!.setImageBitmap(photo) else {
                    senderPhoto!!.setImageResource(R.drawable.ic_contact)
                    logDebug(TAG, "No contact photo available")
                }
            } catch (e: Exception) {
                logError(TAG, "Error retrieving sender photo: " + e.message)
            }
        }
    }

    /**
     * Queries the email address table for this notification in the background. On the main thread
     * it then drops the account's own address, adds the sender, calls reply and finishes the
     * activity.
     */
    private inner class ReplyRecipientsTask(private val notificationId: Int) :
        AsyncTask<Void?, Void?, Void?>() {
        private var toRecipients: MutableList<String>? = null
        private var ccRecipients: MutableList<String>? = null

        /**
         * Returns the decrypted emailAddress when it is non-empty, otherwise the decrypted
         * userName. A decryption failure gives an empty string, which makes filterSelf return the
         * lists unfiltered. Expects accountCursor to be on its first row already.
         */
        private fun getSenderName(): String {
            val emailAddress =
                accountCursor!!.getString(accountCursor!!.getColumnIndexOrThrow("emailAddress"))
            var accountAddr: String?
            if (!TextUtils.isEmpty(emailAddress)) {
                accountAddr = try {
                    val cipher = HexAesCipher
                    cipher.decrypt(requireActivity(), CipherSeeds.ACCOUNT, emailAddress!!)
                } catch (e: Exception) {
                    return ""
                }
            } else {
                accountAddr =
                    accountCursor!!.getString(accountCursor!!.getColumnIndexOrThrow("userName"))
                if (!TextUtils.isEmpty(accountAddr)) {
                    try {
                        val cipher = HexAesCipher
                        accountAddr = cipher.decrypt(requireActivity(), CipherSeeds.ACCOUNT, accountAddr!!)
                    } catch (e: Exception) {
                        return ""
                    }
                }
            }
            return accountAddr!!
        }

        // Removes the account's own address from the recipients
        private fun filterSelf(addresses: MutableList<String>?, fromStr: String?): MutableList<String>? {
            var fromStr = fromStr
            if (addresses == null) return null
            if (TextUtils.isEmpty(fromStr)) return addresses
            fromStr = fromStr!!.lowercase(Locale.getDefault())
            // Rewrites 'googlemail' to 'gmail' on both sides so the two domain spellings compare
            // equal.
            if (fromStr.contains("googlemail")) fromStr = fromStr.replace("googlemail", "gmail")
            val iter = addresses.iterator()
            val partialMatch = !fromStr.contains("@")
            while (iter.hasNext()) {
                var temp = iter.next().lowercase(Locale.getDefault())
                if (temp.contains("googlemail")) {
                    temp = temp.replace("googlemail", "gmail")
                }
                if (partialMatch && temp.contains(fromStr)) {
                    iter.remove()
                } else if (temp == fromStr) {
                    iter.remove()
                }
            }
            return addresses
        }

        override fun doInBackground(vararg params: Void?): Void? {
            val cr: ContentResolver = activity!!.contentResolver
            // use closes the cursor after the addresses are copied into plain string lists, so
            // nothing after this block reads it.
            cr.query(
                AlertDatabase.getEmailTableUri(),
                null,
                "notificationId=?",
                arrayOf(notificationId.toString()),
                null
            ).use { c ->
                if (c != null) {
                    // With no rows both lists stay null. onPostExecute then builds a to list
                    // holding only the sender and passes a null cc.
                    if (c.count > 0) {
                        // Address type 2 holds the To recipients, type 4 the Cc recipients
                        toRecipients = getAddressesByType(c, 2)
                        ccRecipients = getAddressesByType(c, 4)
                    }
                }
            }
            return null
        }

        override fun onPostExecute(aVoid: Void?) {
            if (activity!!.isFinishing) {
                return
            }

            // Positions the account cursor for getSenderName's column reads.
            accountCursor!!.moveToFirst()
            val accountAddr = getSenderName()

            toRecipients = filterSelf(toRecipients, accountAddr)
            ccRecipients = filterSelf(ccRecipients, accountAddr)
            val sender =
                notificationCursor!!.getString(notificationCursor!!.getColumnIndexOrThrow("replyTo"))
            if (toRecipients == null) {
                toRecipients = java.util.ArrayList()
            }
            // The sender is appended after filtering, so it stays even if it matches the account
            // address.
            toRecipients!!.add(sender!!)
            // toRecipients is non-null at this point, so toStringsArr is always an array.
            // ccStringsArr is null when the query produced no rows.
            val toStringsArr = if (toRecipients == null) null else toRecipients!!.toTypedArray()
            val ccStringsArr = if (ccRecipients == null) null else ccRecipients!!.toTypedArray()
            // With the in-app composer, the combined size of these arrays decides cmd in reply.
            // The external path receives them unchanged.
            reply(toStringsArr, ccStringsArr)
            activity!!.finish()
        }

    }

    companion object {
        private val TAG: String = EmailViewerFragment::class.java.getName()
        /**
         * Both loader ids come from the class name's hash, so they are fixed for the class. The
         * account loader takes the next integer, with Int addition wrapping on overflow.
         */
        private val notificationLoaderId = TAG.hashCode()
        private val accountLoaderId = notificationLoaderId + 1
    }
}
