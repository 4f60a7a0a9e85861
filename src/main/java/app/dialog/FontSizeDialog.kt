/*
 * Presents seven size buttons plus cancel and reports the chosen size as an integer to
 * FontSizeListener.onSizeSelected. newInstance stores the listener, and onCreateView sets a fixed
 * title and wires each button to a companion handler that passes its own constant. The sizes run
 * 14, 16, 18, 20, 23, 28, 33, so the steps widen from 2 to 5 toward the large end. Without a
 * listener the size buttons do nothing, while cancel still closes the dialog.
 */
package app.dialog

import app.backup.LayoutIds
import app.backup.ResourceIds
import app.backup.StringIds
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import app.main.BaseDialogFragment

class FontSizeDialog : BaseDialogFragment() {
    interface FontSizeListener {
        fun onCancel(dialog: DialogFragment?)
        fun onSizeSelected(dialog: DialogFragment?, size: Int)
    }

    /**
     * Not saved in arguments, so a recreated fragment reports nothing until setListener is called
     * again.
     */
    private var listener: FontSizeListener? = null
    fun setListener(l: FontSizeListener?) {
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
        val v = inflater.inflate(LayoutIds.dialog_font, container, false)
        // The title always comes from StringIds.font_size; unlike ButtonStyleDialog, no "title"
        // argument is read.
        dialog!!.setTitle(StringIds.font_size)
        v.findViewById<Button>(ResourceIds.btn_smallest).setOnClickListener { view: View? ->
            onSmallestClicked(
                this,
                view
            )
        }
        v.findViewById<Button>(ResourceIds.btn_very_small).setOnClickListener { view: View? ->
            onVerySmallClicked(
                this,
                view
            )
        }
        v.findViewById<Button>(ResourceIds.btn_small).setOnClickListener { view: View? ->
            onSmallClicked(
                this,
                view
            )
        }
        v.findViewById<Button>(ResourceIds.btn_normal).setOnClickListener { view: View? ->
            onNormalClicked(
                this,
                view
            )
        }
        v.findViewById<Button>(ResourceIds.btn_large).setOnClickListener { view: View? ->
            onLargeClicked(
                this,
                view
            )
        }
        v.findViewById<Button>(ResourceIds.btn_very_large).setOnClickListener { view: View? ->
            onVeryLargeClicked(
                this,
                view
            )
        }
        v.findViewById<Button>(ResourceIds.btn_largest).setOnClickListener { view: View? ->
            onLargestClicked(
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
        private val TAG: String = FontSizeDialog::class.java.name
        /**
         * Assigns the listener before returning, so every handler sees it from the first click.
         */
        fun newInstance(l: FontSizeListener?): FontSizeDialog {
            val frag = FontSizeDialog()
            assignListener(frag, l)
            return frag
        }

        private fun assignListener(frag: FontSizeDialog, l: FontSizeListener?) {
            frag.listener = l
        }

        /**
         * Each size handler sends one fixed value and does not dismiss the dialog; the listener
         * decides whether to close it.
         */
        private fun onSmallestClicked(frag: FontSizeDialog, v: View?) {
            if (frag.listener != null) frag.listener!!.onSizeSelected(frag, 14)
        }

        private fun onVerySmallClicked(frag: FontSizeDialog, v: View?) {
            if (frag.listener != null) frag.listener!!.onSizeSelected(frag, 16)
        }

        private fun onSmallClicked(frag: FontSizeDialog, v: View?) {
            if (frag.listener != null) frag.listener!!.onSizeSelected(frag, 18)
        }

        /**
         * 20 is the middle value, with three sizes below it and three above.
         */
        private fun onNormalClicked(frag: FontSizeDialog, v: View?) {
            if (frag.listener != null) frag.listener!!.onSizeSelected(frag, 20)
        }

        /**
         * The steps widen here: 20 to 23 is +3, then +5 to 28 and +5 to 33, compared with +2 steps
         * below 20.
         */
        private fun onLargeClicked(frag: FontSizeDialog, v: View?) {
            if (frag.listener != null) frag.listener!!.onSizeSelected(frag, 23)
        }

        private fun onVeryLargeClicked(frag: FontSizeDialog, v: View?) {
            if (frag.listener != null) frag.listener!!.onSizeSelected(frag, 28)
        }

        private fun onLargestClicked(frag: FontSizeDialog, v: View?) {
            if (frag.listener != null) frag.listener!!.onSizeSelected(frag, 33)
        }

        /**
         * With no listener, cancel logs a warning and calls dismiss() on the fragment. Any exception
         * from that call is printed and swallowed, so the click cannot crash.
         */
        private fun onCancelClicked(frag: FontSizeDialog?, v: View?) {
            if (frag!!.listener == null) {
                Log.w(TAG, "no listener")
                try {
                    frag.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return
            }
            // With a listener present, only onCancel is called and dismiss() is not.
            frag.listener!!.onCancel(frag)
        }
    }
}
