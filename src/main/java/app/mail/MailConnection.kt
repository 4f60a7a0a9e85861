/*
 * Turns a server address, user, option flags and a password or OAuth2 token into a live mail
 * connection. For server types 1 and 2, connect builds JavaMail Properties keyed by the protocol
 * name from protocolName, then opens a Session and connects a Store. For type 3 it builds an
 * EwsDriver instead, passing the subscription and watermark set earlier by restoreSubscription.
 * listFolders and openFolder work on the Store from connect, so connect with type 1 or 2 must come
 * first. closeConnection shuts the opened folder, then the Store.
 */
package app.mail

import android.content.Context
import android.util.Log
import app.debug.Assertions
import app.ews.EwsDriver
import com.sun.mail.util.MailSSLSocketFactory
import java.util.Properties
import javax.mail.Authenticator
import javax.mail.Folder
import javax.mail.Session
import javax.mail.Store

/**
 * MailConnection manages the connection to a mail server using the JavaMail API.
 */
class MailConnection(
  private val mServer: String,
  private val mUser: String,
  private val realm: String?,
  private val mDomain: String,
  private val host: String?
) : Authenticator() {
  /**
   * Set only by connect for server types 1 and 2. For EWS it stays null, so listFolders needs an
   * IMAP or POP3 connect first.
   */
  var store: Store? = null
    private set
  /**
   * Holds the last folder returned by openFolder. It is the only folder closeConnection closes.
   */
  private var folder: Folder? = null
  var sender: EwsDriver? = null
    private set
  /**
   * Written only by restoreSubscription and read only when connect builds the EwsDriver, so
   * restoreSubscription must run before connect to take effect.
   */
  private var subscriptionId: String? = null
  private var watermark: String? = null

  /**
   * Configuration options for establishing a mail connection.
   */
  class ConnectionOptions {
    var trustAllHosts = false
    var sslTrust = false
    var ntlmDisabled = false
    var plainAuthDisabled = false
    /** The account signs in with an OAuth2 token (XOAUTH2) instead of its password. */
    var oauth2 = false
  }

  // 1 = IMAP, 2 = POP3, 3 = EWS
  private fun protocolName(protocol: Int, ssl: Boolean): String {
    // For example, protocol 1 with ssl true gives "imaps", which connect then uses as the middle
    // part of keys such as "mail.imaps.timeout". EWS ignores the ssl flag.
    return when (protocol) {
      1 -> if (ssl) "imaps" else "imap"
      2 -> if (ssl) "pop3s" else "pop3"
      3 -> "ews"
      else -> {
        Log.e(TAG, "unsupported protocol")
        Assertions.fail()
        ""
      }
    }
  }

  /**
   * Closes the mail connection and optionally expunges deleted messages.
   */
  fun closeConnection(bExpunge: Boolean) {
    // The folder is closed before the store, each in its own try, so a failure closing the folder
    // still lets the store close. With bExpunge true, Folder.close removes messages flagged as
    // deleted.
    try {
      if (folder != null && folder!!.isOpen()) {
        folder!!.close(bExpunge)
      }
    } catch (messagingException: Exception) {
      Log.e(MailConnection::class.java.toString(), messagingException.message, messagingException)
    }
    try {
      if (store != null && store!!.isConnected()) {
        store!!.close()
      }
    } catch (messagingException: Exception) {
      Log.e(MailConnection::class.java.toString(), messagingException.message, messagingException)
    }
  }

  fun listFolders(): Array<Folder> {
    // The pattern "*" lists folders at every depth below the default folder, not just the top
    // level.
    return store!!.getDefaultFolder().list("*")
  }

  fun openFolder(folderName: String?): Folder? {
    // Store.getFolder returns the folder unopened; the caller opens it. With no store this returns
    // null and also clears the tracked folder.
    folder = if (store != null) store!!.getFolder(folderName) else null
    return folder
  }

  /**
   * Establishes a connection to the mail server.
   */
  @Suppress("DEPRECATION")
  fun connect(
    context: Context?,
    serverType: Int,
    ssl: Boolean,
    mailHelperProperties: ConnectionOptions,
    password: String?
  ) {
    val props = Properties()
    val protocol = protocolName(serverType, ssl)

    props.setProperty("mail.store.protocol", protocol)
    // Prevent indefinite hangs on network errors (30s timeout)
    props.put("mail." + protocol + ".connectiontimeout", "30000")
    props.put("mail." + protocol + ".timeout", "30000")
    props.put("mail." + protocol + ".writetimeout", "30000")
    props.put("mail." + protocol + ".idle.timeout", "120000")
    // Connection pool settings
    props.put("mail." + protocol + ".connectionpoolsize", "1")
    props.put("mail." + protocol + ".connectionpooltimeout", "30000")
    // Test connections before reuse
    props.put("mail.imap.testonborrow", "true")
    props.put("mail.imaps.testonborrow", "true")

    when (serverType) {
      1, 2 -> {
        // Both settings below use keys for the SSL variants, so they only affect a connection made
        // with ssl true. IMAP names a socket factory class as a string, while POP3 gets a
        // MailSSLSocketFactory object set to trust all hosts.
        if (mailHelperProperties.trustAllHosts) {
          when (serverType) {
            1 ->
                props.setProperty(
                    "mail.imaps.socketFactory.class",
                    "com.pelvofen.mailapplib.mail.MailSslSocketFactory")

            2 -> {
              val sf = MailSSLSocketFactory()
              sf.setTrustAllHosts(true)
              props.put("mail.pop3s.ssl.socketFactory", sf)
            }
          }
        }
        if (mailHelperProperties.sslTrust) {
          when (serverType) {
            1 -> props.put("mail.imaps.ssl.trust", "*")
            // The value "*" trusts every host. For POP3 the key follows the protocol name, so it
            // covers both pop3 and pop3s.
            2 -> props.setProperty("mail.$protocol.ssl.trust", "*")
          }
        }
        if (mailHelperProperties.ntlmDisabled) {
          when (serverType) {
            // The IMAP keys here always use "imaps" and the POP3 keys always use "pop3", whatever
            // the ssl flag is.
            1 ->
                props.setProperty("mail.imaps.auth.ntlm.disable", "true")

            2 ->
                props.setProperty("mail.pop3.auth.ntlm.disable", "true")
          }
        }
        if (mailHelperProperties.plainAuthDisabled) {
          when (serverType) {
            1 ->
                props.setProperty("mail.imaps.auth.plain.disable", "true")

            2 ->
                props.setProperty("mail.pop3.auth.plain.disable", "true")
          }
        }

        // OAuth2 authentication setup
        if (mailHelperProperties.oauth2 && serverType == 1) {
          // Reached only for IMAP with oauth2 set. POP3 with oauth2 set takes the password branch
          // below.
          Log.i(TAG, "🔗 MailHelper.open() starting connection process...")
          Log.d(TAG, "📊 Connection parameters - Server: $mServer, User: $mUser, Protocol: $protocol")
          Log.d(TAG, "🔐 Using OAuth2: ${mailHelperProperties.oauth2}")

          Log.i(TAG, "🔑 Configuring OAuth2 IMAP connection...")

          // Server-specific configurations
          val serverLower = mServer.lowercase()
          Log.d(TAG, "📧 Server detected: $mServer")

          // IMAP properties for OAuth2
          props.put("mail.imaps.ssl.enable", "true")

          // Restrict authentication to XOAUTH2
          props.put("mail.imaps.auth.mechanisms", "XOAUTH2")
          // With LOGIN and PLAIN disabled and the mechanisms list limited, XOAUTH2 is the only way
          // left to sign in.
          props.put("mail.imaps.auth.login.disable", "true")
          props.put("mail.imaps.auth.plain.disable", "true")
          props.put("mail.imaps.starttls.enable", "true")

          props.put("mail.imaps.auth", "true")
          // The port is fixed at 993, so any port in mServer settings is not used on this path.
          props.put("mail.imaps.port", "993")
          props.put("mail.imaps.ssl.protocols", "TLSv1.2 TLSv1.3")

          // Microsoft/Outlook specific settings
          if (serverLower.contains("outlook.office365.com") ||
              serverLower.contains("imap-mail.outlook.com") ||
              serverLower.contains("outlook.com")) {
            // Matching is by substring, so "imap-mail.outlook.com" also passes the third check on
            // its own.
            Log.i(TAG, "🏢 Microsoft/Outlook server detected - applying workarounds")
            props.put("mail.imaps.auth.ntlm.disable", "true")
            props.put("mail.imaps.auth.gssapi.disable", "true")
          }

          // Log all IMAP properties for debugging
          Log.d(TAG, "🔧 OAuth2 IMAP Properties configured:")
          props.entries.forEach { entry ->
            Log.d(TAG, "   • ${entry.key} = ${entry.value}")
          }

          Log.i(TAG, "📦 Creating OAuth2 session...")
          val session = Session.getInstance(props, this)
          // JavaMail protocol tracing is on only when this tag is loggable at DEBUG.
          session.setDebug(Log.isLoggable(TAG, Log.DEBUG))
          store = session.getStore(protocol)

          // The token is passed as the password; XOAUTH2 is selected via mail.imaps.auth.mechanisms
          Log.i(TAG, "🌐 Connecting to server with OAuth2 token...")
          // Only the token length is logged, never the token; a null token logs 0.
          Log.d(TAG, "📍 Connection details: server=$mServer, user=$mUser, token_length=${password?.length ?: 0}")
          try {
            // The OAuth2 token goes in as the password argument.
            store!!.connect(mServer, mUser, password)
            Log.i(TAG, "✅ OAuth2 IMAP connection successful!")

            // Test the connection by listing folders
            Log.i(TAG, "🗂️ Testing connection by listing folders...")
            // Listing folders forces a round trip after login, so a failure here is caught and
            // rethrown like a failed login.
            val folders = store!!.defaultFolder.list("*")
            Log.i(TAG, "📁 Found ${folders.size} folders:")
            // With 25 folders, the first 10 are logged, then "... and 15 more folders".
            folders.take(10).forEach { folder ->
              Log.d(TAG, "   • ${folder.name} (${folder.type})")
            }
            if (folders.size > 10) {
              Log.d(TAG, "   • ... and ${folders.size - 10} more folders")
            }

          } catch (e: Exception) {
            Log.e(TAG, "❌ OAuth2 IMAP connection failed: ${e.message}")
            Log.e(TAG, "🔍 Exception type: ${e.javaClass.simpleName}")
            if (e.cause != null) {
              Log.e(TAG, "🔗 Caused by: ${e.cause?.message}")
            }
            // Rethrown so the caller sees the failure. store stays assigned but unconnected, which
            // closeConnection tolerates through isConnected.
            throw e
          }

        } else {
          // Standard password authentication
          Log.i(TAG, "🔐 Using standard password authentication...")
          // Also used for POP3, even though the log lines say IMAP.
          val session = Session.getInstance(props, this)
          session.setDebug(Log.isLoggable(TAG, Log.DEBUG))
          store = session.getStore(protocol)
          try {
            store!!.connect(mServer, mUser, password)
            Log.i(TAG, "✅ Password IMAP connection successful!")
          } catch (e: Exception) {
            Log.e(TAG, "❌ Password IMAP connection failed: ${e.message}")
            throw e
          }
        }
      }

      // No Session or Store is made for EWS. The driver trusts hosts if either trustAllHosts or
      // sslTrust is set.
      3 ->
          sender =
              EwsDriver(
                  host,
                  mDomain,
                  mUser,
                  password,
                  subscriptionId,
                  watermark,
                  mailHelperProperties.trustAllHosts || mailHelperProperties.sslTrust)

      else -> {
        Log.e(TAG, "Unsupported server type: $serverType")
        Assertions.fail()
      }
    }
  }

  /**
   * Sets the EWS pull subscription and watermark saved by the last scan, so the driver built by
   * connect resumes from them.
   */
  fun restoreSubscription(subscriptionId: String?, watermark: String?) {
    // Only saves the values. They reach the server the next time connect builds an EwsDriver.
    this.subscriptionId = subscriptionId
    this.watermark = watermark
  }

  companion object {
    /**
     * Used by protocolName and connect, while closeConnection logs under the class's toString
     * instead.
     */
    private val TAG = MailConnection::class.java.name
  }
}
