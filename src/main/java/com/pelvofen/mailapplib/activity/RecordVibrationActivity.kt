/*
 * Lets the user record a vibration pattern by holding a record button, edit it as comma-separated
 * seconds, play it back and save it through the content resolver. Each press on the record button
 * appends its length in seconds to the pattern field. Play and save both convert that text with
 * toMillisPattern, which adds a leading zero delay and turns seconds into whole milliseconds. A
 * pattern passed in through the intent arrives in milliseconds, and toSecondsPattern turns it back
 * for display, so the two converters must stay inverse. Saving inserts a new row unless an id came
 * with the intent, in which case that row is updated, and any alert shown is tracked in dialog so
 * it can be dismissed before state is saved or the activity is destroyed.
 */
package com.pelvofen.mailapplib.activity

import app.backup.DrawableIds
import app.backup.LayoutIds
import app.backup.MenuIds
import app.backup.StringIds
import app.backup.ViewFactory
import app.backup.ViewIds
import app.util.ToastHelper
import app.alerts.AlertDatabase
import app.main.BaseMainActivity
import logging.Logger

import android.app.AlertDialog
import android.app.Dialog
import android.content.ContentValues
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatEditText

import kotlin.math.pow

class RecordVibrationActivity : BaseMainActivity() {
    private fun closeActivity() {
        finish()
    }

    /**
     * Times each press of the record button and appends its length to the pattern text; returning
     * true consumes the event so the matching ACTION_UP reaches this listener.
     */
    private fun onRecordTouch(view: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            pressStartTime = System.currentTimeMillis()
        } else if (event.action == MotionEvent.ACTION_UP) {
            pressEndTime = System.currentTimeMillis()
            val difference = (pressEndTime - pressStartTime).toDouble()
            // Milliseconds become seconds rounded to two places, e.g. a 1234 ms press gives 1.234,
            // then round(123.4)/100 = 1.23.
            val duration = roundDecimals(difference / 1e3, 2)
            var contents = patternEditText!!.text.toString()
            // Adds ", " before the new value unless the text is empty or already ends in a comma,
            // so "0.5" becomes "0.5, 1.23" and "0.5," becomes "0.5,1.23".
            contents = if (!TextUtils.isEmpty(contents)) {
                if (contents.endsWith(",")) contents + duration else "$contents, $duration"
            } else {
                "" + duration
            }
            patternEditText!!.setText(contents)
        }
        return true
    }

    /**
     * The -1 passed here is the same value storeVibration saves as repeat_index. A blank or
     * non-numeric entry makes toMillisPattern throw, which ends in the toast rather than a crash.
     */
    private fun onPlayClick(view: View?) {
        val contents = patternEditText!!.text.toString()
        try {
            val milliPattern = toMillisPattern(contents)
            ViewFactory.playVibration(applicationContext, milliPattern, -1)
        } catch (e: Exception) {
            ToastHelper.showToast(this, "Pattern invalid", Toast.LENGTH_SHORT)
        }
    }

    private fun onResetClick(view: View?) {
        patternEditText!!.setText("")
    }

    /**
     * Clears the tracked reference once the user has closed the alert.
     */
    private fun onDialogOkClick(dialog: DialogInterface, whichButton: Int) {
        dialog.dismiss()
        this.dialog = null
    }

    /**
     * Validates the name and pattern fields, showing an alert and staying on screen if either is
     * empty. On a parse error it shows a toast; otherwise it stores the pattern in milliseconds
     * and finishes with RESULT_OK.
     */
    private fun saveVibration() {
        val recordingNameEditText = findViewById<View>(ViewIds.edt_recording_name) as EditText
        val recordingName = recordingNameEditText.text.toString()
        if (TextUtils.isEmpty(recordingName)) {
            showAlert(StringIds.dlg_missing_file_name_title, StringIds.dlg_missing_file_name_msg)
            return
        }
        val patternEditText = this.patternEditText
        val pattern = patternEditText!!.text.toString()
        if (TextUtils.isEmpty(pattern)) {
            showAlert(StringIds.warning, StringIds.pattern_empty)
            return
        }
        val patternText = this.patternEditText!!.text.toString()
        try {
            val patternMillis = toMillisPattern(patternText)
            storeVibration(recordingName, patternMillis)
            setResult(RESULT_OK, null)
            finish()
        } catch (e: Exception) {
            ToastHelper.showToast(this, "Pattern invalid", Toast.LENGTH_SHORT)
        }
    }

    /**
     * Writes the row as user-created with repeat_index -1. A null or empty vibrationId inserts a
     * new row; otherwise the row whose _id matches is updated. A failed insert, or an update
     * touching no rows, is only logged, so saveVibration still finishes with RESULT_OK.
     */
    private fun storeVibration(name: String, pattern: String) {
        val contentResolver = contentResolver
        val values = ContentValues()
        values.put("user_created", 1)
        values.put("name", name)
        values.put("pattern", pattern)
        values.put("repeat_index", -1)
        if (TextUtils.isEmpty(vibrationId)) {
            if (contentResolver.insert(AlertDatabase.getVibrateTableUri(), values) == null) {
                Logger.warn(TAG, "Vibration insert failed")
            }
        } else if (contentResolver.update(
                AlertDatabase.getVibrateTableUri(),
                values,
                "_id=?",
                arrayOf(vibrationId)
            ) <= 0
        ) {
            Logger.warn(TAG, "Vibration update failed")
        }
    }

    /**
     * Reads back the value saveState stored under KEY_FILE_NAME; fileName becomes null if the key
     * is absent.
     */
    private fun restoreState(savedInstanceState: Bundle) {
        fileName = savedInstanceState.getString(KEY_FILE_NAME)
    }

    private fun saveState(outState: Bundle) {
        outState.putString(KEY_FILE_NAME, fileName)
    }

    /**
     * Dismisses any earlier dialog first, then keeps the new one in dialog so onSaveInstanceState
     * and onDestroy can dismiss it.
     */
    private fun showAlert(title: Int, message: Int) {
        dismissDialogs()
        val builder = AlertDialog.Builder(this)
        val alert: AlertDialog = builder.create()
        alert.setTitle(getString(title))
        alert.setMessage(getString(message))
        alert.setButton(
            AlertDialog.BUTTON_POSITIVE,
            getString(android.R.string.ok),
            DialogInterface.OnClickListener { dialog, whichButton -> onDialogOkClick(dialog, whichButton) })
        alert.show()
        dialog = alert
    }

    /**
     * Converts a pattern represented by comma separated seconds to a pattern represented by comma
     * separated milliseconds.
     * @param secondsPattern input seconds
     * @return pattern in milliseconds
     */
    private fun toMillisPattern(secondsPattern: String): String {
        // Example: "0.5, 1.23" splits into "0.5" and " 1.23", giving "0,500,1230"; the leading "0"
        // is the start delay that toSecondsPattern drops.
        val values = secondsPattern.split(",").toTypedArray()
        var result = "0"
        for (value in values) {
            // The loop trims characters at or below the space code from both ends: leftIndex moves
            // right past leading ones, then, once a non-blank character is seen, rightIndex moves
            // left past trailing ones. An all-blank token ends with leftIndex past rightIndex and
            // yields an empty string.
            var leftIndex = 0
            var rightIndex = value.length - 1
            var tokenStart = false
            while (leftIndex <= rightIndex) {
                val ch = value[if (!tokenStart) leftIndex else rightIndex]
                val done = (ch <= ' ')
                if (tokenStart) {
                    if (!done) {
                        break
                    }
                    rightIndex--
                } else {
                    if (!done) {
                        tokenStart = true
                        continue
                    }
                    leftIndex++
                }
            }
            // Return the substring from index1 to index2 (index2 not included)
            val token = value.subSequence(leftIndex, rightIndex + 1).toString()
            // An empty or non-numeric token, such as the one after a trailing comma, throws
            // NumberFormatException here; callers catch it and show the "Pattern invalid" toast.
            val tokenVal = token.toDouble()
            // Rounding with zero places uses a multiplier of 1, so a product such as 1.23 * 1e3
            // becomes 1230 before toLong.
            val millisVal = roundDecimals(tokenVal * 1e3, 0)
            result += "," + millisVal.toLong()
        }
        return result
    }

    /**
     * Converts a pattern represented by comma separated milliseconds to a pattern represented by
     * comma separated seconds.
     * @param millisPattern input milliseconds
     * @return pattern in seconds
     */
    private fun toSecondsPattern(millisPattern: String?): String {
        // A null or empty input yields an empty string.
        if (TextUtils.isEmpty(millisPattern)) return ""
        // The leading 0 is the start delay that toMillisPattern puts back.
        val values = millisPattern!!.split(",").drop(1)
        var result = ""
        for (value in values) {
            var leftIndex = 0
            var rightIndex = value.length - 1
            var tokenStart = false
            while (leftIndex <= rightIndex) {
                val ch = value[if (!tokenStart) leftIndex else rightIndex]
                val done = (ch <= ' ')
                if (tokenStart) {
                    if (!done) {
                        break
                    }
                    rightIndex--
                } else {
                    if (!done) {
                        tokenStart = true
                        continue
                    }
                    leftIndex++
                }
            }
            // Return the substring from index1 to index2 (index2 not included)
            val token = value.subSequence(leftIndex, rightIndex + 1).toString()
            // Same trimming and parsing as toMillisPattern, here dividing by 1000 and rounding to
            // two places.
            val tokenVal = token.toDouble()
            val secondsVal: Double = roundDecimals(tokenVal / 1e3, 2)
            // Double.toString keeps at least one decimal, so "0,500,1000" displays as "0.5, 1.0".
            result += (if (result.isEmpty()) "" else ", ") + java.lang.Double.toString(secondsVal)
        }
        return result
    }

    // Storage state
    private var fileName: String? = null

    /**
     * A modal alert dialog member for the class for use when the Activity is closing.  A
     * reference must be kept so that window leaks can be avoided.
     */
    private var dialog: Dialog? = null
    private var recordButton: ImageView? = null
    private var playButton: ImageView? = null
    private var patternEditText: AppCompatEditText? = null
    /**
     * Row id from the extra_id1 intent extra; when null or empty, storeVibration inserts instead
     * of updating.
     */
    private var vibrationId: String? = null
    /**
     * Set on ACTION_DOWN and read on ACTION_UP in onRecordTouch to time one press.
     */
    private var pressStartTime: Long = 0
    private var pressEndTime: Long = 0

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activity_record_vibration)
        val intent = getIntent()
        val extras = intent.getExtras()
        val recordingName: String?
        val pattern: String?
        if (extras != null) {
            recordingName = extras.getString("extra_name")
            pattern = extras.getString("extra_pattern")
            vibrationId = extras.getString("extra_id1")
        } else {
            recordingName = ""
            pattern = ""
        }
        val recordingNameEditText =
            findViewById<View>(ViewIds.edt_recording_name) as EditText
        recordingNameEditText.setText(recordingName)
        recordButton = findViewById<View?>(ViewIds.img_record) as ImageView?


        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        val actionBar = getSupportActionBar()
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        actionBar.setTitle(StringIds.record)
        if (savedInstanceState != null) {
            restoreState(savedInstanceState)
        }
        // recordButton and playButton are looked up as nullable, so a layout without them skips
        // their listeners and the icon updates use safe calls.
        if (recordButton != null) recordButton!!.setOnTouchListener(View.OnTouchListener { view, ev -> onRecordTouch(view, ev) })
        playButton = findViewById<View?>(ViewIds.img_play) as ImageView?
        if (playButton != null) playButton!!.setOnClickListener(View.OnClickListener { view -> onPlayClick(view) })
        val resetButton =
            findViewById<View>(ViewIds.btn_reset) as Button
        resetButton.setOnClickListener { view -> onResetClick(view) }
        patternEditText =
            findViewById<View?>(ViewIds.edt_vibration_pattern) as AppCompatEditText?
        if (patternEditText != null) {
            // The intent pattern is in milliseconds and is shown as seconds. Because the text
            // watcher is added afterwards, this initial text does not update the play and record
            // icons.
            patternEditText!!.setText(toSecondsPattern(pattern))
        }
        if (patternEditText != null) {
            patternEditText!!.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
                    // Do nothing
                }

                // On every edit the play icon shows as disabled when the field is empty, and the
                // record icon follows the number of comma-separated entries.
                override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                    if (patternEditText!!.text!!.length == 0) {
                        playButton?.setImageResource(DrawableIds.play_disabled)
                    } else {
                        playButton?.setImageResource(DrawableIds.play)
                    }
                    updateRecordButton(patternEditText!!.text.toString())
                }

                override fun afterTextChanged(editable: Editable) {
                    // Do nothing
                }
            })
        }
    }

    /**
     * Chooses the record icon from the parity of the comma-split count: "0.5, 1.23" has 2 entries
     * and shows record_vibrate, while "0.5" or an empty field gives 1 entry and shows
     * record_vibrate_pause.
     */
    private fun updateRecordButton(pattern: String) {
        val clicks = pattern.split(",").toTypedArray()
        val size = clicks.size
        if ((size and 1) == 0) {
            recordButton?.setImageResource(DrawableIds.record_vibrate)
        } else {
            recordButton?.setImageResource(DrawableIds.record_vibrate_pause)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(MenuIds.activity_record, menu)
        return true
    }

    public override fun onDestroy() {
        dismissDialogs()
        super.onDestroy()
    }

    /**
     * Up closes without saving; menu_save runs the validation and storage in saveVibration.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.getItemId() == android.R.id.home) {
            closeActivity()
            return true
        }
        if (item.getItemId() == ViewIds.menu_save) {
            saveVibration()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        return true
    }

    /**
     * Dismissing the dialog before saving state keeps it from leaking its window when the activity
     * is recreated.
     */
    public override fun onSaveInstanceState(outState: Bundle) {
        dismissDialogs()
        saveState(outState)
        super.onSaveInstanceState(outState)
    }

    /**
     * Dismiss failures are printed and ignored; the reference is left set, so a later call
     * dismisses the same dialog again.
     */
    private fun dismissDialogs() {
        if (dialog != null) {
            try {
                dialog!!.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    companion object {
        /** A key for saving the file name.  */
        private const val KEY_FILE_NAME: String = "mFileName"
        /**
         * Tag for the Logger warnings written by storeVibration.
         */
        private val TAG = RecordVibrationActivity::class.java.getName()

        /**
         * Rounds the given double value to the given number of decimal places.
         *
         * @param doubleValue
         * @param places
         * @return value
         */
        private fun roundDecimals(doubleValue: Double, places: Int): Double {
            // Multiplies, rounds half up to a Long, and divides back: with places 2, mult is 100,
            // so 1.234 gives 123.4, rounds to 123, and returns 1.23.
            val mult: Int = 10.0.pow(places).toInt()
            return Math.round(doubleValue * mult).toDouble() / mult
        }
    }
}
