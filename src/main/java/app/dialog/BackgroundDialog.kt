/*
 * Shows a titled dialog with two choice buttons and a cancel button, and reports each click to a
 * Listener as an integer code or as a cancel call. The listener is held only in memory, set by
 * newInstance or setListener. A choice never closes the dialog, so closing is left to the
 * listener.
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

class BackgroundDialog : BaseDialogFragment() {
    interface Listener {
        fun onCancelled(dialog: DialogFragment)
        fun onOptionSelected(dialog: DialogFragment, option: Int)
    }

    private var listener: Listener? = null

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // STYLE_NORMAL keeps the title area that onCreateView fills with setTitle, and a theme of
        // 0 keeps the default theme.
        setStyle(STYLE_NORMAL, 0)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(LayoutIds.dialog_background, container, false)
        // This needs the fragment to be shown as a dialog, because dialog is null for a plain
        // embedded fragment and the !! throws.
        dialog!!.setTitle(StringIds.notification_background)

        // The default button reports code 0 and the image button reports code 2; with no listener
        // either click is dropped.
        root.findViewById<Button>(ResourceIds.btn_default).setOnClickListener {
            listener?.onOptionSelected(this, 0)
        }
        root.findViewById<Button>(ResourceIds.btn_background_image).setOnClickListener {
            listener?.onOptionSelected(this, 2)
        }
        root.findViewById<Button>(ResourceIds.btn_cancel).setOnClickListener {
            // With no listener nothing else would close the dialog, so it dismisses itself and
            // prints any exception instead of crashing.
            if (listener == null) {
                Log.w(TAG, "no listener")
                try {
                    dismiss()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            } else {
                listener!!.onCancelled(this)
            }
        }

        return root
    }

    companion object {
        private val TAG = BackgroundDialog::class.java.name

        fun newInstance(listener: Listener): BackgroundDialog {
            val dialog = BackgroundDialog()
            dialog.listener = listener
            return dialog
        }
    }
}
