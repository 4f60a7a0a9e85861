/*
 * Shows a dialog that edits an integer level, prefilled from the "level" argument, with the title
 * and hint taken from arguments or from string resources. If the arguments contain the key
 * "percent", input is limited to three characters and values from 1 to 100. OK checks the text
 * with isValidLevel; a valid value goes to the listener and the dialog closes, while an invalid
 * one shows a toast and keeps the dialog open. Cancel calls the listener, or dismisses the dialog
 * when there is none.
 */
package app.dialog

import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import app.backup.LayoutIds
import app.backup.ResourceIds
import app.backup.StringIds
import app.main.BaseDialogFragment
import app.util.ToastHelper

class BatteryLevelDialog : BaseDialogFragment() {
    // ui

    private var levelInput: EditText? = null


    private var listener: LevelListener? = null

    /**
     * This is only the starting value; edits are read back from levelInput, not stored here.
     */
    private var level: Int = 0

    /**
     * The default does not matter, because onCreateView always sets this field.
     */
    private var percentMode: Boolean = true

    // events

    interface LevelListener {
        fun onLevelSet(dialog: DialogFragment?, level: Int)

        fun onCancelled(dialog: DialogFragment?)
    }

    fun setListener(listener: LevelListener?) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.setStyle(STYLE_NORMAL, 0)

        // get arguments
        val args = this.arguments
        // args!! throws when no arguments were given; a missing "level" key reads as 0.
        level = args!!.getInt("level")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(LayoutIds.dialog_level, container, false)
        val args = this.arguments
        val title = args!!.getString("title")
        if (!TextUtils.isEmpty(title)) {
            val dialog = dialog!!
            dialog.setTitle(title)

        } else {
            val dialog = dialog!!
            dialog.setTitle(StringIds.battery_level_title)
        }
        levelInput = v.findViewById(ResourceIds.edt_level)
        // The phone keypad is used as a raw input type and still allows characters such as + or *,
        // which isValidLevel rejects.
        levelInput?.setRawInputType(InputType.TYPE_CLASS_PHONE)

        val hint = args.getString("hint")
        if (!TextUtils.isEmpty(hint)) {
            levelInput?.hint = hint
        } else {
            levelInput?.setHint(StringIds.battery_level_hint)
        }
        val levelStr = String.format(getString(StringIds.x), level)
        levelInput?.setText(levelStr)

        // Only the key's presence counts; its value is ignored.
        if (args.containsKey("percent")) {
            percentMode = true
            levelInput?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(3))//"100" max
        } else {
            // Without "percent", any value that parses is accepted, including 0 and negative
            // numbers.
            percentMode = false
        }

        var okButton = v.findViewById<Button>(ResourceIds.btn_ok)
        okButton.setOnClickListener{view->onOkClicked(view)}

        var cancelButton = v.findViewById<Button>(ResourceIds.btn_cancel)
        cancelButton.setOnClickListener{view->onCancelClicked(view)}
        return v
    }

    private fun dismissDialog() {
        try {
            val dialog = dialog!!
            dialog.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun onOkClicked(view: View?) {
        // With no listener, OK does nothing and the dialog stays open.
        if (listener != null) {
            val levelStr = levelInput?.text.toString()

            if (isValidLevel(levelStr)) {
                // This cannot throw, because isValidLevel has just parsed the same string.
                val value = Integer.parseInt(levelStr)

                listener!!.onLevelSet(this, value)

                // The listener is notified before the dismiss, and an exception from the dismiss
                // is only printed.
                dismissDialog()
            }
        }
    }

    private fun onCancelClicked(view: View?) {
        if (listener == null) {
            Log.w(TAG, "no listener")

            try {
                dismiss()
            } catch (exception: Exception) {
                exception.printStackTrace()
            }

            return
        }

        listener!!.onCancelled(this)
    }

    private fun isValidLevel(levelStr: String): Boolean {
        if (TextUtils.isEmpty(levelStr)) {
            ToastHelper.show(
                    activity,
                    requireActivity().getString(StringIds.battery_level_incorrect),
                    Toast.LENGTH_LONG
            )
            return false
        }

        // the phone keypad also allows characters that are not digits
        val level: Int
        try {
            // Text such as "12*" fails here, and so does a number outside the Int range, such as
            // "99999999999".
            level = Integer.parseInt(levelStr)
        } catch (e: NumberFormatException) {
            ToastHelper.show(
                    activity,
                    requireActivity().getString(StringIds.battery_level_incorrect),
                    Toast.LENGTH_LONG
            )
            return false
        }
        // In percent mode, "0" and "101" are rejected and "100" is accepted; "-5" fits the
        // three-character filter but fails this check.
        if (percentMode && (level < 1 || level > 100)) {
            ToastHelper.show(
                    activity,
                    requireActivity().getString(StringIds.battery_level_incorrect),
                    Toast.LENGTH_LONG
            )
            return false
        }

        Log.i(TAG, "valid")

        return true
    }

    companion object {

        // constants

        private val TAG = BatteryLevelDialog::class.java.name

        // creation

        fun newInstance(listener: LevelListener?): BatteryLevelDialog {
            // create dialog
            val dialog = BatteryLevelDialog()
            // The listener lives only in this field, so a recreated dialog has none, and OK then
            // does nothing.
            dialog.setListener(listener)
            return dialog
        }
    }
}
