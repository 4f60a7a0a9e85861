package app.account

/**
 * A name and an email address, as offered and chosen in the composer's address fields. An address
 * typed in or passed in becomes a Contact whose name is the address.
 */
data class Contact(val name: String, val email: String)
