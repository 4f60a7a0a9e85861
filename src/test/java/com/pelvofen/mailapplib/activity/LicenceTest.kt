/*
 * The licence checker refuses here, so each test runs against that refusal. The launcher test
 * finds the unlicensed dialog by its title, presses its negative button and expects the activity
 * to finish. The service test starts MailAppService twice: before FirstRun.behindLicence it stops
 * itself, and after that call it keeps running.
 */
package com.pelvofen.mailapplib.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import app.backup.BaseApplication
import app.backup.FirstRun
import com.pelvofen.mailapplib.R
import com.pelvofen.mailapplib.service.mail.MailAppService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Without a licence (the stand-in checker refuses every key), the app meets the refusal as its code does. */
@RunWith(RobolectricTestRunner::class)
class LicenceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun checkerBuilt() {
        // Every test starts only once BaseApplication.playLicenseChecker is set.
        FirstRun.awaitChecker()
        assertNotNull(BaseApplication.playLicenseChecker)
    }

    @Test
    fun launcherShowsTheUnlicensedDialogAndQuitCloses() {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Idling runs posted work, and only then is the dialog searched for.
        shadowOf(Looper.getMainLooper()).idle()

        // single fails if no shown AlertDialog has the unlicensed title, or if more than one does.
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
            .single { shadowOf(it).title.toString() == app.getString(R.string.unlicensed_dialog_title) }
        assertTrue(dialog.isShowing)
        assertEquals(app.getString(R.string.buy_button), dialog.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        // The negative button is the one that must close the screen, while the positive one is
        // checked only by its label.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun mailServiceStopsItselfOnRefusalOnly() {
        // Start id 1, with no licence, and the service stops itself during this start.
        val refused = Robolectric.buildService(MailAppService::class.java).create().startCommand(0, 1).get()
        assertTrue(shadowOf(refused).isStoppedBySelf)

        FirstRun.behindLicence()
        // A new instance with start id 2 after behindLicence, and this one must not stop itself.
        val allowed = Robolectric.buildService(MailAppService::class.java).create().startCommand(0, 2).get()
        assertFalse(shadowOf(allowed).isStoppedBySelf)
    }
}
