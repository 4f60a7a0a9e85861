/*
 * Shows a three-button dialog and passes each button press, together with the dialog itself, to a
 * Listener supplied by the caller. The listener is set through create() or setListener() and is
 * read at click time, so it can be replaced while the dialog is open. Copy and move clicks do
 * nothing without a listener. None of the handlers close the dialog themselves, except the cancel
 * fallback.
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

class CopyMoveDialog : BaseDialogFragment() {

    /**
     * Null until create() or setListener() supplies one, and every click handler checks it before
     * use.
     */
    private var listener: Listener? = null

    interface Listener {
        fun onCopy(dialog: DialogFragment)
        fun onMove(dialog: DialogFragment)
        fun onCancel(dialog: DialogFragment)
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A theme of 0 lets DialogFragment pick the default theme for STYLE_NORMAL, which keeps
        // the title area that onCreateView fills in.
        setStyle(DialogFragment.STYLE_NORMAL, 0)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(LayoutIds.dialog_copy_move, container, false)
        val dlg = this@CopyMoveDialog

        // This throws if dialog is null while the view is being built.
        dlg.dialog!!.setTitle(StringIds.dialog_copy_move_title)

        view.findViewById<Button>(ResourceIds.btn_copy).setOnClickListener { onCopyClicked(it) }
        view.findViewById<Button>(ResourceIds.btn_move).setOnClickListener { onMoveClicked(it) }
        view.findViewById<Button>(ResourceIds.btn_cancel).setOnClickListener { onCancelClicked(it) }

        return view
    }

    private fun onCopyClicked(v: View) {
        // Copying the field to a local lets the null check and the call see the same listener. The
        // dialog stays open unless the listener closes it.
        val currentListener = listener
        if (currentListener != null) {
            currentListener.onCopy(this@CopyMoveDialog)
        }
    }

    private fun onMoveClicked(v: View) {
        val currentListener = listener
        if (currentListener != null) {
            currentListener.onMove(this@CopyMoveDialog)
        }
    }

    /**
     * Without a listener, dismiss() is the fallback, and any exception from it is printed rather than
     * rethrown.
     */
    private fun onCancelClicked(v: View) {
        val dlg = this@CopyMoveDialog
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
        private val TAG: String = CopyMoveDialog::class.java.getName()

        /**
         * Also accepts null, in which case copy and move do nothing until setListener() is called.
         */
        fun create(listener: Listener?): CopyMoveDialog {
            val dialog = CopyMoveDialog()
            dialog.listener = listener
            return dialog
        }
    }
}
