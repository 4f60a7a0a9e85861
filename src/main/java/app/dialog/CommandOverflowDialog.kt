/*
 * A dialog fragment that lets the user pick which commands appear in an overflow menu, using one
 * toggle per command id. onCreateView reads the JSON array of ids from the popup_overflow_commands
 * preference and checks the matching toggles, then onSaveClicked rebuilds an array from the toggle
 * states and hands it to the OverflowListener as a string. The dialog never writes the preference
 * itself; storing the result and dismissing are up to the listener. rootView links the two steps,
 * so saving only works after onCreateView has run.
 */
package app.dialog

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ToggleButton
import androidx.fragment.app.DialogFragment
import app.backup.LayoutIds
import app.backup.ResourceIds
import app.backup.StringIds
import app.commands.CommandTextMapper
import app.main.BaseDialogFragment
import app.prefs.PreferenceHelper
import org.json.JSONArray
import org.json.JSONException

class CommandOverflowDialog : BaseDialogFragment() {
    private var listener: OverflowListener? = null
    /**
     * Set in onCreateView and read again when saving, so the toggles in this view are the only
     * record of the selection.
     */
    private var rootView: View? = null

    interface OverflowListener {
        fun onSaved(dialog: DialogFragment, commands: String)

        fun onCancelled(dialog: DialogFragment)
    }

    fun setListener(listener: OverflowListener?) {
        this.listener = listener
    }

    /**
     * Matches by string form, so an id stored as a number or as text both count: for index 9 the
     * needle is "9", which equals getString of either 9 or "9". An element that throws is printed
     * and skipped, and an empty array gives false.
     */
    private fun containsCommand(
        array: JSONArray,
        index: Int,
    ): Boolean {
        val needle = index.toString()

        for (i in 0 until array.length()) {
            try {
                if (needle == array.getString(i)) {
                    return true
                }
            } catch (error: JSONException) {
                error.printStackTrace()
            }
        }

        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, 0)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view = inflater.inflate(LayoutIds.dialog_command_overflow, container, false)
        rootView = view
        val preferences = PreferenceHelper.get(activity)

        // If the preference is unset, the defaults from CommandTextMapper are used as the starting
        // selection.
        val overflowCommandsString = preferences.getString("popup_overflow_commands", CommandTextMapper.CommandDefaults.defaultOverflowCommands())
        val overflowCommands: JSONArray
        try {
            overflowCommands = JSONArray(overflowCommandsString)
        } catch (error: JSONException) {
            error.printStackTrace()
            // A preference that is not a valid JSON array closes the dialog and returns no view,
            // so nothing is shown.
            dismiss()
            return null
        }

        val dialog = dialog!!
        dialog.setTitle(StringIds.command_overflow)

        // The preference holds the ids of the commands shown in the overflow menu
        if (containsCommand(overflowCommands, 0)) {
            // Only ids found in the array set a toggle here; stored ids that match none of the
            // nine toggles are ignored.
            rootView!!.findViewById<ToggleButton>(ResourceIds.chk_open).isChecked = true
        }
        if (containsCommand(overflowCommands, 9)) {
            rootView!!.findViewById<ToggleButton>(ResourceIds.chk_archive).isChecked = true
        }
        if (containsCommand(overflowCommands, 8)) {
            rootView!!.findViewById<ToggleButton>(ResourceIds.chk_quick_reply).isChecked = true
        }
        if (containsCommand(overflowCommands, 1)) {
            rootView!!.findViewById<ToggleButton>(ResourceIds.chk_delete).isChecked = true
        }
        if (containsCommand(overflowCommands, 2)) {
            rootView!!.findViewById<ToggleButton>(ResourceIds.chk_reply).isChecked = true
        }
        if (containsCommand(overflowCommands, 6)) {
            rootView!!.findViewById<ToggleButton>(ResourceIds.chk_delete_message).isChecked = true
        }
        if (containsCommand(overflowCommands, 3)) {
            rootView!!.findViewById<ToggleButton>(ResourceIds.chk_mark_as_read).isChecked = true
        }
        if (containsCommand(overflowCommands, 5)) {
            rootView!!.findViewById<ToggleButton>(ResourceIds.chk_mark_high_priority).isChecked = true
        }
        if (containsCommand(overflowCommands, 11)) {
            rootView!!.findViewById<ToggleButton>(ResourceIds.chk_disable).isChecked = true
        }

        view.findViewById<Button>(ResourceIds.btn_cancel).setOnClickListener { clicked ->
            onCancelClicked(clicked)
        }
        view.findViewById<Button>(ResourceIds.btn_save).setOnClickListener { clicked ->
            onSaveClicked(clicked)
        }

        return view
    }

    /**
     * Same pattern as save: without a listener the dialog closes itself and swallows any dismiss
     * error; with one, closing is left to onCancelled.
     */
    private fun onCancelClicked(view: View) {
        if (listener == null) {
            Log.w(CommandOverflowDialog::class.java.name, "no listener")
            try {
                dismiss()
            } catch (error: Exception) {
                error.printStackTrace()
            }
        } else {
            listener!!.onCancelled(this)
        }
    }

    private fun onSaveClicked(view: View) {
        if (listener == null) {
            Log.w(CommandOverflowDialog::class.java.name, "no listener")
            try {
                dismiss()
            } catch (error: Exception) {
                error.printStackTrace()
            }
        } else {
            // Built fresh from the nine toggles, so any stored id without a toggle is dropped, and
            // ids go in the fixed order 0, 9, 8, 2, 1, 6, 3, 5, 11 regardless of how they were
            // stored.
            val overflowCommands = JSONArray()
            if (rootView!!.findViewById<ToggleButton>(ResourceIds.chk_open).isChecked) {
                overflowCommands.put(0)
            }
            if (rootView!!.findViewById<ToggleButton>(ResourceIds.chk_archive).isChecked) {
                overflowCommands.put(9)
            }
            if (rootView!!.findViewById<ToggleButton>(ResourceIds.chk_quick_reply).isChecked) {
                overflowCommands.put(8)
            }
            if (rootView!!.findViewById<ToggleButton>(ResourceIds.chk_reply).isChecked) {
                overflowCommands.put(2)
            }
            if (rootView!!.findViewById<ToggleButton>(ResourceIds.chk_delete).isChecked) {
                overflowCommands.put(1)
            }
            if (rootView!!.findViewById<ToggleButton>(ResourceIds.chk_delete_message).isChecked) {
                overflowCommands.put(6)
            }
            if (rootView!!.findViewById<ToggleButton>(ResourceIds.chk_mark_as_read).isChecked) {
                overflowCommands.put(3)
            }
            if (rootView!!.findViewById<ToggleButton>(ResourceIds.chk_mark_high_priority).isChecked) {
                overflowCommands.put(5)
            }
            if (rootView!!.findViewById<ToggleButton>(ResourceIds.chk_disable).isChecked) {
                overflowCommands.put(11)
            }
            // The string is the array's JSON text, for example "[0,9]" when only open and archive
            // are checked, and "[]" when none are.
            listener!!.onSaved(this, overflowCommands.toString())
        }
    }

    companion object OverflowDialogFactory {
        fun create(listener: OverflowListener?): CommandOverflowDialog {
            val dialogFragment = CommandOverflowDialog()
            dialogFragment.listener = listener
            return dialogFragment
        }
    }
}
