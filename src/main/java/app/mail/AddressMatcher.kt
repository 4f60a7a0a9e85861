package app.mail

import android.text.TextUtils
import android.util.Log
import java.util.Locale
import javax.mail.Address
import javax.mail.internet.AddressException
import javax.mail.internet.InternetAddress

/**
 * Utility for matching email addresses against search criteria.
 */
object AddressMatcher {
  private val TAG = AddressMatcher::class.java.name

  /**
   * Parses a string into a valid InternetAddress.
   *
   * @param addrString String to parse
   * @return Parsed InternetAddress, or null if invalid
   */
  private fun parseAddress(addrString: String): InternetAddress? {
    return try {
      val address = InternetAddress(addrString)
      address.validate()
      address
    } catch (e: AddressException) {
      null
    }
  }

  /**
   * Checks if two InternetAddress objects match by name or email address.
   *
   * @param left First address to compare
   * @param right Second address to compare
   * @return true if the addresses match
   */
  private fun matchAddresses(left: InternetAddress?, right: InternetAddress?): Boolean {
    if (left == null || right == null) {
      return false
    }

    val name1 = normalize(left.personal)
    val email1 = normalize(left.address)
    val name2 = normalize(right.personal)
    val email2 = normalize(right.address)

    if (name1 != null && name2 != null && name1.contains(name2)) {
      Log.i(TAG, "name matches")
      return true
    }

    if (email1 != null && email2 != null && email1 == email2) {
      Log.i(TAG, "address matches")
      return true
    }

    return false
  }

  /**
   * Checks if a name or address contains a match string.
   *
   * @param addr Address to check
   * @param matchString String to match against
   * @return true if the match string is found in the name or address
   */
  private fun matchesNameOrAddress(addr: InternetAddress?, matchString: String): Boolean {
    if (TextUtils.isEmpty(matchString)) {
      return false
    }
    if (addr == null) {
      return false
    }

    val name = normalize(addr.personal)
    val address = normalize(addr.address)
    val normalizedMatch = matchString.lowercase(Locale.getDefault()).trim { it <= ' ' }

    return (name != null && name.contains(normalizedMatch)) ||
           (address != null && address.contains(normalizedMatch))
  }

  /**
   * Normalizes a string by trimming and converting to lowercase.
   *
   * @param s String to normalize
   * @return Normalized string, or null if empty/null
   */
  private fun normalize(s: String?): String? {
    if (!TextUtils.isEmpty(s) && s != null) {
      return s.lowercase(Locale.getDefault()).trim { it <= ' ' }
    }
    return null
  }

  /**
   * Checks if an address matches a search string.
   *
   * @param left Address to check
   * @param matchString String to match (can be name or email address)
   * @return true if the address matches
   */
  fun matches(left: InternetAddress?, matchString: String): Boolean {
    if (TextUtils.isEmpty(matchString)) {
      return false
    }
    if (left == null) {
      return false
    }

    val right = parseAddress(matchString)
    return if (right == null) {
      matchesNameOrAddress(left, matchString)
    } else {
      matchAddresses(left, right)
    }
  }

  /**
   * Checks if any address in an array matches a search string.
   *
   * @param addresses Addresses to check
   * @param matchString String to match
   * @return true if any address matches
   */
  fun matchesAny(addresses: Array<Address>?, matchString: String): Boolean {
    if (addresses == null || TextUtils.isEmpty(matchString)) {
      return false
    }

    val right = parseAddress(matchString)
    for (address in addresses) {
      if (address !is InternetAddress) {
        continue
      }

      if (right == null && matches(address, matchString)) {
        return true
      }

      if (matchAddresses(address, right)) {
        return true
      }
    }
    return false
  }
}
