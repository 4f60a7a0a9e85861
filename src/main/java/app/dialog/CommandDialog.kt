/*
 * Offers a set of command buttons and reports the chosen one to CommandListener.onCommandSelected
 * as an integer id. onCreateView reads the "current_accessory" preference and the SoundFlags
 * switches to decide whether the two delete buttons are shown, and it captures the fragment
 * arguments for the reply handler. create() sets the listener before display. The companion
 * handlers do nothing when the listener is null, except cancel, which falls back to dismiss().
 */
package app.dialog

import app.backup.LayoutIds
import app.backup.ResourceIds
import app.backup.StringIds
import app.backup.SoundFlags
import app.prefs.PreferenceHelper
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import app.main.BaseDialogFragment

class CommandDialog : BaseDialogFragment() {
    interface CommandListener {
        fun onCancel(dialog: DialogFragment?)
        fun onCommandSelected(dialog: DialogFragment?, commandId: Int)
    }

    /**
     * Set by create() or setListener only; it is not stored in arguments, so a recreated fragment
     * starts with none.
     */
    private var listener: CommandListener? = null
    fun setListener(l: CommandListener?) {
        listener = l
    }

    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, 0)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // With accessory 7 selected the delete commands are hidden
        val useIcons = PreferenceHelper.getPreferences(activity).getInt("current_accessory", -1) == 7
        // Read once here, so the reply handler gets the Bundle captured when the view was built,
        // not whatever arguments hold at click time.
        val args = arguments
        val v = inflater.inflate(LayoutIds.dialog_command, container, false)
        dialog!!.setTitle(StringIds.choose_command)
        v.findViewById<Button>(ResourceIds.btn_open).setOnClickListener { view: View? ->
            onOpenClicked(
                this,
                view
            )
        }
        val delete: View = v.findViewById<Button>(ResourceIds.btn_delete)
        // The button is wired only when icons are off and the flag is set; otherwise GONE removes
        // it from the layout so it takes no space and cannot be pressed.
        if (!useIcons && SoundFlags.deleteEnabled) {
            delete.setOnClickListener { view: View? ->
                onDeleteClicked(
                    this,
                    view
                )
            }
        } else {
            delete.setVisibility(View.GONE)
        }
        val deleteAll: View = v.findViewById<Button>(ResourceIds.btn_delete_all)
        // Same rule as the single delete button, but gated by its own deleteAllEnabled flag, so
        // either delete button can be hidden without the other.
        if (!useIcons && SoundFlags.deleteAllEnabled) {
            deleteAll.setOnClickListener { view: View? ->
                onDeleteAllClicked(
                    this,
                    view
                )
            }
        } else {
            deleteAll.setVisibility(View.GONE)
        }
        v.findViewById<Button>(ResourceIds.btn_reply).setOnClickListener { view: View? ->
            onReplyClicked(
                this,
                args,
                view
            )
        }
        v.findViewById<Button>(ResourceIds.btn_delete_message).setOnClickListener { view: View? ->
            onDeleteMessageClicked(
                this,
                view
            )
        }
        v.findViewById<Button>(ResourceIds.btn_mark_as_read).setOnClickListener { view: View? ->
            onMarkAsReadClicked(
                this,
                view
            )
        }
        v.findViewById<Button>(ResourceIds.btn_mark_high_priority)
            .setOnClickListener { view: View? ->
                onMarkHighPriorityClicked(
                    this,
                    view
                )
            }
        v.findViewById<Button>(ResourceIds.btn_archive)
            .setOnClickListener { view: View? -> onArchiveClicked(this, view) }
        v.findViewById<Button>(ResourceIds.btn_cancel)
            .setOnClickListener { view: View? -> onCancelClicked(this, view) }
        return v
    }

    /**
     * Ids sent: open 0, delete 1, reply 2, mark as read 3, delete all 4, high priority 5, delete
     * message 6, archive 9; this dialog never sends 7 or 8.
     */
    companion object Factory {
        private val TAG: String = CommandDialog::class.java.name
        /**
         * Assigns the listener before returning, so onCreateView and every handler see it from the
         * first display.
         */
        fun create(l: CommandListener?): CommandDialog {
            val frag = CommandDialog()
            assignListener(frag, l)
            return frag
        }

        private fun assignListener(frag: CommandDialog, l: CommandListener?) {
            frag.listener = l
        }

        /**
         * Each command handler sends its fixed id only when a listener exists; otherwise the press
         * does nothing and the dialog stays open.
         */
        private fun onOpenClicked(frag: CommandDialog?, v: View?) {
            if (frag!!.listener != null) frag.listener!!.onCommandSelected(
                frag,
                0
            )
        }

        private fun onDeleteClicked(frag: CommandDialog?, v: View?) {
            if (frag!!.listener != null) frag.listener!!.onCommandSelected(
                frag,
                1
            )
        }

        private fun onDeleteAllClicked(frag: CommandDialog?, v: View?) {
            if (frag!!.listener != null) frag.listener!!.onCommandSelected(
                frag,
                4
            )
        }

        private fun onReplyClicked(frag: CommandDialog?, args: Bundle?, v: View?) {
            if (frag!!.listener != null) {
                if (args != null && args.containsKey("compound_reply")) {
                    frag.listener!!.onCommandSelected(frag, 2)
                } else {
                    frag.listener!!.onCommandSelected(frag, 2)
                }
            }
        }

        private fun onDeleteMessageClicked(frag: CommandDialog?, v: View?) {
            if (frag!!.listener != null) frag.listener!!.onCommandSelected(
                frag,
                6
            )
        }

        private fun onMarkAsReadClicked(frag: CommandDialog?, v: View?) {
            if (frag!!.listener != null) frag.listener!!.onCommandSelected(
                frag,
                3
            )
        }

        private fun onMarkHighPriorityClicked(frag: CommandDialog?, v: View?) {
            if (frag!!.listener != null) frag.listener!!.onCommandSelected(
                frag,
                5
            )
        }

        private fun onArchiveClicked(frag: CommandDialog?, v: View?) {
            if (frag!!.listener != null) frag.listener!!.onCommandSelected(
                frag,
                9
            )
        }

        /**
         * With no listener, cancel logs a warning and calls dismiss(). Exceptions from that call are
         * printed and swallowed.
         */
        private fun onCancelClicked(frag: CommandDialog?, v: View?) {
            if (frag!!.listener == null) {
                Log.w(TAG, "no listener")
                try {
                    frag.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return
            }
            // With a listener, only onCancel is called; dismissing is then up to the listener.
            frag.listener!!.onCancel(frag)
        }
    }
}
