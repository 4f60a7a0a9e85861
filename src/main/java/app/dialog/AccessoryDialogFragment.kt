/*
 * Shows a list of watch accessories in a dialog and reports the tapped one's id to a listener.
 * newInstance stores the listener in a plain field. onCreateView builds the list and its
 * AccessoryAdapter. Item and cancel taps are routed back through the listener. When no listener is
 * set, either tap logs a warning and the dialog dismisses itself.
 */
package app.dialog

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.alerts.AlertDatabase.Accessories
import app.alerts.AlertDatabase.Accessories.AccessoryNames
import app.alerts.AlertDatabase.Accessories.WatchDevice
import app.backup.LayoutIds
import app.backup.ResourceIds
import app.backup.StringIds
import app.main.BaseDialogFragment

class AccessoryDialogFragment : BaseDialogFragment() {

    // <editor-fold desc="Statics">
    companion object {

        private val  TAG = AccessoryDialogFragment::class.java.name

        /**
         * The listener is kept only in a field, not in the arguments bundle, so a fragment
         * recreated by the system has none until setListener is called again.
         */
        fun newInstance(listener: AccessoryListener?): AccessoryDialogFragment {
            val dlg = AccessoryDialogFragment()
            dlg.listener = listener
            return dlg
        }
    }
    // </editor-fold>

    // <editor-fold desc="Classes">
    interface AccessoryListener {

        fun onItemSelected(dialog: DialogFragment, which: Int)
        fun onCancel(dialog: DialogFragment)

    }
    // </editor-fold>

    private var listener: AccessoryListener? = null
    private var adapter: AccessoryAdapter? = null

    /**
     * The listener gets the device id from the accessory list, not the row position. The dialog is
     * not dismissed here when a listener exists, so closing it is left to that listener. A null
     * item ends the call with no effect.
     */
    private fun onItemClicked(adapterView: AdapterView<*>?, view_: View?, i: Int, l: Long) {

        val device = adapter!!.getItem(i) ?: return
        val lis = listener
        if (lis != null) {
            lis.onItemSelected(this, device.id)
        } else {
            Log.w(TAG, "no listener")
            dismiss()
        }
    }

    private fun onCancelClicked(view_: View) {
        val lis = listener
        if (lis != null) {
            lis.onCancel(this)
        } else {
            Log.w(TAG, "no listener")
            try {
                dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    fun setListener(listener_: AccessoryListener?) {
        listener = listener_
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A theme id of 0 lets DialogFragment pick its default dialog theme for STYLE_NORMAL.
        setStyle(DialogFragment.STYLE_NORMAL, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, vg: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(LayoutIds.dialog_list, vg, false)
        // Setting the title here needs the fragment to be shown as a dialog, because dialog is
        // dereferenced with !!.
        dialog!!.setTitle(StringIds.accessory)
        val lst = v.findViewById<ListView>(ResourceIds.lst)
        lst.setOnItemClickListener { adapterView, view_, i, l -> onItemClicked(adapterView, view_, i, l) }
        v.findViewById<Button>(ResourceIds.btn_cancel).setOnClickListener { view_ -> onCancelClicked(view_) }
        adapter = AccessoryAdapter(activity)
        lst.adapter = adapter
        return v
    }

    /**
     * Rows come from Accessories.devices(), read once when onCreateView builds the adapter.
     */
    inner class AccessoryAdapter(context_: Context?) : ArrayAdapter<WatchDevice>(context_!!, LayoutIds.row_icon_text, Accessories.devices()) {

        override fun getView(position: Int, cv: View?, parent: ViewGroup): View {
            var convertView = cv
            // A recycled row view is reused as it is and only new rows are inflated. Both kinds
            // get their icon and name rebound below.
            if (convertView == null) {
                val li = context.getSystemService("layout_inflater") as LayoutInflater
                convertView = li.inflate(LayoutIds.row_icon_text, null)
            }

            val device = getItem(position)
            if (device != null) {
                convertView!!.findViewById<ImageView>(ResourceIds.img_icon).setImageResource(device.iconRes)
                convertView.findViewById<TextView>(ResourceIds.txt).text = context.getString(AccessoryNames.getNameRes(device.id))
            }
            return convertView!!
        }

    }
}
