package com.pelvofen.mailapplib.activity

import android.Manifest
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Looper
import app.alerts.AlertDatabase
import app.backup.BackupManager
import app.backup.FirstRun
import app.prefs.PreferenceHelper
import com.pelvofen.mailapplib.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * A backup file opened from a file manager (the launcher's VIEW filter): the Transfer screen
 * imports the file, bringing back the alert changed since the backup. From Android 13 on, write
 * storage can no longer be granted, so the screen asks for none there.
 */
@RunWith(RobolectricTestRunner::class)
class OpenBackupFileTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun theFileIsImportedWithoutAStoragePrompt() {
        FirstRun.ready(app)
        val resolver = app.contentResolver
        val mailAlert = "messageType=0 AND type=1"
        val count = { where: String -> resolver.query(AlertDatabase.alertTableUri, null, where, null, null)!!.use { it.count } }
        val file = BackupManager.exportBackup(app, 4)!!
        resolver.update(AlertDatabase.alertTableUri, ContentValues().apply { put("volume", 7) }, mailAlert, null)

        val view = Intent(Intent.ACTION_VIEW, Uri.fromFile(file))
        val controller = Robolectric.buildActivity(MainActivity::class.java, view).create()
        val activity = controller.get()
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request == null || Manifest.permission.WRITE_EXTERNAL_STORAGE !in request.requestedPermissions)
        controller.start().postCreate(null).resume().visible()

        val transfer = shadowOf(activity).nextStartedActivity
        assertEquals(TransferActivity::class.java.name, transfer.component!!.className)
        Robolectric.buildActivity(TransferActivity::class.java, transfer).setup()
        // The import's progress dialog gives way to its result.
        val deadline = System.currentTimeMillis() + 20000
        while (ShadowDialog.getLatestDialog().let { it is ProgressDialog || !it.isShowing } && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(app.getString(R.string.import_success_title),
            shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).title.toString())
        assertEquals(1, count(mailAlert))
        assertEquals(0, count("$mailAlert AND volume=7"))

        // An unencrypted backup of an account restored on the same device: its folder and non-ASCII names come back.
        PreferenceHelper.getPreferences(app).edit().putBoolean("transfer_disable_encryption", true).commit()
        val account = resolver.insert(AlertDatabase.getAccountTableUri(), ContentValues().apply { put("description", "Büro") })!!
        resolver.insert(AlertDatabase.getFolderTableUri(), ContentValues().apply {
            put("account_id", account.lastPathSegment); put("name", "Entwürfe") })
        val accountFile = BackupManager.exportBackup(app, 2)!!

        assertEquals(0, BackupManager.importBackup(app, Uri.fromFile(accountFile)))
        val countIn = { uri: Uri, where: String -> resolver.query(uri, null, where, null, null)!!.use { it.count } }
        assertEquals(2, countIn(AlertDatabase.getAccountTableUri(), "description='Büro'"))
        assertEquals(2, countIn(AlertDatabase.getFolderTableUri(), "name='Entwürfe'"))
    }
}
