/*
 * A dialog fragment with four state buttons and a cancel button that reports the user's choice to
 * an AlertStateListener instead of acting on it. Each state button passes a fixed code to
 * onStateSelected, and cancel calls onCancelled; closing the dialog after either callback is left
 * to the listener. Build it through create or call setListener before showing it, because the
 * listener lives only in this field.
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
import app.backup.StringIds
import app.main.BaseDialogFragment

class AlertStateDialog : BaseDialogFragment() {
    /**
     * Null means clicks on the state buttons are ignored and cancel just closes the dialog.
     */
    private var listener: AlertStateListener? = null

    interface AlertStateListener {
        // which: 0 disabled, 1 enabled, 2 do nothing, 3 non-final
        fun onStateSelected(
            dialog: DialogFragment,
            which: Int,
        )

        fun onCancelled(dialog: DialogFragment)
    }

    fun setListener(listener: AlertStateListener?) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(STYLE_NORMAL, 0)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val view: View = inflater.inflate(LayoutIds.dialog_alert_state, container, false)
        // Requires the fragment to be shown as a dialog; the non-null assertion throws when it is
        // not.
        val dialog = dialog!!
        dialog.setTitle(StringIds.alert_state)
        view.findViewById<Button>(ResourceIds.btn_enabled).setOnClickListener { v -> onEnabledClicked(v) }
        view.findViewById<Button>(ResourceIds.btn_disabled).setOnClickListener { v -> onDisabledClicked(v) }
        view.findViewById<Button>(ResourceIds.btn_do_nothing).setOnClickListener { v -> onDoNothingClicked(v) }
        view.findViewById<Button>(ResourceIds.btn_non_final).setOnClickListener { v -> onNonFinalClicked(v) }
        view.findViewById<Button>(ResourceIds.btn_cancel).setOnClickListener { v -> onCancelClicked(v) }

        return view
    }

    /**
     * Sends code 1; the dialog stays open until the listener dismisses it.
     */
    private fun onEnabledClicked(view: View) {
        if (listener != null) {
            listener!!.onStateSelected(this, 1)
        }
    }

    private fun onDisabledClicked(view: View) {
        if (listener != null) {
            listener!!.onStateSelected(this, 0)
        }
    }

    private fun onDoNothingClicked(view: View) {
        if (listener != null) {
            listener!!.onStateSelected(this, 2)
        }
    }

    private fun onNonFinalClicked(view: View) {
        if (listener != null) {
            listener!!.onStateSelected(this, 3)
        }
    }

    /**
     * Without a listener the dialog closes itself, and any exception from dismiss is printed
     * rather than thrown; with a listener, closing is up to onCancelled.
     */
    private fun onCancelClicked(view: View) {
        if (listener == null) {
            Log.w(AlertStateDialog::class.java.name, "no listener")
            try {
                dismiss()
            } catch (error: Exception) {
                error.printStackTrace()
            }
        } else {
            listener!!.onCancelled(this)
        }
    }

    companion object AlertStateDialogFactory {
        fun create(listener: AlertStateListener?): AlertStateDialog {
            val dialogFragment = AlertStateDialog()
            dialogFragment.listener = listener
            return dialogFragment
        }
    }
}
