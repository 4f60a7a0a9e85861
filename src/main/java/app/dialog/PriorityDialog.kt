/*
 * Lets the user pick a notification priority from five buttons and hands the matching
 * NotificationCompat constant to a callback. newInstance() or setCallback() stores the callback in
 * a field. onCreateView wires each button to a companion handler, which reads that field only when
 * the button is pressed. The priority handlers only report the value and leave dismissal to the
 * callback. Cancel falls back to dismissing the dialog itself when no callback is set.
 */
package app.dialog

import app.backup.LayoutIds
import app.backup.ResourceIds
import app.backup.StringIds
import app.main.BaseDialogFragment
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.app.NotificationCompat
import androidx.fragment.app.DialogFragment

public class PriorityDialog : BaseDialogFragment() {
    /**
     * Read at press time, so setCallback may be called any time before a press. It is not saved in
     * the arguments bundle, so a fragment the framework recreates has none until it is set again.
     */
    private var callback: PriorityCallback? = null

    public interface PriorityCallback {
        public fun onPrioritySelected(dialog: DialogFragment, priority: Int)

        public fun onCancel(dialog: DialogFragment)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Theme 0 keeps the default theme for the normal style. setStyle must run here, before the
        // Dialog is built, to take effect.
        setStyle(STYLE_NORMAL, 0)
    }

    public override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val v = inflater.inflate(LayoutIds.dialog_priority, container, false)
        dialog!!.setTitle(StringIds.notification_priority)
        // The five buttons run from PRIORITY_MAX down to PRIORITY_MIN, and each handler below
        // sends one fixed value.
        val btnHighest = v.findViewById<Button>(ResourceIds.btn_highest)
        btnHighest.setOnClickListener(View.OnClickListener { clickedView ->
            PriorityDialog.onHighestClicked(
                this@PriorityDialog, clickedView
            )
        })
        val btnHigh = v.findViewById<Button>(ResourceIds.btn_high)
        btnHigh.setOnClickListener(View.OnClickListener { clickedView -> PriorityDialog.onHighClicked(this@PriorityDialog, clickedView) })
        val btnNormal = v.findViewById<Button>(ResourceIds.btn_normal)
        btnNormal.setOnClickListener(View.OnClickListener { clickedView ->
            PriorityDialog.onNormalClicked(
                this@PriorityDialog,
                clickedView
            )
        })
        val btnLow = v.findViewById<Button>(ResourceIds.btn_low)
        btnLow.setOnClickListener(View.OnClickListener { clickedView -> PriorityDialog.onLowClicked(this@PriorityDialog, clickedView) })
        val btnLowest = v.findViewById<Button>(ResourceIds.btn_lowest)
        btnLowest.setOnClickListener(View.OnClickListener { clickedView -> PriorityDialog.onLowestClicked(this@PriorityDialog, clickedView) })
        val btnCancel = v.findViewById<Button>(ResourceIds.btn_cancel)
        btnCancel.setOnClickListener(View.OnClickListener { clickedView ->
            PriorityDialog.onCancelClicked(
                this@PriorityDialog, clickedView
            )
        })
        return v
    }

    public fun setCallback(callback: PriorityCallback?) {
        this.callback = callback
    }

    public companion object {
        /**
         * The fully qualified class name, used only by the cancel warning.
         */
        private val TAG: String = PriorityDialog::class.java.getName()

        private fun assignCallback(dialog: PriorityDialog, callback: PriorityCallback?) {
            dialog.callback = callback
        }

        /**
         * Each priority button maps to one fixed constant. Without a callback the press is
         * silently ignored, with no log and no call to dismiss().
         */
        private fun onHighestClicked(dialog: PriorityDialog, v: View) {
            val listener = dialog.callback
            // PRIORITY_MAX is 2, the top of the range -2 to 2 that these five handlers cover.
            listener?.onPrioritySelected(dialog, NotificationCompat.PRIORITY_MAX)
        }

        private fun onHighClicked(dialog: PriorityDialog, v: View) {
            val listener = dialog.callback
            listener?.onPrioritySelected(dialog, NotificationCompat.PRIORITY_HIGH)
        }

        private fun onNormalClicked(dialog: PriorityDialog, v: View) {
            val listener = dialog.callback
            // PRIORITY_DEFAULT is 0, the middle of the range.
            listener?.onPrioritySelected(dialog, NotificationCompat.PRIORITY_DEFAULT)
        }

        private fun onLowClicked(dialog: PriorityDialog, v: View) {
            val listener = dialog.callback
            listener?.onPrioritySelected(dialog, NotificationCompat.PRIORITY_LOW)
        }

        private fun onLowestClicked(dialog: PriorityDialog, v: View) {
            val listener = dialog.callback
            // PRIORITY_MIN is -2, the bottom of the range.
            listener?.onPrioritySelected(dialog, NotificationCompat.PRIORITY_MIN)
        }

        /**
         * With a callback, closing is left to it. Without one, the dialog logs a warning, calls
         * dismiss() itself and only prints a failure.
         */
        private fun onCancelClicked(dialog: PriorityDialog, v: View) {
            val listener = dialog.callback
            if (listener == null) {
                Log.w(TAG, "no listener")
                try {
                    dialog.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return
            }
            // The dialog is passed along so the callback can close it.
            listener.onCancel(dialog)
        }

        /**
         * With a null callback, the priority buttons do nothing and only cancel has an effect, by
         * dismissing the dialog.
         */
        public fun newInstance(callback: PriorityCallback?): PriorityDialog {
            val dialog = PriorityDialog()
            assignCallback(dialog, callback)
            return dialog
        }
    }
}
