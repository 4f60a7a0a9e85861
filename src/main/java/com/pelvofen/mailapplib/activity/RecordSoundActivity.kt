/*
 * Records microphone audio to a temporary file, lets the user play it back through a bound
 * service, and on save moves it to the storage path under a user-entered name. The moved file's
 * name and path are returned as the activity result. recordState switches between 1 (idle) and 0
 * (recording), and onRecord toggles between startRecording and stopRecording while swapping the
 * button images. The service is bound in onResume and unbound in onPause. Playback through it is
 * turned off while recording and back on when recording stops or fails, or when the activity
 * pauses.
 */
package com.pelvofen.mailapplib.activity

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.backup.DrawableIds
import app.backup.LayoutIds
import app.backup.MenuIds
import app.backup.ViewFactory.Storage
import app.backup.StringIds
import app.backup.ViewIds
import app.main.BaseMainActivity
import com.pelvofen.mailapplib.service.MailAppBinder
import com.pelvofen.mailapplib.service.mail.MailAppService
import files.FileMover
import logging.Logger
import app.util.ToastHelper
import java.io.File
import java.io.IOException

class RecordSoundActivity : BaseMainActivity() {
    
    /**
     * 1 means idle and 0 means recording. While it is 0, onPlay does nothing and saveRecording
     * stops the recorder first. It is not saved in the instance state, so a recreated activity
     * starts idle.
     */
    private var recordState: Int = 1
    private var playImage: ImageView? = null
    private var recordImage: ImageView? = null
    private var recorder: MediaRecorder? = null
    /**
     * Absolute path of the temp file from the latest startRecording. Null or empty means nothing
     * has been recorded yet, which saveRecording reports as an error.
     */
    private var fileName: String? = null
    /**
     * The error dialog currently shown, kept so it can be dismissed before another is shown, on
     * state save and on destroy.
     */
    private var dialog: Dialog? = null
    private var binder: MailAppBinder? = null
    
    private fun closeActivity() {
        finish()
    }
    
    /**
     * The checks run in this order: storage available, recording present, name entered. Each
     * failure returns with the activity still open. The target is the storage path plus "/" plus
     * the name, e.g. "/store" and "memo" give "/store/memo".
     */
    private fun saveRecording() {
        if (TextUtils.isEmpty(Storage.getStoragePath(this.applicationContext))) {
            ToastHelper.showToast(this, getString(StringIds.no_external_storage), Toast.LENGTH_SHORT)
            Logger.warn(tag, "No external storage -- cannot record")
            return
        }
        
        
        val edt = findViewById<View>(ViewIds.edt_recording_name) as EditText
        val s = edt.text.toString()
        if (TextUtils.isEmpty(fileName)) {
            showErrorDialog(StringIds.dlg_no_recording_title,
                    StringIds.dlg_no_recording_msg)
            return
            
        }
        if (TextUtils.isEmpty(s)) {
            showErrorDialog(StringIds.dlg_missing_file_name_title,
                    StringIds.dlg_missing_file_name_msg)
            return
            
        }
        
        // Releases the recorder before its output file is moved and returns the state to idle.
        if (recordState == 0) {
            stopRecording()
            recordState = 1
        }
        val path = Storage.getStoragePath(applicationContext) + "/" + s
        moveRecording(path)
        // moveRecording reports failures only by toast, so whether the target now exists decides
        // whether to finish with a result.
        if (!File(path).exists()) {
            return
        }
        val intent = Intent()
        val bundle = Bundle()
        bundle.putString(
                "display_name", s)
        bundle.putString(
                "path",
                path)
        intent.putExtras(bundle)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
    
    /**
     * Only the temp file path survives recreation. The key must match the one in saveState.
     */
    private fun restoreState(bundle: Bundle) {
        fileName = bundle.getString("mFileName")
    }
    
    private fun startRecording() {
        if (TextUtils.isEmpty(Storage.getStoragePath(this.applicationContext))) {
            ToastHelper.showToast(this, getString(StringIds.no_external_storage), Toast.LENGTH_SHORT)
            Logger.warn(tag, "No external storage -- cannot record")
            return
        }
        
        // A new recorder is made on each start. MediaRecorder needs source, format, encoder and
        // output file set in this order before prepare and start, or it throws
        // IllegalStateException.
        recorder = MediaRecorder()
        try {
            // Playback through the service stays off while recording. stopRecording,
            // onRecordingError and onPause turn it back on. binder is null until the binding
            // made in onResume connects, so the call is skipped then.
            binder?.setPlaybackEnabled(false)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
        
        recorder!!.setAudioSource(MediaRecorder.AudioSource.MIC)
        recorder!!.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
        recorder!!.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
        try {
            // The temp file goes in the default temp directory. Its content is 3GPP/AMR-NB
            // whatever the ".dat" suffix says.
            fileName = File.createTempFile("temp", ".dat").absoluteFile.toString()
            recorder!!.setOutputFile(fileName)
            recorder!!.setOnErrorListener { mr, what, extra -> onRecordingError(mr, what, extra) }
            recorder!!.setOnInfoListener(null)
            // Any failure in preparing or starting calls stopRecording, which sets recorder to
            // null. onRecord checks for that and stays idle.
            try {
                recorder!!.prepare()
                recorder!!.start()
            } catch (e: IllegalStateException) {
                e.printStackTrace()
                stopRecording()
            } catch (e: IOException) {
                e.printStackTrace()
                stopRecording()
            }
            
        } catch (e: Exception) {
            e.printStackTrace()
            stopRecording()
        }
    }
    
    /**
     * Called by the recorder on an error. It only turns service playback back on, leaving recorder
     * and recordState as they are.
     */
    private fun onRecordingError(mr: MediaRecorder, what: Int, extra: Int) {
        try {
            binder!!.setPlaybackEnabled(true)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }
    
    private fun saveState(bundle: Bundle) {
        bundle.putString("mFileName", fileName)
    }
    
    /**
     * Dismisses any earlier dialog first. It then stores the new one so dismissDialogs can reach
     * it later.
     */
    private fun showErrorDialog(title: Int, msg: Int) {
        dismissDialogs()
        
        val alertDialog = AlertDialog.Builder(this).create()
        alertDialog.setTitle(getString(title))
        alertDialog.setMessage(getString(msg))
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok))
        { d, which -> this.onDialogOk(d, which) }
        alertDialog.show()
        dialog = alertDialog
    }
    
    private fun onDialogOk(dialog: DialogInterface, id: Int) {
        dialog.dismiss()
        this.dialog = null
    }
    
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(MenuIds.activity_record, menu)
        return true
    }
    
    /**
     * Can be called when no recorder exists, as from onDestroy or a failed start. Then it only
     * turns playback back on.
     */
    private fun stopRecording() {
        if (recorder != null) {
            recorder!!.release()
            recorder = null
        }
        
        try {
            binder?.setPlaybackEnabled(true)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
        
    }
    
    /**
     * Missing parent directories are created first. A temp file that cannot be deleted after the
     * move is only logged, and other failures show a generic error toast.
     */
    private fun moveRecording(newFileName: String) {
        val srcFile = File(fileName)
        val dstFile = File(newFileName)
        try {
            val parent = dstFile.parentFile
            // only move the recording if the target directory exists or could be created
            if (parent.exists() || parent.mkdirs()) {
                FileMover.move(srcFile, dstFile)
                if (!srcFile.delete()) {
                    Log.e(tag, "cannot delete temp file")
                }
            } else {
                ToastHelper.showError(this)
            }
        } catch (e: IOException) {
            ToastHelper.showError(this)
        }
        
    }
    
    /**
     * Dismiss errors are caught and printed. The field is left set.
     */
    private fun dismissDialogs() {
        if (dialog != null) {
            try {
                dialog!!.dismiss()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            
        }
    }
    
    /**
     * Restores fileName after recreation. It asks for the microphone permission if missing, and
     * the answer arrives in onRequestPermissionsResult.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        
        
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activity_record_sound)
        playImage = findViewById<View>(ViewIds.img_play) as ImageView
        recordImage = findViewById<View>(ViewIds.img_record) as ImageView
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        val ab = supportActionBar
        // The theme must supply an action bar, or this throws.
        ab!!.setDisplayHomeAsUpEnabled(true)
        ab.setTitle(StringIds.record)
        
        if (savedInstanceState != null) {
            restoreState(savedInstanceState)
        }
        
        
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // 128: request code of the microphone permission request
            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.RECORD_AUDIO),
                    128)
        }
        
    }
    
    /**
     * Up closes the activity without setting a result. The save item goes through saveRecording.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        if (itemId == android.R.id.home) {
            closeActivity()
            return true
        }
        if (itemId == ViewIds.menu_save) {
            saveRecording()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
    
    /**
     * Dialogs are dismissed and the recorder released, so neither outlives the activity.
     */
    public override fun onDestroy() {
        dismissDialogs()
        stopRecording()
        
        super.onDestroy()
    }
    
    /**
     * Any playback in progress is stopped before unbinding, and unbinding errors, e.g. when
     * binding had failed, are only logged. Unbinding does not call onServiceDisconnected, so
     * binder still holds the last reference for the call below.
     */
    public override fun onPause() {
        super.onPause()
        
        try {
            val b = binder
            if (b != null) {
                if (b.isPlaying) {
                    b.stopPlayer()
                }
            }
            unbindService(connection)
        } catch (e: Exception) {
            Log.e(tag, e.toString())
        }
        
        
        try {
            binder?.setPlaybackEnabled(true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        
    }
    
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        return true
    }
    
    /**
     * Click handler for the play image. It plays the temp file through the service and is ignored
     * while recording.
     */
    fun onPlay(view: View) {
        Log.i(tag, "onPlay(): called: " + view.id)
        if (recordState == 0) {
            Log.i(tag, "onPlay(): play disabled: recording")
            return
        }
        try {
            binder!!.playSound(fileName, 16, true, 3)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
        
    }
    
    /**
     * Click handler for the record image. It toggles recording. The permission is checked again
     * because the user may have refused it or revoked it after onCreate.
     */
    fun onRecord(view: View) {
        Log.i(tag, "onRecord(): called: " + view.id)
        if (recordState == 1) {
            
            if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ToastHelper.showToast(this, getString(StringIds.permission_denied), Toast.LENGTH_SHORT)
                return
            }
            startRecording()
            // startRecording leaves recorder null when storage is missing or setup failed. The
            // state and images then stay as they were.
            if (recorder == null) {
                return
            }
            recordState = 0
            playImage!!.setImageResource(DrawableIds.play_disabled)
            recordImage!!.setImageResource(DrawableIds.stop)
        } else {
            stopRecording()
            recordState = 1
            playImage!!.setImageResource(DrawableIds.play)
            recordImage!!.setImageResource(DrawableIds.record)
        }
    }
    
    /**
     * An empty grant array, as on a cancelled request, counts as a denial. The activity then
     * finishes, since it cannot record.
     */
    override fun onRequestPermissionsResult(requestCode: Int,
            permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            
            128 -> if (grantResults.size == 0
                    || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                ToastHelper.showToast(this, getString(StringIds.permission_denied), Toast.LENGTH_SHORT)
                finish()
            } else {
                Log.i(tag, "granted")
            }
            else -> Log.d(tag, "unexpected result")
        }
    }
    
    /**
     * BIND_AUTO_CREATE starts the service if needed. binder is only set later, when
     * onServiceConnected runs.
     */
    public override fun onResume() {
        super.onResume()
        
        try {
            if (!bindService(Intent(this, MailAppService::class.java), connection, Context.BIND_AUTO_CREATE)) {
                Log.e(tag, "Cannot bind to service")
            }
        } catch (e: Exception) {
            Log.e(tag, "Cannot bind to service")
        }
        
    }
    
    /**
     * Dialogs are dismissed before the state is saved, so no dialog window is left attached to the
     * activity being recreated.
     */
    public override fun onSaveInstanceState(outState: Bundle) {
        dismissDialogs()
        saveState(outState)
        super.onSaveInstanceState(outState)
    }
    
    companion object {
        
        /**
         * The fully qualified class name, used as the log tag.
         */
        private val tag = RecordSoundActivity::class.java.name
        
        /**
         * The single place the connection callbacks write binder.
         */
        private fun setService(activity: RecordSoundActivity, b: MailAppBinder?) {
            activity.binder = b
        }
    }
    
    /**
     * Bound in onResume and unbound in onPause. The callbacks arrive asynchronously, so binder
     * can be null between binding and connection.
     */
    private val connection = object : ServiceConnection {
        // Wraps the raw IBinder in the MailAppBinder interface through its generated Stub.
        override fun onServiceConnected(
                className: ComponentName, service: IBinder) {
            setService(this@RecordSoundActivity,
                    MailAppBinder.Stub.asInterface(service))
        }
        
        // Called when the service connection is lost. Clearing binder makes the calls that use ?.
        // skip the service.
        override fun onServiceDisconnected(
                className: ComponentName) {
            setService(this@RecordSoundActivity,
                    null)
        }
    }
    
}
