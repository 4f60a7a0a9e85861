package app.account

import android.app.Activity
import android.util.Log
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import app.adapter.ConcatAdapter
import app.backup.ResourceIds
import app.backup.ViewFactory

/** The clickable rows of the alert editor and the notification and accessory settings screens. */
internal object SettingsRows {
    fun addCheckboxRow(activity: Activity, adapter: ConcatAdapter, id: Int, title: Int, hint: Int, checked: Boolean) {
        val row = ViewFactory.Rows.checkboxRow(activity, title, hint)
        row.id = id
        row.findViewById<CompoundButton>(ResourceIds.chk).isChecked = checked
        adapter.addRow(row, true)
    }

    fun addValueRow(activity: Activity, adapter: ConcatAdapter, id: Int, title: Int, value: String, hint: Int) {
        val row = ViewFactory.Rows.valueRow(activity, title, value, hint)
        row.id = id
        adapter.addRow(row, true)
    }

    /** Sets the preview line of a value row. */
    fun showValue(adapter: ConcatAdapter, id: Int, value: String?) {
        adapter.findRow(id)?.findViewById<TextView>(ResourceIds.txt_preview)?.text = value
    }

    /** Flips the row's checkbox; returns its new state. */
    fun toggle(row: View): Boolean {
        val chk = row.findViewById<CompoundButton>(ResourceIds.chk)
        chk.isChecked = !chk.isChecked
        return chk.isChecked
    }
}

/** The one dialog a settings screen tracks at a time; errors are logged under [logTag]. */
internal class TrackedDialog(private val fragment: Fragment, private val logTag: String) {
    var current: DialogFragment? = null

    /** An open dialog is closed before the next is shown. */
    fun show(dialog: DialogFragment, tag: String) {
        close(current)
        current = dialog
        try {
            dialog.show(fragment.requireActivity().supportFragmentManager.beginTransaction(), tag)
        } catch (e: Exception) {
            Log.e(logTag, e.toString())
        }
    }

    fun close(dialog: DialogFragment?) {
        try {
            dialog?.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        current = null
    }
}
