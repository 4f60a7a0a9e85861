/*
 * Checks that AlertManager records a message matching the active profile's subject trigger and
 * skips one that does not. The test creates a profile, makes it active in the default preferences,
 * and adds an enabled alert with the trigger text "invoice". It then runs openCursor, two scans
 * and closeCursor on in-memory messages. It reads the notification table after each scan. The
 * stored sender name and subject are decrypted back with the notification seed to confirm their
 * values. FirstRun.ready has to finish before the provider is used.
 */
package com.pelvofen.mailapplib.service

import android.content.ContentValues
import android.content.Context
import androidx.preference.PreferenceManager
import app.alerts.AlertDatabase
import app.ews.EwsDriver
import crypto.CipherSeeds
import crypto.HexAesCipher
import org.junit.Assert.assertEquals
import app.backup.FirstRun
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Properties
import javax.mail.Message
import javax.mail.Session
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage

/**
 * The core rule of the mail check: a message is matched against the alerts of the active profile
 * and, when an alert's trigger matches, a notification row is written through the provider with
 * the sender and subject encrypted under the notification seed.
 */
@RunWith(RobolectricTestRunner::class)
class AlertManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun awaitFirstRunSetup() = FirstRun.ready(context)
    private val resolver = context.contentResolver

    /** The message's callback as AccountThread gives it, reduced to what the subject trigger reads. */
    private class Mail(private val message: MimeMessage) : AlertManager.MatchCallback {
        override fun clear() {}
        override fun setMessage(message: Message?) {}
        override fun getMessage(): Message = message
        override fun getSubject(): String? = message.subject
        override fun getBody(): String = message.content.toString()
        override fun getBodyText(getHtml: Boolean): String = getBody()
        override fun getHtmlBody(): String = getBody()
        /**
         * The display name of the first From address. The row's data2 column must decrypt back to
         * this value.
         */
        override fun getSenderName(): String? = (message.from[0] as InternetAddress).personal
        override fun getReplyTo(): String? = null
        override fun setAddress(address: String?) {}
        /**
         * Only the bare address. The row's replyTo column must equal it, even though getReplyTo
         * returns null.
         */
        override fun getAddress(): String? = (message.from[0] as InternetAddress).address
        override fun getMessageType(): Int = 0
        override fun getAction(): Int = 0
        override fun getFolderName(): String = "INBOX"
        override fun getFolderId(): String? = null
        override fun setAccountName(accountName: String?) {}
        override fun setAccountId(accountId: Int) {}
        /**
         * The row's accountId column must equal this fixed 7.
         */
        override fun getAccountId(): Int = 7
        override fun setClientPackageName(clientPackageName: String?) {}
        override fun getClientPackageName(): String? = null
        override fun setSpamFolderName(spamFolderName: String?) {}
        override fun getSpamFolderName(): String? = null
        override fun getEwsDriver(): EwsDriver? = null
        override fun matchesDomain(domain: String?) = false
        override fun matchesAccount(account: String?) = false
        override fun matchesSender(email: String?) = false
        /**
         * Both sides are lowercased, so "Your invoice for May" matches "invoice" and "Lunch on
         * Friday" does not. A null trigger fails on the !!. No other match method can return true,
         * so only the subject trigger can fire.
         */
        override fun matchesSubject(subjectTrigger: String?) =
            message.subject.lowercase().contains(subjectTrigger!!.lowercase())
        override fun matchesRecipient(recipient: String?) = false
        override fun matchesPriority() = false
        override fun matchesPhoneNumber(number: String?) = false
        override fun matchesBody(bodyTrigger: String?) = false
        override fun isSenderInContacts() = false
        override fun isSenderStarred() = false
        override fun matchesFolder(folder: String) = false
    }

    /**
     * Only the subject changes between calls. The Session is built from empty Properties because
     * no server is contacted.
     */
    private fun mail(subject: String): Mail {
        val m = MimeMessage(Session.getInstance(Properties()))
        m.setFrom(InternetAddress("ann@example.com", "Ann Smith"))
        m.setRecipient(Message.RecipientType.TO, InternetAddress("me@example.com"))
        m.subject = subject
        m.setText("Please find the invoice attached.")
        m.setHeader("Message-ID", "<1@example.com>")
        return Mail(m)
    }

    /**
     * Copies every notification row into a list. The !! fails the test on a null cursor, and use
     * closes the cursor even if a copy throws.
     */
    private fun notificationRows(): List<ContentValues> =
        resolver.query(AlertDatabase.notificationTableUri, null, null, null, null)!!.use { c ->
            val rows = ArrayList<ContentValues>()
            while (c.moveToNext()) {
                val cv = ContentValues()
                android.database.DatabaseUtils.cursorRowToContentValues(c, cv)
                rows.add(cv)
            }
            rows
        }

    @Test
    fun aMatchingMessageIsRecordedUnderTheActiveProfile() {
        val profile = ContentValues()
        profile.put("name", "Work")
        // The provider returns the new row's URI, and its last path segment is the id as a string.
        // It is turned into an Int for the preference and the alert's profile_id.
        val profileId = resolver.insert(AlertDatabase.profileTableUri, profile)!!.lastPathSegment!!
        // commit writes synchronously, so the active profile is stored before AlertManager is
        // built.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putInt("active_profile_id", profileId.toInt())
            // Alerts off: the row is still recorded, but no notification, sound or history follows.
            .putBoolean("alerts_enabled", false).commit()

        val alert = ContentValues()
        alert.put("profile_id", profileId.toInt())
        alert.put("name", "Invoices")
        alert.put("messageType", 0)
        alert.put("enabled", 1)
        alert.put("trigger_mode", 1)
        alert.put("soundType", 2)
        alert.put("vibrateId", "1")
        alert.put("accessoryVibrateId", "1")
        alert.put("overrideSilent", 0)
        val alertId = resolver.insert(AlertDatabase.alertTableUri, alert)!!.lastPathSegment!!
        // Links the trigger text "invoice" to the alert through the id taken from the alert's URI.
        AlertDatabase.AlertTriggerWriter.insertTrigger(context, alertId, 3, "invoice")

        // The profile name given here is the value the row's profileName column must carry.
        val manager = AlertManager(context, null, "Work", 0)
        // Both scans share the cursor opened here, which is closed only after the second scan.
        manager.openCursor()
        manager.scan(mail("Lunch on Friday"))
        // A subject without the trigger text leaves the table empty.
        assertEquals(0, notificationRows().size)

        manager.scan(mail("Your invoice for May"))
        manager.closeCursor()

        val rows = notificationRows()
        assertEquals(1, rows.size)
        val row = rows[0]
        assertEquals("Work", row.getAsString("profileName"))
        assertEquals(7, row.getAsInteger("accountId").toInt())
        assertEquals("ann@example.com", row.getAsString("replyTo"))
        // The name and subject are stored encrypted. Decrypting them with CipherSeeds.NOTIFICATION
        // must give back the plain values.
        assertEquals("Ann Smith", HexAesCipher.decrypt(context, CipherSeeds.NOTIFICATION, row.getAsString("data2")))
        assertEquals("Your invoice for May", HexAesCipher.decrypt(context, CipherSeeds.NOTIFICATION, row.getAsString("data4")))
    }
}
