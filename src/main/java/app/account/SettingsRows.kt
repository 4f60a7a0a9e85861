package app.account

import android.app.Activity
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.ListFragment
import app.adapter.ConcatAdapter
import app.backup.LayoutIds
import app.backup.ResourceIds
import app.backup.StringIds
import app.backup.ViewFactory
import app.prefs.PreferenceHelper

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
class TrackedDialog(private val fragment: Fragment, private val logTag: String) {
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

    /** Dialogs restored after recreation under [tags] become the tracked one and get their listeners back. */
    fun restore(tags: Array<String>, relisten: (String, DialogFragment) -> Unit) {
        val fm = fragment.requireActivity().supportFragmentManager
        for (tag in tags) {
            val dialog = fm.findFragmentByTag(tag) as DialogFragment? ?: continue
            current = dialog
            relisten(tag, dialog)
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

/**
 * A settings list that stores each change in the preferences at once (the notification and
 * accessory settings): its rows, the one dialog it tracks, the preference the open command dialog
 * sets, and Up closing the screen.
 */
abstract class PreferenceListFragment : ListFragment() {
    protected val adapter = ConcatAdapter()
    protected var preferences: SharedPreferences? = null
    protected val dialogs = TrackedDialog(this, javaClass.name)
    private var built = false

    /** Preference the open command dialog sets. */
    protected var commandKey: String? = null

    /** Preference keys of the command rows (command_1..3, in order) and their readers' defaults. */
    protected abstract val commands: Map<String, Int>

    /** The label string of a command on its row. */
    protected abstract fun commandLabel(command: Int): Int

    protected abstract fun buildUi()

    /** Dialogs restored after recreation get this instance's listeners back ([TrackedDialog.restore]). */
    protected abstract fun restoreDialogCallbacks()

    protected fun addCheckboxRow(id: Int, title: Int, hint: Int, key: String, default: Boolean) =
        SettingsRows.addCheckboxRow(requireActivity(), adapter, id, title, hint, preferences!!.getBoolean(key, default))

    protected fun addValueRow(id: Int, title: Int, value: String, hint: Int) =
        SettingsRows.addValueRow(requireActivity(), adapter, id, title, value, hint)

    protected fun showValue(id: Int, value: String) = SettingsRows.showValue(adapter, id, value)

    protected fun addCommandRows() = commands.entries.forEachIndexed { i, (key, default) ->
        addValueRow(COMMAND_ROWS[i], COMMAND_TITLES[i], getString(commandLabel(preferences!!.getInt(key, default))), -1)
    }

    /** The command dialog closed: the chosen command (null when cancelled) is stored under [commandKey]. */
    protected fun onCommandChosen(dialog: DialogFragment?, command: Int?) {
        val key = commandKey
        if (key != null && command != null) {
            preferences!!.edit().putInt(key, command).apply()
            showValue(COMMAND_ROWS[commands.keys.indexOf(key)], getString(commandLabel(command)))
        }
        commandKey = null
        closeDialog(dialog)
    }

    /** Flips the row's checkbox and stores it under key. */
    protected fun toggle(row: View, key: String) {
        preferences!!.edit().putBoolean(key, SettingsRows.toggle(row)).apply()
    }

    /** Only one dialog is tracked at a time; an open one is closed before the next is shown. */
    protected fun showDialog(dialog: DialogFragment, tag: String) = dialogs.show(dialog, tag)

    protected fun closeDialog(dialog: DialogFragment?) = dialogs.close(dialog)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferences = PreferenceHelper.getPreferences(activity)
        commandKey = savedInstanceState?.getString("commandKey")
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(LayoutIds.list, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        listView.setSelector(android.R.color.transparent)
        if (built) {
            Log.e(javaClass.name, "build(): Cannot build UI twice")
        } else {
            buildUi()
            built = true
        }
        listAdapter = adapter
        restoreDialogCallbacks()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("commandKey", commandKey)
        super.onSaveInstanceState(outState)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            requireActivity().finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private companion object {
        val COMMAND_ROWS = intArrayOf(ResourceIds.command_1, ResourceIds.command_2, ResourceIds.command_3)
        val COMMAND_TITLES = intArrayOf(StringIds.command_1, StringIds.command_2, StringIds.command_3)
    }
}
