package app.dialog

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import app.backup.AppConfig
import app.backup.LayoutIds
import app.backup.ResourceIds
import app.backup.StringIds
import app.main.BaseDialogFragment

/**
 * A dialog that is used to allow the user to choose the type of alert to add.
 */
class AlertOptionsDialog : BaseDialogFragment() {
    private var listener: Listener? = null

    fun
                assignListener(listener: Listener?) {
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
         * Called when an alert option is clicked.
         *
         * @param dlg
         * The dialog.
         *
         * @param id
         * The button ID that was clicked. Values: * [ResourceIds.profile] for the Profile Alert button. *
         * [ResourceIds.email_alerts] for the Email Alerts button. *
         * [ResourceIds.sms_alerts] for the SMS Alerts button.
         */
        fun
                onSelect(dlg: androidx.fragment.app.DialogFragment?, id: Int)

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
        val rootView = inflater.inflate(LayoutIds.dialog_alert, container, false)
        // Arguments are required here; a dialog shown without a bundle throws. A missing "type"
        // reads as 0, which keeps the Profile button.
        val args = arguments!!
        val type = args.getInt("type")
        // The default title is replaced whenever a "title" key exists, even if it maps to null.
        var title: String? = getString(StringIds.add_what)

        if (args.containsKey("title")) {
            title = args.getString("title")
        }
        // Throws if dialog is null.
        val dlg = dialog!!
        dlg.setTitle(title)

        // Setup "Profile Alert" button.
        val profileButton = rootView.findViewById<View>(ResourceIds.btn_profile) as Button

        // Only type 0 offers Profile Alert. Any other type hides it with GONE, so it takes no
        // space.
        if (type == 0) {
            profileButton.setOnClickListener { View -> onProfileClick(View) }
        }
        else {
            // Hide the button for any other type.
            profileButton.visibility = android.view.View.GONE
        }

        // Setup "Email Alerts" button.
        val emailButton = rootView.findViewById<View>(ResourceIds.btn_email) as Button
        emailButton.setOnClickListener { View -> onEmailAlertsClick(View) }

        // Setup "SMS Alerts" button.
        val smsButton = rootView.findViewById<View>(ResourceIds.btn_sms) as Button
        smsButton.setOnClickListener { View -> onSmsAlertsClick(View) }

        // The SMS button is wired first and hidden afterwards when the config flag is off.
        if (!AppConfig.smsAlertsEnabled) {
            smsButton.visibility = android.view.View.GONE
        }
        val cancelButton = rootView.findViewById<View>(ResourceIds.btn_cancel) as Button
        cancelButton.setOnClickListener { View -> onCancelClick(View) }
        return rootView
    }

// --------------------
// Listeners
// --------------------

    private fun
            /**
             * With no listener the selection is dropped silently, unlike cancel.
             */
            onProfileClick(view: View) {
        if (listener != null) {
            listener!!.onSelect(this, ResourceIds.profile)
        }
    }

    private fun
            onEmailAlertsClick(view: View) {
        if (listener != null) {
            listener!!.onSelect(this, ResourceIds.email_alerts)
        }
    }

    private fun
            onSmsAlertsClick(view: View) {
        if (listener != null) {
            listener!!.onSelect(this, ResourceIds.sms_alerts)
        }
    }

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
        private val TAG = AlertOptionsDialog::class.java.name

        /**
         * Creates the dialog.
         *
         * @param listener
         * The listener.
         */
        fun
                /**
                 * The listener lives in a field, not in the arguments, so a recreated instance
                 * starts with none. The caller must add "type" and optional "title" arguments.
                 */
                newInstance(listener: Listener?): AlertOptionsDialog {
            val dlg = AlertOptionsDialog()
            dlg.listener = listener
            return dlg
        }
    }
}
