/*
 * Builds a JavaMail MimeMessage from the XML text of an Exchange Web Services item using plain
 * substring searches, not an XML parser. The constructor makes one pass per field: item id, body,
 * sender, subject, priority, then the To, Cc and Bcc mailboxes. Each pass finds an opening tag,
 * cuts up to its closing tag and writes the piece onto message. A MessagingException from a setter
 * is printed and the next pass still runs. The companion helpers create the empty message, quote
 * display names and decode XML entities.
 */
package app.ews

import java.util.Properties
import javax.mail.Message
import javax.mail.MessagingException
import javax.mail.Session
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage

class EwsMessageParser(source: String) {
    /**
     * Kotlin runs property initializers and init blocks in source order, so the message exists
     * before the init block writes to it.
     */
    val message: MimeMessage = createMessage()

    /**
     * Assigned exactly once inside init and also copied onto the message.
     */
    val subject: String

    init {

        // Message ID
        var i1 = source.indexOf("<t:ItemId Id=\"")
        // Each number added to a found index is the length of the tag searched for, so the cut
        // starts right after it. Here 14 is the length of <t:ItemId Id=".
        if (i1 > 0) {
            val i2 = source.indexOf("\"", i1 + 14)
            try {
                message.contentID = source.substring(i1 + 14, i2)
            } catch (e: MessagingException) {
                e.printStackTrace()
            }

            // ChangeKey is searched from the start of the whole source, not after the item id, and
            // is stored as a custom header.
            i1 = source.indexOf("ChangeKey=\"")
            if (i1 > 0) {
                val i3 = source.indexOf("\"", i1 + 11)
                try {
                    message.setHeader("ChangeKey", source.substring(i1 + 11, i3))
                } catch (e: MessagingException) {
                    e.printStackTrace()
                }
            }
        }

        // Body
        i1 = source.indexOf("<t:Body BodyType=\"HTML\">")
        if (i1 > 0) {
            val i2 = source.indexOf("</t:Body>")
            // Only the HTML body is entity-decoded; the Text branch below keeps its text as found.
            val body = unescapeXml(source.substring(i1 + 24, i2))
            try {
                message.setContent(body, "text/html")
            } catch (e: MessagingException) {
                e.printStackTrace()
            }
        }
        // This runs after the HTML branch, so when both bodies are present the Text content is set
        // last and replaces the HTML one.
        i1 = source.indexOf("<t:Body BodyType=\"Text\">")
        if (i1 > 0) {
            val i2 = source.indexOf("</t:Body")
            val body = source.substring(i1 + 24, i2)
            try {
                message.setContent(body, "text/plain")
            } catch (e: MessagingException) {
                e.printStackTrace()
            }
        }

        // Sender
        i1 = source.indexOf("<t:From><t:Mailbox><t:Name>")
        var i2 = 0
        if (i1 >= 0) {
            i2 = source.indexOf("</t:Name>", i1)
            // 27 is the length of the three opening tags together. The address is looked for after
            // the name's closing tag.
            val name = source.substring(i1 + 27, i2)
            i1 = source.indexOf("<t:EmailAddress>", i2)
            val address = source.substring(i1 + 16, source.indexOf("</t:EmailAddress>", i1))
            try {
                message.setFrom(namedAddress(name, address))
            } catch (e: MessagingException) {
                e.printStackTrace()
            }
        }

        // Subject
        i1 = source.indexOf("<t:Subject>")
        // With no Subject tag the subject is empty, and it is still written to the message.
        subject = if (i1 >= 0) source.substring(i1 + 11, source.indexOf("</t:Subject>", i1)) else ""
        try {
            message.subject = subject
        } catch (e: MessagingException) {
            e.printStackTrace()
        }

        // Higher Priority
        i1 = source.indexOf("<t:InternetMessageHeader HeaderName=\"X-Priority\">")
        // X-Priority 1 is set when this header's value is exactly 1 or when Importance is high,
        // ignoring case. Any other value adds no header.
        if (i1 > 0) {
            i2 = source.indexOf("</t:InternetMessageHeader>", i1)
            val priority = source.substring(i1 + 49, i2)
            if (priority.equals("1", ignoreCase = true)) {
                try {
                    message.setHeader("X-Priority", "1")
                } catch (e: MessagingException) {
                    e.printStackTrace()
                }
            }
        }
        i1 = source.indexOf("<t:Importance>")
        if (i1 > 0) {
            i2 = source.indexOf("</t:Importance>", i1)
            val importance = source.substring(i1 + 14, i2)
            if (importance.equals("high", ignoreCase = true)) {
                try {
                    message.setHeader("X-Priority", "1")
                } catch (e: MessagingException) {
                    e.printStackTrace()
                }
            }
        }

        // Recipients
        i1 = source.indexOf("<t:ToRecipients>")
        if (i1 > 0) {
            i2 = source.indexOf("</t:ToRecipients>", i1)
            val recipients = source.substring(i1 + 16, i2)
            i1 = recipients.indexOf("<t:Mailbox>")
            // Walks each mailbox in the list. The name counts only if its tag comes before that
            // mailbox's EmailAddress tag; otherwise the name is empty, so
            // <t:Mailbox><t:EmailAddress>a@b</t:EmailAddress> gives "" <a@b>. The next search
            // starts after this address's closing tag, and the loop ends when no mailbox is left.
            while (i1 >= 0) {
                var i3 = recipients.indexOf("<t:Name>", i1)
                val i4 = recipients.indexOf("<t:EmailAddress>", i1)
                val recipientName = if (i3 in 0 until i4) recipients.substring(i3 + 8, recipients.indexOf("</t:Name>", i3)) else ""
                i3 = i4
                i2 = recipients.indexOf("</t:EmailAddress>", i3)
                val recipientAddress = recipients.substring(i3 + 16, i2)
                try {
                    message.addRecipient(Message.RecipientType.TO, namedAddress(recipientName, recipientAddress))
                } catch (e: MessagingException) {
                    e.printStackTrace()
                }
                i1 = recipients.indexOf("<t:Mailbox>", i2)
            }
        }

        i1 = source.indexOf("<t:CcRecipients>")
        if (i1 > 0) {
            i2 = source.indexOf("</t:CcRecipients>", i1)
            val recipients = source.substring(i1 + 16, i2)
            i1 = recipients.indexOf("<t:Mailbox>")
            while (i1 >= 0) {
                var i3 = recipients.indexOf("<t:Name>", i1)
                val i4 = recipients.indexOf("<t:EmailAddress>", i1)
                val recipientName = if (i3 in 0 until i4) recipients.substring(i3 + 8, recipients.indexOf("</t:Name>", i3)) else ""
                i3 = i4
                i2 = recipients.indexOf("</t:EmailAddress>", i3)
                val recipientAddress = recipients.substring(i3 + 16, i2)
                try {
                    message.addRecipient(Message.RecipientType.CC, namedAddress(recipientName, recipientAddress))
                } catch (e: MessagingException) {
                    e.printStackTrace()
                }
                i1 = recipients.indexOf("<t:Mailbox>", i2)
            }
        }

        i1 = source.indexOf("<t:BccRecipients>")
        if (i1 > 0) {
            i2 = source.indexOf("</t:BccRecipients>", i1)
            // 17 instead of 16 because <t:BccRecipients> is one character longer than the To and
            // Cc tags.
            val recipients = source.substring(i1 + 17, i2)
            i1 = recipients.indexOf("<t:Mailbox>")
            while (i1 >= 0) {
                var i3 = recipients.indexOf("<t:Name>", i1)
                val i4 = recipients.indexOf("<t:EmailAddress>", i1)
                val recipientName = if (i3 in 0 until i4) recipients.substring(i3 + 8, recipients.indexOf("</t:Name>", i3)) else ""
                i3 = i4
                i2 = recipients.indexOf("</t:EmailAddress>", i3)
                val recipientAddress = recipients.substring(i3 + 16, i2)
                try {
                    message.addRecipient(Message.RecipientType.BCC, namedAddress(recipientName, recipientAddress))
                } catch (e: MessagingException) {
                    e.printStackTrace()
                }
                i1 = recipients.indexOf("<t:Mailbox>", i2)
            }
        }
    }

    companion object {

        private fun createMessage(): MimeMessage {
            // The session gets empty properties and no authenticator.
            val session = Session.getInstance(Properties(), null)
            return MimeMessage(session)
        }

        /** The address with its display name quoted, backslashes and double quotes escaped. */
        private fun namedAddress(name: String, address: String) =
            InternetAddress("\"${name.replace("\\", "\\\\").replace("\"", "\\\"")}\" <$address>")

        /**
         * &amp; is replaced last so that &amp;lt; ends as the text &lt; rather than <.
         */
        private fun unescapeXml(s: String): String =
            s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&")
    }

}
