/*
 * Shows a dialog of five pause lengths and reports the pick through a Listener as an index from -2
 * to 2, with 0 for the normal button. The choice handlers only notify the listener. The cancel
 * handler notifies it too, but dismisses the dialog itself when no listener is attached. The
 * listener arrives through newInstance or setListener, and onCreateView inflates the layout, sets
 * a fixed title and binds each button.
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

class PauseLengthDialog : BaseDialogFragment() {
    /**
     * Not kept in any Bundle. While it is null, choice clicks are silently ignored, but cancel
     * still closes the dialog.
     */
    private var listener: Listener? = null

    /**
     * Indices run in length order: very short -2, short -1, normal 0, long 1, very long 2. Zero
     * sits on the normal button, not on the first one.
     */
    private fun onVeryShortClicked(dialog: PauseLengthDialog, view: View) {
        if (dialog.listener != null) dialog.listener!!.onOptionSelected(dialog, -2)
    }

    private fun onShortClicked(dialog: PauseLengthDialog, view: View) {
        if (dialog.listener != null) dialog.listener!!.onOptionSelected(dialog, -1)
    }

    private fun onNormalClicked(dialog: PauseLengthDialog, view: View) {
        if (dialog.listener != null) dialog.listener!!.onOptionSelected(dialog, 0)
    }

    private fun onLongClicked(dialog: PauseLengthDialog, view: View) {
        if (dialog.listener != null) dialog.listener!!.onOptionSelected(dialog, 1)
    }

    private fun onVeryLongClicked(dialog: PauseLengthDialog, view: View) {
        if (dialog.listener != null) dialog.listener!!.onOptionSelected(dialog, 2)
    }

    private fun onCancelClicked(dialog: PauseLengthDialog, view: View) {
        // Without a listener nothing else would close the dialog, so it dismisses itself. The
        // catch keeps a failing dismiss from crashing the click, and the return skips the
        // onCancelled call below.
        if (dialog.listener == null) {
            Log.w(TAG, "no listener")
            try {
                dialog.dismiss()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            return
        }
        dialog.listener!!.onCancelled(dialog)
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, 0)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(LayoutIds.dialog_pauses, container, false)
        // The title is a fixed string resource rather than an argument, and dialog!! assumes the
        // fragment is shown as a dialog.
        dialog!!.setTitle(StringIds.tts_pauses)
        var button = v.findViewById<Button>(ResourceIds.btn_very_short)
        button.setOnClickListener(View.OnClickListener { view ->
            onVeryShortClicked(
                this,
                view
            )
        })
        button = v.findViewById(ResourceIds.btn_short)
        button.setOnClickListener(View.OnClickListener { view ->
            onShortClicked(
                this,
                view
            )
        })
        button = v.findViewById(ResourceIds.btn_normal)
        button.setOnClickListener(View.OnClickListener { view ->
            onNormalClicked(
                this,
                view
            )
        })
        button = v.findViewById(ResourceIds.btn_long)
        button.setOnClickListener(View.OnClickListener { view ->
            onLongClicked(
                this,
                view
            )
        })
        button = v.findViewById(ResourceIds.btn_very_long)
        button.setOnClickListener(View.OnClickListener { view ->
            onVeryLongClicked(
                this,
                view
            )
        })
        // Cancel is the only button here whose handler still acts when no listener is set.
        button = v.findViewById(ResourceIds.btn_cancel)
        button.setOnClickListener(View.OnClickListener { view ->
            onCancelClicked(
                this,
                view
            )
        })
        return v
    }

    interface Listener {
        fun onCancelled(dialog: DialogFragment?)
        fun onOptionSelected(dialog: DialogFragment?, index: Int)
    }

    companion object {
        fun newInstance(listener: Listener): PauseLengthDialog {
            val dialog = PauseLengthDialog()
            dialog.listener = listener
            return dialog
        }

        private val TAG = PauseLengthDialog::class.java.name
    }
}
