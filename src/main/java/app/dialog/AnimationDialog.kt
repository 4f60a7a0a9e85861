/*
 * Shows a dialog of animation choices and reports the pick through a Listener without closing
 * itself. Each choice button's handler passes the dialog and a fixed index to onOptionSelected,
 * and the cancel button calls onCancelled, so dismissing is left to the listener. The listener is
 * attached by newInstance or setListener before the dialog is shown, and clicks are ignored while
 * it is null. onCreateView inflates the layout, optionally titles the dialog from the "title"
 * argument, and binds every button to its handler.
 */
package app.dialog

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import app.backup.LayoutIds
import app.backup.ResourceIds
import app.main.BaseDialogFragment

class AnimationDialog : BaseDialogFragment() {
    /**
     * Held only in this field and never written to a Bundle, so an instance the framework
     * recreates through the no-argument constructor starts with null here.
     */
    private var listener: Listener? = null
    /**
     * Index order differs from button order: fade in 0, slide left 1, slide right 2, slide down 3,
     * slide up 4, bounce 5, zoom 6. Receivers must match these numbers, not the wiring order in
     * onCreateView.
     */
    private fun onFadeInClicked(dialog: AnimationDialog, view: View) {
        if (dialog.listener != null) dialog.listener!!.onOptionSelected(dialog, 0)
    }

    private fun onSlideRightClicked(dialog: AnimationDialog, view: View) {
        if (dialog.listener != null) dialog.listener!!.onOptionSelected(dialog, 2)
    }

    private fun onSlideLeftClicked(dialog: AnimationDialog, view: View) {
        if (dialog.listener != null) dialog.listener!!.onOptionSelected(dialog, 1)
    }

    private fun onSlideDownClicked(dialog: AnimationDialog, view: View) {
        if (dialog.listener != null) dialog.listener!!.onOptionSelected(dialog, 3)
    }

    private fun onSlideUpClicked(dialog: AnimationDialog, view: View) {
        if (dialog.listener != null) dialog.listener!!.onOptionSelected(dialog, 4)
    }

    private fun onBounceClicked(dialog: AnimationDialog, view: View) {
        if (dialog.listener != null) dialog.listener!!.onOptionSelected(dialog, 5)
    }

    private fun onZoomClicked(dialog: AnimationDialog, view: View) {
        if (dialog.listener != null) dialog.listener!!.onOptionSelected(dialog, 6)
    }

    /**
     * With no listener the click does nothing and the dialog stays open; unlike the other dialogs
     * in this package, it does not dismiss itself here.
     */
    private fun onCancelClicked(dialog: AnimationDialog, view: View) {
        if (dialog.listener != null) dialog.listener!!.onCancelled(dialog)
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // STYLE_NORMAL keeps the window title area that onCreateView may fill, and theme 0 lets
        // DialogFragment choose its default theme.
        setStyle(DialogFragment.STYLE_NORMAL, 0)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(LayoutIds.dialog_animation, container, false)
        val args = arguments
        if (args != null) {
            val title = args.getString("title")
            // A missing arguments Bundle, a missing key or an empty string all leave the dialog
            // untitled. dialog!! assumes the fragment is being shown as a dialog.
            if (!TextUtils.isEmpty(title)) {
                dialog!!.setTitle(title)
            }
        }
        // Each button is looked up in the freshly inflated view and bound to its handler through
        // one reused local, so an id absent from the layout would throw at the setOnClickListener
        // call.
        var button = v.findViewById<Button>(ResourceIds.btn_fade_in)
        button.setOnClickListener(View.OnClickListener { view ->
            onFadeInClicked(
                this,
                view
            )
        })
        button = v.findViewById(ResourceIds.btn_slide_right)
        button.setOnClickListener(View.OnClickListener { view ->
            onSlideRightClicked(
                this,
                view
            )
        })
        button = v.findViewById(ResourceIds.btn_slide_left)
        button.setOnClickListener(View.OnClickListener { view ->
            onSlideLeftClicked(
                this,
                view
            )
        })
        button = v.findViewById(ResourceIds.btn_slide_down)
        button.setOnClickListener(View.OnClickListener { view ->
            onSlideDownClicked(
                this,
                view
            )
        })
        button = v.findViewById(ResourceIds.btn_slide_up)
        button.setOnClickListener(View.OnClickListener { view ->
            onSlideUpClicked(
                this,
                view
            )
        })
        button = v.findViewById(ResourceIds.btn_bounce)
        button.setOnClickListener(View.OnClickListener { view ->
            onBounceClicked(
                this,
                view
            )
        })
        button = v.findViewById(ResourceIds.btn_zoom)
        button.setOnClickListener(View.OnClickListener { view ->
            onZoomClicked(
                this,
                view
            )
        })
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
        fun onCancelled(dialog: DialogFragment)
        fun onOptionSelected(dialog: DialogFragment, index: Int)
    }

    companion object {
        /**
         * Attaches the listener before the caller shows the dialog, so the first click already
         * reaches it.
         */
        fun newInstance(listener: Listener): AnimationDialog {
            val dialog = AnimationDialog()
            dialog.listener = listener
            return dialog
        }

        private val TAG = AnimationDialog::class.java.name
    }
}
