/*
 * Asks how a sender should be chosen and offers manual entry, the address book, or cancel. Each
 * button runs a private companion extension that forwards to the Listener held on the instance.
 * Manual entry reports option 1 and the address book reports option 2. The title comes from the
 * arguments when there are any. After a choice, the dialog stays open unless the listener closes
 * it or no listener is set.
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

class SenderDialog : BaseDialogFragment() {
    interface Listener {
        /**
         *  Always called on UI thread
         * @param dialog dialog
         * @param option selected option
         */
        fun onOptionSelected(dialog: DialogFragment?, option: Int)
        /**
         * Always called on UI thread
         * @param dialog
         */
        fun onCancel(dialog: DialogFragment?)
    }

    companion object {
        private val TAG = SenderDialog::class.java.name

        /**
         * The listener is held only in a field and not in the arguments, so an instance recreated
         * by the fragment manager needs setListener before its buttons report anything.
         */
        fun newInstance( listener: Listener): SenderDialog {
            val o = SenderDialog()
            o.assignListener( listener)
            return o
        }

        private fun SenderDialog.assignListener(  listener: Listener) {
            this.listener = listener
        }

        /**
         * With no listener the click calls dismiss() and logs an error instead of reporting option 1.
         */
        private fun SenderDialog.onManualClick(view: View) {
            val l = listener
            if (l == null) {
                dismiss()
                Log.e(TAG, "listener null")
            } else {
                l.onOptionSelected(this, 1)
            }
        }

        /**
         * Works like onManualClick but reports option 2. Its dismiss() call is not wrapped in a
         * try, unlike the one in onCancelClick.
         */
        private fun SenderDialog.onAddressBookClick(view: View) {
            val l = listener
            if (l == null) {
                dismiss()
                Log.e(TAG, "listener null")
            } else {
                l.onOptionSelected(this, 2)
            }
        }

        /**
         * Exceptions from dismiss() are caught and printed so a failing close cannot crash the click
         * handler.
         */
        private fun SenderDialog.onCancelClick(view: View) {
            val l = listener
            if (l == null) {
                Log.w(TAG, "no listener")
                try {
                    dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                l.onCancel(this)
            }
        }
    }

    /**
     * Read at each click, so a listener set after the view is built still receives the clicks.
     */
    private var listener: Listener? = null

    fun setListener( listener: Listener) {
        this.listener = listener
    }

    override fun onCreate( savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Theme 0 leaves the choice of theme to DialogFragment's default for STYLE_NORMAL.
        setStyle(STYLE_NORMAL, 0)
    }

    override fun onCreateView( inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View {
        val dialogView: View = inflater.inflate(LayoutIds.dialog_sender, container, false)

        // The default title is only used when there are no arguments at all
        val args = arguments
        val defaultTitle = getString(StringIds.dialog_sender_title)
        // When arguments exist but lack "title", Bundle.getString returns null and the dialog gets
        // a null title.
        val title = if (args != null) args.getString("title") else defaultTitle
        dialog!!.setTitle(title)

        // The three button ids must be present in the sender layout, because each lookup is used
        // without a null check.
        dialogView.findViewById<Button>(ResourceIds.btn_manually ).setOnClickListener {
            onManualClick(
                it
            )
        }
        dialogView.findViewById<Button>(ResourceIds.btn_from_addressbook).setOnClickListener { onAddressBookClick(it) }
        dialogView.findViewById<Button>(ResourceIds.btn_cancel).setOnClickListener{ onCancelClick(it) }
        return dialogView
    }
}
