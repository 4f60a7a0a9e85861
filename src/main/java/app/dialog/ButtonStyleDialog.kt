/*
 * Shows a dialog with two style buttons and a cancel button, and turns each style press into an
 * integer passed to ButtonStyleListener.onStyleSelected. newInstance stores the listener before
 * the fragment is shown. onCreateView uses a non-empty "title" argument as the dialog title. Click
 * handlers live in the companion and receive the fragment explicitly.
 */
package app.dialog

import app.backup.LayoutIds
import app.backup.ResourceIds
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import app.main.BaseDialogFragment

class ButtonStyleDialog : BaseDialogFragment() {
    interface ButtonStyleListener {
        fun onCancel(dialog: DialogFragment?)
        fun onStyleSelected(dialog: DialogFragment?, style: Int)
    }

    /**
     * Kept only in this field and not in arguments, so a recreated fragment needs setListener
     * before its buttons report anything.
     */
    private var listener: ButtonStyleListener? = null

    fun setListener(l: ButtonStyleListener?) {
        listener = l
    }

    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, 0)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(LayoutIds.dialog_button_style, container, false)
        // arguments may be null; TextUtils.isEmpty treats a null and an empty title alike, so in
        // both cases the title is not set here.
        val title = arguments?.getString("title")
        if (!TextUtils.isEmpty(title)) {
            dialog!!.setTitle(title)
        }
        v.findViewById<Button>(ResourceIds.btn_minimal).setOnClickListener { view: View? ->
            onMinimalClicked(
                this,
                view
            )
        }
        v.findViewById<Button>(ResourceIds.btn_flat).setOnClickListener { view: View? ->
            onFlatClicked(
                this,
                view
            )
        }
        v.findViewById<Button>(ResourceIds.btn_cancel).setOnClickListener { view: View? ->
            onCancelClicked(
                this,
                view
            )
        }
        return v
    }

    companion object Factory {
        private val TAG: String = ButtonStyleDialog::class.java.name
        /**
         * The listener is assigned through assignListener before the fragment is returned, so the
         * caller only has to show it.
         */
        fun newInstance(l: ButtonStyleListener?): ButtonStyleDialog {
            val frag = ButtonStyleDialog()
            assignListener(frag, l)
            return frag
        }

        private fun assignListener(frag: ButtonStyleDialog, l: ButtonStyleListener?) {
            frag.listener = l
        }

        /**
         * Minimal sends 1 and flat sends 0, the only two style values this dialog produces; with
         * no listener the press is silently ignored and the dialog stays open.
         */
        private fun onMinimalClicked(frag: ButtonStyleDialog, v: View?) {
            if (frag.listener != null) frag.listener!!.onStyleSelected(frag, 1)
        }

        private fun onFlatClicked(frag: ButtonStyleDialog, v: View?) {
            if (frag.listener != null) frag.listener!!.onStyleSelected(frag, 0)
        }

        /**
         * With no listener, cancel is ignored. There is no dismiss() fallback as in FontSizeDialog.
         */
        private fun onCancelClicked(frag: ButtonStyleDialog, v: View?) {
            if (frag.listener != null) frag.listener!!.onCancel(frag)
        }
    }
}
