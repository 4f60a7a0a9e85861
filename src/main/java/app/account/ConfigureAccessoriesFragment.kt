/*
 * Builds a preference list for accessory notifications and accessory commands on top of
 * PreferenceListFragment. That base class loads the preferences, calls buildUi once, then
 * restoreDialogCallbacks. Clicks are dispatched by row id. Checkbox rows flip and store their key
 * at once. The accessory and command rows open a tracked dialog whose listener writes the choice
 * and refreshes the row's preview. Between the click and the callback, a command dialog's target
 * preference is held in commandKey, which the base class saves across recreation.
 */
package app.account

import android.os.Bundle
import android.view.View
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import app.alerts.AlertDatabase
import app.backup.ResourceIds
import app.backup.StringIds
import app.backup.ViewFactory
import app.commands.CommandTextMapper
import app.debug.Assertions
import app.dialog.AccessoryDialogFragment
import app.dialog.CommandDialog

/**
 * The accessory (smartwatch) configuration: the preferences the accessory senders read
 * (NotificationSender, ToqManager, SampleExtensionService, WearAppSendService): whether
 * notifications go to the accessory (show_accessory), its three commands (command1..3) and the
 * confirmation notification. With the argument show_current_accessory (from the old smartwatches
 * screen) it also offers the choice of accessory (current_accessory); opened from the settings
 * screen, which has already chosen Android Wear, it does not.
 */
class ConfigureAccessoriesFragment : PreferenceListFragment() {
    /**
     * Set from the arguments in onCreate, before buildUi runs from onActivityCreated and decides
     * by it whether the accessory row exists.
     */
    private var showCurrentAccessory = false

    /**
     * Kept for the fragment's life so restoreDialogCallbacks can give restored dialogs these same
     * listeners.
     */
    private val accessoryListener = AccessoryListener()
    private val commandListener = CommandListener()

    /** The name of the current accessory, "" while none is chosen (-1). */
    private fun accessoryName(): String {
        val current = preferences!!.getInt("current_accessory", -1)
        return if (current == -1) "" else getString(AlertDatabase.Accessories.AccessoryNames.getNameRes(current))
    }

    /** The accessory commands and the senders' defaults. */
    override val commands = linkedMapOf("command1" to 0, "command2" to 9, "command3" to 2)

    override fun commandLabel(command: Int) = CommandTextMapper.getTextResId(command)

    override fun buildUi() {
        val activity = requireActivity()
        adapter.addView(ViewFactory.ListRows.createHeader(activity, StringIds.accessory_notifications))
        if (showCurrentAccessory) {
            // Without this row no click can open the accessory dialog, and AccessoryListener's
            // showValue finds nothing to update.
            addValueRow(ResourceIds.accessory, StringIds.smartwatch_or_accessory, accessoryName(), StringIds.hint_accessories)
        }
        addCheckboxRow(ResourceIds.configure_accessories, StringIds.accessory_notifications, -1, "show_accessory", false)
        addCheckboxRow(
            ResourceIds.confirmation_notification, StringIds.confirmation_notification,
            StringIds.hint_confirmation_notification, "confirmation_notification", true
        )
        adapter.addView(ViewFactory.ListRows.createHeader(activity, StringIds.watch_commands))
        // Rows follow the order of commands, so command1..3 land on command_1..3, the ids the
        // click handler maps back to the same keys.
        addCommandRows()
        adapter.addView(ViewFactory.ListRows.createSpacer(activity))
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

    private fun showCommandDialog(key: String) {
        // Set before the dialog opens so onCommandChosen knows which preference to write; it is
        // cleared on both select and cancel.
        commandKey = key
        showDialog(CommandDialog.create(commandListener), TAG_COMMAND)
    }

    override fun restoreDialogCallbacks() = dialogs.restore(arrayOf(TAG_ACCESSORY, TAG_COMMAND)) { _, f ->
        when (f) {
            is AccessoryDialogFragment -> f.setListener(accessoryListener)
            is CommandDialog -> f.setListener(commandListener)
        }
    }

    private inner class AccessoryListener : AccessoryDialogFragment.AccessoryListener {
        override fun onItemSelected(dialog: DialogFragment, which: Int) {
            // which is stored as the accessory index, then the preview is re-read through
            // accessoryName.
            preferences!!.edit().putInt("current_accessory", which).apply()
            showValue(ResourceIds.accessory, accessoryName())
            closeDialog(dialog)
        }

        override fun onCancel(dialog: DialogFragment) = closeDialog(dialog)
    }

    private inner class CommandListener : CommandDialog.CommandListener {
        override fun onCommandSelected(dialog: DialogFragment?, commandId: Int) = onCommandChosen(dialog, commandId)

        /**
         * Cancel passes null, so nothing is stored, but commandKey is still cleared and the dialog
         * closed.
         */
        override fun onCancel(dialog: DialogFragment?) = onCommandChosen(dialog, null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs after super.onCreate has loaded the preferences; missing arguments or a missing key
        // both give false, hiding the accessory row.
        showCurrentAccessory = arguments?.getBoolean("show_current_accessory", false) ?: false
    }

    /**
     * The title is set before super, whose onActivityCreated builds the rows; the activity must be
     * an AppCompatActivity with a support action bar.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        (requireActivity() as AppCompatActivity).supportActionBar!!.setTitle(StringIds.accessories)
        super.onActivityCreated(savedInstanceState)
    }

    companion object {
        private const val TAG_ACCESSORY = "accessory_tag"
        private const val TAG_COMMAND = "command_tag"
    }
}
