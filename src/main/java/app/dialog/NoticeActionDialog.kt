/*
 * Shows a notice dialog with three options plus cancel, and reports the choice to a Listener as an
 * integer code together with the dialog. The none, app and mail buttons map to codes 0, 1 and 2.
 * Cancel goes to onCancel, or dismisses the dialog directly when no listener is set. The listener
 * is read at click time, so setListener() can swap it while the dialog is showing, and option
 * clicks are ignored while it is null.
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

class NoticeActionDialog : BaseDialogFragment() {

    private var listener: Listener? = null

    interface Listener {
        /**
         * which is 0 for the none button, 1 for app and 2 for mail, as fixed by the click handlers
         * below.
         */
        fun onOptionSelected(dialog: DialogFragment?, which: Int)
        fun onCancel(dialog: DialogFragment?)
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A theme of 0 lets DialogFragment choose the default theme for STYLE_NORMAL, which keeps
        // the title area set in onCreateView.
        setStyle(DialogFragment.STYLE_NORMAL, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(LayoutIds.dialog_notice_action, container, false)
        val dlg = this@NoticeActionDialog

        // This throws if dialog is null while the view is being built.
        dlg.dialog!!.setTitle(StringIds.dlg_title_notice_action)

        view.findViewById<Button>(ResourceIds.btn_none).setOnClickListener { onNoneClicked(it) }
        view.findViewById<Button>(ResourceIds.btn_app).setOnClickListener { onAppClicked(it) }
        view.findViewById<Button>(ResourceIds.btn_mail).setOnClickListener { onMailClicked(it) }
        view.findViewById<Button>(ResourceIds.btn_cancel).setOnClickListener { onCancelClicked(it) }

        return view
    }

    private fun onNoneClicked(view: View) {
        // Local copy so the null check and the call use the same listener. With none set, the
        // click is ignored and the dialog stays open.
        val currentListener = listener
        if (currentListener != null) {
            currentListener.onOptionSelected(this@NoticeActionDialog, 0)
        }
    }

    private fun onAppClicked(view: View) {
        val currentListener = listener
        if (currentListener != null) {
            currentListener.onOptionSelected(this@NoticeActionDialog, 1)
        }
    }

    private fun onMailClicked(view: View) {
        val currentListener = listener
        if (currentListener != null) {
            currentListener.onOptionSelected(this@NoticeActionDialog, 2)
        }
    }

    /**
     * Without a listener, dismiss() is the fallback, and any exception from it is printed rather than
     * rethrown.
     */
    private fun onCancelClicked(view: View) {
        val dlg = this@NoticeActionDialog
        val currentListener = listener
        if (currentListener == null) {
            Log.w(TAG, "no listener")
            try {
                dlg.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return
        }
        currentListener.onCancel(dlg)
    }

    companion object {
        private val TAG: String = NoticeActionDialog::class.java.getName()

        fun newInstance(listener: Listener?): NoticeActionDialog {
            val dialog = NoticeActionDialog()
            dialog.listener = listener
            return dialog
        }
    }
}
