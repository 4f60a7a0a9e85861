package app.email.scan

import app.alerts.AlertDatabase
import app.ews.EwsDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The stand-in EWS server refuses a wrong password at NTLM, and the check reports it. */
@RunWith(RobolectricTestRunner::class)
class ExchangeLoginTest : AccountCheck() {
    @Test
    fun wrongPasswordIsRefused() {
        addExchangeAccount("wrong")
        check(1)
        waitFor("the check") { logged("Account setup invalid") }
        assertTrue(EwsDriver.getLastError()!!.contains("401"))
        assertEquals(0, count(AlertDatabase.getEwsStateUri()))
    }
}
