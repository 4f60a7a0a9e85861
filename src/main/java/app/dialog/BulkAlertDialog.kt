/*
 * Shows a titled dialog with one option button and a cancel button, and passes each click to an
 * optional Listener. Neither button dismisses the dialog, so closing is left entirely to the
 * listener.
 */
package app.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import app.backup.LayoutIds
import app.backup.ResourceIds
import app.backup.StringIds
import app.main.BaseDialogFragment

class BulkAlertDialog : BaseDialogFragment() {
    interface Listener {
        fun onCancelled(dialog: DialogFragment?)
        fun onOptionSelected(dialog: DialogFragment?, option: Int)
    }

    private var listener: Listener? = null

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, 0)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(LayoutIds.dialog_bulk_alert, container, false)
        // This throws if the fragment is not shown as a dialog, since dialog is then null.
        dialog!!.setTitle(StringIds.bulk_alert_dialog_title)

        root.findViewById<Button>(ResourceIds.btn_every_contact).setOnClickListener {
            // The only option code this dialog sends is -1000.
            listener?.onOptionSelected(this, -1000)
        }

        root.findViewById<Button>(ResourceIds.btn_cancel).setOnClickListener {
            // With no listener this click does nothing, so the dialog stays open until it is
            // closed another way.
            listener?.onCancelled(this)
        }

        return root
    }

    companion object {
        private val TAG = BulkAlertDialog::class.java.name

        /**
         * The listener is stored straight into the field and is not kept in saved state.
         */
        fun newInstance(listener: Listener): BulkAlertDialog {
            val dialog = BulkAlertDialog()
            dialog.listener = listener
            return dialog
        }
    }
}
