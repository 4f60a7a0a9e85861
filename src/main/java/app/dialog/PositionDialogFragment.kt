/*
 * Lets the user pick one of nine positions on a three-by-three grid and reports the choice to a
 * listener as an index. Each grid button has its own handler that passes a fixed index, and
 * onCreateView wires all of them plus cancel. An optional "title" argument replaces the dialog
 * title. Without a listener, every button, cancel included, does nothing.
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

class PositionDialogFragment : BaseDialogFragment() {

    companion object {
        
        private val  TAG = PositionDialogFragment::class.java.name

        /**
         * The listener lives only in a field, so a recreated fragment needs setListener before
         * taps are reported.
         */
        fun newInstance(listener: PositionListener?): PositionDialogFragment {
            val dlg = PositionDialogFragment()
            dlg.listener = listener
            return dlg
        }
    }

    /**
     * which runs 0 to 8 row by row, starting top-left, with index = row * 3 + column. For example,
     * bottom-center is 2 * 3 + 1 = 7.
     */
    interface PositionListener {
        fun onPositionSelected(dialog: DialogFragment, which: Int)
        fun onCancel(dialog: DialogFragment)
    }

    private var listener: PositionListener? = null

    private fun onTopLeftClicked(view_: View) {
        listener?.onPositionSelected(this, 0)
    }

    private fun onTopCenterClicked(view_: View) {
        listener?.onPositionSelected(this, 1)
    }

    private fun onTopRightClicked(view_: View) {
        listener?.onPositionSelected(this, 2)
    }

    private fun onCenterLeftClicked(view_: View) {
        listener?.onPositionSelected(this, 3)
    }

    private fun onCenterClicked(view_: View) {
        listener?.onPositionSelected(this, 4)
    }

    private fun onCenterRightClicked(view_: View) {
        listener?.onPositionSelected(this, 5)
    }

    private fun onBottomLeftClicked(view_: View) {
        listener?.onPositionSelected(this, 6)
    }

    private fun onBottomCenterClicked(view_: View) {
        listener?.onPositionSelected(this, 7)
    }

    private fun onBottomRightClicked(view_: View) {
        listener?.onPositionSelected(this, 8)
    }

    /**
     * Cancel only notifies the listener, so dismissing the dialog is left to it.
     */
    private fun onCancelClicked(view_: View) {
        listener?.onCancel(this)
    }

    fun setListener(listener_: PositionListener?) {
        listener = listener_
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val resId = LayoutIds.dialog_position
        val v = inflater.inflate(resId, container, false)
        // Arguments are optional here. A null bundle or a missing or empty title keeps the default
        // title.
        val params = arguments
        if (params != null) {
            val title = params.getString("title")
            if (!TextUtils.isEmpty(title)) {

                // setTitle needs the fragment to be shown as a dialog, because dialog is
                // dereferenced with !!.
                dialog!!.setTitle(title)
            }
        }
        v.findViewById<Button>(ResourceIds.btn_top_left).setOnClickListener { view_ -> onTopLeftClicked(view_) }
        v.findViewById<Button>(ResourceIds.btn_top_center).setOnClickListener { view_ -> onTopCenterClicked(view_) }
        v.findViewById<Button>(ResourceIds.btn_top_right).setOnClickListener { view_ -> onTopRightClicked(view_) }
        v.findViewById<Button>(ResourceIds.btn_center_left).setOnClickListener { view_ -> onCenterLeftClicked(view_) }
        v.findViewById<Button>(ResourceIds.btn_center).setOnClickListener { view_ -> onCenterClicked(view_) }
        v.findViewById<Button>(ResourceIds.btn_center_right).setOnClickListener { view_ -> onCenterRightClicked(view_) }
        v.findViewById<Button>(ResourceIds.btn_bottom_left).setOnClickListener { view_ -> onBottomLeftClicked(view_) }
        v.findViewById<Button>(ResourceIds.btn_bottom_center).setOnClickListener { view_ -> onBottomCenterClicked(view_) }
        v.findViewById<Button>(ResourceIds.btn_bottom_right).setOnClickListener { view_ -> onBottomRightClicked(view_) }
        v.findViewById<Button>(ResourceIds.btn_cancel).setOnClickListener { view_ -> onCancelClicked(view_) }
        return v
    }

}
