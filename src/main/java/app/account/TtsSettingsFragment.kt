/*
 * Lets the user edit the text-to-speech settings of one alert row: three numeric values (speed,
 * pauses, pitch) chosen through picker dialogs, plus the text spoken before, around and after the
 * sender, subject and body. On first creation the values come from the fragment arguments. After
 * recreation only the id, the alert type and the three numbers come back from the saved bundle,
 * and onCreateView fills the text fields and checkboxes from the arguments again. Every text edit,
 * toggle or picker choice goes through saveToDatabase, which writes the whole row through the
 * content resolver. The preview menu item joins the texts and sends them to a mail service that is
 * bound in onResume and unbound in onPause, and the home button hands the text settings back to
 * the calling activity as result extras.
 */
package app.account

import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

import app.alerts.AlertDatabase
import app.backup.LayoutIds
import app.backup.ViewIds
import app.dialog.PauseLengthDialog
import app.dialog.PitchDialog
import app.dialog.SpeedDialog

import com.pelvofen.mailapplib.service.MailAppBinder
import com.pelvofen.mailapplib.service.mail.MailAppService

import app.util.ToastHelper
import app.debug.Assertions

/**
 * All view fields are assigned in onCreateView, so every method that dereferences them with !! may
 * only run after the view exists.
 */
class TtsSettingsFragment : Fragment() {

    /**
     * These row layouts are kept so the picker callbacks can rewrite each row's preview label
     * after a selection.
     */
    private var speedLayout: View? = null
    private var pausesLayout: View? = null
    private var pitchLayout: View? = null

    /**
     * Holds the three numeric values: onCreate, restoreState and the picker callbacks write them,
     * and sendPreview, buildValues and saveState read them.
     */
    private val settings = TtsSettings()

    /**
     * This is the _id of the row being edited; while it is null or empty, saveToDatabase writes
     * nothing.
     */
    private var mailId: String? = null
    /**
     * A value of 0 shows the body controls, 1 relabels the subject row, and any non-zero value
     * hides the three body rows.
     */
    private var alertType: Int = 0

    /**
     * The body-related views (readBodyCheck, bodyEdit, bodySummaryCheck) are assigned only when
     * alertType is 0 and otherwise stay null, which is why the body steps in sendPreview,
     * buildValues and setResultAndFinish check them for null.
     */
    private var beforeEdit: EditText? = null
    private var readSenderCheck: CompoundButton? = null
    private var senderEdit: EditText? = null
    private var readSubjectCheck: CompoundButton? = null
    private var subjectEdit: EditText? = null
    private var readBodyCheck: CompoundButton? = null
    private var bodyEdit: EditText? = null
    private var bodySummaryCheck: CompoundButton? = null
    private var afterEdit: EditText? = null

    /**
     * One watcher is shared by all five text fields, so a keystroke in any of them triggers a full
     * row update.
     */
    private val textWatcher = SettingsTextWatcher()
    /**
     * It is non-null only between onServiceConnected and a disconnect, so callers reach it through
     * ?.; it is also null until the asynchronous bind started in onResume completes.
     */
    private var mailService: MailAppBinder? = null

    /**
     * The same connection instance is passed to bindService in onResume and to unbindService in
     * onPause, so the two calls refer to one binding.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            mailService = MailAppBinder.Stub.asInterface(service)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            mailService = null
        }
    }

    /**
     * This holds the picker last shown, or the last one found by tag in restoreState; when several
     * are found there, it ends up holding the pitch dialog.
     */
    private var currentPicker: DialogFragment? = null

    /**
     * Each listener is created once per fragment instance; restoreState hands these same objects
     * to dialogs that the fragment manager recreated, so a choice made in a dialog that outlived
     * the old fragment reaches this instance.
     */
    private val speedListener = SpeedPickerCallback()
    private val pausesListener = PausesPickerCallback()
    private val pitchListener = PitchPickerCallback()

    /**
     * The preview starts with the before text and appends one section for each enabled part, each
     * section being the user's prefix followed by a sample string resource on the next line. For
     * example, before "New mail. " with the sender enabled and the prefix "From" gives "New mail.
     * From\n<sample sender>\n". trimIndent strips the raw string's leading newline and
     * indentation, and the body section is added only when its views exist.
     */
    private fun sendPreview() {
        try {
            var preview = beforeEdit!!.text.toString()

            if (readSenderCheck!!.isChecked) {
                preview += """
                    ${senderEdit!!.text}
                    ${getString(app.backup.StringIds.john_smith)}
                    
                    """.trimIndent()
            }

            if (readSubjectCheck!!.isChecked) {
                preview += """
                    ${subjectEdit!!.text}
                    ${getString(app.backup.StringIds.hello)}
                    
                    """.trimIndent()
            }

            var replyText = ""
            if (readBodyCheck != null) {
                if (bodyEdit != null) {
                    if (readBodyCheck!!.isChecked) {
                        replyText = """
                            ${bodyEdit!!.text}
                            ${getString(app.backup.StringIds.hi_john_full)}
                            
                            """.trimIndent()
                    }
                }
            }

            preview += replyText
            preview += afterEdit!!.text.toString()

            // Does nothing until the binder from onServiceConnected has arrived; only
            // RemoteException from the call is caught here.
            mailService?.playPreview(preview, settings.speed, settings.pauses, settings.pitch)
        } catch (ex: RemoteException) {
            ex.printStackTrace()
        }
    }

    /**
     * This is reached from the home button; setResultAndFinish stores the result on the activity
     * before it finishes, so the caller receives the extras.
     */
    private fun finishEditing() {
        setResultAndFinish()
        requireActivity().finish()
    }

    /**
     * This reads the camel-case keys written by saveState, not the argument keys that onCreate
     * reads. Each tag is paired with one dialog type by the show methods, which makes the casts
     * match, and each dialog found gets the matching listener attached again.
     */
    private fun restoreState(extras: Bundle) {
        mailId = extras.getString("mId")
        alertType = extras.getInt("mAlertType")

        settings.speed = extras.getInt("mSpeed")
        settings.pauses = extras.getInt("mPauses")
        settings.pitch = extras.getInt("mPitch")

        val fm = requireActivity().supportFragmentManager

        var frag = fm.findFragmentByTag("tag_speed")
        if (frag != null) {
            currentPicker = frag as DialogFragment
            val dialog = currentPicker as SpeedDialog
            dialog.setListener(speedListener)
        }

        frag = fm.findFragmentByTag("tag_pauses")
        if (frag != null) {
            currentPicker = frag as DialogFragment
            val dialog = currentPicker as PauseLengthDialog
            dialog.setListener(pausesListener)
        }

        frag = fm.findFragmentByTag("tag_pitch")
        if (frag != null) {
            currentPicker = frag as DialogFragment
            val dialog = currentPicker as PitchDialog
            dialog.setListener(pitchListener)
        }
    }

    /**
     * Checkboxes become 1 or 0, and body summary becomes 256 when checked and -1 otherwise. The
     * body columns are put only when their views exist, so for non-zero alert types the update
     * leaves those columns untouched.
     */
    private fun buildValues(): ContentValues {
        val values = ContentValues()
        val returnedIntent = Intent()
        val extras = Bundle()

        values.put("ttsSpeed", settings.speed)
        values.put("ttsPauses", settings.pauses)
        values.put("ttsPitch", settings.pitch)
        values.put("ttsBefore", beforeEdit!!.text.toString())
        values.put("ttsReadSender", if (readSenderCheck!!.isChecked) 1 else 0)
        values.put("ttsPreSender", senderEdit!!.text.toString())
        values.put("ttsReadSubject", if (readSubjectCheck!!.isChecked) 1 else 0)
        values.put("ttsPreSubjecct", subjectEdit!!.text.toString())
        if (readBodyCheck != null) {
            values.put("ttsReadBody", if (readBodyCheck!!.isChecked) 1 else 0)
        }
        if (bodyEdit != null) {
            values.put("ttsPreBody", bodyEdit!!.text.toString())
        }
        if (bodySummaryCheck != null) {
            values.put("ttsBodyN", if (bodySummaryCheck!!.isChecked) 256 else -1)
        }

        values.put("ttsAfter", afterEdit!!.text.toString())

        returnedIntent.putExtras(extras)

        return values
    }

    /**
     * A click on the row flips the checkbox by hand and saves at once; the checkbox state is what
     * buildValues later reads back.
     */
    private fun toggleReadSender(v: View) {
        var checked = if (readSenderCheck !== null) readSenderCheck!!.isChecked else null
        checked = !checked!!
        if (readSenderCheck != null) readSenderCheck!!.isChecked = checked
        saveToDatabase()
    }

    private fun toggleReadSubject(v: View) {
        var readSubject = if (readSubjectCheck !== null) readSubjectCheck!!.isChecked else null
        readSubject = !readSubject!!
        if (readSubjectCheck != null) readSubjectCheck!!.isChecked = readSubject
        saveToDatabase()
    }

    private fun toggleReadBody(v: View) {
        var readBody = if (readBodyCheck !== null) readBodyCheck!!.isChecked else null
        readBody = !readBody!!
        if (readBodyCheck != null) readBodyCheck!!.isChecked = readBody
        saveToDatabase()
    }

    /**
     * Besides flipping and saving, this shows a toast naming the new on or off state.
     */
    private fun toggleBodySummary(v: View) {
        var bodySummary = if (bodySummaryCheck !== null) bodySummaryCheck!!.isChecked else null
        bodySummary = !bodySummary!!
        if (bodySummaryCheck != null) bodySummaryCheck!!.isChecked = bodySummary

        if (bodySummary) {
            ToastHelper.show(activity, getString(app.backup.StringIds.body_summary_on), 1)
        } else {
            ToastHelper.show(activity, getString(app.backup.StringIds.body_summary_off), 1)
        }

        saveToDatabase()
    }

    /**
     * Each open method only delegates to its show method, and onRowClicked dispatches to them by
     * row id.
     */
    private fun openPausesPicker() {
        this.showPausesPicker()
    }

    private fun openPitchPicker() {
        this.showPitchPicker()
    }

    private fun openSpeedPicker() {
        this.showSpeedPicker()
    }

    /**
     * Only the id, the alert type and the three numbers are saved here; text and checkbox state
     * are set again in onCreateView from the arguments.
     */
    private fun saveState(outState: Bundle) {
        outState.putString("mId", mailId)
        outState.putInt("mAlertType", alertType)
        outState.putInt("mSpeed", settings.speed)
        outState.putInt("mPauses", settings.pauses)
        outState.putInt("mPitch", settings.pitch)
    }

    /**
     * The id is assigned to the row so onRowClicked can tell the three rows apart. The hint and
     * preview views are made visible here, and the preview text is the label for the current
     * value.
     */
    private fun bindRow(layout: View, id: Int, label: String, hint: String, preview: String) {
        layout.id = id
        layout.findViewById<TextView>(app.backup.ResourceIds.txt).text = label
        val txtHint = layout.findViewById<TextView>(app.backup.ResourceIds.txt_hint)
        txtHint.text = hint
        txtHint.visibility = TextView.VISIBLE
        val txtSummary = layout.findViewById<TextView>(app.backup.ResourceIds.txt_preview)
        txtSummary.text = preview
        txtSummary.visibility = TextView.VISIBLE
        layout.setOnClickListener { v -> onRowClicked(v) }
    }

    /**
     * Ids other than the three row ids reach Assertions.fail.
     */
    private fun onRowClicked(v: View) {
        val id = v.id

        if (id == app.backup.ResourceIds.speed) {
            openSpeedPicker()
        } else if (id == app.backup.ResourceIds.pauses) {
            openPausesPicker()
        } else if (id == app.backup.ResourceIds.pitch) {
            openPitchPicker()
        } else {
            Assertions.fail()
        }
    }

    /**
     * A new dialog is built on every click, and the tag is what restoreState looks for after
     * recreation. Any exception thrown by show is logged, and the picker then simply does not
     * appear.
     */
    private fun showPausesPicker() {
        val ft = requireActivity().supportFragmentManager.beginTransaction()
        val dialog = PauseLengthDialog.newInstance(pausesListener)
        currentPicker = dialog
        if (dialog != null) {
            try {
                dialog.show(ft, "tag_pauses")
            } catch (ex: Exception) {
                Log.e(TAG, ex.toString())
            }
        }
    }

    /**
     * This follows the same pattern as showPausesPicker, using the pitch dialog, its listener and
     * the tag tag_pitch.
     */
    private fun showPitchPicker() {
        val ft = requireActivity().supportFragmentManager.beginTransaction()
        val dialog = PitchDialog.newInstance(pitchListener)
        currentPicker = dialog
        if (dialog != null) {
            try {
                dialog.show(ft, "tag_pitch")
            } catch (ex: Exception) {
                Log.e(TAG, ex.toString())
            }
        }
    }

    /**
     * This follows the same pattern as showPausesPicker, using the speed dialog, its listener and
     * the tag tag_speed.
     */
    private fun showSpeedPicker() {
        val ft = requireActivity().supportFragmentManager.beginTransaction()
        val dialog = SpeedDialog.newInstance(speedListener)
        currentPicker = dialog
        if (dialog != null) {
            try {
                dialog.show(ft, "tag_speed")
            } catch (ex: Exception) {
                Log.e(TAG, ex.toString())
            }
        }
    }

    /**
     * The target URI depends on alertType; when it is null, nothing is written. The update matches
     * on _id, and any count other than exactly one, for example 0 when no row has this id, is
     * logged together with the values.
     */
    private fun saveToDatabase() {
        if (TextUtils.isEmpty(mailId)) {
            Log.i(TAG, "not saving yet")
            return
        }

        val values = buildValues()
        val uri = AlertDatabase.AlertTypeIcons.alertTypeUri(alertType)
        val cr = requireActivity().contentResolver
        if (uri != null && cr.update(uri, values, "_id=?", arrayOf(mailId)) != 1) {
            Log.i(TAG, "update error: $values")
        }
    }

    /**
     * The snake-case keys mirror the argument keys read in onCreateView, so the caller can pass
     * them back unchanged next time. The result code -1 equals Activity.RESULT_OK. Speed, pauses
     * and pitch are not part of the result and are stored only through saveToDatabase.
     */
    fun setResultAndFinish() {
        val returnedIntent = Intent()
        val extras = Bundle()

        extras.putString("tts_before", beforeEdit!!.text.toString())
        extras.putInt("tts_read_sender", if (readSenderCheck!!.isChecked) 1 else 0)
        extras.putString("tts_pre_sender", senderEdit!!.text.toString())
        extras.putInt("tts_read_subject", if (readSubjectCheck!!.isChecked) 1 else 0)
        extras.putString("tts_pre_subjecct", subjectEdit!!.text.toString())
        if (readBodyCheck != null) {
            extras.putInt("tts_read_body", if (readBodyCheck!!.isChecked) 1 else 0)
        }
        if (bodyEdit != null) {
            extras.putString("tts_pre_body", bodyEdit!!.text.toString())
        }
        if (bodySummaryCheck != null) {
            extras.putInt("tts_body_n", if (bodySummaryCheck!!.isChecked) 256 else -1)
        }
        extras.putString("tts_after", afterEdit!!.text.toString())

        returnedIntent.putExtras(extras)

        requireActivity().setResult(-1, returnedIntent)
        requireActivity().finish()
    }

    /**
     * Saved state takes precedence over the arguments. With no arguments, the id stays null and
     * nothing is saved; missing numeric keys default to 0. This runs before onCreateView, so the
     * row labels built there see the loaded numbers.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ToastHelper.show(activity, "onCreate", 0)
        setHasOptionsMenu(true)

        if (savedInstanceState == null) {
            val extras = arguments
            if (extras != null) {
                mailId = extras.getString("id")
                alertType = extras.getInt("alert_type", 0)
                settings.speed = extras.getInt("tts_speed", 0)
                settings.pauses = extras.getInt("tts_pauses", 0)
                settings.pitch = extras.getInt("tts_pitch", 0)
            }
        } else {
            restoreState(savedInstanceState)
        }
    }

    /**
     * The items of this menu are handled in onOptionsItemSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(ViewIds.fragment_tts, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * This requires non-null arguments because of extras!!. Each text field gets its value from
     * setText before the shared watcher is added, so filling the form does not trigger database
     * writes.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        var v: View?
        ToastHelper.show(activity, "onCreateView", 0)
        Log.i(TAG, "onCreateView()")
        val extras = arguments
        v = inflater.inflate(LayoutIds.fragment_tts, null)

        speedLayout = v!!.findViewById(app.backup.ResourceIds.lyt_speed)
        bindRow(
            speedLayout!!,
            app.backup.ResourceIds.speed,
            getString(app.backup.StringIds.tts_speed),
            getString(app.backup.StringIds.hint_tts_speed),
            getString(AlertDatabase.DefaultAlerts.AlertSpeedLabels.labelRes(settings.speed))
        )

        pausesLayout = v.findViewById(app.backup.ResourceIds.lyt_pauses)
        bindRow(
            pausesLayout!!,
            app.backup.ResourceIds.pauses,
            getString(app.backup.StringIds.tts_pauses),
            getString(app.backup.StringIds.hint_tts_pauses),
            getString(AlertDatabase.DefaultAlerts.AlertPriorityLabels.labelRes(settings.pauses))
        )

        pitchLayout = v.findViewById(app.backup.ResourceIds.lyt_pitch)
        bindRow(
            pitchLayout!!,
            app.backup.ResourceIds.pitch,
            getString(app.backup.StringIds.tts_pitch),
            getString(app.backup.StringIds.hint_tts_pitch),
            getString(AlertDatabase.DefaultAlerts.AlertVolumeLabels.labelRes(settings.pitch))
        )

        val before = extras!!.getString("tts_before")
        beforeEdit = v.findViewById(app.backup.ResourceIds.edt_before)
        if (beforeEdit != null) {
            beforeEdit!!.setText(before)
        }
        if (beforeEdit != null) {
            beforeEdit!!.addTextChangedListener(textWatcher)
        }

        // getInt returns 0 for a missing key, so an absent flag shows as unchecked; only the value
        // 1 checks the box.
        val readSenderHint = extras.getInt("tts_read_sender")
        val readSenderLayout = v.findViewById<View>(app.backup.ResourceIds.lyt_read_sender)
        readSenderCheck = v.findViewById(app.backup.ResourceIds.chk_read_sender)
        if (readSenderCheck != null) {
            readSenderCheck!!.isChecked = readSenderHint == 1
        }
        readSenderLayout.setOnClickListener { v -> toggleReadSender(v) }

        val preSender = extras.getString("tts_pre_sender")
        senderEdit = v.findViewById(app.backup.ResourceIds.edt_from)
        if (senderEdit != null) {
            senderEdit!!.setText(preSender)
        }
        if (senderEdit != null) {
            senderEdit!!.addTextChangedListener(textWatcher)
        }

        // For alert type 1, the subject row shows a different label.
        val txtReadSubject = v.findViewById<TextView>(app.backup.ResourceIds.txt_read_subject)
        if (alertType == 1) {
            txtReadSubject.text = getString(app.backup.StringIds.read_text)
        }

        val readSubject = extras.getInt("tts_read_subject")
        val readSubjectLayout = v.findViewById<View>(app.backup.ResourceIds.lyt_read_subject)
        readSubjectCheck = v.findViewById(app.backup.ResourceIds.chk_read_subject)
        if (readSubjectCheck != null) {
            readSubjectCheck!!.isChecked = readSubject == 1
        }
        readSubjectLayout.setOnClickListener { v -> toggleReadSubject(v) }

        val preSubject = extras.getString("tts_pre_subjecct")
        subjectEdit = v.findViewById(app.backup.ResourceIds.edt_subject)
        if (subjectEdit != null) {
            subjectEdit!!.setText(preSubject)
        }
        if (subjectEdit != null) {
            subjectEdit!!.addTextChangedListener(textWatcher)
        }

        // Only alert type 0 assigns the body views and their click handlers; any other type hides
        // the body rows and leaves those fields null.
        val readBodyLayout = v.findViewById<View>(app.backup.ResourceIds.lyt_read_body)
        if (alertType == 0) {
            val readBody = extras.getInt("tts_read_body")
            readBodyCheck = v.findViewById(app.backup.ResourceIds.chk_read_body)
            if (readBodyCheck != null) {
                readBodyCheck!!.isChecked = readBody == 1
            }
            readBodyLayout.setOnClickListener { v -> toggleReadBody(v) }

            val bodySummaryLayout = v.findViewById<View>(app.backup.ResourceIds.lyt_body_summary)
            bodySummaryCheck = v.findViewById(app.backup.ResourceIds.chk_body_summary)

            val preBody = extras.getString("tts_pre_body")
            bodyEdit = v.findViewById(app.backup.ResourceIds.edt_body)
            if (bodyEdit != null) {
                bodyEdit!!.setText(preBody)
            }
            if (bodyEdit != null) {
                bodyEdit!!.addTextChangedListener(textWatcher)
            }

            // The checkbox is checked unless the value is exactly -1; a missing key reads as 0,
            // which shows as checked, and the next save then writes 256.
            val includeBody = extras.getInt("tts_body_n")
            if (bodySummaryCheck != null) {
                bodySummaryCheck!!.isChecked = includeBody != -1
            }
            bodySummaryLayout.setOnClickListener { v -> toggleBodySummary(v) }
        } else {
            readBodyLayout.visibility = View.GONE
            v.findViewById<View>(app.backup.ResourceIds.lyt_body).visibility = View.GONE
            v.findViewById<View>(app.backup.ResourceIds.lyt_body_summary).visibility = View.GONE
        }

        val after = extras.getString("tts_after")
        afterEdit = v.findViewById(app.backup.ResourceIds.edt_after)
        if (afterEdit != null) {
            afterEdit!!.setText(after)
        }
        if (afterEdit != null) {
            afterEdit!!.addTextChangedListener(textWatcher)
        }

        return v
    }

    /**
     * Home saves the result and closes; the preview item speaks the current text. Other items go
     * to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val i = item.itemId
        if (i == android.R.id.home) {
            finishEditing()
            return true
        } else if (i == app.backup.ResourceIds.menu_preview) {
            sendPreview()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Playback is stopped once the binder has arrived, and the service is unbound on every pause;
     * onResume binds again each time, so bind and unbind stay paired across pause and resume.
     */
    override fun onPause() {
        super.onPause()
        try {
            mailService?.let {
                if (it.isPlaying()) {
                    it.stopPlayer()
                }
            }
        } catch (ex: Exception) {
            Log.e(TAG, ex.toString())
        }
        try {
            requireActivity().unbindService(serviceConnection)
        } catch (ex: Exception) {
            Log.e(TAG, ex.toString())
        }
    }

    /**
     * The binding completes asynchronously through serviceConnection; until then, preview and stop
     * requests find mailService null and do nothing. A false result from bindService and any
     * exception are both logged.
     */
    override fun onResume() {
        super.onResume()
        try {
            val svcIntent = Intent(activity, MailAppService::class.java)

            val canBindSvc = requireActivity().bindService(svcIntent, serviceConnection, Context.BIND_AUTO_CREATE)
            if (!canBindSvc) {
                Log.e(TAG, "Cannot bind to service")
            }
        } catch (ex: Exception) {
            Log.e(TAG, "Cannot bind to service")
        }
    }

    /**
     * The fragment's own fields are added after the superclass has written its state.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveState(outState)
    }

    /**
     * This is a plain holder for the three numeric settings; it reads no state of the outer
     * fragment.
     */
    inner class TtsSettings {
        var speed: Int = 0
        var pauses: Int = 0
        var pitch: Int = 0
    }

    /**
     * afterTextChanged fires for every edit in any of the five fields, and each call rewrites the
     * whole row.
     */
    private inner class SettingsTextWatcher : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            saveToDatabase()
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            // ignore
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // ignore
        }
    }

    /**
     * A selection stores the value, saves, refreshes the row label with the same mapping that
     * onCreateView uses, and dismisses the dialog; cancelling only dismisses it and leaves the
     * value unchanged.
     */
    private inner class SpeedPickerCallback : SpeedDialog.Listener {
        override fun onSpeedSelected(dialog: DialogFragment?, speed: Int) {
            settings.speed = speed
            saveToDatabase()
            speedLayout!!.findViewById<TextView>(app.backup.ResourceIds.txt_preview)
                .setText(AlertDatabase.DefaultAlerts.AlertSpeedLabels.labelRes(settings.speed))
            dialog?.dismiss()
        }

        override fun onCancelled(dialog: DialogFragment?) {
            dialog?.dismiss()
        }
    }

    /**
     * The value arrives as priority and is stored as pauses; its row label comes from
     * AlertPriorityLabels, as in onCreateView.
     */
    private inner class PausesPickerCallback : PauseLengthDialog.Listener {
        override fun onOptionSelected(dialog: DialogFragment?, priority: Int) {
            settings.pauses = priority
            saveToDatabase()
            pausesLayout!!.findViewById<TextView>(app.backup.ResourceIds.txt_preview)
                .setText(AlertDatabase.DefaultAlerts.AlertPriorityLabels.labelRes(settings.pauses))
            dialog?.dismiss()
        }

        override fun onCancelled(dialog: DialogFragment?) {
            dialog?.dismiss()
        }
    }

    /**
     * The pitch label comes from AlertVolumeLabels, matching the mapping used when the row is
     * first bound.
     */
    private inner class PitchPickerCallback : PitchDialog.Listener {
        override fun onPitchSelected(dialog: DialogFragment?, pitch: Int) {
            settings.pitch = pitch
            saveToDatabase()
            pitchLayout!!.findViewById<TextView>(app.backup.ResourceIds.txt_preview)
                .setText(AlertDatabase.DefaultAlerts.AlertVolumeLabels.labelRes(settings.pitch))
            dialog?.dismiss()
        }

        override fun onCancelled(dialog: DialogFragment?) {
            dialog?.dismiss()
        }
    }

    companion object {

        /**
         * The log tag is the fully qualified class name.
         */
        private val TAG = TtsSettingsFragment::class.java.name
    }
}
