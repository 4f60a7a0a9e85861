package app.dialog

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import app.backup.LayoutIds
import app.backup.ResourceIds
import app.main.BaseDialogFragment

/**
 * A dialog that is used to allow the user to choose the dimension.
 */
class DimensionDialog : BaseDialogFragment() {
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
         * Called when a dimension is clicked.
         *
         * @param dlg
         * The dialog.
         *
         * @param dimensionId
         * The dimension ID. Values: * -1000 for normal. * -1 for
         * fill screen.
         */
        fun
                onSelect(dlg: androidx.fragment.app.DialogFragment, dimensionId: Int)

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
                        LayoutIds.dialog_dimen,
                        container,
                        false
                    )
        val args = arguments

        // The title is set only when a non-empty "title" argument exists. Otherwise dialog is never read
        // called and the dialog keeps its existing title.
        if (args != null) {
            val title = args.getString("title")

            if (!TextUtils.isEmpty(title)) {
                val dlg = dialog!!
                dlg.setTitle(title)
            }
        }

        // Setup normal button.
        val normalButton = rootView.findViewById<View>(ResourceIds.btn_normal) as Button
        normalButton.setOnClickListener { View -> onNormalClick(View) }

        // Setup fill screen button.
        val fillScreenButton = rootView.findViewById<View>(
                        ResourceIds.btn_fill_screen
                    ) as Button
        fillScreenButton.setOnClickListener { View -> onFillScreenClick(View) }

        // Setup cancel button.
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
     * Called when the button is clicked.
     *
     * @param view
     * The view.
     */
    private fun
            onNormalClick(view: View) {
        // With no listener the choice is dropped without logging.
        if (listener != null) {
            // -1000 means normal and -1 means fill screen. Both are sentinels, not sizes.
            listener!!.onSelect(this, -1000)
        }
    }

    /**
     * Called when the button is clicked.
     *
     * @param view
     * The view.
     */
    private fun
            onFillScreenClick(view: View) {
        if (listener != null) {
            listener!!.onSelect(this, -1)
        }
    }

    /**
     * Called when the button is clicked.
     *
     * @param view
     * The view.
     */
    private fun
            onCancelClick(view: View) {
        // With no listener, cancel does nothing at all: no log and no dismiss() call.
        if (listener != null) {
            listener!!.onCancel(this)
        }
    }

    companion object {
        private val TAG = DimensionDialog::class.java.name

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
                create(listener: Listener?): DimensionDialog {
            val dlg = DimensionDialog()
            dlg.listener = listener
            return dlg
        }
    }
}
