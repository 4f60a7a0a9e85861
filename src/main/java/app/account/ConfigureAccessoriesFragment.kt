package app.account

import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.ListFragment
import app.adapter.ConcatAdapter
import app.alerts.AlertDatabase
import app.backup.LayoutIds
import app.backup.ResourceIds
import app.backup.StringIds2
import app.backup.ViewFactory
import app.commands.CommandTextMapper
import app.debug.Assertions
import app.dialog.AccessoryDialogFragment
import app.dialog.CommandDialog
import app.prefs.PreferenceHelper

/**
 * The accessory (smartwatch) configuration: the preferences the accessory senders read
 * (NotificationSender, ToqManager, SampleExtensionService, WearAppSendService): whether
 * notifications go to the accessory (show_accessory), its three commands (command1..3) and the
 * confirmation notification. With the argument show_current_accessory (from the old smartwatches
 * screen) it also offers the choice of accessory (current_accessory); opened from the settings
 * screen, which has already chosen Android Wear, it does not.
 */
class ConfigureAccessoriesFragment : ListFragment() {
    private val adapter = ConcatAdapter()
    private var preferences: SharedPreferences? = null
    private var showCurrentAccessory = false
    private var built = false
    private val dialogs = TrackedDialog(this, TAG)

    /** Preference the open command dialog sets. */
    private var commandKey: String? = null

    private val accessoryListener = AccessoryListener()
    private val commandListener = CommandListener()

    private fun addCheckboxRow(id: Int, title: Int, hint: Int, key: String, default: Boolean) =
        SettingsRows.addCheckboxRow(requireActivity(), adapter, id, title, hint, preferences!!.getBoolean(key, default))

    private fun addValueRow(id: Int, title: Int, value: String, hint: Int) =
        SettingsRows.addValueRow(requireActivity(), adapter, id, title, value, hint)

    private fun showValue(id: Int, value: String) = SettingsRows.showValue(adapter, id, value)

    /** The name of the current accessory, "" while none is chosen (-1). */
    private fun accessoryName(): String {
        val current = preferences!!.getInt("current_accessory", -1)
        return if (current == -1) "" else getString(AlertDatabase.Accessories.AccessoryNames.getNameRes(current))
    }

    /** The senders' default when a command is not stored. */
    private fun command(key: String): Int = preferences!!.getInt(key, COMMANDS.getValue(key).second)

    private fun buildUi() {
        if (built) {
            Log.e(TAG, "build(): Cannot build UI twice")
            return
        }
        val activity = requireActivity()
        adapter.addView(ViewFactory.ListRows.createHeader(activity, StringIds2.accessory_notifications))
        if (showCurrentAccessory) {
            addValueRow(ResourceIds.accessory, StringIds2.smartwatch_or_accessory, accessoryName(), StringIds2.hint_accessories)
        }
        addCheckboxRow(ResourceIds.configure_accessories, StringIds2.accessory_notifications, -1, "show_accessory", false)
        addCheckboxRow(
            ResourceIds.confirmation_notification, StringIds2.confirmation_notification,
            StringIds2.hint_confirmation_notification, "confirmation_notification", true
        )
        adapter.addView(ViewFactory.ListRows.createHeader(activity, StringIds2.watch_commands))
        for ((key, idAndDefault) in COMMANDS) {
            addValueRow(idAndDefault.first, COMMAND_TITLES.getValue(key), getString(CommandTextMapper.getTextResId(command(key))), -1)
        }
        adapter.addView(ViewFactory.ListRows.createSpacer(activity))
        built = true
    }

    override fun onListItemClick(l: ListView, view: View, position: Int, id: Long) {
        super.onListItemClick(l, view, position, id)
        when (view.id) {
            ResourceIds.accessory -> showDialog(AccessoryDialogFragment.newInstance(accessoryListener), TAG_ACCESSORY)
            ResourceIds.configure_accessories -> toggle(view, "show_accessory")
            ResourceIds.confirmation_notification -> toggle(view, "confirmation_notification")
            ResourceIds.command_1 -> showCommandDialog("command1")
            ResourceIds.command_2 -> showCommandDialog("command2")
            ResourceIds.command_3 -> showCommandDialog("command3")
            else -> Assertions.fail()
        }
    }

    /** Flips the row's checkbox and stores it under key. */
    private fun toggle(row: View, key: String) {
        preferences!!.edit().putBoolean(key, SettingsRows.toggle(row)).apply()
    }

    private fun showCommandDialog(key: String) {
        commandKey = key
        showDialog(CommandDialog.create(commandListener), TAG_COMMAND)
    }

    /** Only one dialog is tracked at a time; an open one is closed before the next is shown. */
    private fun showDialog(dialog: DialogFragment, tag: String) = dialogs.show(dialog, tag)

    private fun closeDialog(dialog: DialogFragment?) = dialogs.close(dialog)

    private inner class AccessoryListener : AccessoryDialogFragment.AccessoryListener {
        override fun onItemSelected(dialog: DialogFragment, which: Int) {
            preferences!!.edit().putInt("current_accessory", which).apply()
            showValue(ResourceIds.accessory, accessoryName())
            closeDialog(dialog)
        }

        override fun onCancel(dialog: DialogFragment) = closeDialog(dialog)
    }

    private inner class CommandListener : CommandDialog.CommandListener {
        override fun onCommandSelected(dialog: DialogFragment?, commandId: Int) {
            val key = commandKey
            if (key != null) {
                preferences!!.edit().putInt(key, commandId).apply()
                showValue(COMMANDS.getValue(key).first, getString(CommandTextMapper.getTextResId(commandId)))
            }
            commandKey = null
            closeDialog(dialog)
        }

        override fun onCancel(dialog: DialogFragment?) {
            commandKey = null
            closeDialog(dialog)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferences = PreferenceHelper.getPreferences(activity)
        showCurrentAccessory = arguments?.getBoolean("show_current_accessory", false) ?: false
        commandKey = savedInstanceState?.getString("commandKey")
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(LayoutIds.list, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (requireActivity() as AppCompatActivity).supportActionBar!!.setTitle(StringIds2.accessories)
        listView.setSelector(android.R.color.transparent)
        buildUi()
        listAdapter = adapter
        // Dialogs restored after recreation get this instance's listeners back.
        val fm = requireActivity().supportFragmentManager
        (fm.findFragmentByTag(TAG_ACCESSORY) as AccessoryDialogFragment?)?.let {
            it.setListener(accessoryListener)
            dialogs.current = it
        }
        (fm.findFragmentByTag(TAG_COMMAND) as CommandDialog?)?.let {
            it.setListener(commandListener)
            dialogs.current = it
        }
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

    companion object {
        private val TAG = ConfigureAccessoriesFragment::class.java.name
        private const val TAG_ACCESSORY = "accessory_tag"
        private const val TAG_COMMAND = "command_tag"

        /** Accessory command preferences: row id and the senders' default. */
        private val COMMANDS = linkedMapOf(
            "command1" to (ResourceIds.command_1 to 0),
            "command2" to (ResourceIds.command_2 to 9),
            "command3" to (ResourceIds.command_3 to 2)
        )
        private val COMMAND_TITLES = mapOf(
            "command1" to StringIds2.command_1,
            "command2" to StringIds2.command_2,
            "command3" to StringIds2.command_3
        )
    }
}
