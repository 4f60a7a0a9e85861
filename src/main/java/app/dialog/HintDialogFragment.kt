/*
 * Shows a titled hint at the bottom of the screen that slides in and out. It has a close button
 * and a button that turns hints off through the host activity. The title and hint text must be
 * supplied in the arguments bundle under "title" and "hint".
 */
package app.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.backup.LayoutIds
import app.backup.ResourceIds
import app.backup.StyleIds
import app.main.BaseMainActivity

class HintDialogFragment : DialogFragment() {

    companion object {
        fun newInstance(): HintDialogFragment { return  HintDialogFragment() }
    }

    private fun onCancelClicked(view_: View) {
        this.dismiss()
    }

    private fun onOffClicked(view_: View) {
        // The host must be a BaseMainActivity, because any other activity type makes the cast
        // throw. Only a detached fragment gets null here, and then the dialog stays open.
        val mainActivity = activity as BaseMainActivity?
        if (mainActivity != null) {
            mainActivity.toggleHints()
            this.dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no frame, the inflated layout draws the whole dialog.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Material_Dialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val v = inflater.inflate(LayoutIds.dialog_hint, container, false)
        // Arguments are required, so a fragment made by newInstance without arguments set on it
        // fails here.
        val params = arguments!!

        val title = params.getString("title")
        val hint = params.getString("hint")
        (v.findViewById<View>(ResourceIds.txt_title) as TextView).text = title
        (v.findViewById<View>(ResourceIds.txt_hint) as TextView).text = hint
        val dWindow = dialog!!.window
        if (dWindow != null) dWindow.setGravity(Gravity.BOTTOM)
        v.findViewById<View>(ResourceIds.imb_x).setOnClickListener { view -> onCancelClicked(view) }
        v.findViewById<View>(ResourceIds.btn_off).setOnClickListener { view -> onOffClicked(view) }

        return v

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dlg = super.onCreateDialog(savedInstanceState)
        val window = dlg.window
        if (window != null) {
            // The slide animation is set on the window when the dialog is created, before it is
            // shown.
            window.attributes.windowAnimations = StyleIds.SlideUpDownDialogAnimation
        }
        return dlg
    }

}
