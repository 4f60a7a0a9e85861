package app.spam

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import javax.mail.Address
import javax.mail.internet.InternetAddress

/**
 * Lookups in the phone's contacts for the contact triggers, the spam whitelist and SMS senders.
 * An address is an email address when it contains '@', otherwise a phone number. All of them
 * need READ_CONTACTS; without it the query throws.
 */
object ContactLookup {
    /**
     * Position in [contacts] (rows of ContactsContract.Contacts) of the contact owning one of the
     * email [addresses], or -1 if none of them belongs to a contact in the cursor.
     */
    fun indexOfSender(context: Context, addresses: Array<out Address>?, contacts: Cursor): Int {
        if (addresses == null) {
            return -1
        }
        val ids = HashSet<Long>()
        for (address in addresses) {
            val email = (address as? InternetAddress)?.address ?: continue
            ids.addAll(contactIdsForEmail(context, email))
        }
        if (ids.isEmpty()) {
            return -1
        }
        val idColumn = contacts.getColumnIndexOrThrow(ContactsContract.Contacts._ID)
        contacts.moveToPosition(-1)
        while (contacts.moveToNext()) {
            if (contacts.getLong(idColumn) in ids) {
                return contacts.position
            }
        }
        return -1
    }

    /** The first phone number of the contact at [position] of [contacts], or "" if it has none. */
    fun getPhoneNumberAt(context: Context, contacts: Cursor, position: Int): String {
        if (position < 0 || !contacts.moveToPosition(position)) {
            return ""
        }
        val contactId = contacts.getLong(contacts.getColumnIndexOrThrow(ContactsContract.Contacts._ID))
        context.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
            arrayOf(contactId.toString()), null
        ).use { c ->
            if (c != null && c.moveToFirst()) {
                return c.getString(0) ?: ""
            }
        }
        return ""
    }

    /** The display name of the contact with this phone number, or null if there is none. */
    fun getContactName(context: Context, phoneNumber: String?): String? {
        if (phoneNumber.isNullOrEmpty()) {
            return null
        }
        context.contentResolver.query(
            Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber)),
            arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null
        ).use { c ->
            if (c != null && c.moveToFirst()) {
                return c.getString(0)
            }
        }
        return null
    }

    /** Whether the email address or phone number belongs to a contact in a visible group. */
    fun isInVisibleGroup(context: Context, address: String?): Boolean =
        anyContact(context, address, ContactsContract.Contacts.IN_VISIBLE_GROUP)

    /** Whether the email address or phone number belongs to a starred (favourite) contact. */
    fun isStarredContact(context: Context, address: String?): Boolean =
        anyContact(context, address, ContactsContract.Contacts.STARRED)

    /** True when a contact of [address] has 1 in the Contacts column [flagColumn]. */
    private fun anyContact(context: Context, address: String?, flagColumn: String): Boolean {
        if (address.isNullOrEmpty()) {
            return false
        }
        val ids = if (address.contains("@")) {
            contactIdsForEmail(context, address)
        } else {
            contactIdsForPhone(context, address)
        }
        for (id in ids) {
            context.contentResolver.query(
                ContactsContract.Contacts.CONTENT_URI, arrayOf(flagColumn),
                ContactsContract.Contacts._ID + "=? AND " + flagColumn + "=1",
                arrayOf(id.toString()), null
            ).use { c ->
                if (c != null && c.count > 0) {
                    return true
                }
            }
        }
        return false
    }

    private fun contactIdsForEmail(context: Context, email: String): Set<Long> {
        val ids = HashSet<Long>()
        context.contentResolver.query(
            ContactsContract.CommonDataKinds.Email.CONTENT_URI,
            arrayOf(ContactsContract.CommonDataKinds.Email.CONTACT_ID),
            ContactsContract.CommonDataKinds.Email.ADDRESS + "=? COLLATE NOCASE",
            arrayOf(email), null
        ).use { c ->
            while (c != null && c.moveToNext()) {
                ids.add(c.getLong(0))
            }
        }
        return ids
    }

    private fun contactIdsForPhone(context: Context, phoneNumber: String): Set<Long> {
        val ids = HashSet<Long>()
        context.contentResolver.query(
            Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber)),
            arrayOf(ContactsContract.PhoneLookup._ID), null, null, null
        ).use { c ->
            while (c != null && c.moveToNext()) {
                ids.add(c.getLong(0))
            }
        }
        return ids
    }
}
