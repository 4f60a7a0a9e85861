package app.dialog

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import app.backup.LayoutIds
import app.backup.ResourceIds
import app.backup.StringIds
import app.main.BaseDialogFragment

/**
 * A dialog that is used to allow the user to choose the type of a host.
 */
class HostTypeDialog : BaseDialogFragment() {
    private var listener: Listener? = null

    fun
            setListener(listener: Listener?) {
        this.listener = listener
    }

// --------------------
// Interface
// --------------------

    /**
     * Implemented by activities that displays this dialog.
     */
    interface Listener {
        /**
         * Called when a host type is clicked.
         *
         * @param dlg
         * The dialog.
         *
         * @param type
         * The host type. Values: * 1 for IMAP. * 2 for POP3.
         */
        fun
                onSelect(dlg: androidx.fragment.app.DialogFragment?, type: Int)

        /**
         * Called when the dialog is cancelled.
         *
         * @param dlg
         * The dialog.
         */
        fun
                onCancel(dlg: androidx.fragment.app.DialogFragment?)
    }

// --------------------
// Callbacks
// --------------------

    override fun
            onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, 0)
    }

    override fun
            onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(
                        LayoutIds.dialog_other,
                        container,
                        false
                    )
        // Throws if dialog is null. The title is a fixed string resource, and no arguments are
        // read.
        val dlg = dialog!!
        dlg.setTitle(StringIds.choose_host_type)

        // Setup IMAP button.
        val imapButton = rootView.findViewById<View>(ResourceIds.btn_imap) as Button
        imapButton.setOnClickListener { View -> onImapClick(View) }

        // Setup POP3 button.
        val pop3Button = rootView.findViewById<View>(ResourceIds.btn_pop3) as Button
        pop3Button.setOnClickListener { View -> onPop3Click(View) }

        // Setup cancel button.
        val cancelButton = rootView.findViewById<View>(
                        ResourceIds.btn_cancel
                    ) as Button
        cancelButton.setOnClickListener { View -> onCancelClick(View) }
        return rootView
    }

// --------------------
// Listeners
// --------------------

    /**
     * Called when the button is clicked.
     *
     * @param view
     * The view.
     */
    private fun
            onImapClick(view: View) {
        // With no listener the choice is dropped without logging.
        if (listener != null) {
            // 1 is IMAP and 2 is POP3, matching the Listener contract.
            listener!!.onSelect(this, 1)
        }
    }

    /**
     * Called when the button is clicked.
     *
     * @param view
     * The view.
     */
    private fun
            onPop3Click(view: View) {
        if (listener != null) {
            listener!!.onSelect(this, 2)
        }
    }

    /**
     * Called when the button is clicked.
     *
     * @param view
     * The view.
     */
    private fun
            onCancelClick(view: View) {
        // With no listener, cancel logs and calls dismiss() itself, swallowing any exception so the
        // click cannot crash. With a listener, only onCancel is called.
        if (listener == null) {
            Log.w(TAG, "no listener")

            try {
                dismiss()
            }
            catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
        else {
            listener!!.onCancel(this)
        }
    }

    companion object {
        private val TAG = HostTypeDialog::class.java.name

        /**
         * Creates the dialog.
         *
         * @param listener
         * The listener.
         */
        fun
                /**
                 * The listener is held only in a field, so a recreated instance starts with none.
                 */
                create(listener: Listener?): HostTypeDialog {
            val dlg = HostTypeDialog()
            dlg.listener = listener
            return dlg
        }
    }
}
