/*
 * Checks the alert content provider through the ContentResolver: insert, query, update and delete
 * on the account, alert, trigger and notification tables, plus the AlertDatabase helpers built on
 * them. Each test starts after FirstRun.ready, so the default profile and its two default alerts
 * already exist and counts are measured against them. The helpers count and string run plain
 * queries, and string returns null when no row matches.
 */
package app.alerts

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import app.backup.FirstRun
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The provider, reached through the ContentResolver as the app reaches it. */
@RunWith(RobolectricTestRunner::class)
class AlertProviderTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun awaitFirstRunSetup() = FirstRun.ready(context)
    private val resolver = context.contentResolver

    private fun count(uri: Uri, where: String? = null, args: Array<String>? = null): Int =
        resolver.query(uri, null, where, args, null)!!.use { it.count }

    private fun string(uri: Uri, column: String, id: String): String? =
        resolver.query(uri, arrayOf(column), "_id=?", arrayOf(id), null)!!.use {
            if (it.moveToFirst()) it.getString(0) else null
        }

    @Test
    fun accountRowsAndTheCachedAccountCount() {
        val uri = AlertDatabase.getAccountTableUri()
        val values = ContentValues()
        values.put("description", "Work")
        values.put("host", "imap.example.com")
        val row = resolver.insert(uri, values)!!
        // An inserted row's Uri is the table Uri with the new id appended; for example, id 5 gives
        // the table Uri plus "/5", and cutting the last segment gives the table Uri back.
        assertEquals(uri, Uri.parse(row.toString().substringBeforeLast('/')))
        val id = row.lastPathSegment!!
        assertEquals("Work", string(uri, "description", id))
        // The new account is visible, so the count is 1.
        assertEquals(1, AlertDatabase.AccountQueries.countAccounts(context))
        assertEquals("imap.example.com", AlertDatabase.AccountQueries.loadAccountValues(context, id.toInt())!!.getAsString("host"))

        // Hiding the account changes the count, so the provider drops the cached one.
        val hide = ContentValues()
        hide.put("hidden", 1)
        assertEquals(1, resolver.update(uri, hide, "_id=?", arrayOf(id)))
        assertEquals(0, AlertDatabase.AccountQueries.countAccounts(context))

        assertEquals(1, resolver.delete(uri, "_id=?", arrayOf(id)))
        assertEquals(0, count(uri))
        // Once the row is deleted, loadAccountValues returns null rather than throwing.
        assertEquals(null, AlertDatabase.AccountQueries.loadAccountValues(context, id.toInt()))
    }

    @Test
    fun alertRowsWithAndWithoutTrigger() {
        val uri = AlertDatabase.alertTableUri
        // The checks below show that insertAlert stores this string as the alert's name, sets type
        // "0", and writes one trigger row with triggerType 2 and the same string as triggerValue.
        val sender = AlertDatabase.DefaultAlerts.insertAlert(context, 1, 2, "boss@example.com", 3, 0)!!
        val senderId = sender.lastPathSegment!!
        assertEquals("boss@example.com", string(uri, "name", senderId))
        // The default alerts have type 1, so this row does not count as a default.
        assertEquals("0", string(uri, "type", senderId))
        resolver.query(AlertDatabase.triggerTableUri, null, "alert_id=?", arrayOf(senderId), null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals(2, it.getInt(it.getColumnIndexOrThrow("triggerType")))
            assertEquals("boss@example.com", it.getString(it.getColumnIndexOrThrow("triggerValue")))
        }

        // The custom option (5) only names the alert; its triggers are added afterwards.
        val customId = AlertDatabase.DefaultAlerts.insertAlert(context, 1, 5, "Ann", 4, 0)!!.lastPathSegment!!
        assertEquals(0, count(AlertDatabase.triggerTableUri, "alert_id=?", arrayOf(customId)))

        val values = ContentValues()
        values.put("trigger_mode", 1)
        // update returns the number of rows changed, here the one matched by _id.
        assertEquals(1, resolver.update(uri, values, "_id=?", arrayOf(customId)))
        assertEquals("1", string(uri, "trigger_mode", customId))

        // A single delete with both ids in an OR selection reports 2 rows.
        assertEquals(2, resolver.delete(uri, "_id=? OR _id=?", arrayOf(senderId, customId)))
        assertEquals(0, count(uri, "_id=? OR _id=?", arrayOf(senderId, customId)))
    }

    @Test
    fun notificationRowsAndSpamState() {
        val uri = AlertDatabase.notificationTableUri
        val values = ContentValues()
        values.put("replyTo", "ann@example.com")
        values.put("accountId", 2)
        val id = resolver.insert(uri, values)!!.lastPathSegment!!.toInt()
        assertEquals("ann@example.com", AlertDatabase.MessageSpamStore.readMessageValues(context, id)!!.getAsString("replyTo"))

        AlertDatabase.MessageSpamStore.markCancelled(context, id)
        // The id is passed as a string here; the read-back below shows the three values stored as
        // spam_status, spam_confidence and spam_reason.
        AlertDatabase.MessageSpamStore.updateSpamDetails(context, id.toString(), 1, 0.75, 3)
        val row = AlertDatabase.MessageSpamStore.readMessageValues(context, id)!!
        assertEquals(1, row.getAsInteger("cancelled"))
        assertEquals(1, row.getAsInteger("spam_status"))
        // A delta of 0.0 means the stored double must come back exactly.
        assertEquals(0.75, row.getAsDouble("spam_confidence"), 0.0)
        assertEquals(3, row.getAsInteger("spam_reason"))

        assertEquals(1, resolver.delete(uri, "_id=?", arrayOf(id.toString())))
        assertEquals(null, AlertDatabase.MessageSpamStore.readMessageValues(context, id))
    }

    @Test
    fun unmatchedUrisChangeNothing() {
        // This is a single-row Uri on the history table; the provider does nothing on it, so query
        // returns no rows, delete returns -1 and insert returns null.
        val rowUri = Uri.withAppendedPath(AlertDatabase.historyTableUri, "1")
        assertEquals(0, count(rowUri))
        assertEquals(-1, resolver.delete(rowUri, null, null))
        assertEquals(null, resolver.insert(rowUri, ContentValues()))
    }

    @Test
    fun initializeLeavesTheDefaultProfileAndItsDefaultAlerts() {
        // Called twice: the second call must add no profile and no alert, as the counts below
        // show.
        AlertDatabase.initialize(context)
        AlertDatabase.initialize(context)

        assertEquals("Default", AlertDatabase.DefaultProfiles.profileName(context, "1"))
        assertEquals(1, count(AlertDatabase.profileTableUri))
        // The default profile's id is stored as active_profile_id; the -1 fallback would only show
        // if the key were missing.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(context).getInt("active_profile_id", -1))
        // Expects one default alert (type 1, fireOrder 0, profile 1) for each of messageType 0 and
        // 1, no other alerts and no triggers.
        val where = "profile_id=1 AND type=1 AND fireOrder=0 AND messageType=?"
        assertEquals(1, count(AlertDatabase.alertTableUri, where, arrayOf("0")))
        assertEquals(1, count(AlertDatabase.alertTableUri, where, arrayOf("1")))
        assertEquals(2, count(AlertDatabase.alertTableUri))
        assertEquals(0, count(AlertDatabase.triggerTableUri))
    }

    @Test
    fun initializeRestoresMissingDefaultAlertsOnly() {
        AlertDatabase.initialize(context)
        // Exactly one row has messageType 1, the second default alert.
        assertEquals(1, resolver.delete(AlertDatabase.alertTableUri, "messageType=1", null))
        AlertDatabase.initialize(context)
        assertEquals(2, count(AlertDatabase.alertTableUri))
        assertEquals(1, count(AlertDatabase.alertTableUri, "messageType=1 AND type=1", null))
        // The restored row is read by id "3" and carries the name "Default alert".
        assertEquals("Default alert", string(AlertDatabase.alertTableUri, "name", "3"))
    }
}
