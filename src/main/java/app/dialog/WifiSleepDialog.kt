/*
 * Shows a titled dialog with three option buttons and a cancel button, and reports option codes 0,
 * 1 and 2 to a Listener. There is no factory method here, so the listener comes only from
 * setListener. Until it is set, option clicks are dropped and cancel just dismisses the dialog.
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

class WifiSleepDialog : BaseDialogFragment() {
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
        val root = inflater.inflate(LayoutIds.dialog_wifi_sleep, container, false)
        // This throws if the fragment is not shown as a dialog, since dialog is then null.
        dialog!!.setTitle(StringIds.wifi_sleep_policy)

        // btn_default sends 0, btn_never_plugged sends 1 and btn_never sends 2; none of them
        // closes the dialog.
        root.findViewById<Button>(ResourceIds.btn_default).setOnClickListener {
            listener?.onOptionSelected(this, 0)
        }
        root.findViewById<Button>(ResourceIds.btn_never_plugged).setOnClickListener {
            listener?.onOptionSelected(this, 1)
        }
        root.findViewById<Button>(ResourceIds.btn_never).setOnClickListener {
            listener?.onOptionSelected(this, 2)
        }
        root.findViewById<Button>(ResourceIds.btn_cancel).setOnClickListener {
            // With no listener the dialog dismisses itself and prints any exception instead of
            // crashing.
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
        private val TAG = WifiSleepDialog::class.java.name
    }
}
