/*
 * STAND-IN for a Microsoft Exchange server's Exchange Web Services endpoint (EWS/Exchange.asmx),
 * which no registry serves. Written from what app.ews.EwsDriver sends and app.ews.EwsMessageParser
 * reads: SOAP POSTs behind NTLM (401, Type 1/2/3; the Type 3 is checked with jcifs against the user
 * and password given here), GetFolder(inbox) with UnreadCount, pull Subscribe to NewMailEvent,
 * GetEvents by subscription and watermark, GetItem, and CreateItem to send. One mailbox, holding
 * only the messages put into it by deliver() or sent to its own address. Listens on loopback only;
 * the account's service URL (serviceUrl column) is pointed at [url].
 * Run alone: ewsserver.EwsServer <user> <password> <address> [port] (see README).
 */
package ewsserver

import jcifs.ntlmssp.Type1Message
import jcifs.ntlmssp.Type2Message
import jcifs.ntlmssp.Type3Message
import jcifs.util.Base64
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class EwsServer(
    private val user: String,
    private val password: String,
    private val address: String,
    port: Int = 0
) : Closeable {
    class Mailbox(val name: String, val address: String)

    class Item(
        val id: String, val from: Mailbox, val to: List<Mailbox>, val cc: List<Mailbox>,
        val subject: String, val body: String, val importance: String = "Normal", val isRead: Boolean = false
    )

    private val socket = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    private val inbox = ArrayList<Item>()
    val sent = ArrayList<Item>()
    /** The item ids of the inbox's NewMailEvents; watermark "W<n>" stands after the first n. */
    private val events = ArrayList<String>()
    /** Subscription id to the event position it was made at. */
    private val subscriptions = HashMap<String, Int>()
    private val random = SecureRandom()
    private var nextId = 1
    private val stamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    val url: String get() = "http://127.0.0.1:${socket.localPort}/EWS/Exchange.asmx"

    init {
        Thread({
            while (!socket.isClosed) {
                val s = try { socket.accept() } catch (e: Exception) { break }
                Thread({ serve(s) }, "EwsServer connection").apply { isDaemon = true }.start()
            }
        }, "EwsServer").apply { isDaemon = true }.start()
    }

    /** Puts a message into the inbox, as mail arriving from outside: unread, with a NewMailEvent. */
    @Synchronized
    fun deliver(from: Mailbox, subject: String, body: String, to: List<Mailbox> = listOf(Mailbox(user, address)),
                cc: List<Mailbox> = emptyList(), importance: String = "Normal"): String {
        val item = Item("AAMk" + nextId++, from, to, cc, subject, body, importance)
        inbox.add(item)
        events.add(item.id)
        return item.id
    }

    override fun close() = socket.close()

    // ---- HTTP, one thread per connection; NTLM authenticates the connection ----

    private fun serve(s: Socket) = try { s.use { connection(s) } } catch (e: IOException) { }

    private fun connection(s: Socket) {
        val input = BufferedInputStream(s.getInputStream())
        val out = s.getOutputStream()
        var challenge: Type2Message? = null
        var authenticated = false
        while (true) {
            val request = readLine(input) ?: return
            if (request.isEmpty()) continue
            val headers = HashMap<String, String>()
            while (true) {
                val line = readLine(input) ?: return
                if (line.isEmpty()) break
                val colon = line.indexOf(':')
                if (colon > 0) headers[line.substring(0, colon).trim().lowercase()] = line.substring(colon + 1).trim()
            }
            if (headers["expect"].equals("100-continue", true)) out.write("HTTP/1.1 100 Continue\r\n\r\n".toByteArray())
            val body = ByteArray(headers["content-length"]?.toInt() ?: 0)
            var read = 0
            while (read < body.size) {
                val n = input.read(body, read, body.size - read)
                if (n < 0) return
                read += n
            }
            val auth = headers["authorization"]
            if (!authenticated && auth != null && auth.startsWith("NTLM ")) {
                val token = Base64.decode(auth.substring(5))
                if (token.size > 8 && token[8].toInt() == 1) {
                    val bytes = ByteArray(8).also { random.nextBytes(it) }
                    challenge = Type2Message(Type1Message(token), bytes, null)
                    respond(out, 401, "", "WWW-Authenticate: NTLM " + Base64.encode(challenge.toByteArray()))
                    continue
                }
                authenticated = challenge != null && token.size > 8 && token[8].toInt() == 3 &&
                        accepts(challenge, Type3Message(token))
                challenge = null
            }
            if (!authenticated) {
                respond(out, 401, "", "WWW-Authenticate: NTLM")
                continue
            }
            val answer = answer(String(body, Charsets.UTF_8))
            if (answer != null) respond(out, 200, envelope(answer), null)
            else respond(out, 500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>The request is invalid.</faultstring></s:Fault>"), null)
        }
    }

    /** The user's name and either an LMv2 or an NTLM response made with the given password. */
    private fun accepts(type2: Type2Message, type3: Type3Message): Boolean {
        if (!user.equals(type3.user, ignoreCase = true)) return false
        val lm = type3.lmResponse
        val nt = type3.ntResponse
        if (lm != null && lm.size == 24 &&
            lm.contentEquals(Type3Message.getLMv2Response(type2, type3.domain, type3.user, password, lm.copyOfRange(16, 24)))) return true
        // Only a 24-byte LMv2 or NTLM response is accepted here, so a client sending the longer
        // NTLMv2 response is refused, which a real Exchange server would accept.
        return nt != null && nt.size == 24 && nt.contentEquals(Type3Message.getNTResponse(type2, password))
    }

    private fun readLine(input: InputStream): String? {
        val line = ByteArrayOutputStream()
        while (true) {
            val c = input.read()
            if (c < 0) return if (line.size() == 0) null else line.toString("ISO-8859-1")
            if (c == '\n'.code) return line.toString("ISO-8859-1").trimEnd('\r')
            line.write(c)
        }
    }

    private fun respond(out: java.io.OutputStream, code: Int, body: String, header: String?) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        val reason = when (code) { 200 -> "OK"; 401 -> "Unauthorized"; else -> "Internal Server Error" }
        val head = StringBuilder("HTTP/1.1 $code $reason\r\n")
        if (header != null) head.append(header).append("\r\n")
        head.append("Content-Type: text/xml; charset=utf-8\r\nContent-Length: ${bytes.size}\r\n\r\n")
        out.write(head.toString().toByteArray(Charsets.ISO_8859_1))
        out.write(bytes)
        out.flush()
    }

    // ---- EWS operations ----

    @Synchronized
    private fun answer(xml: String): String? = when {
        xml.contains("<GetFolder ") -> getFolder(xml)
        xml.contains("<Subscribe ") -> subscribe(xml)
        xml.contains("<GetEvents ") -> getEvents(xml)
        xml.contains("<GetItem ") -> getItem(xml)
        // Any other operation, such as FindItem or UpdateItem, gets a SOAP client fault here,
        // while a real EWS endpoint serves them; as a result, items in this inbox never become
        // read.
        xml.contains("<m:CreateItem ") || xml.contains("<CreateItem ") -> createItem(xml)
        else -> null
    }

    private fun getFolder(xml: String): String {
        // Only the inbox is known here, so other distinguished folders such as sentitems give
        // ErrorFolderNotFound, unlike Exchange, which has them.
        if (!xml.contains("DistinguishedFolderId Id=\"inbox\"")) return error("GetFolder", "ErrorFolderNotFound")
        return response("GetFolder", "<m:Folders><t:Folder><t:FolderId Id=\"inbox\" ChangeKey=\"AQ\"/>" +
                "<t:DisplayName>Inbox</t:DisplayName><t:TotalCount>${inbox.size}</t:TotalCount>" +
                "<t:ChildFolderCount>0</t:ChildFolderCount><t:UnreadCount>${inbox.count { !it.isRead }}</t:UnreadCount>" +
                "</t:Folder></m:Folders>")
    }

    private fun subscribe(xml: String): String {
        if (!xml.contains("DistinguishedFolderId Id=\"inbox\"") || !xml.contains("NewMailEvent")) {
            return error("Subscribe", "ErrorInvalidSubscriptionRequest")
        }
        val given = element(xml, "Watermark")
        val start = if (given == null) events.size else position(given) ?: return error("Subscribe", "ErrorInvalidWatermark")
        val id = "SUB" + random.nextLong().toULong().toString(16)
        // Subscriptions here never expire and the request's Timeout is ignored, whereas a real
        // pull subscription lapses when it is not polled within its timeout.
        subscriptions[id] = start
        return response("Subscribe", "<m:SubscriptionId>$id</m:SubscriptionId><m:Watermark>W$start</m:Watermark>")
    }

    private fun getEvents(xml: String): String {
        val id = element(xml, "SubscriptionId")
        val start = subscriptions[id] ?: return error("GetEvents", "ErrorSubscriptionNotFound")
        val from = position(element(xml, "Watermark"))
        if (from == null || from < start) return error("GetEvents", "ErrorInvalidWatermark")
        val until = minOf(events.size, from + 50)
        val list = StringBuilder()
        for (n in from until until) {
            list.append("<t:NewMailEvent><t:Watermark>W${n + 1}</t:Watermark><t:TimeStamp>${stamp.format(Date())}</t:TimeStamp>")
                .append("<t:ItemId Id=\"${events[n]}\" ChangeKey=\"CQ\"/><t:ParentFolderId Id=\"inbox\" ChangeKey=\"AQ\"/></t:NewMailEvent>")
        }
        if (from == until) list.append("<t:StatusEvent><t:Watermark>W$from</t:Watermark></t:StatusEvent>")
        return response("GetEvents", "<m:Notification><t:SubscriptionId>$id</t:SubscriptionId>" +
                "<t:PreviousWatermark>W$from</t:PreviousWatermark><t:MoreEvents>${until < events.size}</t:MoreEvents>" +
                list + "</m:Notification>")
    }

    private fun getItem(xml: String): String {
        val items = Regex("<t:ItemId Id=\"([^\"]*)\"").findAll(xml).map { m -> inbox.firstOrNull { it.id == m.groupValues[1] } }.toList()
        if (items.isEmpty() || items.any { it == null }) return error("GetItem", "ErrorItemNotFound")
        val out = StringBuilder("<m:Items>")
        for (item in items.filterNotNull()) {
            // The body is always returned as plain text with the same fixed set of properties,
            // whatever item shape or body type the request asks for, unlike Exchange, which
            // follows the request's ItemShape.
            out.append("<t:Message><t:ItemId Id=\"${item.id}\" ChangeKey=\"CQ\"/><t:ParentFolderId Id=\"inbox\" ChangeKey=\"AQ\"/>")
                .append("<t:ItemClass>IPM.Note</t:ItemClass><t:Subject>${esc(item.subject)}</t:Subject>")
                .append("<t:Body BodyType=\"Text\">${esc(item.body)}</t:Body><t:Importance>${item.importance}</t:Importance>")
                .append("<t:HasAttachments>false</t:HasAttachments>")
                .append("<t:ToRecipients>").append(item.to.joinToString("") { mailbox(it) }).append("</t:ToRecipients>")
            if (item.cc.isNotEmpty()) out.append("<t:CcRecipients>").append(item.cc.joinToString("") { mailbox(it) }).append("</t:CcRecipients>")
            out.append("<t:IsRead>${item.isRead}</t:IsRead><t:From>${mailbox(item.from)}</t:From></t:Message>")
        }
        return response("GetItem", out.append("</m:Items>").toString())
    }

    /** Sends a message: a copy goes to the sent items, and one to the inbox if it is addressed here. */
    private fun createItem(xml: String): String {
        // Every EmailAddress in the request counts as a To recipient, including Cc, Bcc and any
        // sender address, and each one's name is its address; Exchange keeps recipient kinds and
        // display names apart.
        val to = Regex("<t:EmailAddress>([^<]*)</t:EmailAddress>").findAll(xml).map { Mailbox(it.groupValues[1], it.groupValues[1]) }.toList()
        if (to.isEmpty()) return error("CreateItem", "ErrorInvalidRecipients")
        val subject = element(xml, "Subject") ?: ""
        val body = Regex("<t:Body[^>]*>(.*?)</t:Body>", RegexOption.DOT_MATCHES_ALL).find(xml)?.groupValues?.get(1) ?: ""
        val me = Mailbox(user, address)
        // The message is always sent and saved, whatever MessageDisposition the request gives,
        // unlike Exchange, where SaveOnly only stores a draft.
        sent.add(Item("AAMk" + nextId++, me, to, emptyList(), subject, body, isRead = true))
        if (to.any { it.address.equals(address, true) }) deliver(me, subject, body, to)
        return response("CreateItem", "<m:Items/>")
    }

    private fun position(watermark: String?): Int? =
        watermark?.removePrefix("W")?.toIntOrNull()?.takeIf { watermark.startsWith("W") && it in 0..events.size }

    private fun element(xml: String, name: String): String? =
        Regex("<(?:\\w+:)?$name>([^<]*)</(?:\\w+:)?$name>").find(xml)?.groupValues?.get(1)

    private fun mailbox(m: Mailbox) = "<t:Mailbox><t:Name>${esc(m.name)}</t:Name><t:EmailAddress>${esc(m.address)}</t:EmailAddress>" +
            "<t:RoutingType>SMTP</t:RoutingType></t:Mailbox>"

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private fun response(op: String, content: String) =
        "<m:${op}Response><m:ResponseMessages><m:${op}ResponseMessage ResponseClass=\"Success\">" +
                "<m:ResponseCode>NoError</m:ResponseCode>$content</m:${op}ResponseMessage></m:ResponseMessages></m:${op}Response>"

    private fun error(op: String, code: String) =
        "<m:${op}Response><m:ResponseMessages><m:${op}ResponseMessage ResponseClass=\"Error\">" +
                "<m:MessageText>$code</m:MessageText><m:ResponseCode>$code</m:ResponseCode><m:DescriptiveLinkKey>0</m:DescriptiveLinkKey>" +
                "</m:${op}ResponseMessage></m:ResponseMessages></m:${op}Response>"

    private fun envelope(body: String) = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
            "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Header>" +
            "<h:ServerVersionInfo MajorVersion=\"8\" MinorVersion=\"0\" Version=\"Exchange2007\" " +
            "xmlns:h=\"http://schemas.microsoft.com/exchange/services/2006/types\"/></s:Header>" +
            "<s:Body xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\" " +
            "xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">$body</s:Body></s:Envelope>"

    companion object {
        /** Runs the server until it is killed: user, password, mailbox address and (optional) port. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = EwsServer(args[0], args[1], args[2], args.getOrNull(3)?.toInt() ?: 0)
            println("EWS stand-in for ${args[2]} at ${server.url}")
            Thread.currentThread().join()
        }
    }
}
