/*
 * Builds a list of notification preferences on PreferenceListFragment, reading each current value
 * with the same default its readers use, and dispatches clicks by row id. Checkbox rows flip and
 * store their key directly. The priority, visibility, icon, count, command and dismiss-command
 * rows open one tracked dialog at a time. Each dialog's listener stores the choice, updates the
 * row's preview (for visibility also its hint, for the icon its image) and closes the dialog. The
 * listeners are fields so restoreDialogCallbacks can reattach them, by tag, to dialogs the
 * fragment manager restores.
 */
package app.account

import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.fragment.app.DialogFragment
import app.backup.OptionLabels
import app.backup.ResourceIds
import app.backup.StringIds
import app.backup.ViewFactory
import app.commands.CommandTextMapper
import app.debug.Assertions
import app.dialog.CommandDialogFragment
import app.dialog.DismissCommandDialog
import app.dialog.IconPickerDialog
import app.dialog.PriorityDialog
import app.dialog.TextDialog
import app.dialog.VisibilityDialog
import app.notify.NotificationHelper

/**
 * The app's notification settings: the preferences NotificationBuilder and EmailNotifier read
 * that no other screen sets (priority, lock-screen visibility, icon, how many notifications and
 * whether to summarise them, the message body and contact photo, the three status-bar commands and
 * the command on dismiss, the command layout, the LED). Each change is stored at once.
 */
class NotificationSettingsFragment : PreferenceListFragment() {
    /**
     * One instance each, kept for the fragment's life so restored dialogs can be given the same
     * listener again.
     */
    private val priorityCallback = PriorityCallback()
    private val visibilityListener = VisibilityListener()
    private val iconListener = IconListener()
    private val countCallback = CountCallback()
    private val commandListener = CommandListener()
    private val dismissCommandListener = DismissCommandListener()

    // The defaults below are the ones the readers use when nothing is stored.

    private fun priority(): Int = preferences!!.getInt("notification_priority", 0)

    /**
     * VISIBILITY_PUBLIC is read when nothing is stored, and the same value picks both the row's
     * label and its hint.
     */
    private fun visibility(): Int = preferences!!.getInt("notification_visibility", NotificationCompat.VISIBILITY_PUBLIC)

    /**
     * A position in OptionLabels' icon list rather than a resource id; iconResIdAt turns it into
     * the drawable shown on the row.
     */
    private fun iconPosition(): Int = preferences!!.getInt("not_icon_id", 12)

    /**
     * Shown on the row and used as the prefilled text of the count dialog; CountCallback only
     * stores positive values here.
     */
    private fun count(): Int = preferences!!.getInt("number_of_notifications", 5)

    /** The status-bar commands and NotificationBuilder's defaults. */
    override val commands = linkedMapOf("status_command1" to 0, "status_command2" to 9, "status_command3" to 8)

    /**
     * Command rows use short labels, while the dismiss command's row uses
     * CommandTextMapper.getTextResId, so the same command id can read differently on the two kinds
     * of row.
     */
    override fun commandLabel(command: Int) = CommandTextMapper.shortLabelRes(command)

    /**
     * -1 is returned when nothing is stored and goes through getTextResId for its label like any
     * stored option.
     */
    private fun dismissCommand(): Int = preferences!!.getInt("commandOnDismiss", -1)

    override fun buildUi() {
        val activity = requireActivity()
        adapter.addView(ViewFactory.ListRows.createHeader(activity, StringIds.notifications))
        addValueRow(
            ResourceIds.priority, StringIds.notification_priority,
            getString(OptionLabels.PriorityMapper.toPriorityRes(priority())), StringIds.hint_notification_priority
        )
        // Both label and hint depend on the stored visibility, so VisibilityListener rewrites both
        // when it changes.
        addValueRow(
            ResourceIds.visibility, StringIds.lock_screen_visibility,
            getString(OptionLabels.VisibilityMapper.toVisibilityRes(visibility())),
            OptionLabels.VisibilityMapper.toHintVisibilityRes(visibility())
        )
        // The icon row shows an image instead of a text preview, so it is built here rather than
        // through addValueRow. Setting its id lets the click handler and IconListener find it, and
        // it is added clickable like the helper rows.
        val iconRow = ViewFactory.Rows.iconRow(activity, OptionLabels.iconResIdAt(iconPosition()), StringIds.icon, getString(StringIds.hint_icon))
        iconRow.id = ResourceIds.icon
        adapter.addRow(iconRow, true)
        addValueRow(
            ResourceIds.number_of_notifications, StringIds.number_of_notifications,
            count().toString(), StringIds.hint_number_of_notifications
        )
        addCheckboxRow(ResourceIds.summary, StringIds.notification_summary, StringIds.hint_notification_summary, "notification_summary", false)
        addCheckboxRow(
            ResourceIds.notification_message_body, StringIds.show_email_body, -1, "notification_message_body", false
        )
        addCheckboxRow(ResourceIds.show_contact_photo, StringIds.show_contact_photo, -1, "show_contact_photo", true)

        adapter.addView(ViewFactory.ListRows.createHeader(activity, StringIds.status_bar_commands))
        // Three rows in the order of commands: status_command1..3 land on command_1..3, which the
        // click handler maps back to the same keys.
        addCommandRows()
        addValueRow(
            ResourceIds.command_on_dismiss, StringIds.command_on_dismiss,
            getString(CommandTextMapper.getTextResId(dismissCommand())), StringIds.hint_command_on_dismiss
        )
        addCheckboxRow(ResourceIds.summary_commands, StringIds.summary_commands, StringIds.hint_summary_commands, "summary_commands", false)
        addCheckboxRow(ResourceIds.stack_commands, StringIds.stack_commands, StringIds.hint_stack_commands, "stack_commands", false)
        adapter.addView(ViewFactory.createFooter(activity, StringIds.status_commands_footer))

        adapter.addView(ViewFactory.ListRows.createHeader(activity, StringIds.led))
        addCheckboxRow(ResourceIds.led, StringIds.led, StringIds.hint_led, "led", false)
        addCheckboxRow(ResourceIds.led_flash, StringIds.led_flash, StringIds.hint_led_flash, "led_flash", true)
        adapter.addView(ViewFactory.ListRows.createSpacer(activity))
    }

    override fun onListItemClick(l: ListView, view: View, position: Int, id: Long) {
        super.onListItemClick(l, view, position, id)
        when (view.id) {
            ResourceIds.priority -> showDialog(PriorityDialog.newInstance(priorityCallback), TAG_PRIORITY)
            ResourceIds.visibility -> showDialog(VisibilityDialog.create(visibilityListener), TAG_VISIBILITY)
            ResourceIds.icon -> showDialog(IconPickerDialog.create(iconListener), TAG_ICON)
            ResourceIds.number_of_notifications -> showCountDialog()
            ResourceIds.summary -> toggle(view, "notification_summary")
            ResourceIds.notification_message_body -> toggle(view, "notification_message_body")
            ResourceIds.show_contact_photo -> toggle(view, "show_contact_photo")
            ResourceIds.command_1 -> showCommandDialog("status_command1")
            ResourceIds.command_2 -> showCommandDialog("status_command2")
            ResourceIds.command_3 -> showCommandDialog("status_command3")
            ResourceIds.command_on_dismiss -> showDialog(DismissCommandDialog.create(dismissCommandListener), TAG_DISMISS_COMMAND)
            ResourceIds.summary_commands -> toggle(view, "summary_commands")
            ResourceIds.stack_commands -> toggle(view, "stack_commands")
            // Only this toggle also calls NotificationHelper.deleteChannel, after the new led
            // value is stored; led_flash and the other checkboxes only store their key.
            ResourceIds.led -> { toggle(view, "led"); NotificationHelper.deleteChannel(requireContext()) }
            ResourceIds.led_flash -> toggle(view, "led_flash")
            else -> Assertions.fail()
        }
    }

    private fun showCommandDialog(key: String) {
        // Records which of the three status-bar preferences the shared command dialog will set;
        // onCommandChosen reads and clears it.
        commandKey = key
        showDialog(CommandDialogFragment.newInstance(commandListener), TAG_COMMAND)
    }

    private fun showCountDialog() {
        val args = Bundle()
        args.putString("title", getString(StringIds.number_of_notifications))
        args.putString("hint", getString(StringIds.hint_number_of_notifications))
        args.putString("text", count().toString())
        // Numeric keyboard only; the text still arrives as a string and is validated in
        // CountCallback.
        args.putInt("type", InputType.TYPE_CLASS_NUMBER)
        val dialog = TextDialog.newInstance(countCallback)
        // Arguments are attached before showDialog, so the dialog has the title, hint, current
        // count and input type by the time it is shown.
        dialog.arguments = args
        showDialog(dialog, TAG_COUNT)
    }

    /**
     * Each tag in DIALOG_TAGS is looked up; a dialog found becomes the tracked one and gets this
     * instance's listener back. In this fragment a TextDialog only ever carries the count
     * callback.
     */
    override fun restoreDialogCallbacks() = dialogs.restore(DIALOG_TAGS) { _, f ->
        when (f) {
            is PriorityDialog -> f.setCallback(priorityCallback)
            is VisibilityDialog -> f.setListener(visibilityListener)
            is IconPickerDialog -> f.setListener(iconListener)
            is TextDialog -> f.setCallback(countCallback)
            is CommandDialogFragment -> f.setListener(commandListener)
            is DismissCommandDialog -> f.setListener(dismissCommandListener)
        }
    }

    private inner class PriorityCallback : PriorityDialog.PriorityCallback {
        override fun onPrioritySelected(dialog: DialogFragment, priority: Int) {
            // The preview uses the same PriorityMapper as buildUi, so it reads the same after the
            // screen is rebuilt.
            preferences!!.edit().putInt("notification_priority", priority).apply()
            showValue(ResourceIds.priority, getString(OptionLabels.PriorityMapper.toPriorityRes(priority)))
            closeDialog(dialog)
        }

        override fun onCancel(dialog: DialogFragment) = closeDialog(dialog)
    }

    private inner class VisibilityListener : VisibilityDialog.Listener {
        override fun onOptionSelected(dialog: DialogFragment?, option: Int) {
            // The option is stored as given, then both the label and the hint line under it are
            // refreshed from it.
            preferences!!.edit().putInt("notification_visibility", option).apply()
            showValue(ResourceIds.visibility, getString(OptionLabels.VisibilityMapper.toVisibilityRes(option)))
            adapter.findRow(ResourceIds.visibility)?.findViewById<TextView>(ResourceIds.txt_hint)
                ?.setText(OptionLabels.VisibilityMapper.toHintVisibilityRes(option))
            closeDialog(dialog)
        }

        override fun onCancel(dialog: DialogFragment?) = closeDialog(dialog)
    }

    private inner class IconListener : IconPickerDialog.OnIconSelectedListener {
        /** The position in OptionLabels.iconResIds() is what NotificationBuilder reads back. */
        override fun onIconSelected(dialog: DialogFragment, iconId: Int) {
            // iconId is the position chosen in the picker; the same position is stored and turned
            // into the row's image through iconResIdAt.
            preferences!!.edit().putInt("not_icon_id", iconId).apply()
            adapter.findRow(ResourceIds.icon)?.findViewById<ImageView>(ResourceIds.img_icon)
                ?.setImageResource(OptionLabels.iconResIdAt(iconId))
            closeDialog(dialog)
        }
    }

    private inner class CountCallback : TextDialog.TextDialogCallback {
        override fun onConfirm(dialog: DialogFragment?, text: String?) {
            // toIntOrNull yields null for empty, non-numeric or out-of-Int-range text. For example
            // "8" stores 8, while "0", "-3" or "abc" store nothing and leave the row as it was;
            // the dialog closes in every case.
            val n = text?.toIntOrNull()
            if (n != null && n > 0) {
                preferences!!.edit().putInt("number_of_notifications", n).apply()
                showValue(ResourceIds.number_of_notifications, n.toString())
            }
            closeDialog(dialog)
        }

        override fun onCancel(dialog: DialogFragment?) = closeDialog(dialog)
    }

    private inner class CommandListener : CommandDialogFragment.CommandListener {
        override fun onCommandSelected(dialog: DialogFragment, which: Int) = onCommandChosen(dialog, which)

        /**
         * Cancel passes null, so nothing is written, but the pending commandKey is still cleared.
         */
        override fun onCancel(dialog: DialogFragment) = onCommandChosen(dialog, null)
    }

    private inner class DismissCommandListener : DismissCommandDialog.Listener {
        override fun onOptionSelected(dialog: DialogFragment?, option: Int) {
            // option is stored as the dismiss command and labelled with the same mapping buildUi
            // uses, so the row matches after the screen is rebuilt.
            preferences!!.edit().putInt("commandOnDismiss", option).apply()
            showValue(ResourceIds.command_on_dismiss, getString(CommandTextMapper.getTextResId(option)))
            closeDialog(dialog)
        }

        override fun onCancel(dialog: DialogFragment?) = closeDialog(dialog)
    }

    companion object {
        private const val TAG_PRIORITY = "priority_tag"
        private const val TAG_VISIBILITY = "visibility_tag"
        private const val TAG_ICON = "icon_tag"
        private const val TAG_COUNT = "count_tag"
        private const val TAG_COMMAND = "command_tag"
        private const val TAG_DISMISS_COMMAND = "dismiss_command_tag"
        /**
         * Every tag this fragment shows a dialog under; restoreDialogCallbacks searches all of
         * them after recreation.
         */
        private val DIALOG_TAGS = arrayOf(TAG_PRIORITY, TAG_VISIBILITY, TAG_ICON, TAG_COUNT, TAG_COMMAND, TAG_DISMISS_COMMAND)
    }
}
