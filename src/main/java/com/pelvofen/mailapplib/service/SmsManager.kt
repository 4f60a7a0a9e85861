package com.pelvofen.mailapplib.service

import app.alerts.AlertDatabase
import app.backup.AppConfig
import app.backup.StringIds
import app.ews.EwsDriver
import app.spam.SnoozeChecker
import app.spam.ContactLookup
import logging.Logger
import androidx.preference.PreferenceManager
import com.pelvofen.mailapplib.service.mail.MailAppServiceStarter
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.provider.Telephony
import android.telephony.PhoneNumberUtils
import android.telephony.SmsMessage
import android.text.TextUtils
import android.util.Log
import java.util.Arrays
import java.util.Locale
import javax.mail.Message

/**
 * Receives SMS and WAP-push MMS broadcasts and forwards each as an ACTION_MESSAGE_RECEIVED
 * broadcast with "number" and "text" extras to MailAppServiceStarter.
 */
class SmsManager : BroadcastReceiver() {
    private var preferences: SharedPreferences? = null
    private var processing = false

    companion object {
        private val tag: String = SmsManager::class.java.name
        /**
         * Returns sender to full text. Parts are joined in PDU order, so two PDUs "Hel" and "lo"
         * from one sender give "Hello". With no "pdus" extra the map is empty. A PDU that is not a
         * ByteArray throws, and handleSms drops the whole intent.
         */
        private fun parseMessages(intent: Intent): Map<String?, String?> {
            val messages = mutableMapOf<String?, String?>()
            val bundle = intent.extras
            if (bundle != null && bundle.containsKey("pdus")) {
                // A value that is not an array gives null, so nothing is parsed.
                val pdus = bundle["pdus"] as? Array<*>
                val format = bundle.getString("format")
                // Combine multi-part messages from the same sender
                pdus?.forEach { pdu ->
                    val message: SmsMessage = SmsMessage.createFromPdu(pdu as ByteArray, format)
                    // Every part without an originating address is merged under the one "Unknown"
                    // key.
                    val sender = message.originatingAddress ?: "Unknown"
                    val msgBody = message.messageBody ?: "" 
                    // Append message body to existing messages from the same sender
                    messages[sender] = (messages[sender] ?: "") + msgBody
                }
            }
            // mutableMapOf keeps insertion order, so senders come out in the order of their first
            // PDU.
            messages.forEach { (sender, message) ->
                Log.d("RetrieveMessages", "Sender: $sender, Message: $message")
            }
            return messages
        }
    }

    /**
     * The sender is found by searching the raw "data" bytes as text. An empty or missing subject
     * falls back to StringIds.new_mms_arrived.
     */
    private fun handleMms(context: Context, extras: Bundle?) {
        Log.d(tag, "Extras $extras")
        if (extras == null) {
            Logger.debug(tag, "MMS has not data")
            return
        }
        // Get the sender phone number
        var phoneNumber = ""
        if (extras.containsKey("data")) {
            val buffer = extras.getByteArray("data")
            Log.d(tag, "buffer " + Arrays.toString(buffer))
            val dataText = String(buffer!!, Charsets.UTF_8)
            var mobileNumber = dataText
            // Takes the 15 characters before "/TYPE", then cuts from the first '+'. For example,
            // "ab:+15551234567/TYPE" gives "+15551234567". Nothing is cut unless "/TYPE" starts
            // at index 15 or later.
            val ind = dataText.indexOf("/TYPE")
            if (ind > 0) {
                val start = ind - 15
                if (start >= 0) {
                    mobileNumber = dataText.substring(start, ind)
                    val plusIndex = mobileNumber.indexOf("+")
                    if (plusIndex > 0) {
                        mobileNumber = mobileNumber.substring(plusIndex)
                        Log.d(tag, "Mobile Number: $mobileNumber")
                    }
                }
            }
            // When "/TYPE" is not located, the whole decoded buffer is used as the number.
            phoneNumber = mobileNumber
            Log.d(tag, "MMS phone number: $phoneNumber")
        }
        var subject = ""
        if (extras.containsKey("subject")) {
            val buffer = extras.getByteArray("subject")
            subject = buffer?.let { String(it, Charsets.UTF_8) } ?: ""
            Log.d(tag, "MMS Subject $subject")
        }

        if (TextUtils.isEmpty(subject)) {
            subject = context.getString(StringIds.new_mms_arrived)
        }
        // transactionId and pduType are only logged and have no effect on the broadcast.
        if (extras.containsKey("transactionId")) {
            val id = extras.getInt("transactionId")
            Log.d(tag, "transactionId $id")
        }
        if (extras.containsKey("pduType")) {
            val pduType = extras.getInt("pduType")
            Log.d(tag, "pduType $pduType")
        }

        // Alert MailApp Service that MMS has arrived
        val mIntent = Intent(AppConfig.ACTION_MESSAGE_RECEIVED).apply {
            // The explicit component limits delivery to MailAppServiceStarter in this app.
            setComponent(ComponentName(context, MailAppServiceStarter::class.java))
            putExtra("number", phoneNumber)
            putExtra("text", subject)
        }
        context.sendBroadcast(mIntent)
    }

    private fun handleSms(context: Context, intent: Intent) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val smsMessages = try {
            parseMessages(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        Log.d(tag, "handleSms: msg keys are ${smsMessages.keys}")
        // Sends one broadcast per distinct sender, not one per PDU.
        smsMessages.forEach { (phoneNumber, message) ->
            Log.d("RetrieveMessages", "Sender: $phoneNumber, Message: $message")
            val mIntent = Intent(AppConfig.ACTION_MESSAGE_RECEIVED).apply {
                setComponent(ComponentName(context, MailAppServiceStarter::class.java))
                putExtra("number", phoneNumber)
                putExtra("text", message)
            }
            context.sendBroadcast(mIntent)
        }
    }

    @Synchronized
    fun handleMessage(context: Context, from: String?, body: String?) {
    processing = true
    try {
        Log.d(tag, "handleMessage: starting")
        preferences = PreferenceManager.getDefaultSharedPreferences(context)

        // Check if alerts are enabled globally
        if (!preferences!!.getBoolean("alerts_enabled", true)) {
            Logger.info(tag, "New SMS: Alert processing off")
            return
        }

        // Check if alerts are snoozed
        if (SnoozeChecker.isSnoozed(context)) {
            Logger.debug(tag, "Alerts snoozed")
            return
        }

        // Check if SMS processing is enabled
        if (preferences!!.getBoolean("sms", false)) {
            Logger.debug(tag, "New SMS: preparing to scan")

            // Get the active profile id from SharedPreferences and look up its name
            val profileID = preferences!!.getInt("active_profile_id", 1).toString()
            val profileName = AlertDatabase.DefaultProfiles.profileName(context, profileID)
            Log.d(tag, "handleMessage: profileID = $profileID --- profileName = $profileName")


            // Create the callback with the sender and message body
            val spamCheckResult = if (body != null) {
                // The SMS text goes into the subject parameter.
                SmsMatchCallback(context, from, body)
            } else null

            Log.d(tag, "handleMessage: $from , $body")
            Log.d(tag, "handleMessage: ${spamCheckResult?.getSubject()}")

            val manager = AlertManager(context, null, profileName, 1)

            Log.d(tag, "handleMessage: 2")
            // Open the cursor and scan for matching alerts
            manager.openCursor()
            try {
                Log.d(tag, "handleMessage: Preparing to scan with AlertManager")
                manager.scan(spamCheckResult!!)
                Log.d(tag, "handleMessage: Scan completed successfully")
            } catch (e: Exception) {
                Log.e(tag, "AlertManager.scan failed: ${e.localizedMessage}", e)
                Log.d(tag, "SmsMatchCallback Details: phoneNumber=${spamCheckResult?.getPhoneNumber()}, subject=${spamCheckResult?.getSubject()}")
            }
            Logger.debug(tag, "New SMS: Finished Scan")
            manager.closeCursor()
        } else {
            Logger.info(tag, "New SMS: SMS processing off")
        }
    } catch (e: Exception) {
        Logger.error(tag, "Exception occured: ${e.message}")
    } finally {
        processing = false
    }
}

    fun isProcessing(): Boolean {
        return processing
    }

    /* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
    override fun onReceive(context: Context, intent: Intent) {
        // Only a WAP push with the MMS MIME type goes to handleMms. Every other intent, whatever
        // its action, is parsed as SMS.
        val action = intent.action
        val type = intent.type
        if (action == Telephony.Sms.Intents.WAP_PUSH_RECEIVED_ACTION
            && type == "application/vnd.wap.mms-message"
        ) {
            Logger.debug(tag, "MMS received")
            handleMms(context, intent.extras)
        } else {
            Logger.debug(tag, "SMS received")
            handleSms(context, intent)
        }
    }

    // MatchCallback for incoming SMS. The SMS text is kept as the subject, which is what
    // AlertManager records and shows; the body check of trigger type 8 (SMS text) reads it too.
    private inner class SmsMatchCallback(
        context: Context,
        private var phoneNumber: String?,
        private var subject: String
    ) : AlertManager.MatchCallback {
        private var resolvedName: String? = null // SMS: Cached contact name
        private var smsPackageName: String? = null // SMS: Package name from preferences
        private var appContext: Context? = null // SMS: Application context

        init {
            // The contact is looked up once, at construction. getReplyTo returns the cached name.
            this.resolvedName = ContactLookup.getContactName(context, getPhoneNumber()) // SMS: Fetch contact name

            // SMS: Get SMS package name
            var prefs = PreferenceManager.getDefaultSharedPreferences(context)
            // Becomes the folder name. It is null when the preference is unset.
            smsPackageName = prefs.getString("sms_package_name", null)
            // The contact checks dereference this with !!, so they must not be called after
            // clear().
            appContext = context.applicationContext
        }

        override fun getEwsDriver(): EwsDriver? {
            return null // SMS: No email account for SMS
        }

        override fun getFolderId(): String? {
            return null // SMS: No folder for SMS
        }

        override fun getFolderName(): String? {
            return smsPackageName ?: "" // SMS: the picked SMS app's package, "" when none is picked
        }

        override fun getMessageType(): Int {
            return 1 // SMS: Identify as SMS
        }

        override fun getAction(): Int {
            return 0
        }

        override fun getAddress(): String? {
            return getPhoneNumber() // SMS: Return sender's phone number
        }

        override fun setAddress(address: String?) {
            setPhoneNumber(address)
        }

        override fun getBody(): String? {
            return subject // SMS: the SMS text, which AlertManager shows
        }

        override fun getHtmlBody(): String? {
            return null // SMS: no HTML
        }

        override fun getMessage(): Message? {
            return null // SMS: No mail message object for SMS
        }

        override fun getSenderName(): String? {
            return getPhoneNumber() // SMS: the sender is its phone number
        }

        override fun getSubject(): String {
            return subject
        }

        override fun setMessage(message: Message?) {
            // No-op: SMS has no mail message object
        }

        override fun setAccountName(accountName: String?) {
            // No-op: SMS has no account
        }

        override fun setAccountId(accountId: Int) {
            // No-op: SMS has no account
        }

        override fun getAccountId(): Int {
            return 0 // SMS: no account row
        }

        override fun setClientPackageName(clientPackageName: String?) {
            // No-op: SMS has no mail client
        }

        override fun getClientPackageName(): String? {
            return null
        }

        override fun setSpamFolderName(spamFolderName: String?) {
            // No-op: SMS has no spam folder
        }

        override fun getSpamFolderName(): String? {
            return null
        }

        // Match phone number to 'from', validate via trigger
        override fun matchesPhoneNumber(number: String?): Boolean {
            try {
                // Both empty counts as a match, and exactly one empty never matches. Exceptions
                // are logged and treated as no match.
                if (TextUtils.isEmpty(number) && TextUtils.isEmpty(getPhoneNumber())) {
                    Logger.debug(tag, "matched trigger: phone number (both empty)")
                    return true
                }
                if (TextUtils.isEmpty(number)) return false
                if (TextUtils.isEmpty(getPhoneNumber())) return false
                if (PhoneNumberUtils.compare(getPhoneNumber(), number)) {
                    Logger.debug(tag, "matched trigger: phone number")
                    return true
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            Logger.info(tag, "trigger not matched: phone number")
            return false
        }

        // Match the SMS text against the trigger text
        override fun matchesBody(bodyTrigger: String?): Boolean {
            try {
                // Tests whether the SMS text (subject) contains the trigger text, ignoring case in
                // the default locale. For example, the text "Server DOWN now" matches the trigger
                // "down".
                if (TextUtils.isEmpty(bodyTrigger) && TextUtils.isEmpty(subject)) {
                    Logger.debug(tag, "matched trigger: sms text (both empty)")
                    return true
                }
                if (TextUtils.isEmpty(bodyTrigger)) return false
                if (TextUtils.isEmpty(subject)) return false
                val text = subject.lowercase(Locale.getDefault())
                val trigger = bodyTrigger!!.lowercase(Locale.getDefault())

                // Both sides are already lowercased, so ignoreCase=false is enough.
                if (text.contains(trigger, false)) {
                    Logger.debug(tag, "matched trigger: sms text")
                    return true
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            Logger.info(tag, "trigger not matched: body")
            return false
        }

        // Not applicable for SMS
        override fun matchesSender(email: String?): Boolean {
            Logger.error(tag, "Sender trigger applied to SMS")
            return false
        }

        // Not applicable for SMS
        override fun matchesRecipient(recipient: String?): Boolean {
            Logger.error(tag, "Recipient trigger applied to SMS")
            return false
        }

        // Not applicable for SMS
        override fun matchesSubject(subjectTrigger: String?): Boolean {
            Logger.error(tag, "Subject trigger applied to SMS")
            return false
        }

        // Not applicable for SMS
        override fun matchesAccount(account: String?): Boolean {
            Logger.error(tag, "Error account trigger applied to SMS")
            return false
        }

        // Not applicable for SMS
        override fun matchesDomain(domain: String?): Boolean {
            Logger.error(tag, "Error domain trigger applied to SMS")
            return false
        }

        // Not applicable for SMS
        override fun matchesFolder(folder: String): Boolean {
            Logger.error(tag, "Error folder trigger applied to SMS")
            return false
        }

        // Not applicable for SMS
        override fun matchesPriority(): Boolean {
            Logger.error(tag, "Error priority trigger applied to SMS")
            return false
        }

        /**
         * After this, appContext is null, so the contact checks cannot run.
         */
        override fun clear() {
            setPhoneNumber(null)
            setSubject("")
            resolvedName = null
            smsPackageName = null
            appContext = null
        }

        /**
         * Returns the SMS text whatever getHtml is.
         */
        override fun getBodyText(getHtml: Boolean): String? {
            return subject // Explicitly use the non-nullable subject property
        }

        override fun getReplyTo(): String? {
            return resolvedName
        }

        // Whether the sender (phone number or email address) is a contact in a visible group
        override fun isSenderInContacts(): Boolean {
            Log.i(tag, "onMatchContact (SMS): ${getPhoneNumber()}")
            return ContactLookup.isInVisibleGroup(appContext!!, getPhoneNumber())
        }

        // Whether the sender (phone number or email address) is a starred contact
        override fun isSenderStarred(): Boolean {
            Log.i(tag, "onMatchContact (SMS): ${getPhoneNumber()}")
            return ContactLookup.isStarredContact(appContext!!, getPhoneNumber())
        }

        fun getPhoneNumber(): String? {
            return phoneNumber
        }

        fun setPhoneNumber(phoneNumber: String?) {
            this.phoneNumber = phoneNumber
        }

        fun setResolvedName(resolvedName: String?) {
            this.resolvedName = resolvedName
        }

        fun setSubject(subject: String) {
            this.subject = subject
        }
    }
}
