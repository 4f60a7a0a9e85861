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
 * A dialog that allows the user to specify the repeat interval.
 */
class RepeatIntervalDialog : BaseDialogFragment() {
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
         * Called when a repeat interval is clicked.
         *
         * @param dlg
         * The dialog.
         *
         * @param interval
         * The repeat interval. Values: * 60000 for one minute. * 120000 for two minutes. * 300000 for
         * five minutes. * 600000 for ten minutes. * -1 for continuous.
         */
        fun
                onSelect(dlg: androidx.fragment.app.DialogFragment, interval: Int)

        /**
         * Called when the dialog is cancelled.
         *
         * @param dlg
         * The dialog.
         */
        fun
                onCancel(dlg: androidx.fragment.app.DialogFragment)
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
                        LayoutIds.dialog_repeat_interval,
                        container,
                        false
                    )
        // Throws if dialog is null. The title is a fixed string resource, and no arguments are
        // read.
        val dlg = dialog!!
        dlg.setTitle(StringIds.dialog_repeat_interval_title)

        // Setup "One Minute" button.
        val oneMinuteButton = rootView.findViewById<View>(
                        ResourceIds.btn_one_minute
                    ) as Button
        oneMinuteButton.setOnClickListener { View -> onOneMinuteClick(View) }

        // Setup "Two Minutes" button.
        val twoMinutesButton = rootView.findViewById<View>(
                        ResourceIds.btn_two_minutes
                    ) as Button
        twoMinutesButton.setOnClickListener { View -> onTwoMinutesClick(View) }

        // Setup "Five Minutes" button.
        val fiveMinutesButton = rootView.findViewById<View>(
                        ResourceIds.btn_five_minutes
                    ) as Button
        fiveMinutesButton.setOnClickListener { View -> onFiveMinutesClick(View) }

        // Setup "Ten Minutes" button.
        val tenMinutesButton = rootView.findViewById<View>(
                        ResourceIds.btn_ten_minutes
                    ) as Button
        tenMinutesButton.setOnClickListener { View -> onTenMinutesClick(View) }

        // Setup "Continuous" button.
        val continuousButton = rootView.findViewById<View>(
                        ResourceIds.btn_continuous
                    ) as Button
        continuousButton.setOnClickListener { View -> onContinuousClick(View) }

        // Setup "Cancel" button.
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
     * Called when the "One Minute" button is clicked.
     *
     * @param view
     * The view.
     */
    private fun
            onOneMinuteClick(view: View) {
        // Each choice with no listener is logged as an error and dropped.
        if (listener == null) {
            Log.e(TAG, "no listener")
        }
        else {
            // Intervals are in milliseconds: 60000 = 60 s × 1000. Likewise 120000 is two minutes,
            // 300000 is five and 600000 is ten.
            listener!!.onSelect(this, 60000)
        }
    }

    /**
     * Called when the "Two Minutes" button is clicked.
     *
     * @param view
     * The view.
     */
    private fun
            onTwoMinutesClick(view: View) {
        if (listener == null) {
            Log.e(TAG, "no listener")
        }
        else {
            listener!!.onSelect(this, 120000)
        }
    }

    /**
     * Called when the "Five Minutes" button is clicked.
     *
     * @param view
     * The view.
     */
    private fun
            onFiveMinutesClick(view: View) {
        if (listener == null) {
            Log.e(TAG, "no listener")
        }
        else {
            listener!!.onSelect(this, 300000)
        }
    }

    /**
     * Called when the "Ten Minutes" button is clicked.
     *
     * @param view
     * The view.
     */
    private fun
            onTenMinutesClick(view: View) {
        if (listener == null) {
            Log.e(TAG, "no listener")
        }
        else {
            listener!!.onSelect(this, 600000)
        }
    }

    /**
     * Called when the "Continuous" button is clicked.
     *
     * @param view
     * The view.
     */
    private fun
            onContinuousClick(view: View) {
        if (listener == null) {
            Log.e(TAG, "no listener")
        }
        else {
            // -1 means continuous, not a duration. Receivers must check for it before using the
            // value as a delay.
            listener!!.onSelect(this, -1)
        }
    }

    /**
     * Called when the "Cancel" button is clicked.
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
        private val TAG = RepeatIntervalDialog::class.java.name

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
                create(listener: Listener?): RepeatIntervalDialog {
            val dlg = RepeatIntervalDialog()
            dlg.listener = listener
            return dlg
        }
    }
}
