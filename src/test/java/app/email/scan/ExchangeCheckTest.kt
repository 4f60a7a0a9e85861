package app.email.scan

import app.alerts.AlertDatabase
import crypto.CipherSeeds
import crypto.HexAesCipher
import ewsserver.EwsServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An Exchange account checked against the stand-in EWS server alerts the mail that arrives. */
@RunWith(RobolectricTestRunner::class)
class ExchangeCheckTest : AccountCheck() {
    @Test
    fun newMailIsAlerted() {
        addExchangeAccount("s3cret")
        // The first check subscribes to the inbox; mail arriving after it comes as new-mail events.
        check(1)
        waitFor("the subscription") { count(AlertDatabase.getEwsStateUri()) == 1 }
        val ann = EwsServer.Mailbox("Ann Smith", "ann@example.com")
        server!!.deliver(ann, "Invoice for May", "Please find it attached.")
        server!!.deliver(ann, "Lunch on Friday", "Noon?", importance = "High")

        check(2)
        waitFor("two alerts") { count(AlertDatabase.notificationTableUri) == 2 && count(AlertDatabase.historyTableUri) == 2 }
        val subjects = context.contentResolver.query(AlertDatabase.notificationTableUri, null, null, null, "_id")!!.use { c ->
            generateSequence { if (c.moveToNext()) c else null }.map {
                HexAesCipher.decrypt(context, CipherSeeds.NOTIFICATION, it.getString(it.getColumnIndexOrThrow("data4")))
            }.toList()
        }
        assertEquals(listOf("Invoice for May", "Lunch on Friday"), subjects)
    }
}
