/*
 * Talks to an Exchange Web Services endpoint by building SOAP XML strings, posting them through
 * executePost and pulling values out of the reply with indexOf/substring searches rather than an
 * XML parser. A pull subscription on the inbox for new-mail events lives in subscriptionId and
 * watermark. newMessages subscribes on demand, polls GetEvents, fetches each new item through
 * fetchItem and advances the watermark, subscribing again when the server rejects either value.
 * deleteItem, markAsRead, sendEmail and inboxUnreadCount each send one request and turn the reply
 * into a boolean or a count. The companion holds the shared HTTP posting, endpoint autodiscovery
 * and a lastError string that executePost's exception handlers overwrite.
 */
package app.ews

import logging.Logger
import org.apache.http.HttpVersion
import org.apache.http.auth.AuthScope
import org.apache.http.auth.NTCredentials
import org.apache.http.client.ClientProtocolException
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase
import org.apache.http.client.methods.HttpPost
import org.apache.http.conn.scheme.PlainSocketFactory
import org.apache.http.conn.scheme.Scheme
import org.apache.http.conn.scheme.SchemeRegistry
import org.apache.http.conn.ssl.SSLSocketFactory
import org.apache.http.entity.StringEntity
import org.apache.http.impl.client.BasicResponseHandler
import org.apache.http.impl.client.DefaultHttpClient
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager
import org.apache.http.params.BasicHttpParams
import org.apache.http.params.HttpConnectionParams
import org.apache.http.params.HttpProtocolParams
import java.io.IOException
import java.security.KeyStore
import java.util.LinkedList
import java.util.Locale

/**
 * One instance serves one mailbox. The connection settings never change and are passed to every
 * request, while subscriptionId and watermark change as subscriptions are made and events are
 * read. getSubscriptionId and getWatermark expose those two values so they can be handed to the
 * constructor of a later instance.
 */
class EwsDriver {
    private val url: String?
    private val domain: String?
    private var subscriptionId: String?
    private var watermark: String?
    private val username: String?
    private val password: String?
    private val trustAllCerts: Boolean
    /**
     * Only notified, with code 1, when GetEvents reports ErrorSubscriptionNotFound.
     */
    private var listener: SubscriptionListener? = null

    /**
     * No request is sent here; subscriptionId and watermark may be null or values saved from an
     * earlier instance.
     */
    constructor(url: String?, domain: String?, username: String?, password: String?, subscriptionId: String?, watermark: String?, trustAllCerts: Boolean) {
        this.url = url
        this.domain = domain
        this.username = username
        this.password = password
        this.subscriptionId = subscriptionId
        this.watermark = watermark
        this.trustAllCerts = trustAllCerts
    }

    /**
     * Sends a GetItem for one item with the Default shape plus Importance and
     * InternetMessageHeaders and no MIME content. id and changeKey are placed into the attributes
     * as given. Returns null when executePost yields an empty string, which covers transport
     * errors and non-success HTTP statuses. Otherwise the whole reply goes to EwsMessageParser.
     */
    private fun fetchItem(id: String, changeKey: String): EwsMessageParser? {
        val fetchMessage = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">" +
                "<soap:Header><t:RequestServerVersion Version=\"Exchange2007\"/></soap:Header>" +
                "<soap:Body><GetItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" " +
                "xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">" +
                "<ItemShape><t:BaseShape>Default</t:BaseShape><t:IncludeMimeContent>false</t:IncludeMimeContent>" +
                "<t:AdditionalProperties>" +
                "<t:FieldURI FieldURI=\"item:Importance\"/><t:FieldURI FieldURI=\"item:InternetMessageHeaders\"/></t:AdditionalProperties>" +
                "</ItemShape>" +
                "<ItemIds><t:ItemId Id=\"" + id + "\" ChangeKey=\"" + changeKey + "\" /></ItemIds></GetItem></soap:Body>" +
                "</soap:Envelope>"
        val msgItemResponse = sendRequest(fetchMessage)
        if (msgItemResponse.isEmpty()) {
            return null
        }
        val messageParser = EwsMessageParser(msgItemResponse)
        if (Logger.isDebugEnabled()) {
            Logger.debug("EWS Driver", "Loaded new message with subject(" + messageParser.subject + ")")
        }
        return messageParser
    }

    /**
     * Creates an inbox pull subscription for NewMailEvent with a 1440 timeout and stores the
     * returned id. depth counts retries after ErrorInvalidWatermark: the first call uses depth 1,
     * retries use 2 and 3, and a call made at depth 4 returns false before sending anything. So at
     * most three Subscribe requests go out per top-level call. Returns true only when a
     * subscription id was parsed.
     */
    private fun subscribe(loadWaterMark: Boolean, depth: Int = 1): Boolean {
        if (depth >= 4) {
            Logger.warn(TAG, "loadSubscription: aborting recursion too deep: " + depth)
            return false
        }
        var responseMessage: String
        var watermarkHeader = ""
        // loadWaterMark true asks for the server's starting watermark, so a stored one is not
        // sent; false resumes from the stored watermark. Every call in this class passes true.
        if (watermark != null && !loadWaterMark) {
            watermarkHeader = "<t:Watermark>$watermark</t:Watermark>"
            Logger.debug(TAG, "loadSubscription: not load watermark")
        }
        val subscribeMessage = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">" +
                "<soap:Header>" +
                "<t:RequestServerVersion Version=\"Exchange2007\"/>" +
                "</soap:Header>" +
                "<soap:Body>" +
                "<Subscribe xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">" +
                "<PullSubscriptionRequest>" +
                "<t:FolderIds>" +
                "<t:DistinguishedFolderId Id=\"inbox\"/>" +
                "</t:FolderIds>" +
                "<t:EventTypes>" +
                "<t:EventType>NewMailEvent</t:EventType>" +
                "</t:EventTypes>" +
                watermarkHeader +
                "<t:Timeout>1440</t:Timeout>" +
                "</PullSubscriptionRequest>" +
                "</Subscribe>" +
                "</soap:Body>" +
                "</soap:Envelope>"
        responseMessage = sendRequest(subscribeMessage)
        // Clearing watermark before retrying makes the next request omit the Watermark element, so
        // the server picks a fresh starting point.
        if (responseMessage.indexOf("ErrorInvalidWatermark") > 0) {
            watermark = null
            Logger.debug(TAG, "loadSubscription: not load watermark")
            return subscribe(loadWaterMark, depth + 1)
        }
        // The reply must use the m: prefix; any other prefix is treated as no subscription. For
        // <m:SubscriptionId>abc</m:SubscriptionId> the value starts 18 characters past tagPos and
        // ends at the closing tag, giving abc.
        var tagPos = responseMessage.indexOf("<m:SubscriptionId>")
        if (tagPos < 0) {
            Logger.debug("EWS Driver", "Server responded without a subscription ID")
            return false
        }
        var sTagPos = tagPos + "<m:SubscriptionId>".length
        var eTagPos = responseMessage.indexOf("</m:SubscriptionId>", tagPos)
        subscriptionId = responseMessage.substring(sTagPos, eTagPos)
        Logger.debug("EWS Driver", "Server responded with new subscription ID: $subscriptionId")
        // The watermark is read only when it was requested. If the tag is absent, the old value
        // (possibly null) is kept.
        if (loadWaterMark) {
            tagPos = responseMessage.indexOf("<m:Watermark>")
            if (tagPos > 0) {
                eTagPos = responseMessage.indexOf("</m:Watermark>", tagPos)
                sTagPos = tagPos + "<m:Watermark>".length
                watermark = responseMessage.substring(sTagPos, eTagPos)
                Logger.debug("EWS Driver", "Server responded with new watermark: $watermark")
            }
        }
        return true
    }

    /**
     * Sends the specified XML to Exchange Web Services and returns the XML response.
     *
     * @param xml String containing XML request to send to Exchange
     * @return String containing Exchange response XML, or empty
     */
    private fun sendRequest(xml: String): String {
        // Every instance request goes through here with the stored credentials and certificate
        // choice. An empty string means the post failed.
        return executePost(url, domain, username, password, xml, trustAllCerts)
    }

    /**
     * Each read sends a full GetFolder request through inboxUnreadCount. It is false when there is
     * no reply or the reply has no UnreadCount element.
     */
    val hasInboxAccess: Boolean
        get() = inboxUnreadCount != -1

    /**
     * Hard-deletes one item by id; no change key is sent. The result is true when the lowercased
     * reply contains "success" anywhere, for example ResponseClass="Success".
     */
    fun deleteItem(id: String): Boolean {
        val deleteMessage =
                """<?xml version="1.0" encoding="utf-8"?>
<soap:Envelope xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/"
  xmlns:t="http://schemas.microsoft.com/exchange/services/2006/types">
  <soap:Body>
    <DeleteItem DeleteType="HardDelete" xmlns="http://schemas.microsoft.com/exchange/services/2006/messages">
      <ItemIds>
        <t:ItemId Id="$id"/>
      </ItemIds>
    </DeleteItem>
  </soap:Body>
</soap:Envelope>"""
        val response = sendRequest(deleteMessage)
        val responseText = response.lowercase(Locale.getDefault())
        val successStatus = "success"
        // An empty reply is executePost's failure signal, so it is reported before the success
        // search.
        if (response.isEmpty()) {
            Logger.debug(TAG, "Cannot send: No response")
            return false
        }
        if (responseText.contains(successStatus)) {
            return true
        }
        Logger.debug(TAG, "Cannot send: Response not success")
        return false
    }

    /**
     * Null until a subscribe succeeds, unless a value was passed to the constructor.
     */
    fun getSubscriptionId(): String? {
        return subscriptionId
    }

    /**
     * Set by subscribe when it requests a watermark and by each GetEvents reply read in
     * newMessages.
     */
    fun getWatermark(): String? {
        return watermark
    }

    /**
     * A computed property that sends a GetFolder request for the inbox on every read. It returns
     * the number between the first UnreadCount tags, or -1 when there is no reply or no such tag.
     * For <t:UnreadCount>7</t:UnreadCount> the text starts 15 characters past the tag and parses
     * to 7. Non-numeric text makes toInt throw to the caller.
     */
    val inboxUnreadCount: Int
        get() {
            Logger.debug(TAG, "inboxUnreadCount: Begin")
            val subscribeMessage = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">" +
                    "<soap:Header><t:RequestServerVersion Version=\"Exchange2007\"/></soap:Header>" +
                    "<soap:Body><GetFolder " +
                    "xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" " +
                    "xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">" +
                    "<FolderShape><t:BaseShape>Default</t:BaseShape></FolderShape><FolderIds><t:DistinguishedFolderId " +
                    "Id=\"inbox\"/></FolderIds>" +
                    "</GetFolder>" +
                    "</soap:Body>" +
                    "</soap:Envelope>"
            val responseMessage = sendRequest(subscribeMessage)
            if (responseMessage.isEmpty()) {
                Logger.debug("EWS Driver", "Received no response from server.")
                return -1
            }
            Logger.debug(TAG, "inboxUnreadCount: analyzing response")
            // parse out unread count
            var tagPos = responseMessage.indexOf("<t:UnreadCount>")
            if (tagPos > 0) {
                val eTagPos = responseMessage.indexOf("</t:UnreadCount>", tagPos)
                val sTagPos = tagPos + "<t:UnreadCount>".length
                val strCount = responseMessage.substring(sTagPos, eTagPos)
                val count = strCount.toInt()
                Logger.debug(TAG, "inboxUnreadCount: count: $count")
                return count
            } else {
                return -1
            }
        }

    /**
     * Sets message:IsRead to true with SaveOnly and AlwaysOverwrite, which needs the item's
     * current change key. Success is judged the same way as in deleteItem.
     */
    fun markAsRead(id: String, changeKey: String): Boolean {
        // The raw and escaped strings below join into <t:ItemId Id="ID" ChangeKey="CK" />: the
        // first raw string ends with Id=", the next holds the closing quote and ChangeKey=, and
        // the escaped quotes wrap changeKey.
        val markMessage = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                """<soap:Envelope xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:m="http://schemas.microsoft.com/exchange/services/2006/messages" xmlns:t="http://schemas.microsoft.com/exchange/services/2006/types" xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/">
  <soap:Header>
    <t:RequestServerVersion Version="Exchange2007" />
  </soap:Header>
  <soap:Body>
    <m:UpdateItem MessageDisposition="SaveOnly" ConflictResolution="AlwaysOverwrite">
      <m:ItemChanges>
        <t:ItemChange>
          <t:ItemId Id="""" + id + """" ChangeKey=""" + "\"" + changeKey + "\"" +
                """ />
          <t:Updates>
            <t:SetItemField>
              <t:FieldURI FieldURI="message:IsRead" />
              <t:Message>
                <t:IsRead>true</t:IsRead>
              </t:Message>
            </t:SetItemField>
          </t:Updates>
        </t:ItemChange>
      </m:ItemChanges>
    </m:UpdateItem>
  </soap:Body>
</soap:Envelope>"""
        val response = sendRequest(markMessage)
        val responseText = response.lowercase(Locale.getDefault())
        val successStatus = "success"
        if (response.isEmpty()) {
            Logger.debug(TAG, "Cannot send: No response")
            return false
        }
        if (responseText.contains(successStatus)) {
            return true
        }
        Logger.debug(TAG, "Cannot send: Response not success")
        return false
    }

    /**
     * Sends one HTML message to a single recipient and saves a copy in sentitems, using the
     * Exchange2010 version header. Subject and body pass through escapeXml; the address is
     * inserted as given. Success is judged as in deleteItem.
     */
    fun sendEmail(to: String?, subject: String?, body: String?): Boolean {
        val sendMessage = "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" \n" +
                "               xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\" \n" +
                "               xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\" \n" +
                "               xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                "  <soap:Header>\n" +
                "    <t:RequestServerVersion Version=\"Exchange2010\" />\n" +
                "  </soap:Header>\n" +
                "  <soap:Body>\n" +
                "    <m:CreateItem MessageDisposition=\"SendAndSaveCopy\">\n" +
                "      <m:SavedItemFolderId>\n" +
                "        <t:DistinguishedFolderId Id=\"sentitems\" />\n" +
                "      </m:SavedItemFolderId>\n" +
                "      <m:Items>\n" +
                "        <t:Message>\n" +
                "          <t:Subject>" + escapeXml(subject) + "</t:Subject>\n" +
                "          <t:Body BodyType=\"HTML\">" + escapeXml(body) + "</t:Body>\n" +
                "          <t:ToRecipients>\n" +
                "            <t:Mailbox>\n" +
                "              <t:EmailAddress>" + to + "</t:EmailAddress>" +
                "              </t:Mailbox>\n" +
                "          </t:ToRecipients>\n" +
                "        </t:Message>\n" +
                "      </m:Items>\n" +
                "    </m:CreateItem>\n" +
                "  </soap:Body>\n" +
                "</soap:Envelope>"
        val response = sendRequest(sendMessage)
        val responseText = response.lowercase(Locale.getDefault())
        val successStatus = "success"
        if (response.isEmpty()) {
            Logger.debug(TAG, "Cannot send: No response")
            return false
        }
        if (responseText.contains(successStatus)) {
            return true
        }
        Logger.debug(TAG, "Cannot send: Response not success")
        return false
    }

    /**
     * Replaces & first so the entities made by the later replacements are not escaped again: "a<b
     * & c" becomes "a&lt;b &amp; c". A null argument becomes the text "null" via toString().
     * Quotes are left alone, which is enough for element content.
     */
    private fun escapeXml(text: String?): String {
        return text.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    }

    /**
     * Replaces any earlier listener; null stops notifications.
     */
    fun setListener(listener: SubscriptionListener?) {
        this.listener = listener
    }

    /**
     * A property whose getter does network I/O. It polls GetEvents with the stored subscription id
     * and watermark and fetches every new-mail item. An empty reply returns an empty list. A
     * rejected subscription or watermark triggers subscribe(true) and a fresh read of this
     * property; if subscribe fails, the empty list is returned. When the server reports more
     * events, the property is read again and the results are appended, so one read can drain
     * several batches.
     */
    val newMessages: LinkedList<EwsMessageParser>
        get() {
            // The subscription is created on first use and the server's starting watermark is
            // taken.
            if (subscriptionId == null) {
                subscribe(true)
            }
            val messages = LinkedList<EwsMessageParser>()
            val getEventsMessage = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                    "xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">" +
                    "<soap:Header>" +
                    "<t:RequestServerVersion Version=\"Exchange2007\"/>" +
                    "</soap:Header>" +
                    "<soap:Body>" +
                    "<GetEvents xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">" +
                    "<SubscriptionId>$subscriptionId</SubscriptionId>" +
                    "<Watermark>$watermark</Watermark>" +
                    "</GetEvents>" +
                    "</soap:Body>" +
                    "</soap:Envelope>"
            val responseMessage = sendRequest(getEventsMessage)
            if (responseMessage.isEmpty()) {
                return messages
            }
            // The listener hears about the lost subscription before a new one is made and the
            // events are requested again.
            if (responseMessage.indexOf("ErrorSubscriptionNotFound") > 0) {
                Logger.debug("EWS Driver", "Server indicates subscription no longer valid.  Reloading subscription and trying again.")
                if (listener != null) {
                    listener!!.onSubscriptionInvalid(1)
                }
                if (subscribe(true)) {
                    return newMessages
                }
            } else if (responseMessage.indexOf("ErrorInvalidWatermark") > 0) {
                Logger.debug("EWS Driver", "Server indicates watermark not valid.  Reloading subscription without watermark and trying again.")
                if (subscribe(true)) {
                    return newMessages
                }
            } else {
                var tagPos: Int
                var sTagPos: Int
                var eTagPos: Int
                // Each NewMailEvent block is cut out and its Id and ChangeKey read at fixed
                // offsets. The Id prefix is 14 characters, so the value starts at sTagPos+14 and
                // its closing quote is searched from one past that. The ChangeKey prefix is 11
                // characters, and the same rule applies. For <t:ItemId Id="AAA" ChangeKey="BBB"/>
                // this yields AAA and BBB.
                tagPos = responseMessage.indexOf("<t:NewMailEvent>")
                while (tagPos > 0) {
                    // this is a new message - parse out the ID and change key
                    eTagPos = responseMessage.indexOf("</t:NewMailEvent>", tagPos)
                    // The event's end in the full response is saved because eTagPos is reused
                    // below for positions inside messageEventXml, and the next event search must
                    // resume from the full-response position.
                    val eventEndPos = eTagPos
                    sTagPos = tagPos + "<t:NewMailEvent>".length
                    val messageEventXml = responseMessage.substring(sTagPos, eTagPos)
                    sTagPos = messageEventXml.indexOf("<t:ItemId Id=\"")
                    eTagPos = messageEventXml.indexOf("\"", sTagPos + 15)
                    val id = messageEventXml.substring(sTagPos + 14, eTagPos)
                    sTagPos = messageEventXml.indexOf("ChangeKey=\"", eTagPos)
                    eTagPos = messageEventXml.indexOf("\"", sTagPos + 12)
                    val changeKey = messageEventXml.substring(sTagPos + 11, eTagPos)
                    // One GetItem request per event; events whose fetch returns null are left out
                    // of the result.
                    val message = fetchItem(id, changeKey)
                    if (message != null) {
                        messages.add(message)
                    }
                    tagPos = responseMessage.indexOf("<t:NewMailEvent>", eventEndPos)
                }
                // Every Watermark in the reply is visited in document order and the last non-empty
                // one is kept, so the next GetEvents starts after this whole batch.
                tagPos = responseMessage.indexOf("<t:Watermark>")
                while (tagPos > 0) {
                    // new watermark
                    eTagPos = responseMessage.indexOf("</t:Watermark>", tagPos)
                    sTagPos = tagPos + "<t:Watermark>".length
                    val newWatermark = responseMessage.substring(sTagPos, eTagPos)
                    if (newWatermark.isNotEmpty()) {
                        // get the latest watermark
                        watermark = newWatermark
                    }
                    tagPos = responseMessage.indexOf("<t:Watermark>", eTagPos)
                }
                // The recursive read happens after the watermark update, so it continues past the
                // events already collected.
                if (responseMessage.indexOf("<t:MoreEvents>true</t:MoreEvents>") > 0) {
                    // more events available!
                    messages.addAll(newMessages)
                }
            }
            return messages
        }

    /**
     * A fun interface so callers can pass a lambda. The only code sent from this class is 1.
     */
    fun interface SubscriptionListener {
        fun onSubscriptionInvalid(code: Int)
    }

    companion object {
        private val TAG = EwsDriver::class.java.name
        /**
         * Shared by all instances because it lives in the companion. It is set only by
         * executePost's exception handlers, to the exception message, and reset to "" by
         * clearLastError.
         */
        private var lastError: String? = ""

        fun autodiscover(email: String, domain: String?, username: String?, password: String?, trustAllCerts: Boolean): String? {
            val xml = "<Autodiscover xmlns=\"http://schemas.microsoft.com/exchange/autodiscover/outlook/requestschema/2006\">" +
                    "<Request>" +
                    "<EMailAddress>$email</EMailAddress>" +
                    "<AcceptableResponseSchema>" +
                    "http://schemas.microsoft.com/exchange/autodiscover/outlook/responseschema/2006a" +
                    "</AcceptableResponseSchema>" +
                    "</Request>" +
                    "</Autodiscover>"
            return try {
                // Index 1 is the text after the first "@"; with no "@" this throws and the catch
                // below returns null.
                val domainOfEmail = email.split("@").toTypedArray()[1]
                var url = "https://$domainOfEmail/autodiscover/autodiscover.xml"
                val response1 = executePost(url, domain, username, password, xml, trustAllCerts)
                if (response1.isNotEmpty() && !response1.contains("<html")) {
                    return parseAutodiscover(response1)
                } else {
                    Logger.debug("EwsDriver", "Failed to resolve autodiscover address at $url")
                }
                url = "https://autodiscover.$domainOfEmail/autodiscover/autodiscover.xml"
                val response2 = executePost(url, domain, username, password, xml, trustAllCerts)
                if (response2.isNotEmpty() && !response2.contains("<html")) {
                    return parseAutodiscover(response2)
                } else {
                    Logger.debug("EwsDriver", "Failed to resolve autodiscover address at $url")
                }
                url = "http://autodiscover.$domainOfEmail/autodiscover/autodiscover.xml"
                val response3 = executePost(url, domain, username, password, xml, trustAllCerts)
                if (response3.isNotEmpty() && !response3.contains("<html")) {
                    if (!response3.contains("<html"))
                        return parseAutodiscover(response3)
                    else
                        Logger.debug("EwsDriver", "Failed to resolve autodiscover address at $url")
                } else {
                    Logger.debug("EwsDriver", "Failed to resolve autodiscover address at $url")
                }
                Logger.debug("EwsDriver", "Autodiscover failed... Code should use default URL...")
                null
            } catch (e: Throwable) {
                Logger.error(TAG, e.message)
                e.printStackTrace()
                null
            }
        }

        fun clearLastError() {
            lastError = ""
        }

        /**
         * Builds the URL for EWS based on the specified email address.
         * The Exchange EWS Server must be reachable using mail.server.com,
         * where server.com is the domain portion of the specified email.
         *
         * @param email Email address being scanned.
         * @return String containing URL to Exchange EWS, or null if the email has no domain part.
         */
        fun buildEwsUrl(email: String): String? {
            // Builds the string only; nothing is contacted. With more than one "@", only the text
            // between the first and second is used as the domain.
            try {
                val parts = email.split("@").toTypedArray()
                return "https://" + "mail." + parts[1] + "/ews/exchange.asmx"
            } catch (e: Throwable) {
                Logger.error(TAG, e.message)
                e.printStackTrace()
                return null
            }
        }

        /**
         * Returns a string representing the most recent error encountered during the email scanning
         * operation.
         *
         * @return String containing the last error encountered by this driver.
         */
        fun getLastError(): String? {
            return lastError
        }

        /**
         * Used by executePost when trustAllCerts is set. The client registers http on port 80 and
         * https on 443 with TrustAllSslSocketFactory, uses HTTP/1.1 and UTF-8, and shares a
         * ThreadSafeClientConnManager. If any setup step throws, a default DefaultHttpClient is
         * returned instead.
         */
        private fun createHttpClient(): DefaultHttpClient {
            var socketFactory: SSLSocketFactory
            try {
                val trustStore = KeyStore.getInstance(KeyStore.getDefaultType())
                // A KeyStore must be loaded before use; null arguments load it empty.
                trustStore.load(null, null)
                socketFactory = TrustAllSslSocketFactory(trustStore)
                socketFactory.hostnameVerifier = SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER
                val params = BasicHttpParams()
                HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1)
                HttpProtocolParams.setContentCharset(params, "UTF-8")
                val registry = SchemeRegistry()
                registry.register(Scheme("http", PlainSocketFactory.getSocketFactory(), 80))
                registry.register(Scheme("https", socketFactory, 443))
                return DefaultHttpClient(ThreadSafeClientConnManager(params, registry), params)
            } catch (e: Exception) {
                return DefaultHttpClient()
            }
        }

        /**
         * Walks Protocol nodes until one has a Type equal to "web" ignoring case. It then returns
         * the text of the first ASUrl after the next External tag. A missing </Type> or </ASUrl>
         * makes substring throw, and autodiscover's catch turns that into null. Example: with
         * Types EXCH then WEB, the loop skips EXCH, matches WEB and returns the ASUrl that
         * follows.
         */
        private fun parseAutodiscover(xml: String): String? {
            // iterate until we find a type node of "web" under a protocol node
            Logger.debug("EwsDriver", "Found autodiscover data for user: $xml")
            val protocolTagPos = xml.indexOf("<Protocol>")
            var typeTagPos = xml.indexOf("<Type>", protocolTagPos)
            var typeEndTagPos = xml.indexOf("</Type>", typeTagPos)
            var type = xml.substring(typeTagPos + 6, typeEndTagPos)
            while (type.compareTo("web", ignoreCase = true) != 0) {
                // stop when there is no further protocol node
                val nextProtocolPos = xml.indexOf("<Protocol>", typeEndTagPos)
                // With no further Protocol the loop ends while type may still not be web, which is
                // why the check below repeats the comparison.
                if (nextProtocolPos < 0) break
                typeTagPos = xml.indexOf("<Type>", nextProtocolPos)
                typeEndTagPos = xml.indexOf("</Type>", typeTagPos)
                type = xml.substring(typeTagPos + 6, typeEndTagPos)
            }
            // we are currently sitting inside a protocol node who's type is web!  Hooray!
            if (type.compareTo("web", ignoreCase = true) == 0) {
                val externalTagPos = xml.indexOf("<External>", typeEndTagPos)
                val asPos = xml.indexOf("<ASUrl>", externalTagPos)
                val asEnd = xml.indexOf("</ASUrl>", asPos)
                val ewsUrl = xml.substring(asPos + 7, asEnd)
                Logger.debug("EwsDriver", "Found autodiscover EWS endpoint: $ewsUrl")
                return ewsUrl
            }
            return null
        }

        /**
         * Executes a postXML call and returns the response as a String
         *
         * @param url      destination URL
         * @param username Credentials for HTTP Auth
         * @param password Password for HTTP Auth
         * @param body     XML entity body
         * @return Response XML string
         */
        private fun executePost(url: String?, domain: String?, username: String?, password: String?, body: String, trustAllCerts: Boolean): String {
            // Builds a new client for every call with 5 s connect and 15 s read timeouts,
            // registers NtlmAuthScheme under "ntlm" and sends the body as UTF-8 text/xml. Any
            // failure returns "" and lets the rest of the class treat the reply as missing.
            // BasicResponseHandler throws for HTTP statuses of 300 and above, so those end up here
            // as an empty result with lastError set.
            Logger.debug(TAG, "responseFromServerForPost: Begin")
            val params = BasicHttpParams()
            HttpConnectionParams.setConnectionTimeout(params, 5000)
            HttpConnectionParams.setSoTimeout(params, 15000)
            // createHttpClient builds its own params without these timeouts, so the two values are
            // copied onto its params.
            val httpClient = if (trustAllCerts) {
                // create an HTTP client that will handle self-signed certs
                createHttpClient().also {
                    HttpConnectionParams.setConnectionTimeout(it.params, HttpConnectionParams.getConnectionTimeout(params))
                    HttpConnectionParams.setSoTimeout(it.params, HttpConnectionParams.getSoTimeout(params))
                }
            } else {
                DefaultHttpClient(params)
            }
            httpClient.authSchemes.register("ntlm", NtlmAuthScheme())
            val provider = httpClient.credentialsProvider
            // AuthScope(null, -1) matches any host and port. The NTCredentials use an empty
            // workstation name and the given domain.
            provider.setCredentials(
                    AuthScope(null, -1),
                    NTCredentials(username, password, "", domain))
            val request: HttpEntityEnclosingRequestBase = HttpPost(url)
            var response = ""
            try {
                val entity = StringEntity(body, "UTF-8")
                entity.setContentEncoding("UTF-8")
                entity.setContentType("text/xml")
                request.entity = entity
                val handler = BasicResponseHandler()
                try {
                    response = httpClient.execute(request, handler)
                    Logger.debug(TAG, "responseFromServerForPost: executed normally")
                } catch (e: ClientProtocolException) {
                    e.printStackTrace()
                    lastError = e.message
                    Logger.error(TAG, "Exchange EWS scan error client protocol: " + e.message)
                } catch (e: IOException) {
                    lastError = e.message
                    Logger.error(TAG, "Exchange EWS scan error io exception: " + e.message)
                    e.printStackTrace()
                }
                // When HttpClient instance is no longer needed,
                // shut down the connection manager to ensure
                // immediate deallocation of all system resources
                httpClient.connectionManager.shutdown()
            } catch (e: Throwable) {
                Logger.error(TAG, e.message)
                e.printStackTrace()
                lastError = e.message
                return ""
            }
            // An empty reply is logged and "" is returned; a non-empty one is logged in full at
            // debug level and returned.
            if (response.isEmpty()) {
                Logger.debug("EWS Driver", "Received no response from server.")
            } else if (response.isNotEmpty()) {
                try {
                    if (Logger.isDebugEnabled()) Logger.debug(TAG, response)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return response
            }
            return ""
        }
    }
}
