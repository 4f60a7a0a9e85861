/*
 * Scans one mail account on its own thread: the constructor turns an account row into
 * AccountSettings, and run connects, then walks each folder marked for scanning or, for server
 * type 3, fetches new items through the EWS driver. Each new message is recorded under an
 * encrypted key, loaded into the shared alertMessage callback and handed to AlertManager.scan,
 * which calls back into its match methods. Folder rows keep the last count and position, so later
 * scans resume near the end. With a check interval of -1 the thread then idles on the primary
 * folder and rescans on arrivals until the volatile stop flag is set.
 */
package app.email.scan

import app.alerts.AlertDatabase
import app.backup.AppConfig
import app.backup.BaseApplication
import app.backup.TagValidator
import app.backup.StringIds
import app.backup.ViewFactory
import app.ews.EwsDriver
import app.ews.EwsMessageParser
import logging.Logger
import app.mail.AddressMatcher
import app.mail.MailConnection
import app.spam.ContactLookup
import auth.MicrosoftAuthProvider
import crypto.CipherSeeds
import crypto.HexAesCipher
import com.pelvofen.mailapplib.service.AlertManager
import com.pelvofen.mailapplib.service.AlertManager.MatchCallback
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.os.Handler
import android.os.PowerManager
import android.os.SystemClock
import android.preference.PreferenceManager
import android.provider.ContactsContract
import android.text.Html
import android.text.SpannableString
import android.text.TextUtils
import android.util.Log
import com.sun.mail.imap.IMAPFolder
import com.sun.mail.imap.IMAPMessage
import com.sun.mail.pop3.POP3Message
import java.io.IOException
import java.util.LinkedList
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.mail.Address
import javax.mail.Flags
import javax.mail.Folder
import javax.mail.Message
import javax.mail.Message.RecipientType
import javax.mail.MessagingException
import javax.mail.Multipart
import javax.mail.Part
import javax.mail.event.ConnectionEvent
import javax.mail.event.ConnectionListener
import javax.mail.event.FolderEvent
import javax.mail.event.FolderListener
import javax.mail.event.MessageChangedEvent
import javax.mail.event.MessageChangedListener
import javax.mail.event.MessageCountAdapter
import javax.mail.event.MessageCountEvent
import javax.mail.event.MessageCountListener
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage
import org.jsoup.Jsoup

/**
 * Built once per account run. The columns "_id", "type", "serverType", "checkInterval" and
 * "wakelock" must hold integers, because each is read with !! and a null throws before the thread
 * exists. The folderName and handler arguments go only to AlertManager.
 */
class AccountThread(private val context: Context, account: ContentValues, interval: Int, folderName: String?, handler: Handler?, scanCallback: ScanCallback?) : Thread("AccountThread") {
    /**
     * Plain holder filled once in the constructor from the account row. The decrypted userName and
     * password stay null when the stored value is empty or cannot be decrypted.
     */
    inner class AccountSettings {
        var accountId: Int = 0
        var description: String? = null
        /**
         * Chooses the OAuth2 token source in openConnection: 1 uses the Gmail token, 8 and 9 use
         * the Microsoft token, and any other value falls back to the password.
         */
        var type: Int = 0
        var useTls: Boolean = false
        var password: String? = null
        var userName: String? = null
        var useAuthFlag: Boolean = false
        var host: String? = null
        /**
         * A value of -1 selects the push path. After the folder scan, runAccountScan idles on
         * primaryFolderName, and interruptIdle also closes the idle folder.
         */
        var checkInterval: Int = 0
        var disableAuthPlain: Boolean = false
        var primaryFolderName: String? = null
        var disableAuthNtlm: Boolean = false
        /**
         * A value of 3 sends the run through scanEwsMessages and the saved EWS subscription
         * instead of the folder scan. It also changes how getBody reads content.
         */
        var serverType: Int = 0
        var acceptAllCerts: Boolean = false
        var domain: String? = null
        var serviceUrl: String? = null
        var clientPackageName: String? = null
        /**
         * Passed together with checkInterval to ViewFactory.shouldAcquireWakeLock in startSession.
         */
        var wakeLockMode: Int = 0
        var spamFolderName: String? = null
        /**
         * When false, openConnection sets the oauth2 option and tries to get a token before the
         * password.
         */
        var usePassword: Boolean = false
    }

    /**
     * One callback object is reused for every message this thread scans. clear() must therefore
     * run before each setMessage, to drop the previous message, its account fields and its cached
     * body; both scan paths clear, set and then scan, in that order. The match methods catch their
     * own exceptions and answer false, so a malformed message only fails the trigger being
     * checked.
     */
    private val alertMessage: MatchCallback = object : MatchCallback {
        private var message: Message? = null
        private var accountName: String? = null
        private var clientPackageName: String? = null
        private var address: String? = null
        private var accountId = 0
        // Not reset by clear(). scanMessages sets it only when the account has a spam folder name,
        // and that value is the same for every message of this thread.
        private var spamFolderName: String? = null
        // Result of fetchContent for the current message. It is kept so that several body triggers
        // on one message fetch the content only once; clear() resets it to null.
        private var cachedBody: Any? = null

        // Reads only the first X-Priority header value. An exact "1" matches, and so does any
        // value whose lower case contains "high": "2 (High)" matches, while "3" or a missing
        // header does not.
        override fun matchesPriority(): Boolean {
            try {
                val msg = message
                val hdr = msg!!.getHeader("X-Priority")
                if (hdr == null || hdr.isEmpty()) {
                    Logger.debug(LOG_TAG, "trigger not matched: priority")
                    return false
                }
                val s = hdr[0]
                if (TextUtils.isEmpty(s)) {
                    Logger.debug(LOG_TAG, "trigger not matched: priority")
                    return false
                }
                if (s == "1") {
                    Logger.info(LOG_TAG, "matched trigger: priority")
                    return true
                }
                if (s!!.lowercase(Locale.getDefault())
                        .contains("high")
                ) {
                    Logger.info(LOG_TAG, "matched trigger: priority")
                    return true
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            Logger.debug(LOG_TAG, "trigger not matched: priority")
            return false
        }

        // Whether one of the From addresses belongs to a starred contact.
        override fun isSenderStarred(): Boolean {
            try {
                val msg = message
                val inetAddresses = msg!!.getFrom()
                // An address that is not an InternetAddress is passed to ContactLookup as null. A
                // message with no From header gives a null array, which throws inside the try and
                // ends as false.
                return inetAddresses.any {
                    ContactLookup.isStarredContact(context, (it as? InternetAddress)?.address)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return false
        }

        // Compares the short name of the message's folder, ignoring case, so the trigger "inbox"
        // matches a folder named "INBOX". An empty trigger, or a message without a folder, never
        // matches.
        override fun matchesFolder(folder: String): Boolean {
            try {
                var folderName: String? = null
                val msg = message
                if (msg != null) {
                    folderName = msg.folder?.name
                }
                if (folderName != null && !folder.isEmpty()) {
                    if (folderName.equals(folder, ignoreCase = true)) {
                        Logger.info(LOG_TAG, "matched trigger: folder '$folder'")
                        return true
                    }
                }
            } catch (e: Exception) {
                Logger.error(LOG_TAG, "Error matching folder: " + e.message)
            }
            Logger.debug(LOG_TAG, "trigger not matched: folder '$folder'")
            return false
        }

        // Phone number triggers never apply to mail, so this always answers false and logs the
        // mismatch as an error.
        override fun matchesPhoneNumber(number: String?): Boolean {
            Logger.error(LOG_TAG, "Error trigger phone number applied to email")
            return false
        }

        // accountName holds settings.description, so the trigger is compared with the account's
        // description. The comparison is exact and case-sensitive, and two nulls count as a match.
        override fun matchesAccount(account: String?): Boolean {
            try {
                if (account == accountName) {
                    Logger.info(LOG_TAG, "matched trigger: account")
                    return true
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            Logger.debug(LOG_TAG, "trigger not matched: account")
            return false
        }

        // Only the first From address is checked. A null trigger makes requireNotNull throw, and a
        // message without From addresses fails the index or the cast; both are caught and answer
        // false.
        override fun matchesSender(email: String?): Boolean {
            try {
                val msg = message
                val inetAddresses = msg!!.getFrom()
                val sender = inetAddresses[0] as InternetAddress
                requireNotNull(email)
                if (AddressMatcher.matches(sender, email)) {
                    Logger.info(LOG_TAG, "matched trigger: sender (From line)")
                    return true
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            Logger.debug(LOG_TAG, "trigger not matched sender")
            return false
        }

        override fun matchesDomain(domain: String?): Boolean {
            try {
                var trigger = domain
                if (trigger != null && trigger.startsWith("@") && trigger.length > 1) {
                    trigger = trigger.substring(1)
                }
                val msg = message
                val address = (msg!!.getFrom()[0] as InternetAddress).address!!
                val senderDomain = address.substring(address.indexOf("@") + 1)
                if (trigger != null) {
                    if (senderDomain.lowercase(Locale.getDefault())
                            .contains(trigger.lowercase(Locale.getDefault()))
                    ) {
                        Logger.info(LOG_TAG, "matched trigger: domain")
                        return true
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            Logger.debug(LOG_TAG, "trigger not matched: domain")
            return false
        }

        // Two empty values match. Otherwise the trigger must be a case-insensitive substring of
        // the subject, so an empty trigger matches any non-null subject. A null subject with a
        // non-empty trigger throws at the !! and ends as false.
        override fun matchesSubject(subjectTrigger: String?): Boolean {
            try {
                val msg = message
                val subject = msg!!.getSubject()
                try {
                    Logger.debug(LOG_TAG, "Matching subject: $subject against alarm subject:  $subjectTrigger")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                if (TextUtils.isEmpty(subjectTrigger) && TextUtils.isEmpty(subject)) {
                    Logger.info(LOG_TAG, "matched trigger: subject (both empty)")
                    return true
                }
                if (subjectTrigger != null) {
                    if (subject!!.lowercase(Locale.getDefault())
                            .contains(subjectTrigger.lowercase(Locale.getDefault()))
                    ) {
                        Logger.info(LOG_TAG, "matched trigger: subject")
                        return true
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            Logger.debug(LOG_TAG, "trigger not matched subject")
            return false
        }

        // Applies the matchesSubject rules to getBody(), which already has markup stripped. For
        // accounts other than server type 3 that text comes from getBodyText and is at most 10240
        // characters, so words past that limit are never matched.
        override fun matchesBody(bodyTrigger: String?): Boolean {
            try {
                val subject = getSubject()
                val body = getBody()
                try {
                    Logger.debug(LOG_TAG, "Matching message body for subject: $subject against body trigger:  $bodyTrigger")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                if (TextUtils.isEmpty(bodyTrigger) && TextUtils.isEmpty(body)) {
                    Logger.info(LOG_TAG, "matched trigger: subject (both empty)")
                    return true
                }
                if (bodyTrigger != null) {
                    if (body.lowercase(Locale.getDefault())
                            .contains(bodyTrigger.lowercase(Locale.getDefault()))
                    ) {
                        Logger.info(LOG_TAG, "matched trigger: body")
                        return true
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            Logger.debug(LOG_TAG, "trigger not matched subject")
            return false
        }

        // Called before each message is loaded. Dropping cachedBody here is what makes getBodyText
        // fetch the new message's content instead of returning the previous one.
        override fun clear() {
            message = null
            accountName = null
            clientPackageName = null
            address = null
            accountId = 0
            cachedBody = null
        }

        override fun setMessage(message: Message?) {
            this.message = message
        }

        override fun getMessage(): Message? {
            return message
        }

        // Returns "" instead of throwing when there is no message or the subject cannot be read. A
        // message that simply has no subject gives null.
        override fun getSubject(): String? {
            return try {
                val msg = message
                msg!!.getSubject()
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }
        }

        // For server type 3 the body is the content's string form; for other types it is
        // getBodyText(false). In both cases, angle-bracketed text is reduced to plain text by the
        // two jsoup passes below.
        override fun getBody(): String {
            var body: String = if (settings.serverType == 3) {
                try {
                    message!!.getContent().toString()
                } catch (e: Exception) {
                    e.printStackTrace()
                    Logger.info(LOG_TAG, "exception: " + e.message)
                    ""
                }
            } else {
                getBodyText(false)
            }
            // The text is parsed twice because the first pass decodes entities that can form new
            // markup. For example, "<p>&lt;b&gt;Hi&lt;/b&gt;</p>" becomes "<b>Hi</b>" and then
            // "Hi".
            if (TagValidator.isAngleBracketed(body)) {
                val doc = Jsoup.parse(body)
                val text = doc.text()
                body = Jsoup.parse(text).text()
            }
            // The encoded carriage return "&#xD;" left in EWS content is removed.
            if (settings.serverType == 3) {
                body = body.replace("&#xD;", "")
            }
            return body
        }

        override fun setAccountName(accountName: String?) {
            this.accountName = accountName
        }

        override fun setClientPackageName(clientPackageName: String?) {
            this.clientPackageName = clientPackageName
        }

        override fun getClientPackageName(): String? {
            return clientPackageName
        }

        override fun setAccountId(accountId: Int) {
            this.accountId = accountId
        }

        override fun getAccountId(): Int {
            return accountId
        }

        override fun setSpamFolderName(spamFolderName: String?) {
            this.spamFolderName = spamFolderName
        }

        override fun getSpamFolderName(): String? {
            return spamFolderName
        }

        // Null until openConnection has created mailSession, and null again once runAccountScan
        // has closed it.
        override fun getEwsDriver(): EwsDriver? {
            return mailSession?.sender
        }

        override fun getMessageType(): Int {
            return 0
        }

        // The full name of the message's folder, or "" when it has none.
        override fun getFolderName(): String? {
            return message?.folder?.fullName ?: ""
        }

        override fun getFolderId(): String? {
            return null
        }

        override fun getAction(): Int {
            return 0
        }

        /**
         * Gets the body of the message, fetching the content once.
         *
         * For a multipart/alternative message every part is read and the last one
         * is kept, unless [getHtml] is set; otherwise only the first part is read.
         *
         * @return String
         */
        override fun getBodyText(getHtml: Boolean): String {
            // The first call fetches and caches the content, and later calls for the same message
            // reuse it. A failed fetch leaves cachedBody null, so the next call tries the server
            // again.
            if (cachedBody == null) {
                cachedBody = fetchContent()
            } else {
                Logger.info(LOG_TAG, "Content already pulled down off server")
            }
            val content = cachedBody
            var result = ""
            if (content == null) {
                Logger.error(LOG_TAG, "message content not available")
                return ""
            }
            try {
                // Each part goes through readPart. A part that yields null throws at the !! and is
                // caught below, which leaves result holding the text of the previous part, or "".
                if (content is Multipart) {
                    var multiPartAlternative = false
                    // A multipart whose content type is null is treated as not alternative, so
                    // only its first part is read.
                    val contentType = content.getContentType()
                    if (null != contentType) {
                        multiPartAlternative = contentType.lowercase(
                            Locale.getDefault()
                        ).startsWith("multipart/alternative")
                    }
                    val numParts = content.getCount()
                    for (i in 0 until numParts) {
                        val part = content.getBodyPart(i)
                        result = readPart(part, getHtml)!!
                        if (!multiPartAlternative || getHtml) {
                            break
                        }
                    }
                } else if (content is String) {
                    result = content
                } else {
                    // Any other content type, such as a stream, is turned into text with
                    // toString().
                    Logger.warn(LOG_TAG, "Bad email: type = $cachedBody")
                    result = cachedBody.toString()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // The cap is 10 * 1024 = 10240 characters, so a 15000-character body is cut to its
            // first 10240.
            if (result.length > 10240) {
                result = result.substring(0, 10 * 1024)
                Logger.warn(LOG_TAG, "Shortening excessively long email")
            }
            return result
        }

        // Returns null when reading throws an IOException or MessagingException, which getBodyText
        // then reports as unavailable content.
        private fun fetchContent(): Any? {
            val msg = message as MimeMessage?
            try {
                if (msg is IMAPMessage) {
                    msg.setPeek(true) // Enable preview mode to prevent marking as read
                    Logger.debug(
                        LOG_TAG,
                        "Setting peek to true to ensure the server does not mark as read"
                    )
                } else {
                    Logger.info(LOG_TAG, "not instance of imap msg")
                }
                Logger.info(LOG_TAG, "getting content")
                return msg!!.getContent()
            } catch (ioEx: IOException) {
                ioEx.printStackTrace()
                Logger.error(LOG_TAG, ioEx.message)
                ioEx.stackTrace
            } catch (msgEx: MessagingException) {
                msgEx.printStackTrace()
                Logger.error(LOG_TAG, msgEx.message)
                msgEx.stackTrace
            }
            return null
        }

        @Throws(
            MessagingException::class,
            IOException::class
        )
        private fun readPart(part: Part, getHtml: Boolean): String? {
            if (part.isMimeType("text/*")) {
                return part.getContent() as String
            }
            if (part.isMimeType("multipart/alternative")) {
                val multiPart = part.getContent() as Multipart
                var result: String? = null
                val numParts = multiPart.getCount()
                for (i in 0 until numParts) {
                    val bodyPart = multiPart.getBodyPart(i)
                    if (bodyPart.isMimeType("text/plain")) {
                        if (result != null) {
                            // we already have one
                            continue
                        }
                        result = readPart(bodyPart, getHtml)
                        if (getHtml) {
                            return result
                        }
                    } else if (bodyPart.isMimeType("text/html")) {
                        val html = readPart(bodyPart, getHtml)
                        if (html != null) {
                            return html
                        }
                    } else {
                        return readPart(bodyPart, getHtml)
                    }
                }
                return result
            }
            if (part.isMimeType("multipart/*")) {
                val multiPart = part.getContent() as Multipart
                val numParts = multiPart.getCount()
                for (i in 0 until numParts) {
                    val myPart = multiPart.getBodyPart(i)
                    val text = readPart(myPart, getHtml)
                    if (text != null) {
                        return text
                    }
                }
            }
            return null
        }

        // Text that already looks like markup is returned unchanged. Plain text is escaped and
        // converted by Html.toHtml, with each line becoming its own paragraph.
        override fun getHtmlBody(): String {
            val result = getBodyText(false)
            val contents: String
            contents = if (TagValidator.isAngleBracketed(result)) {
                result
            } else {
                Html.toHtml(SpannableString(result), Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE)
            }
            return contents
        }

        override fun getSenderName(): String? {
            var name: String? = null
            try {
                val inetAddresses = message!!.from
                val inetAddress = inetAddresses[0] as InternetAddress?
                if (inetAddress != null) {
                    name = inetAddress.personal
                }
                if (TextUtils.isEmpty(name)) {
                    val inetAddress2 = inetAddresses[0] as InternetAddress
                    name = inetAddress2.address
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return name
        }

        // Queries only contacts in visible groups and treats a non-negative index from
        // ContactLookup.indexOfSender as a match. A null cursor or message throws at the !! and
        // ends as false, and use closes the cursor.
        override fun isSenderInContacts(): Boolean {
            var ret = false
            try {
                val cr = context.contentResolver
                cr.query(
                    ContactsContract.Contacts.CONTENT_URI, null,
                    ContactsContract.Contacts.IN_VISIBLE_GROUP + "=?",
                    arrayOf("1"), null
                ).use { cursor ->
                    val msg = message
                    val inetAddresses = msg!!.getFrom()
                    val position = ContactLookup.indexOfSender(context, inetAddresses, cursor!!)
                    if (position >= 0) {
                        ret = true
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return ret
        }

        override fun setAddress(address: String?) {
            this.address = address
        }

        override fun getAddress(): String? {
            return address
        }

        override fun getReplyTo(): String? {
            return null
        }

        // Assembles the text in the order subject, To line, CC line, body, as enabled by the "to",
        // "cc" and "body" preferences. Sections after the first are separated by a newline, and
        // the body by a blank line. excludeSubject leaves out the subject, so the first enabled
        // section starts the text.
        fun buildText(excludeSubject: Boolean): String {
            val builder = StringBuilder()
            if (!excludeSubject) {
                builder.append(getSubject())
            }
            if (prefs.getBoolean("to", false)) {
                val recipients: Array<Address>? = try {
                    message!!.getRecipients(RecipientType.TO)
                } catch (e: MessagingException) {
                    e.printStackTrace()
                    null
                }
                if (recipients != null) {
                    val list = InternetAddress.toString(recipients)
                    if (!TextUtils.isEmpty(list)) {
                        if (builder.isNotEmpty()) {
                            builder.append("\n")
                        }
                        builder.append(String.format(context.getString(StringIds.format_to), list))
                    }
                }
            }
            if (prefs.getBoolean("cc", false)) {
                var ccList: Array<Address>? = null
                try {
                    ccList = message!!.getRecipients(RecipientType.CC)
                } catch (e: MessagingException) {
                    e.printStackTrace()
                }
                if (ccList != null) {
                    val list = InternetAddress.toString(ccList)
                    if (!TextUtils.isEmpty(list)) {
                        if (builder.isNotEmpty()) {
                            builder.append("\n")
                        }
                        builder.append(String.format(context.getString(StringIds.format_cc), list))
                    }
                }
            }
            // "body" defaults to true and "body_n" to -1, and -1 means the whole body is appended.
            val includeBody = prefs.getBoolean("body", true)
            val bodyLength = prefs.getInt("body_n", -1)
            if (includeBody) {
                if (builder.isNotEmpty()) {
                    builder.append("\n\n")
                }
                if (bodyLength == -1) {
                    builder.append(getBody())
                } else {
                    val body = getBody()
                    // A limit cuts the body: with "body_n" at 100, a 300-character body adds its
                    // first 100 characters, and with 500 it adds all 300.
                    builder.append(body, 0, if (bodyLength > body.length) body.length else bodyLength)
                }
            }
            return builder.toString()
        }

        // The recipient trigger is checked against To, then CC, then BCC, stopping at the first
        // list where AddressMatcher.matchesAny succeeds. A null trigger throws at requireNotNull
        // and ends as false.
        override fun matchesRecipient(recipient: String?): Boolean {
            try {
                requireNotNull(recipient)
                val toList =
                    message!!.getRecipients(RecipientType.TO)
                if (AddressMatcher.matchesAny(toList, recipient)) {
                    Logger.info(LOG_TAG, "matched trigger: recipient (To line)")
                    return true
                }
                val ccList =
                    message!!.getRecipients(RecipientType.CC)
                if (AddressMatcher.matchesAny(ccList, recipient)) {
                    Logger.info(LOG_TAG, "matched trigger: recipient (CC line)")
                    return true
                }
                val bccList =
                    message!!.getRecipients(RecipientType.BCC)
                if (AddressMatcher.matchesAny(bccList, recipient)) {
                    Logger.info(LOG_TAG, "matched trigger: recipient (BCC line)")
                    return true
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            Logger.debug(LOG_TAG, "trigger not matched recipient")
            return false
        }
    }

    /**
     * onMessageScanned runs once for each processed message, on the scanning thread. onFinished
     * runs from runAccountScan's finally block, with status 0 on success or 1 when a throwable
     * escaped the scan.
     */
    interface ScanCallback {
        fun onMessageScanned()
        fun onFinished(thread: AccountThread?, accountId: Int, status: Int)
    }

    /**
     * Built only in the constructor; its location is what AlertManager receives.
     */
    inner class ServiceArgs {
        var mode = 0
        var location: String? = null
    }

    /**
     * Default shared preferences. They are read for scan options such as "alerts_enabled",
     * "ignore_read_emails" and "optimize_engine", and for the fields that buildText includes.
     */
    private val prefs: SharedPreferences
    /**
     * Scratch values reused by updateFolderRecord, saveMessageRecord and saveEwsState. Each of
     * them clears it before filling it, so its contents are valid only until the next of those
     * calls.
     */
    private val folderValues = ContentValues()
    val settings = AccountSettings()
    /**
     * The main lock from startWakeLock. When it is non-null, startSession treats the account as
     * already open and the message listener does not take its own lock.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    // volatile flag that stops scanning and idling
    @Volatile
    private var idle = false
    /**
     * Created by openConnection, then closed and set to null in runAccountScan's finally block.
     */
    private var mailSession: MailConnection? = null
    /**
     * The folder idleOnFolder is blocked on. Both there and in the thread started by
     * interruptIdle, it is closed and cleared under the monitor of this thread object.
     */
    private var currentFolder: Folder? = null
    /**
     * Created by initIdleListeners. removeListeners detaches only the instances held in these
     * fields at that moment.
     */
    private var connectionListener: ConnectionListener? = null
    private var folderListener: FolderListener? = null
    private var messageChangedListener: MessageChangedListener? = null
    private var messageCountListener: MessageCountListener? = null
    private var scanCallback: ScanCallback? = null
    /**
     * Time of the last sign of progress, on the elapsedRealtime clock. It is set at construction,
     * after connecting, after each IDLE return and after each scanned message.
     */
    @Volatile
    var lastActivity: Long = 0
        private set
    /**
     * Set true at the very end of runAccountScan, after onFinished has returned, so isFinished
     * still reads false inside that callback.
     */
    private var finished = false
    /**
     * Opened with openCursor in the constructor. It is closed and set to null only in
     * runAccountScan's finally block, so the cursor stays open until a run reaches that block.
     */
    private var alertService: AlertManager? = null


    /**
     * Static helpers that build and store message keys, together with the per-folder counts of
     * messages the app removed.
     */
    companion object MessageKeys {
        private val LOG_TAG = AccountThread::class.java.name

        /** Messages the app moved or deleted, per account and folder, not yet taken off a count. */
        private val removedMessages = java.util.concurrent.ConcurrentHashMap<String, Int>()

        /** A command or the spam move removed a message from [folder] of account [accountId]. */
        @JvmStatic
        fun messageRemoved(accountId: String, folder: String) {
            // Keys join the account id and the full folder name, for example "7/INBOX". merge adds
            // 1 to an existing count or starts it at 1, and the concurrent map lets other threads
            // add while a scan is reading.
            removedMessages.merge("$accountId/$folder", 1, Int::plus)
        }

        /**
         * Removes the count as it returns it, so each removal is subtracted only once; nothing
         * pending gives 0. The Int id formats to the same text as the String id given to
         * messageRemoved.
         */
        private fun takeRemoved(accountId: Int, folder: String): Int = removedMessages.remove("$accountId/$folder") ?: 0

        /**
         * Builds an encrypted id for a message that has no Message-ID. It joins the strings read
         * into sent and received, the first From address and the subject. A date or subject that
         * cannot be read stays empty, and an unreadable address becomes "".
         */
        private fun replacementMessageId(context: Context, msg: Message): String? {
            Logger.info(LOG_TAG, "getReplacementMessageId(): Invalid MIME message: no message ID")
            var subject: String? = ""
            var sent = ""
            try {
                sent = msg.sentDate.toString()
                if (TextUtils.isEmpty(sent)) {
                    Logger.info(LOG_TAG, "getReplacementMessageId(): Invalid MIME message: no message ID, no sent date")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            var received = ""
            try {
                received = msg.sentDate.toString()
                if (TextUtils.isEmpty(received)) {
                    Logger.info(
                        LOG_TAG,
                        "getReplacementMessageId(): Invalid MIME message: no message ID, no received date"
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            val address: String? = try {
                (msg.from[0] as InternetAddress).address
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }
            try {
                subject = msg.subject
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Kotlin string concatenation writes a null address or subject as "null", so the
            // joined text is never empty before encryption.
            var key: String? = sent + received + address + subject
            try {
                key = HexAesCipher.encrypt(context, CipherSeeds.MESSAGE_KEY, key!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (TextUtils.isEmpty(key)) {
                Logger.info(
                    LOG_TAG,
                    "getReplacementMessageId(): Cannot find any useful information: message too dumb to process"
                )
            }
            return key
        }

        /**
         * Joins the folder short name, message id, sender and subject, then encrypts the result;
         * null parts are appended as "null". Without a context, or when encryption fails, the key
         * is null. hasMessageRecord finds an earlier record only if the same inputs give the same
         * key again.
         */
        fun buildMessageKey(
            context: Context?,
            folderName: String?,
            messageId: String?,
            from: String?,
            subject: String?
        ): String? {
            val builder = StringBuilder()
            var key: String? = null
            try {
                val text = builder.append(folderName).append(messageId).append(from).append(subject)
                if (context != null) {
                    key = HexAesCipher.encrypt(context, CipherSeeds.MESSAGE_KEY, text.toString())
                }
            } catch (e: Exception) {
                Logger.error(LOG_TAG, "cannot create key: " + e.message)
            }
            return key
        }

        /**
         * Inserts a row keyed by the message key into the messages table. cv is cleared first, so
         * a caller that passes folderValues loses whatever it held. A failed insert is logged and
         * not retried.
         */
        fun saveMessageRecord(
            context: Context,
            cv: ContentValues,
            accountId: String?,
            messageId: String?,
            key: String?
        ) {
            val cr = context.contentResolver
            cv.clear()
            cv.put("account_id", accountId)
            cv.put("msg_id", messageId)
            cv.put("_id", key)
            if (cr.insert(AlertDatabase.getMessagesUri(), cv) == null) {
                Logger.error(LOG_TAG, "insert error update new message")
                Logger.error(LOG_TAG, "" + cv)
            }
        }
    }

    /**
     * Reads the account row into settings. userName and password are stored encrypted and
     * decrypted here. A decryption failure leaves the field null; a null userName later makes
     * openConnection throw at its !!, and the run then ends with status 1.
     */
    init {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context)
        lastActivity = SystemClock.elapsedRealtime()
        val serviceArgs = ServiceArgs()
        serviceArgs.mode = interval
        serviceArgs.location = folderName
        settings.accountId = account.getAsInteger("_id")!!
        settings.description = account.getAsString("description")
        var s = account.getAsString("userName")
        try {
            if (!TextUtils.isEmpty(s)) {
                settings.userName = HexAesCipher.decrypt(
                    context,
                    CipherSeeds.ACCOUNT, s!!
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        s = account.getAsString("password")
        try {
            if (!TextUtils.isEmpty(s)) {
                settings.password = HexAesCipher.decrypt(
                    this.context,
                    CipherSeeds.ACCOUNT, s!!
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        settings.type = account.getAsInteger("type")!!
        settings.host = account.getAsString("host")
        settings.serverType = account.getAsInteger("serverType")!!
        settings.checkInterval = account.getAsInteger("checkInterval")!!
        // Flag columns count as true only when they hold exactly 1; null or any other value gives
        // false.
        settings.useTls = 1 == account.getAsInteger("use_tls")
        settings.useAuthFlag =
            1 == account.getAsInteger(AlertDatabase.AccountColumns.accountTag)
        settings.acceptAllCerts =
            1 == account.getAsInteger("accept_all_certs2")
        settings.disableAuthPlain =
            1 == account.getAsInteger("disable_auth_plain")
        settings.disableAuthNtlm =
            1 == account.getAsInteger("disable_auth_ntlm")
        settings.primaryFolderName = account.getAsString("primaryFolderName")
        settings.domain = account.getAsString("domain")
        settings.serviceUrl = account.getAsString("serviceUrl")
        settings.clientPackageName = account.getAsString("clientPackageName")
        settings.wakeLockMode = account.getAsInteger("wakelock")!!
        settings.spamFolderName = account.getAsString("spamFolderName")
        settings.usePassword = 1 == account.getAsInteger("use_password")
        this.scanCallback = scanCallback

        // Opened last, after settings is complete. Its cursor is closed in runAccountScan.
        alertService = AlertManager(context, handler, serviceArgs.location, 0)
        alertService!!.openCursor()
    }

    /**
     * Blocks on IMAP IDLE for the named folder until the stop flag is set. The listeners attached
     * here handle arrivals and state changes, and the loop itself only refreshes lastActivity
     * after each return from idle(). A folder that is not an IMAPFolder ends the loop at once.
     */
    @Throws(Exception::class)
    private fun idleOnFolder(folderName: String?) {
        if (idle) {
            return
        }
        if (AppConfig.EDGE_MODE && AppConfig.SERVER_SYNC) {
            Logger.info(LOG_TAG, "Edge mode: Skipping IMAP IDLE - server handles push notifications")
            Log.i(LOG_TAG, "Edge mode: IMAP IDLE disabled for server sync")
            return
        }
        Logger.info(LOG_TAG, String.format("idle [%s] -- folder name: %s", settings.description, folderName))
        try {
            val folder = mailSession!!.openFolder(folderName)
            currentFolder = folder
            if (folder == null) {
                Log.w(LOG_TAG, "cannot idle on folder")
                // The exception passes through the finally block below to runAccountScan's idle
                // catch. That catch only logs it, so the run still ends with status 0.
                throw Exception("cannot find on folder: $folderName")
            }
            folder.open(Folder.READ_ONLY)
            initIdleListeners()
            addListeners(currentFolder)
            while (!idle) {
                val idleFolder = currentFolder
                if (idleFolder !is IMAPFolder) {
                    Logger.error(LOG_TAG, "push email: only imap idle supported")
                    break
                }
                // idle() blocks until the server sends a response or the folder is closed.
                // interruptIdle closes the folder from another thread to end the wait.
                idleFolder.idle()
                lastActivity = SystemClock.elapsedRealtime()
            }
        } finally {
            // Closing runs under the same monitor as interruptIdle, so the two never close the
            // folder at the same time. If interruptIdle has already closed and cleared the folder,
            // the !! throws here and the catch only logs it.
            try {
                synchronized(this) {
                    if (currentFolder!!.isOpen) {
                        currentFolder!!.close(false)
                    }
                }
                removeListeners(currentFolder)
                currentFolder = null
            } catch (e: Exception) {
                e.printStackTrace()
                Logger.info(LOG_TAG, "idle problem [" + settings.description + "] ->" + e.message)
            }
        }
        Logger.debug(LOG_TAG, "Exiting idle")
    }

    /**
     * Walks this account's folder rows with scanned=1, in cursor order, and passes each folder to
     * scanFolder. forceScan affects only the row whose name equals primaryFolderName; that folder
     * is then scanned even when its count has not changed. runAccountScan calls this with false,
     * and the message listener with true.
     */
    private fun scanAllFolders(forceScan: Boolean) {
        if (idle) {
            Log.i(LOG_TAG, "scan all -- cancelled")
            return
        }

        Logger.info(LOG_TAG, "📂 Starting scan of all enabled folders...")
        Logger.debug(LOG_TAG, "⚡ New message exists flag: $forceScan")

        val preferences =
            PreferenceManager.getDefaultSharedPreferences(context.applicationContext)

        // With alerts off and the show-missed-messages option on, no folder is scanned, so message
        // records and stored counts stay as they are.
        if (!preferences.getBoolean("alerts_enabled", true) &&
            preferences.getBoolean("alerts_disabled_show_missed_messages", false)
        ) {
            Logger.info(LOG_TAG, "🔕 Alerts disabled with show missed messages - skipping scan")
            return
        }

        var cursor: Cursor? = null
        try {
            try {
                val cr = context.contentResolver
                Logger.debug(LOG_TAG, "📊 Querying folders for account " + settings.accountId + "...")
                cursor = cr.query(
                    AlertDatabase.getFolderTableUri(), null,
                    "account_id=? AND scanned=1",
                    arrayOf(settings.accountId.toString()), null
                )
                if (cursor == null || cursor.isClosed) {
                    Logger.warn(LOG_TAG, "⚠️ No folder cursor available for account: " + settings.description)
                    return
                }

                Logger.info(LOG_TAG, "📁 Found ${cursor.count} folders marked for scanning")

                if (cursor.count == 0) {
                    Logger.warn(
                        LOG_TAG,
                        "⚠️ No folders are marked for scanning! This might be why no emails are being retrieved."
                    )
                    Logger.info(
                        LOG_TAG,
                        "💡 Tip: Check if folders have been properly discovered and enabled for scanning"
                    )
                    return
                }

                var processedCount = 0

                while (cursor.moveToNext()) {
                    // Do-not-disturb skips the remaining folders and still logs completion, while
                    // the stop flag returns at once. In both cases, folders not yet reached keep
                    // their stored counts.
                    if (ViewFactory.isDoNotDisturb(prefs)) {
                        Logger.info(LOG_TAG, "🔕 Do not disturb mode activated, stopping folder scan")
                        break
                    }

                    if (idle) {
                        Logger.info(LOG_TAG, "⏹️ Scan cancelled, stopping folder processing")
                        return
                    }

                    val folderName = cursor.getString(cursor.getColumnIndexOrThrow("name"))

                    processedCount++
                    Logger.info(LOG_TAG, "📂 Processing folder $processedCount/${cursor.count}: $folderName")

                    val isPrimaryForced =
                        folderName == settings.primaryFolderName && forceScan
                    if (isPrimaryForced) {
                        Logger.debug(LOG_TAG, "🎯 Force scan enabled for primary folder: $folderName")
                    }

                    // A folder that cannot be opened is logged and skipped, so the remaining
                    // folders are still scanned.
                    try {
                        val folder = mailSession!!.openFolder(folderName)
                        scanFolder(folder, cursor, isPrimaryForced)
                    } catch (exception: Exception) {
                        Logger.error(
                            LOG_TAG, "❌ Cannot open folder: $folderName - ${exception.message}"
                        )
                    }
                }

                Logger.info(LOG_TAG, "✅ Completed scanning $processedCount folders")
            } catch (e: Exception) {
                Logger.error(LOG_TAG, "❌ Exception during folder scanning: ${e.message}")
                e.printStackTrace()
            }
        } finally {
            cursor?.close()
        }
    }

    /**
     * Pulls new items through the driver that mailSession created and saves the subscription id
     * and watermark. Each item's message is then scanned through alertMessage, and every item
     * reaches onMessageScanned even when alerts are off. Any throwable ends the batch and is only
     * logged, so the run still reports status 0.
     */
    private fun scanEwsMessages() {
        val driver = mailSession!!.sender!!

        // Error code 1 drops the stored EWS state for the account. The next run's
        // scanPopulatedState then finds no row and starts without a saved subscription.
        driver.setListener(EwsDriver.SubscriptionListener { errorCode: Int ->
            if (errorCode == 1) {
                // Clear EWS state to allow recreation
                AlertDatabase.EwsState.clear(
                    context,
                    settings.accountId.toString()
                )
            }
        })

        if (driver.hasInboxAccess) {
            val unread = driver.inboxUnreadCount
            Logger.info(LOG_TAG, "EWS unread messages: $unread")
            lastActivity = SystemClock.elapsedRealtime()
            try {
                val result: LinkedList<EwsMessageParser> = driver.newMessages
                try {
                    Logger.info(LOG_TAG, "EWS messages returned: " + result.size)
                } catch (e: Exception) {
                    Logger.warn(LOG_TAG, "EWS warning no subject")
                }
                // The state is saved as soon as the batch is fetched, before any item is scanned,
                // and only when both the id and the watermark are non-null.
                val subId = driver.getSubscriptionId()
                if (subId != null) {
                    val watermark = driver.getWatermark()
                    if (watermark != null) {
                        saveEwsState(subId, watermark)
                    }
                }

                try {
                    Logger.debug(LOG_TAG, "EWS subscriptionID: " + driver.getSubscriptionId())
                    Logger.debug(LOG_TAG, "EWS watermark: " + driver.getWatermark())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // "alerts_enabled" is read again for each item, so turning alerts off during a
                // batch stops alerting for the remaining items.
                for (e in result) {
                    if (prefs.getBoolean("alerts_enabled", true)) {
                        val message = e.message
                        Logger.debug(LOG_TAG, "EWS scanning message: " + message.subject)
                        alertMessage.clear()
                        alertMessage.setMessage(message)
                        alertMessage.setAccountName(settings.description)
                        alertMessage.setClientPackageName(settings.clientPackageName)
                        alertMessage.setAccountId(settings.accountId)
                        // A message with no From address is scanned without a sender address.
                        val address = try {
                            (message.from[0] as InternetAddress).address
                        } catch (ex: Exception) {
                            Logger.error(LOG_TAG, "Error getting from address: ${ex.message}")
                            ""
                        }
                        alertMessage.setAddress(address)
                        alertService!!.scan(alertMessage)
                    } else {
                        Log.i(LOG_TAG, "scanFolder(): Alerts off")
                    }
                    // update the UI with the count of messages.
                    scanCallback!!.onMessageScanned()
                    lastActivity = SystemClock.elapsedRealtime()
                }
            } catch (e: Throwable) {
                Logger.debug(LOG_TAG, "aborted EWS scan: " + e.message)
                e.printStackTrace()
            }
        } else {
            Log.d("Main Activity", "Account setup invalid.  Either server cannot be reached or user/pwd are wrong.")
        }
    }

    /**
     * Decides from the stored count whether a folder needs scanning, scans the chosen range and
     * stores the new count. folderMeta must be positioned on this folder's row. The folder is
     * always closed afterwards, under the monitor shared with interruptIdle. An exception inside
     * skips the final count update, which leaves the last position that scanMessages wrote.
     */
    private fun scanFolder(folder: Folder?, folderMeta: Cursor, fullScanFlag: Boolean) {
        if (folder == null) {
            Log.w(LOG_TAG, "scan null folder")
            return
        }

        Logger.info(LOG_TAG, "🗂️ Starting scan of folder: ${folder.name}")
        Logger.debug(LOG_TAG, "📊 Scan parameters - forceScan: $fullScanFlag")

        try {
            try {
                // A folder left open by an earlier run is closed first, because open() on an
                // already open JavaMail folder throws.
                checkFolderState(folder)
                Logger.debug(LOG_TAG, "📂 Opening folder: ${folder.name}...")
                var shouldProceedWithPrimaryScan = true
                folder.open(Folder.READ_ONLY)

                if (!folder.isOpen) {
                    Logger.error(LOG_TAG, "❌ Error folder not open: ${folder.getFullName()}")
                } else {
                    Logger.info(LOG_TAG, "✅ Opened folder [${settings.description}]: ${folder.getFullName()}")
                }

                // Messages the app itself removed since the count was stored are taken off it.
                val previousCount = (folderMeta.getInt(folderMeta.getColumnIndexOrThrow("msg_count")) -
                    takeRemoved(settings.accountId, folder.getFullName())).coerceAtLeast(0)
                // For example, a stored count of 40 with 2 pending removals gives 38, and 3
                // pending removals against a stored 1 gives 0 rather than -2.
                Logger.info(LOG_TAG, "📊 Previous message count: $previousCount")
                val totalCount = folder.getMessageCount()
                Logger.info(LOG_TAG, "📊 Current message count: $totalCount")

                if (totalCount > 0) {
                    Logger.info(LOG_TAG, "📧 Server reports $totalCount messages in folder")
                    try {
                        Logger.debug(LOG_TAG, "🔍 Testing message access...")
                        // Only the newest message is fetched here, and only for logging. A failure
                        // is logged and does not stop the scan.
                        val messages = folder.getMessages(totalCount, totalCount)!!
                        if (messages.isNotEmpty()) {
                            val testMessage = messages[0]
                            val subject = testMessage.subject
                            Logger.debug(
                                LOG_TAG,
                                "✅ Test message access successful - Subject: " + (subject ?: "No Subject")
                            )
                            Logger.debug(LOG_TAG, "📅 Test message sent date: " + testMessage.sentDate)
                            val from = testMessage.from
                            Logger.debug(LOG_TAG, "👤 Test message from: " + (if (from != null) from[0] else null))
                        }
                    } catch (e: Exception) {
                        Logger.warn(LOG_TAG, "⚠️ Test message access failed: " + e.message)
                    }
                } else {
                    Logger.warn(LOG_TAG, "📭 No messages found in folder")
                }

                // Check if we should skip scanning
                if (totalCount == 0) {
                    Logger.info(LOG_TAG, "⏭️ No scan: reason -- server returned no messages")
                    shouldProceedWithPrimaryScan = false
                } else if (previousCount == totalCount) {
                    if (!prefs.getBoolean("optimize_engine", true) || fullScanFlag) {
                        if (fullScanFlag) {
                            Logger.warn(LOG_TAG, "🔄 Message count not changed: Checking for new messages [idle event]")
                        } else {
                            Logger.warn(
                                LOG_TAG,
                                "🔄 Message count not changed: Checking for new messages [optimizations are turned off]"
                            )
                        }
                    } else {
                        Logger.info(LOG_TAG, "⏭️ No scan: reason -- message count not changed")
                        shouldProceedWithPrimaryScan = false
                    }
                }

                Logger.info(LOG_TAG, "📊 Scan decision: ${if (shouldProceedWithPrimaryScan) "PROCEED" else "SKIP"}")

                if (shouldProceedWithPrimaryScan) {
                    // scan_state 0 marks a folder that has never been scanned. markScanState sets
                    // it to 1 before any message is read, so a first scan that fails still counts
                    // as done.
                    val scanState =
                        folderMeta.getInt(folderMeta.getColumnIndexOrThrow("scan_state"))
                    val startPosition = calculateStartPosition(previousCount, totalCount, scanState)

                    Logger.info(
                        LOG_TAG,
                        "📍 Scan range: messages $startPosition to $totalCount (scanState: $scanState)"
                    )

                    val folderId =
                        folderMeta.getString(folderMeta.getColumnIndexOrThrow("_id"))!!
                    markScanState(folderId, scanState)

                    Logger.info(LOG_TAG, "🔍 Starting message scan...")
                    scanMessages(folder, startPosition, totalCount)
                    Logger.info(LOG_TAG, "✅ Message scan completed")
                }

                // Always update folder state with current count, less the messages the app
                // removed during the scan, so the next new message does not restore that count.
                val storedCount = totalCount - takeRemoved(settings.accountId, folder.getFullName())
                // For example, with 50 messages on the server and 1 moved by the app during the
                // scan, 49 is stored. After the next arrival the server again reports 50, which
                // differs from 49 and triggers a scan. Passing "" as msgId leaves the stored
                // msg_id unchanged.
                updateFolderRecord(folder.getFullName(), "", storedCount.toString())
                Logger.debug(LOG_TAG, "💾 Updated folder state: ${folder.getFullName()} with count $storedCount")

            } catch (e: Exception) {
                Logger.error(LOG_TAG, "❌ Exception scanning folder ${folder.name}: ${e.message}")
                Logger.error(LOG_TAG, "🔍 Exception type: ${e.javaClass.simpleName}")
                e.printStackTrace()
            }
        } finally {
            try {
                synchronized(this) {
                    if (folder.isOpen) {
                        folder.close(false)
                        Logger.debug(LOG_TAG, "🔒 Closed folder: ${folder.getFullName()}")
                    }
                }
            } catch (e: MessagingException) {
                Logger.error(LOG_TAG, "⚠️ Exception closing folder: ${e.message}")
                e.printStackTrace()
            }
        }
    }

    /**
     * Returns the 1-based number of the first message to scan, never below 1. With no stored
     * count, the scan starts 5 below the newest message on a never-scanned folder and 50 below
     * otherwise, so 120 messages give 115 or 70. A shrunk folder starts 10 below the newest: a
     * stored 200 against 120 gives 110. Otherwise the scan restarts one below the stored count: a
     * stored 118 of 120 gives 117, rereading two known messages whose keys mark them as already
     * seen.
     */
    private fun calculateStartPosition(
        previousCount: Int,
        totalCount: Int,
        scanState: Int
    ): Int {
        val startPosition: Int
        // No previous count: only scan the most recent messages
        if (previousCount == 0) {
            startPosition = if (scanState == 0) {
                if (totalCount < 5) 1 else totalCount - 5
            } else {
                if (totalCount < 50) 1 else totalCount - 50
            }
        } else if (previousCount > totalCount) {
            // Messages were expunged
            startPosition = if (totalCount <= 10) 1 else totalCount - 10
        } else {
            startPosition = previousCount - 1
        }
        // Small values land here: a stored count of 1 gives 0, which becomes 1.
        return if (startPosition > 0) startPosition else 1
    }

    /**
     * Walks messages startMessage to totalCount in order, with position holding each message's
     * number. Each message that is not skipped for lack of an id writes its position to the
     * folder's msg_count, so a stopped scan resumes close to that message on the next run. Only
     * messages without a record in the messages table are recorded and passed to alert matching.
     */
    @Throws(MessagingException::class)
    private fun scanMessages(
        folder: Folder,
        startMessage: Int,
        totalCount: Int
    ) {
        Logger.info(LOG_TAG, "📧 Scanning messages from $startMessage to $totalCount...")

        // getMessages takes an inclusive 1-based range, so 117 to 120 returns four messages.
        val messages = folder.getMessages(startMessage, totalCount)

        Logger.info(LOG_TAG, "📦 Retrieved ${messages.size} messages from server")

        if (messages.isEmpty()) {
            Logger.warn(LOG_TAG, "⚠️ No messages retrieved from folder - this might indicate a connection issue")
            return
        }

        var processedCount = 0
        var newMessageCount = 0
        var skippedCount = 0
        var position = startMessage

        // Each pass checks the stop flag and do-not-disturb first. Breaking out leaves msg_count
        // at the last finished position.
        for (messageItem in messages) {
            if (idle) {
                Logger.info(LOG_TAG, "⏹️ Scan cancelled, breaking message loop")
                break
            }

            if (ViewFactory.isDoNotDisturb(prefs)) {
                Logger.info(LOG_TAG, "🔕 Do not disturb mode activated, breaking message loop")
                break
            }

            processedCount++
            Logger.debug(LOG_TAG, "🔍 Processing message $position/$totalCount...")

            // Log message details before processing
            var messageSubject = ""
            var messageFrom = ""
            // A failure here leaves "" for the sender or subject, and that empty value also goes
            // into the key built below.
            try {
                messageSubject = messageItem.subject ?: "No Subject"
                val fromAddresses = messageItem.from
                messageFrom = if (fromAddresses != null && fromAddresses.isNotEmpty()) {
                    (fromAddresses[0] as InternetAddress).address!!
                } else {
                    "Unknown Sender"
                }
                Logger.debug(LOG_TAG, "📧 Message details - From: $messageFrom, Subject: $messageSubject")
            } catch (e: Exception) {
                Logger.warn(LOG_TAG, "⚠️ Failed to get message details: ${e.message}")
                e.printStackTrace()
            }
            logMessageDetails(messageFrom, messageSubject)
            Logger.debug(LOG_TAG, "📋 Checking message type...")

            var messageId: String?

            // Retrieve or generate message ID
            if (messageItem is MimeMessage) {
                Logger.debug(LOG_TAG, "✅ Message is MimeMessage")
                messageId = messageItem.getMessageID()
                // An empty Message-ID gets an encrypted id built from the dates, sender and
                // subject. If even that is empty, the message is skipped, but its position is
                // still stored so the scan moves past it.
                if (TextUtils.isEmpty(messageId)) {
                    Logger.warn(LOG_TAG, "⚠️ Message has no ID, generating replacement")
                    messageId = replacementMessageId(context, messageItem)
                }
                if (TextUtils.isEmpty(messageId)) {
                    Logger.warn(LOG_TAG, "❌ Cannot generate message ID, skipping message")
                    updateFolderRecord(folder.getFullName(), "", position.toString())
                    skippedCount++
                    position++
                    continue
                }
                Logger.debug(LOG_TAG, "🔑 MIME message ID: $messageId")
            } else {
                if (messageItem !is POP3Message) {
                    Logger.warn(LOG_TAG, "⚠️ Message is neither MIME nor POP3: " + messageItem.javaClass.simpleName)
                    updateFolderRecord(folder.getFullName(), "", position.toString())
                    skippedCount++
                    position++
                    continue
                }
                Logger.debug(LOG_TAG, "✅ Message is POP3Message")
                messageId = messageItem.messageID
                if (TextUtils.isEmpty(messageId)) {
                    messageId = replacementMessageId(context, messageItem)
                }
                if (TextUtils.isEmpty(messageId)) {
                    Logger.warn(LOG_TAG, "❌ Cannot generate POP3 message ID, skipping")
                    updateFolderRecord(folder.getFullName(), "", position.toString())
                    skippedCount++
                    position++
                    continue
                }
            }

            // Build message key for tracking
            val key = buildMessageKey(context, folder.getName(), messageId,
                messageFrom, messageSubject)

            // Defaults to true. A read message is recorded when unknown but never alerted, so it
            // stays known even if it is marked unread later. The key uses the folder's short name,
            // while the folder row uses its full name.
            val ignoreRead = prefs.getBoolean("ignore_read_emails", true)
            // The cast holds because both accepted branches above yield a MimeMessage. A null flag
            // set counts as unread.
            val flags: Flags? = (messageItem as MimeMessage).getFlags()
            val isRead = flags?.contains(Flags.Flag.SEEN) ?: false

            Logger.debug(LOG_TAG, "📖 Message read status: ${if (isRead) "READ" else "UNREAD"}")

            if (isRead && ignoreRead) {
                Logger.debug(LOG_TAG, "⏭️ Skipping READ message (ignore read emails enabled)")

                // Make sure message is recorded as seen for consistency, if needed
                if (!hasMessageRecord(key)) {
                    saveMessageRecord(
                        context,
                        folderValues,
                        settings.accountId.toString(),
                        messageId,
                        key
                    )
                }

                updateFolderRecord(folder.getFullName(), "", Integer.toString(position))
                skippedCount++
                position++
                continue
            }

            // Check if message is already recorded
            synchronized(this) {
                // The lookup and the insert run under this thread's monitor. A scan started by the
                // IDLE listener on another thread therefore cannot see the same key as new at the
                // same time and alert twice.
                if (!hasMessageRecord(key)) {
                    // New message found - record and process alerts
                    Logger.info(LOG_TAG, "🆕 Found new message: ${messageSubject.take(50)}")
                    newMessageCount++

                    // Save record before alert processing
                    saveMessageRecord(
                        context,
                        folderValues,
                        settings.accountId.toString(),
                        messageId,
                        key
                    )

                    // Because the record was saved first, a message whose alert matching throws is
                    // not alerted again on the next scan.
                    if (prefs.getBoolean("alerts_enabled", true)) {
                        Logger.debug(LOG_TAG, "🔔 Processing alerts for new message")

                        alertMessage.clear()
                        alertMessage.setMessage(messageItem)
                        alertMessage.setAccountName(settings.description)
                        alertMessage.setClientPackageName(settings.clientPackageName)
                        alertMessage.setAccountId(settings.accountId)

                        if (settings.spamFolderName != null) {
                            alertMessage.setSpamFolderName(settings.spamFolderName)
                        }

                        var senderAddress: InternetAddress? = null
                        try {
                            senderAddress = messageItem.from[0] as InternetAddress
                        } catch (e: Exception) {
                            Logger.error(LOG_TAG, "Error getting from address: ${e.message}")
                        }
                        alertMessage.setAddress(senderAddress?.address ?: "")

                        // The stop flag is checked again because it can be set from another thread
                        // while the message was being read.
                        if (!idle) {
                            Logger.debug(LOG_TAG, "🎯 Running alert matching...")
                            alertService!!.scan(alertMessage)
                        } else {
                            Logger.info(LOG_TAG, "⏹️ Prevented duplicate scan due to cancellation")
                        }
                    } else {
                        Logger.debug(LOG_TAG, "🔕 New message found, but alerts disabled")
                    }
                } else {
                    Logger.debug(LOG_TAG, "👁️ Message already known to app, ignoring")
                }
            }

            // Prints only From and Subject to standard output, because the second argument is
            // true.
            logMessageInfo(messageItem, true)

            // Update UI and persistence
            scanCallback!!.onMessageScanned()
            lastActivity = SystemClock.elapsedRealtime()
            // msg_count briefly holds this message's position, stored together with its message
            // id. scanFolder overwrites the count with the folder total once the whole range is
            // done.
            updateFolderRecord(folder.getFullName(), messageId, position.toString())

            position++
        }

        Logger.info(LOG_TAG, "📊 Message scan complete:")
        Logger.info(LOG_TAG, "   📦 Total processed: $processedCount")
        Logger.info(LOG_TAG, "   🆕 New messages: $newMessageCount")
        Logger.info(LOG_TAG, "   ⏭️ Skipped: $skippedCount")
        Logger.info(LOG_TAG, "   📍 Final position: ${(position - 1)}")
    }

    /**
     * Repeats the sender and subject at info level, but only when trace logging is enabled.
     */
    private fun logMessageDetails(from: String?, subject: String?) {
        if (Logger.isTraceEnabled()) {
            Logger.info(LOG_TAG, "Message details: $from, subject: $subject")
        }
    }

    /**
     * Reads the saved subscription id and watermark for this account from the EWS state table and
     * hands them to mailSession before it connects. With no row, the session starts without them.
     */
    private fun scanPopulatedState() {
        context.contentResolver.query(
            AlertDatabase.getEwsStateUri(), null,
            "_id=?",
            arrayOf(settings.accountId.toString()), null
        ).use { folderMeta ->
            if (folderMeta == null || 0 == folderMeta.count) {
                return
            }
            folderMeta.moveToFirst()
            val subId = folderMeta.getString(
                folderMeta.getColumnIndexOrThrow("subscription")
            )
            val watermark = folderMeta.getString(
                folderMeta.getColumnIndexOrThrow("watermark")
            )
            mailSession!!.restoreSubscription(subId, watermark)
        }
    }

    /**
     * Updates this account's EWS state row, and inserts one only when no row was updated. _id is
     * added just for the insert, because the update already selects by it.
     */
    private fun saveEwsState(subscription: String, watermark: String) {
        folderValues.clear()
        folderValues.put("subscription", subscription)
        folderValues.put("watermark", watermark)
        val cr = context.contentResolver
        if (cr.update(
                AlertDatabase.getEwsStateUri(), folderValues, "_id=?",
                arrayOf(settings.accountId.toString())
            ) <= 0
        ) {
            folderValues.put("_id", settings.accountId)
            if (cr.insert(AlertDatabase.getEwsStateUri(), folderValues) == null) {
                Log.e(LOG_TAG, "insert failed: $folderValues")
            }
        }
    }

    /**
     * Stores the account id and description under "flag_trust" and "flag_trust_description" after
     * a connection error whose message contains "not trusted".
     */
    private fun saveTrustFlag() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit()
            .putInt("flag_trust", settings.accountId)
            .putString("flag_trust_description", settings.description).apply()
    }

    /**
     * Attaches the four listeners to the idle folder. initIdleListeners runs again first, so the
     * fields that removeListeners later uses refer to the instances attached here.
     */
    private fun addListeners(folder: Folder?) {
        if (folder == null) {
            return
        }
        initIdleListeners()
        // Listen for events on the idle folder
        folder.addMessageCountListener(messageCountListener)
        folder.addConnectionListener(connectionListener)
        folder.addFolderListener(folderListener)
        folder.addMessageChangedListener(messageChangedListener)
    }

    /**
     * Only the row count matters, so an empty projection is passed. A null cursor counts as no
     * record, and use closes the cursor.
     */
    private fun hasMessageRecord(key: String?): Boolean {
        context.contentResolver.query(
            AlertDatabase.getMessagesUri(), arrayOf<String>(), "_id=?",
            arrayOf(key), null
        ).use { c ->
            return c != null && 0 != c.count
        }
    }

    /**
     * Writes msg_count, plus msg_id when it is non-empty, to the row for this account and full
     * folder name. Any result other than exactly one updated row leads to inserting a new row with
     * scanned=1, reusing the same values plus name and account_id. A failed insert is only logged.
     */
    private fun updateFolderRecord(name: String, msgId: String?, count: String) {
        val cr = context.contentResolver
        folderValues.clear()
        if (!TextUtils.isEmpty(msgId)) folderValues.put("msg_id", msgId)
        folderValues.put("msg_count", count)
        val numUpdated = cr.update(
            AlertDatabase.getFolderTableUri(), folderValues,
            "account_id=? AND name=?",
            arrayOf(settings.accountId.toString(), name))
        if (1 != numUpdated) {
            Logger.error(LOG_TAG, "❌ Folder update failed - folder may not exist")
            Logger.error(LOG_TAG, "📊 Update details: $folderValues")
            Logger.error(LOG_TAG, "📁 Target folder: $name")
            Logger.info(LOG_TAG, "🔧 Attempting to create missing folder record...")

            // Insert with required fields
            folderValues.put("name", name)
            folderValues.put("account_id", settings.accountId)
            folderValues.put("scanned", 1)
            Logger.debug(LOG_TAG, "📝 Inserting folder with data: $folderValues")

            val uri = cr.insert(AlertDatabase.getFolderTableUri(), folderValues)
            if (null == uri) {
                Logger.error(LOG_TAG, "❌ Folder recovery insertion failed: $name")
                Logger.error(LOG_TAG, "🔍 Insert ContentValues: $folderValues")
                Logger.error(LOG_TAG, "📋 Account ID: ${settings.accountId}, Folder: $name")
            } else {
                Logger.info(LOG_TAG, "✅ Successfully created missing folder record: $name")
                Logger.debug(LOG_TAG, "🆔 New folder URI: $uri")
            }
        } else {
            Logger.debug(LOG_TAG, "✅ Folder update successful: $name")
        }
    }

    /**
     * Only moves scan_state from 0 to 1; a folder already at 1 is not written.
     */
    private fun markScanState(folderId: String, scanState: Int) {
        if (scanState == 0) {
            val values = ContentValues()
            values.put("scan_state", 1)
            val c =
                    context.contentResolver.update(
                        AlertDatabase.getFolderTableUri(),
                        values, "_id=?", arrayOf(folderId)
                    )
            if (1 != c) {
                Log.e(LOG_TAG, "Scan state not updated")
            }
        }
    }

    /**
     * Secondary lock for the message listener, used when no main lock is held. The tag includes
     * the current elapsedRealtime so each lock is distinct, and reference counting is off so a
     * single release frees it. The 1800000 ms timeout makes the lock lapse on its own after 30
     * minutes.
     */
    private fun acquireLock(): PowerManager.WakeLock {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wl = pm.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "WakeLock:" + SystemClock.elapsedRealtime()
        )
        wl.setReferenceCounted(false)
        Logger.debug(LOG_TAG, "AccountThread: Acquiring WakeLock")
        wl.acquire(1800000L)
        return wl
    }

    /**
     * Replaces any current main lock with a new one held for at most 30 minutes. Unlike
     * acquireLock, the lock is kept in wakeLock, where releaseWakeLock and startSession can see
     * it.
     */
    fun startWakeLock() {
        if (wakeLock != null) {
            try {
                releaseWakeLock()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "WakeLock:" + SystemClock.elapsedRealtime()
        )
        wakeLock?.setReferenceCounted(false)
        Logger.debug(LOG_TAG, "AccountThread: Acquiring WakeLock")
        wakeLock?.acquire(1800000L)
    }

    /**
     * Releases a lock from acquireLock if it is still held. A null lock, passed when the main lock
     * was present, is ignored.
     */
    private fun releaseSecondaryWakeLock(l: PowerManager.WakeLock?) {
        if (l != null) {
            Log.d(LOG_TAG, "AccountThread: Releasing secondary WakeLock")
            if (l.isHeld) {
                l.release()
            }
        }
    }

    /**
     * Releases the main lock and clears the field when the lock is still held; otherwise the field
     * is left as it is.
     */
    private fun releaseWakeLock() {
        if (wakeLock != null) {
            Log.i(LOG_TAG, "AccountThread: Releasing WakeLock")
            if (wakeLock!!.isHeld) {
                wakeLock!!.release()
                wakeLock = null
            }
        }
    }

    /**
     * Closes a folder that is still open and logs a folder the server does not have. It never
     * throws, so a missing folder fails only later, at open() in scanFolder.
     */
    private fun checkFolderState(folder: Folder) {
        try {
            if (folder.isOpen()) {
                Logger.error(LOG_TAG, "folder already open: " + folder.getFullName())
                folder.close(false)
            }
            if (!folder.exists()) {
                Logger.error(LOG_TAG, "Folder does not exist: " + folder.getFullName())
            }
        } catch (e: Exception) {
            Logger.error(LOG_TAG, "checkErrors exception: " + e.message)
        }
    }

    /**
     * Creates the MailConnection and connects it with the credential chosen below. host, userName
     * and domain must be non-null, since each is passed with !!. For server type 3, the saved EWS
     * state is restored before connect. Once the stop flag is set, this returns without creating a
     * connection.
     */
    private fun openConnection() {
        if (idle) {
            return
        }
        val host = settings.host
        val userName = settings.userName
        val password = settings.password
        val domain = settings.domain
        val serviceUrl = settings.serviceUrl

        mailSession = MailConnection(
            host!!,
            userName!!,
            password,
            domain!!,
            serviceUrl
        )
        if (3 == settings.serverType) {
            scanPopulatedState()
        }
        val options = MailConnection.ConnectionOptions()
        options.oauth2 = !settings.usePassword
        options.sslTrust = settings.useAuthFlag
        options.trustAllHosts = settings.acceptAllCerts
        options.plainAuthDisabled = settings.disableAuthPlain
        options.ntlmDisabled = settings.disableAuthNtlm
        // Credential order: password mode uses the password. Otherwise type 1 asks ViewFactory for
        // a Gmail token, types 8 and 9 use a cached Microsoft token or a silent sign-in, and other
        // types use the password. A null token or any exception falls back to the password.
        var credential: String? = null
        if (!settings.usePassword) {
            Logger.info(
                LOG_TAG,
                "📧 OAuth2 Mode: Getting access token for account type: " + settings.type
            )
            try {
                val type = settings.type
                if (type != 1) {
                    if (type != 8 && type != 9) {
                        Logger.warn(
                            LOG_TAG,
                            "⚠️ OAuth2 requested but account type not supported: " + settings.type +
                                    ", falling back to password"
                        )
                        credential = settings.password
                    } else {
                        Logger.info(LOG_TAG, "🔍 Getting Microsoft OAuth2 token...")
                        credential = null
                        try {
                            val authProvider = MicrosoftAuthProvider(context)
                            val accessToken = authProvider.getAccessToken()
                            if (accessToken != null && accessToken.length > 0) {
                                Logger.info(LOG_TAG, "✅ Using cached Microsoft OAuth2 token")
                                Logger.debug(LOG_TAG, "📏 Token length: " + accessToken.length + " characters")
                                credential = accessToken
                            } else {
                                Logger.warn(LOG_TAG, "⚠️ No cached OAuth2 token available")
                                Logger.info(LOG_TAG, "🔄 Attempting quick silent sign-in...")
                                var silentToken: String? = null
                                // The silent sign-in is waited for at most 1 second. The latch
                                // makes the token written by the callback visible here, and a
                                // callback that finishes later is ignored.
                                val latch = CountDownLatch(1)
                                authProvider.signInSilent { success: Boolean ->
                                    if (success) {
                                        silentToken = authProvider.getAccessToken()
                                        Logger.info(LOG_TAG, "✅ Silent sign-in successful")
                                    } else {
                                        Logger.warn(LOG_TAG, "⚠️ Silent sign-in failed")
                                    }
                                    latch.countDown()
                                }
                                val completed = latch.await(1L, TimeUnit.SECONDS)
                                if (completed && silentToken != null) {
                                    Logger.info(LOG_TAG, "\ufffd\ufffd\ufffd Got token from quick sign-in")
                                    credential = silentToken
                                } else {
                                    if (!completed) {
                                        Logger.warn(LOG_TAG, "⏱️ Silent sign-in timed out after 1 second")
                                    }
                                    Logger.info(LOG_TAG, "🔄 Falling back to password authentication")
                                }
                            }
                        } catch (e: Exception) {
                            Logger.error(LOG_TAG, "❌ OAuth2 token retrieval failed: " + e.message)
                        }
                    }
                } else {
                    Logger.info(LOG_TAG, "🔍 Getting Gmail OAuth2 token...")
                    credential = ViewFactory.getGmailAccessToken(context, settings.userName)
                }
                if (credential != null) {
                    Logger.info(LOG_TAG, "✅ Using OAuth2 credential for email connection")
                    Logger.debug(LOG_TAG, "📊 Final credential length: " + credential.length)
                } else {
                    Logger.warn(LOG_TAG, "⚠️ OAuth2 token is null, falling back to password")
                }
                if (credential == null) {
                    credential = settings.password
                }
            } catch (e: Exception) {
                Logger.error(LOG_TAG, "❌ Failed to get OAuth2 token: " + e.message)
                Logger.error(LOG_TAG, "📋 Exception details: " + e.javaClass.simpleName)
                Logger.info(LOG_TAG, "🔄 Falling back to password authentication")
                credential = settings.password
            }
        } else {
            Logger.info(LOG_TAG, "🔐 Password Mode: Using encrypted password for authentication")
            credential = settings.password
        }
        Logger.info(
            LOG_TAG, "🌐 Opening mail connection to ${settings.host} with credential type: ${if (!settings.usePassword) "OAuth2" else "Password"}")
        mailSession!!.connect(
            context,
            settings.serverType,
            settings.useTls,
            options,
            credential
        )
        lastActivity = SystemClock.elapsedRealtime()
    }

    /**
     * Creates fresh listener instances. If the fields are replaced between addListeners and
     * removeListeners on the same folder, the older instances stay attached.
     */
    private fun initIdleListeners() {
        connectionListener = ConnectionListenerImpl()
        messageCountListener = MessageCountListenerImpl()
        folderListener = FolderListenerImpl()
        messageChangedListener = MessageChangedListenerImpl()
    }

    /**
     * One complete run: licence check, connect, scan, optional IDLE, then cleanup. status starts
     * at 0 and becomes 1 only when a throwable escapes; that status is passed to onFinished. The
     * finally block releases the wake lock and closes the connection and the alert cursor, and
     * only then calls onFinished and sets finished.
     */
    private fun runAccountScan() {
        Logger.info(LOG_TAG, "Starting scan: " + settings.description)
        // Only builds with the licence checker enabled and lite mode disabled check the licence. A
        // denial returns before connecting.
        if (!AppConfig.ENABLE_LITE && AppConfig.ENABLE_PLAY) {
            val app = BaseApplication.playLicenseChecker
            if (app != null && !app.isAccessAllowed()) {
                Log.d(
                    LOG_TAG,
                    "doRun: EnableLite:${AppConfig.ENABLE_LITE} -- Enable_Play: ${AppConfig.ENABLE_PLAY}"
                )
                Logger.info(LOG_TAG, "Cannot scan: Issue x17 -- play licence denied")
                return
            }
        }
        var status = 0
        try {
            openConnection()
            Logger.info(LOG_TAG, "Connected: " + settings.description)
            if (3 != settings.serverType) {
                scanAllFolders(false)
                Logger.info(LOG_TAG, "Completed scan: " + settings.description)
                // IDLE follows the folder scan only for check interval -1, and only when edge mode
                // and server sync are not both on. The idle call blocks this thread until the stop
                // flag is set.
                if (settings.checkInterval == -1 && (!AppConfig.EDGE_MODE || !AppConfig.SERVER_SYNC)) {
                    Logger.info(LOG_TAG, "Idling on: " + settings.description)
                    try {
                        idleOnFolder(settings.primaryFolderName)
                    } catch (e: Exception) {
                        Logger.info(LOG_TAG, "idle problem [" + settings.description + "] ->" + e.message)
                    }
                } else if (settings.checkInterval == -1) {
                    Logger.info(LOG_TAG, "Edge mode: PUSH_EMAIL disabled - server handles monitoring")
                }
            } else {
                scanEwsMessages()
            }
        } catch (e: Throwable) {
            val message = e.message
            if (message != null) {
                Logger.error(LOG_TAG, "Exception: $message")
                // An error message containing "not trusted", compared in lower case, stores the
                // trust flag for this account.
                if (message.lowercase(Locale.getDefault()).contains("not trusted")) {
                    saveTrustFlag()
                }
            } else {
                Logger.error(LOG_TAG, "Exception occurred whilst scanning accounts: No further details available")
            }
            status = 1
            e.printStackTrace()
        } finally {
            try {
                stopAccount()
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            // The connection and the alert cursor are closed in separate try blocks, so a failure
            // closing one still lets the other close and onFinished run.
            if (mailSession != null) {
                try {
                    mailSession!!.closeConnection(false)
                    mailSession = null
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
            if (alertService != null) {
                try {
                    alertService!!.closeCursor()
                    alertService = null
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
            scanCallback?.onFinished(this, settings.accountId, status)
            finished = true
        }
    }

    /**
     * Releases only the main wake lock. It does not stop scanning or idling; interruptIdle does
     * that.
     */
    fun stopAccount() {
        try {
            releaseWakeLock()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Thread entry point. runAccountScan does its own cleanup, so this only logs an exception that
     * escapes it.
     */
    override fun run() {
        Logger.info(LOG_TAG, "🚀 AccountThread starting for account: ${settings.userName} (type: ${settings.type})")
        try {
            runAccountScan()
        } catch (ex: Exception) {
            Logger.error(LOG_TAG, "❌ Exception scanning account: " + ex.message)
            Logger.error(LOG_TAG, "🔍 Exception type: " + ex.javaClass.simpleName)
            ex.printStackTrace()
        }
    }

    /**
     * Takes the main wake lock when ViewFactory allows it for this account's wake lock mode and
     * interval. A lock that is already held is read as the account being open already, and nothing
     * changes.
     */
    fun startSession() {
        if (wakeLock != null) {
            Logger.warn(LOG_TAG, "Warning account already open")
            return
        }
        if (ViewFactory.shouldAcquireWakeLock(settings.wakeLockMode, settings.checkInterval)) {
            startWakeLock()
        } else {
            Logger.debug(LOG_TAG, "Not acquiring WakeLock")
        }
    }

    /**
     * True once scanning and idling have been told to stop, not while the thread is waiting in
     * IDLE.
     */
    val isIdle: Boolean
        get() = idle

    fun isFinished(): Boolean {
        return finished
    }

    /**
     * Sets the stop flag, which ends the folder and message loops at their next check. For
     * accounts with interval -1 it also closes the idle folder on a new thread, which ends the
     * blocked idle() call. That work runs under the same monitor as idleOnFolder's cleanup, so
     * only one of them closes and clears the folder.
     */
    fun interruptIdle() {
        idle = true
        if (-1 == settings.checkInterval) {
            Log.i(LOG_TAG, "starting idle interrupt: ${settings.description}")
            val t = Thread {
                try {
                    Log.i(LOG_TAG, "idle cancel thread: ${settings.description}")
                    synchronized(this@AccountThread) {
                        if (currentFolder == null) {
                            Log.i(LOG_TAG, "idle folder null: ${settings.description}")
                        } else {
                            if (currentFolder!!.isOpen) {
                                try {
                                    currentFolder!!.close(false)
                                } catch (e: IllegalStateException) {
                                    Log.w(
                                        LOG_TAG,
                                        "Problem closing imap idle folder: " + e.message
                                    )
                                }
                                removeListeners(currentFolder)
                                currentFolder = null
                            } else {
                                Logger.warn(LOG_TAG, "Idle folder not open")
                            }
                        }
                    }
                } catch (e: Exception) {
                    Logger.error(LOG_TAG, e.message)
                    e.printStackTrace()
                }
            }
            t.start()
        }
    }

    /**
     * Detaches the instances currently held in the listener fields; a null folder is ignored.
     */
    private fun removeListeners(folder: Folder?) {
        if (folder == null) {
            return
        }
        folder.removeMessageCountListener(messageCountListener)
        folder.removeConnectionListener(connectionListener)
        folder.removeFolderListener(folderListener)
        folder.removeMessageChangedListener(messageChangedListener)
    }

    /**
     * Prints sender and subject to standard output. With b false, it also prints Reply-To, To, Cc,
     * Bcc and both dates. Any failure stops the printing and only prints the stack trace.
     */
    private fun logMessageInfo(msg: Message, b: Boolean) {
        try {
            var list =
                InternetAddress.toString(msg.from)
            if (list != null) println("From -> : $list")
            list = msg.subject
            if (list != null) println("Subject -> : $list")
            if (b) return
            list =
                InternetAddress.toString(msg.replyTo)
            if (list != null) println("Reply-to: $list")
            list =
                InternetAddress.toString(msg.getRecipients(RecipientType.TO))
            if (list != null) println("To: $list")
            list =
                InternetAddress.toString(msg.getRecipients(RecipientType.CC))
            if (list != null) println("Cc: $list")
            list =
                InternetAddress.toString(msg.getRecipients(RecipientType.BCC))
            if (list != null) println("Bcc: $list")
            val dt = msg.sentDate
            if (dt != null) println("Sent: $dt")
            val r = msg.getReceivedDate()
            if (r != null) println("Received: $r")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Logs one arriving message. The From list is joined to text and parsed again as a single
     * address, so a From line with several addresses, or a null sent date, throws and is caught.
     */
    private fun logNewMessage(msg: Message) {
        Log.i(LOG_TAG, "getting from")
        try {
            val text = String.format(
                "from = %s, to = %s, subject = %s, date = %s",
                InternetAddress(InternetAddress.toString(msg.from)).address,
                InternetAddress.toString(msg.getRecipients(RecipientType.TO)),
                msg.subject,
                msg.sentDate.toString()
            )
            Log.i(LOG_TAG, text)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A closed or lost connection sets the stop flag, which ends the IDLE loop and any scan in
     * progress at its next check.
     */
    private inner class ConnectionListenerImpl : ConnectionListener {
        override fun opened(e: ConnectionEvent) {
            Log.w(
                LOG_TAG,
                "ConnectionListener::opened(): should be open: " + e.source
            )
        }

        override fun closed(e: ConnectionEvent) {
            Log.i(
                LOG_TAG,
                "ConnectionListener::closed(): setting idle to false"
            )
            idle = true
        }

        override fun disconnected(e: ConnectionEvent) {
            Log.i(
                LOG_TAG,
                "ConnectionListener::disconnected(): setting idle to false"
            )
            idle = true
        }
    }

    /**
     * Runs when the IDLE folder reports new messages. A secondary wake lock is taken only if no
     * main lock is held, and it is always released in finally. The rescan forces the primary
     * folder, so that folder is read even if its stored count already matches.
     */
    private inner class MessageCountListenerImpl : MessageCountAdapter() {
        override fun messagesAdded(ev: MessageCountEvent) {
            var wl: PowerManager.WakeLock? = null
            try {
                if (wakeLock == null) {
                    wl = acquireLock()
                }
                val messages = ev.messages
                Logger.info(LOG_TAG, "New message detected, count:  " + messages.size)
                for (msg in messages) {
                    try {
                        logNewMessage(msg)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // Rescan, forcing the primary folder
                scanAllFolders(true)
            } finally {
                releaseSecondaryWakeLock(wl)
            }
        }
    }

    /**
     * Renaming or deleting the folder sets the stop flag; a created folder is only logged.
     */
    private inner class FolderListenerImpl : FolderListener {
        override fun folderCreated(event: FolderEvent) {
            Log.e(
                LOG_TAG,
                "FolderListener::folderCreated(): error folder created"
            )
        }

        override fun folderRenamed(event: FolderEvent) {
            Log.w(
                LOG_TAG,
                "FolderListener::folderRenamed(): setting idle to true"
            )
            idle = true
        }

        override fun folderDeleted(event: FolderEvent) {
            Log.w(
                LOG_TAG,
                "FolderListener::folderDeleted(): setting idle to true"
            )
            idle = true
        }
    }

    /**
     * Flag changes are only logged and do not trigger a rescan.
     */
    private inner class MessageChangedListenerImpl : MessageChangedListener {
        override fun messageChanged(e: MessageChangedEvent) {
            Log.i(
                LOG_TAG,
                "MessageChangedListener:messageChanged"
            )
        }
    }
}
