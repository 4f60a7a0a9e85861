package app.dialog

import android.os.Bundle
import android.text.TextUtils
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
 * Dialog for choosing how many times an alert repeats. It reports 1 to 4, or -1 for until the app
 * opens.
 */
class RepeatCountDialog : BaseDialogFragment() {
    private var listener: Listener? = null

    /** String resource shown on the "Until App Opens" button.  */
    private var repeatCount = StringIds.until_app_opens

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
         * Called when a repeat count option is clicked.
         *
         * @param dlg
         * The dialog.
         *
         * @param repeatCount
         * The repeat count. Values:
         *
         *  * 1 for one time.
         *  * 2 for two times.
         *  * 3 for three times.
         *  * 4 for four times.
         *  * -1 for repeat until the app is opened.
         *
         */
        fun
                onSelect(dlg: androidx.fragment.app.DialogFragment, repeatCount: Int)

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
                        LayoutIds.dialog_repeat_count,
                        container,
                        false
                    )
        var title = ""
        // Arguments are optional here. Without them, the default button label and title are used.
        val args = arguments

        if (args != null) {
            // "infinite" carries a string resource ID for the button label, not a count. The
            // default applies only if the key holds a non-int value.
            if (args.containsKey("infinite")) {
                repeatCount = args.getInt(
                                "infinite",
                                StringIds.until_app_opens
                            )
            }

            if (args.containsKey("title")) {
                // A "title" key mapped to null throws here.
                title = args.getString("title")!!
            }
        }

        // An absent title and an empty "" title both fall back to the standard title.
        if (TextUtils.isEmpty(title)) {
            title = getString(StringIds.dialog_repeat_count_title)
        }
        // Throws if dialog is null.
        val dlg = dialog!!
        dlg.setTitle(title)

        // Setup "One" button.
        val oneButton = rootView.findViewById<View>(ResourceIds.btn_one) as Button
        oneButton.setOnClickListener { View -> onOneClick(View) }

        // Setup "Two" button.
        val twoButton = rootView.findViewById<View>(ResourceIds.btn_two) as Button
        twoButton.setOnClickListener { View -> onTwoClick(View) }

        // Setup "Three" button.
        val threeButton = rootView.findViewById<View>(
                        ResourceIds.btn_three
                    ) as Button
        threeButton.setOnClickListener { View -> onThreeClick(View) }

        // Setup "Four" button.
        val fourButton = rootView.findViewById<View>(ResourceIds.btn_four) as Button
        fourButton.setOnClickListener { View -> onFourClick(View) }

        // Setup "Until App Opens" button.
        val untilAppOpensButton = rootView.findViewById<View>(
                        ResourceIds.btn_until_app_opens
                    ) as Button
        untilAppOpensButton.setOnClickListener { View ->
            onUntilAppOpensClick(
                View
            )
        }
        // setText(Int) treats the value as a string resource ID, so "infinite" must name a string
        // resource or this throws.
        untilAppOpensButton.setText(repeatCount)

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
     * Called when the "One" button is clicked.
     *
     * @param view
     * The view.
     */
    private fun
            /**
             * Each choice with no listener is logged as an error and dropped.
             */
            onOneClick(view: View) {
        if (listener == null) {
            Log.e(TAG, "no listener")
        }
        else {
            listener!!.onSelect(this, 1)
        }
    }

    /**
     * Called when the "Two" button is clicked.
     *
     * @param view
     * The view.
     */
    private fun
            onTwoClick(view: View) {
        if (listener == null) {
            Log.e(TAG, "no listener")
        }
        else {
            listener!!.onSelect(this, 2)
        }
    }

    /**
     * Called when the "Three" button is clicked.
     *
     * @param view
     * The view.
     */
    private fun
            onThreeClick(view: View) {
        if (listener == null) {
            Log.e(TAG, "no listener")
        }
        else {
            listener!!.onSelect(this, 3)
        }
    }

    /**
     * Called when the "Four" button is clicked.
     *
     * @param view
     * The view.
     */
    private fun
            onFourClick(view: View) {
        if (listener == null) {
            Log.e(TAG, "no listener")
        }
        else {
            listener!!.onSelect(this, 4)
        }
    }

    /**
     * Called when the "Until App Opens" button is clicked.
     *
     * @param view
     * The view.
     */
    private fun
            onUntilAppOpensClick(view: View) {
        if (listener == null) {
            Log.e(TAG, "no listener")
        }
        else {
            // -1 means repeat until the app is opened, not a count. Receivers must check for it
            // before using the value as a number of repeats.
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
        // With no listener, cancel logs and dismisses the dialog itself.
        if (listener == null) {
            Log.w(TAG, "no listener")
            dismiss()
        }
        else {
            listener!!.onCancel(this)
        }
    }

    companion object {
        private val TAG = RepeatCountDialog::class.java.name

        /**
         * Creates the dialog.
         *
         * @param listener
         * The listener.
         */
        fun
                /**
                 * The listener is held only in a field, so it does not survive recreation of the
                 * fragment.
                 */
                create(listener: Listener?): RepeatCountDialog {
            val dlg = RepeatCountDialog()
            dlg.listener = listener
            return dlg
        }
    }
}
