/*
 * Collects a line of text in a dialog and returns it, trimmed, to a callback. The entry can be
 * masked, numeric, or shown with an extra labelled check box. The options arrive in the arguments
 * bundle and are read once in onCreateView, which fills the title, instructions, footer, hint and
 * starting text and picks the input mode. The root view is kept in a field so that companion
 * helpers and the text watcher can find the field and check box after creation. On OK the trimmed
 * text goes through confirmWithCheck when the callback implements CheckTextDialogCallback, and
 * through onConfirm otherwise.
 */
package app.dialog

import app.backup.LayoutIds
import app.backup.ResourceIds
import app.backup.StringIds
import app.main.BaseDialogFragment
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment

public class TextDialog : BaseDialogFragment() {
    private var callback: TextDialogCallback? = null
    /**
     * -1 means no labelled check. A value of 0 or above is a string resource id, which both shows
     * the check and lets typing untick it.
     */
    private var checkStringId = -1
    /**
     * Kept because the text watcher and the companion helpers have no other way to reach the views
     * once onCreateView returns.
     */
    private var rootView: View? = null
    /**
     * Set only for type 1, where the check box works as a show-password toggle.
     */
    private var checkBox: CheckBox? = null

    public interface TextDialogCallback {
        public fun onConfirm(dialog: DialogFragment?, text: String?)

        public fun onCancel(dialog: DialogFragment?)
    }

    /**
     * onOkClicked tests the callback for this subtype, so a caller that also wants the check box
     * state implements it instead of the base interface.
     */
    public interface CheckTextDialogCallback : TextDialogCallback {
        public fun confirmWithCheck(dialog: DialogFragment, text: String, checked: Boolean)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // Applies soft-input mode value 5 to the dialog's window. The safe call skips this if
        // there is no window.
        val win: Window? = dialog!!.getWindow()
        win?.setSoftInputMode(5)
        super.onActivityCreated(savedInstanceState)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, 0)
    }

    public override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        rootView = inflater.inflate(LayoutIds.dialog_text, container, false)

        // Defaults used when there is no arguments bundle. An empty title is replaced by the
        // enter_text string below.
        var title: String? = ""
        var instructions: String? = ""
        var text: String? = ""
        var footer: String? = ""
        var hint: String? = ""
        var type = 0
        var checked = false
        val args = getArguments()
        if (args != null) {
            title = args.getString("title")
            instructions = args.getString("instructions")
            text = args.getString("text")
            // Only the footer gets an explicit empty default. A missing title, text or hint comes
            // back null, which TextUtils.isEmpty treats as empty.
            footer = args.getString("footer", "")
            hint = args.getString("hint")
            type = args.getInt("type", 0)
            checked = args.getBoolean("checked", false)
            checkStringId = args.getInt("check_string_id", -1)
        }

        if (TextUtils.isEmpty(title)) {
            title = getString(StringIds.enter_text)
        }

        if (!TextUtils.isEmpty(footer)) {
            val txtFooter = rootView?.findViewById<TextView>(ResourceIds.txt_footer)
            txtFooter?.setVisibility(View.VISIBLE)
            txtFooter?.setText(footer)
        }
        // && binds tighter than ||, so this means (text is "-1") or checked. For example, text
        // "-1" with checked false still ends with an empty field and the check ticked, so "-1"
        // never shows as text.
        if (!TextUtils.isEmpty(text) && text == "-1" || checked) {
            text = ""
            checked = true
        }

        dialog!!.setTitle(title)
        if (!TextUtils.isEmpty(instructions)) {
            val txtInstructions = rootView?.findViewById<TextView>(ResourceIds.txt_instructions)
            txtInstructions?.setVisibility(View.VISIBLE)
            txtInstructions?.setText(instructions)
        }

        val edt = rootView?.findViewById<EditText>(ResourceIds.edt)
        edt?.setText(text)
        edt?.addTextChangedListener(object : TextWatcher {
            public override fun afterTextChanged(s: Editable) {
            }

            public override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            public override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Only insertions untick the labelled check. Deletions, including the clear done by
                // clearTextOnChecked, report count 0 and leave it ticked, so typed text and a
                // ticked box do not persist together.
                if (count > 0 && checkStringId >= 0) {
                    val v = TextDialog.getRootView(this@TextDialog)
                    val chkClearEditText = v?.findViewById<CompoundButton>(ResourceIds.chk)
                    if (chkClearEditText != null) {
                        chkClearEditText.setChecked(false)
                    }
                }
            }
        })
        // Type 1 sets input type 129 and reuses the chk view as a "show" toggle. Type 2 sets input
        // type 2. Any other type keeps the layout's input type.
        if (type == 1) {
            if (edt != null) {
                edt.setInputType(129)
            }
            // This is the same chk view that the labelled check uses below. When checkStringId is
            // also 0 or above, that later code replaces this text and this listener.
            checkBox = rootView?.findViewById<CheckBox>(ResourceIds.chk)
            checkBox?.setVisibility(View.VISIBLE)
            checkBox?.setText(StringIds.show)
            checkBox?.setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener { b, isChecked ->
                TextDialog.togglePasswordVisibility(
                    edt,
                    this@TextDialog,
                    b,
                    isChecked
                )
            })
        } else if (type == 2) {
            if (edt != null) {
                edt.setInputType(2)
            }
        }

        if (!TextUtils.isEmpty(hint)) {
            if (edt != null) {
                edt.setHint(hint)
            }
        }
        // Passed to onOkClicked whether it is shown or not, so confirmWithCheck always reports its
        // current state.
        val chkClearEditText = rootView?.findViewById<CompoundButton>(ResourceIds.chk)
        if (checkStringId >= 0) {
            if (chkClearEditText != null) {
                chkClearEditText.setText(checkStringId)
            }
            if (chkClearEditText != null) {
                chkClearEditText.setVisibility(View.VISIBLE)
            }
            // The box is ticked before its listener is attached, so clearTextOnChecked does not
            // run here. The text was already emptied when checked was forced.
            if (checked && chkClearEditText != null) {
                chkClearEditText.setChecked(true)
            }
            chkClearEditText?.setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener { b, isChecked ->
                TextDialog.clearTextOnChecked(
                    this@TextDialog,
                    b,
                    isChecked
                )
            })
        }
        val btnOk = rootView?.findViewById<Button>(ResourceIds.btn_ok)
        if (btnOk != null) {
            // The field and check are captured here, so onOkClicked uses these exact views without
            // looking them up again.
            btnOk.setOnClickListener(View.OnClickListener { v ->
                TextDialog.onOkClicked(
                    this@TextDialog, edt, chkClearEditText, v
                )
            })
        }
        val btnCancel = rootView?.findViewById<Button>(ResourceIds.btn_cancel)
        if (btnCancel != null) {
            btnCancel.setOnClickListener(View.OnClickListener { v -> TextDialog.onCancelClicked(this@TextDialog, v) })
        }
        return rootView
    }

    public fun setCallback(callback: TextDialogCallback?) {
        this.callback = callback
    }

    public companion object {
        private val TAG: String = TextDialog::class.java.getName()

        /**
         * Gives the companion functions access to the private rootView field. It returns null
         * before onCreateView has run.
         */
        private fun getRootView(dialog: TextDialog): View? {
            return dialog.rootView
        }

        private fun assignCallback(dialog: TextDialog, callback: TextDialogCallback?) {
            dialog.callback = callback
        }

        private fun togglePasswordVisibility(
            edt: EditText?,
            dialog: TextDialog,
            buttonView: CompoundButton?,
            isChecked: Boolean,
        ) {
            // Unchecked applies PasswordTransformationMethod to mask the characters. Checked
            // applies HideReturnsTransformationMethod, which shows them.
            if (!isChecked) {
                edt?.setTransformationMethod(PasswordTransformationMethod.getInstance())
                // Sets the box to the state just reported, keeping the box and the field's masking
                // in step.
                if (dialog.checkBox != null) {
                    dialog.checkBox!!.setChecked(false)
                }
            } else {
                edt?.setTransformationMethod(HideReturnsTransformationMethod.getInstance())
                if (dialog.checkBox != null) {
                    dialog.checkBox!!.setChecked(true)
                }
            }
        }

        private fun clearTextOnChecked(dialog: TextDialog, buttonView: CompoundButton?, isChecked: Boolean) {
            // Only ticking clears the field. Unticking leaves the text as it is.
            if (isChecked) {
                val edt: EditText? = getRootView(dialog)?.findViewById<EditText>(ResourceIds.edt)
                if (edt != null) {
                    edt.setText("")
                }
            }
        }

        private fun onOkClicked(dialog: TextDialog, edt: EditText?, chkClearEditText: CompoundButton?, v: View) {
            val listener = dialog.callback
            // Without a callback, OK only logs an error and the dialog stays open, unlike cancel,
            // which dismisses it.
            if (listener == null) {
                Log.e(TAG, "no listener")
                return
            }
            var text: String = edt?.getText().toString()

            // trim characters up to and including the space character from both ends
            var first = 0
            // Walks inward from both ends and drops characters <= ' '. For example, "  ab " ends
            // with first 2 and last 3 and yields "ab". All-blank input ends with first past last
            // and yields "".
            var last = text.length - 1
            var adjusting = false
            while (first <= last) {
                // While adjusting is false, only the front is scanned. Once a kept character is
                // found, the scan switches to the back and stops at the first kept character
                // there.
                val pos: Int = if (adjusting) last else first
                val ch: Char = text.get(pos)
                val isWhitespace = ch <= ' '
                if (!adjusting) {
                    if (isWhitespace) {
                        first++
                    } else {
                        adjusting = true
                    }
                } else {
                    if (isWhitespace) {
                        last--
                    } else {
                        break
                    }
                }
            }

            text = text.subSequence(first, last + 1).toString()
            // The subtype is tested at click time, so one dialog serves both callback kinds. The
            // flag is false when there is no chk view.
            if (listener is CheckTextDialogCallback) {
                listener.confirmWithCheck(
                    dialog,
                    text,
                    chkClearEditText != null && chkClearEditText.isChecked()
                )
            } else {
                listener.onConfirm(dialog, text)
            }
        }

        /**
         * With a callback, closing is left to it. Without one, the dialog calls dismiss() itself and
         * only prints a failure.
         */
        private fun onCancelClicked(dialog: TextDialog, v: View) {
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
            // The dialog is passed so the callback can dismiss it.
            listener.onCancel(dialog)
        }

        /**
         * Sets no arguments, so the caller supplies the options bundle before showing the dialog.
         * Without one, the defaults in onCreateView apply.
         */
        public fun newInstance(callback: TextDialogCallback?): TextDialog {
            val dialog = TextDialog()
            assignCallback(dialog, callback)
            return dialog
        }
    }
}
