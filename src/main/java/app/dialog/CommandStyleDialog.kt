/*
 * Shows a dialog with three option buttons and a cancel button, and passes 0, 1 or 2 to
 * CommandStyleListener.onOptionSelected depending on which option is pressed. newInstance attaches
 * the listener. onCreateView first sets a default title, then replaces it with the "title"
 * argument when that is non-empty. With no listener, every button, cancel included, does nothing
 * and the dialog stays open.
 */
package app.dialog

import app.backup.LayoutIds
import app.backup.ResourceIds
import app.backup.StringIds
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import app.main.BaseDialogFragment

class CommandStyleDialog : BaseDialogFragment() {
    interface CommandStyleListener {
        fun onCancel(dialog: DialogFragment?)
        fun onOptionSelected(dialog: DialogFragment?, option: Int)
    }

    private var listener: CommandStyleListener? = null

    /**
     * Lets a caller attach or replace the listener after construction, for example on a fragment
     * recreated without newInstance.
     */
    fun setCommandStyleListener(l: CommandStyleListener?) {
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
        // The default title is set first so that a non-empty "title" argument below can override
        // it; a missing or empty argument keeps this default.
        dialog!!.setTitle(StringIds.dialog_title_command_style)
        val v = inflater.inflate(LayoutIds.dialog_command_style, container, false)
        val title = arguments?.getString("title")
        if (!TextUtils.isEmpty(title)) {
            dialog!!.setTitle(title)
        }
        v.findViewById<Button>(ResourceIds.btn_text).setOnClickListener { view: View? ->
            onTextClicked(
                this,
                view
            )
        }
        v.findViewById<Button>(ResourceIds.btn_icons).setOnClickListener { view ->
            onIconsClicked(
                this, view
            )
        }
        v.findViewById<Button>(ResourceIds.btn_text_and_icons).setOnClickListener { view ->
            onTextAndIconsClicked(
                this, view
            )
        }
        v.findViewById<Button>(ResourceIds.btn_cancel).setOnClickListener { view ->
            onCancelClicked(
                this,
                view
            )
        }
        return v
    }

    companion object Factory {
        private val TAG: String = CommandStyleDialog::class.java.name
        fun newInstance(l: CommandStyleListener?): CommandStyleDialog {
            val frag = CommandStyleDialog()
            assignListener(frag, l)
            return frag
        }

        private fun assignListener(frag: CommandStyleDialog, l: CommandStyleListener?) {
            frag.listener = l
        }

        /**
         * Mapping: btn_text sends 0, btn_icons sends 1, btn_text_and_icons sends 2.
         */
        private fun onTextClicked(frag: CommandStyleDialog?, v: View?) {
            if (frag!!.listener != null) frag!!.listener!!.onOptionSelected(frag, 0)
        }

        private fun onIconsClicked(frag: CommandStyleDialog?, v: View?) {
            if (frag!!.listener != null) frag!!.listener!!.onOptionSelected(frag, 1)
        }

        private fun onTextAndIconsClicked(frag: CommandStyleDialog?, v: View?) {
            if (frag!!.listener != null) frag!!.listener!!.onOptionSelected(frag, 2)
        }

        /**
         * Unlike CommandDialog, cancel without a listener neither logs nor dismisses, so the press
         * has no effect.
         */
        private fun onCancelClicked(frag: CommandStyleDialog?, v: View?) {
            if (frag!!.listener != null) frag!!.listener!!.onCancel(frag)
        }
    }
}
