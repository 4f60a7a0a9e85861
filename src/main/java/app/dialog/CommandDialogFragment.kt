/*
 * Offers a fixed set of actions as buttons in a dialog and reports the tapped one to a listener as
 * a numeric code. Each button handler passes its own code, and onCreateView wires them all, hiding
 * the delete button when SoundFlags.canDelete is false. The action handlers do nothing without a
 * listener. Cancel without a listener dismisses the dialog itself.
 */
package app.dialog

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import app.backup.LayoutIds
import app.backup.ResourceIds
import app.backup.SoundFlags
import app.backup.StringIds
import app.main.BaseDialogFragment

class  CommandDialogFragment : BaseDialogFragment() {

    companion object {

        private val  TAG = CommandDialogFragment::class.java.name

        fun newInstance(listener: CommandListener?): CommandDialogFragment {
            val dlg = CommandDialogFragment()
            dlg.listener = listener
            return dlg
        }
    }

    /**
     * The dialog is passed so the caller can dismiss it, and which holds one of the fixed codes
     * sent by the handlers below.
     */
    interface CommandListener {
        fun onCommandSelected(dialog: DialogFragment, which: Int)
        fun onCancel(dialog: DialogFragment)
    }

    private var listener: CommandListener? = null

    /**
     * Codes are not in button order: open 0, delete 1, reply 2, mark as read 3, delete message 6,
     * quick reply 8, archive 9. The listener must decode them with the same values.
     */
    private fun onOpenClicked(view_: View) {
        listener?.onCommandSelected(this, 0)
    }

    private fun onDeleteClicked(view: View) {
        listener?.onCommandSelected(this, 1)
    }

    private fun onQuickReplyClicked(view: View) {
        listener?.onCommandSelected(this, 8)
    }

    private fun onReplyClicked(view_: View) {
        listener?.onCommandSelected(this, 2)
    }

    private fun onDeleteMessageClicked(view: View) {
        listener?.onCommandSelected(this, 6)
    }

    private fun onMarkAsReadClicked(view: View) {
        listener?.onCommandSelected(this, 3)
    }

    private fun onArchiveClicked(view: View) {
        listener?.onCommandSelected(this, 9)
    }

    /**
     * Without a listener the dialog dismisses itself, and any exception from dismiss is printed
     * instead of thrown.
     */
    private fun onCancelClicked(view_: View) {
        val lis = listener
        if (lis != null) {
            lis.onCancel(this)
        } else {
            Log.w(TAG, "no listener")
            try {
                dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    fun setListener(listener_: CommandListener?) {
        listener = listener_
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, vg: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(LayoutIds.dialog_status_command, vg, false)
        dialog!!.setTitle(StringIds.choose_command)
        v.findViewById<Button>(ResourceIds.btn_open).setOnClickListener { view -> onOpenClicked(view) }
        val btnDelete = v.findViewById<Button>(ResourceIds.btn_delete)
        // When deleting is off, the button is removed from the layout with GONE, so code 1 cannot
        // be sent.
        if (SoundFlags.canDelete) {
            btnDelete.setOnClickListener { view -> onDeleteClicked(view) }
        } else {
            btnDelete.visibility = View.GONE
        }
        v.findViewById<Button>(ResourceIds.btn_quick_reply).setOnClickListener { view -> onQuickReplyClicked(view) }
        v.findViewById<Button>(ResourceIds.btn_reply).setOnClickListener { view -> onReplyClicked(view) }
        v.findViewById<Button>(ResourceIds.btn_delete_message).setOnClickListener { view -> onDeleteMessageClicked(view) }
        v.findViewById<Button>(ResourceIds.btn_mark_as_read).setOnClickListener { view -> onMarkAsReadClicked(view) }
        v.findViewById<Button>(ResourceIds.btn_archive).setOnClickListener { view -> onArchiveClicked(view) }
        v.findViewById<Button>(ResourceIds.btn_cancel).setOnClickListener { view_ -> onCancelClicked(view_) }
        return v
    }
}
