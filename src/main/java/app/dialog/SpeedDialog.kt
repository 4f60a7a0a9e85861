/*
 * Shows a titled dialog of five speed buttons and a cancel button, and reports the chosen speed to
 * a Listener as a step from -2 to 2, with 0 as normal. A choice never dismisses the dialog. A
 * cancel click dismisses it only when no listener is set; otherwise closing is left to
 * onCancelled.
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

class SpeedDialog : BaseDialogFragment() {
    interface Listener {
        fun onCancelled(dialog: DialogFragment?)
        fun onSpeedSelected(dialog: DialogFragment?, speed: Int)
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
        val root = inflater.inflate(LayoutIds.dialog_speed, container, false)
        // This throws if the fragment is not shown as a dialog, since dialog is then null.
        dialog!!.setTitle(StringIds.tts_speed)

        // The codes run from -2 for very slow, through -1, 0 and 1, to 2 for very fast; a missing
        // listener drops the click.
        root.findViewById<Button>(ResourceIds.btn_very_slow).setOnClickListener {
            listener?.onSpeedSelected(this, -2)
        }
        root.findViewById<Button>(ResourceIds.btn_slow).setOnClickListener {
            listener?.onSpeedSelected(this, -1)
        }
        root.findViewById<Button>(ResourceIds.btn_normal).setOnClickListener {
            listener?.onSpeedSelected(this, 0)
        }
        root.findViewById<Button>(ResourceIds.btn_fast).setOnClickListener {
            listener?.onSpeedSelected(this, 1)
        }
        root.findViewById<Button>(ResourceIds.btn_very_fast).setOnClickListener {
            listener?.onSpeedSelected(this, 2)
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
        private val TAG = SpeedDialog::class.java.name

        /**
         * The listener goes straight into the field and is not kept with the saved fragment state,
         * so after recreation setListener must supply it again.
         */
        fun newInstance(listener: Listener): SpeedDialog {
            val dialog = SpeedDialog()
            dialog.listener = listener
            return dialog
        }
    }
}
