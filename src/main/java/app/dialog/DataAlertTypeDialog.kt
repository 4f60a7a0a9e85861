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
 * A dialog that is used to allow the user to choose the type of a data alert.
 */
class DataAlertTypeDialog : BaseDialogFragment() {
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
         * Called when a data alert type is clicked.
         *
         * @param dlg
         * The dialog.
         *
         * @param type
         * The data alert type. Values: * 1 for a threshold measured in MB. * 2 for
         * a threshold measured in percent.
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
                        LayoutIds.dialog_data_alert_type,
                        container,
                        false
                    )
        // Throws if dialog is null. The title is a fixed string resource, and no arguments are
        // read.
        val dlg = dialog!!
        dlg.setTitle(StringIds.choose_data_alert_type)

        // Setup MB button.
        val mbButton = rootView.findViewById<View>(ResourceIds.btn_mb) as Button
        mbButton.setOnClickListener { View -> onMbClick(View) }

        // Setup percent button.
        val percentButton = rootView.findViewById<View>(
                        ResourceIds.btn_percent
                    ) as Button
        percentButton.setOnClickListener { View -> onPercentClick(View) }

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
            onMbClick(view: View) {
        // With no listener the choice is dropped without logging.
        if (listener != null) {
            // 1 is a threshold in MB and 2 is a threshold in percent, matching the Listener
            // contract.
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
            onPercentClick(view: View) {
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
        private val TAG = DataAlertTypeDialog::class.java.name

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
                newInstance(listener: Listener?): DataAlertTypeDialog {
            val dlg = DataAlertTypeDialog()
            dlg.listener = listener
            return dlg
        }
    }
}
