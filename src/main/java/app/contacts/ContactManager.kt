package app.contacts

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import androidx.core.content.ContextCompat
import app.account.Contact

/**
 * The phone's contacts that have an email address, offered by the composer's address fields.
 * loadContacts reads them from the contacts provider. While started, an observer on the provider
 * marks the list stale when contacts change (on a binder thread), and loadContacts reads again only
 * then. Nothing is read without READ_CONTACTS.
 */
class ContactManager {
    private var context: Context? = null

    private val contacts = ArrayList<Contact>()

    @Volatile
    private var stale = true

    private var observer: ContentObserver? = null

    fun isInitialized(): Boolean = context != null

    /**
     * Keeps the application context; must come before the other calls.
     */
    fun initialize(context: Context) {
        this.context = context.applicationContext
    }

    /**
     * Starts watching the contacts provider. Without READ_CONTACTS nothing is watched, and every
     * loadContacts then reads afresh. A second start while watching does nothing.
     */
    fun start() {
        val ctx = context!!
        if (observer != null || !canReadContacts(ctx)) {
            return
        }
        val o = object : ContentObserver(null) {
            override fun onChange(selfChange: Boolean) {
                stale = true
            }
        }
        ctx.contentResolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, o)
        observer = o
    }

    fun stop() {
        observer?.let { context!!.contentResolver.unregisterContentObserver(it) }
        observer = null
        stale = true
    }

    /**
     * Reads the contacts with an email address, one entry per address, sorted by name. A contact
     * without a name is listed under its address. Without READ_CONTACTS the list is empty.
     */
    @Synchronized
    fun loadContacts() {
        val ctx = context!!
        if (!canReadContacts(ctx)) {
            contacts.clear()
            return
        }
        if (observer != null && !stale) {
            return
        }
        // Cleared before the read, so a change during the read marks the list stale again.
        stale = false
        val loaded = ArrayList<Contact>()
        val projection = arrayOf(Email.DISPLAY_NAME_PRIMARY, Email.ADDRESS)
        ctx.contentResolver.query(Email.CONTENT_URI, projection, null, null, Email.DISPLAY_NAME_PRIMARY + " ASC")
            ?.use { c ->
                while (c.moveToNext()) {
                    val email = c.getString(1) ?: continue
                    loaded.add(Contact(c.getString(0) ?: email, email))
                }
            }
        contacts.clear()
        contacts.addAll(loaded)
    }

    /**
     * A copy of the contacts last loaded. The composer's adapter adds to the list it is given.
     */
    @Synchronized
    fun getContacts(): List<Contact> = ArrayList(contacts)

    private fun canReadContacts(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
}
