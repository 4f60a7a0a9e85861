/*
 * Shows a list of retry intervals and reports the chosen one to a callback as milliseconds.
 * create() builds the fragment and stores the callback. onCreateView fills the list from a
 * string-array resource through IntervalAdapter, then sends item clicks and the cancel button to
 * companion handlers. A pick is turned into milliseconds by its list position alone and passed to
 * onIntervalSelected, which leaves closing the dialog to the callback. Cancel goes to onCancel or,
 * with no callback, closes the dialog itself.
 */
package app.dialog

import app.backup.LayoutIds
import app.backup.ResourceIds
import app.backup.SettingIds
import app.backup.StringIds
import app.main.BaseDialogFragment
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import java.util.Arrays

public class CheckIntervalDialog2 : BaseDialogFragment() {
    /**
     * Held only in this field and not in the arguments bundle, so a fragment the framework
     * recreates has no callback until setCallback is called again.
     */
    private var callback: CheckIntervalCallback? = null

    /**
     * Passes 0 as the layout resource because getView inflates its own row layout and fills only
     * its text view.
     */
    public inner class IntervalAdapter(context: Context?, list: List<String>?) : ArrayAdapter<String?>(
        context!!, 0,
        list!!
    ) {
        public override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            // A recycled row is reused as it is. Only a fresh row is inflated, with no parent,
            // before its text is set.
            if (convertView == null) {
                convertView =
                    (getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                        LayoutIds.row_text_icon,
                        null
                    )
            }
            val txt = convertView!!.findViewById<TextView>(ResourceIds.txt)
            txt.setText(getItem(position))
            return convertView
        }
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
        val v = inflater.inflate(LayoutIds.dialog_check_interval, container, false)
        dialog!!.setTitle(StringIds.dialog_check_interval_title)
        val lst = v.findViewById<ListView>(ResourceIds.lst)
        lst.setSelector(android.R.color.transparent)
        lst.setOnItemClickListener(AdapterView.OnItemClickListener { parent, view, position, id ->
            CheckIntervalDialog2.onIntervalItemClicked(
                this@CheckIntervalDialog2, parent, view, position, id
            )
        })
        // The labels come from this array, but the value sent on a click depends on position only,
        // so the entries must stay in the order of the millisecond table in onIntervalItemClicked.
        val items = getResources().getStringArray(SettingIds.idle_retry)
        // Copied into an ArrayList so the adapter holds a resizable list rather than the
        // fixed-size view that Arrays.asList returns.
        val itemsList: MutableList<String> = ArrayList<String>(Arrays.asList<String>(*items))
        lst.setAdapter(IntervalAdapter(getActivity(), itemsList))
        val btnCancel = v.findViewById<Button>(ResourceIds.btn_cancel)
        btnCancel.setOnClickListener(View.OnClickListener { clickedView ->
            CheckIntervalDialog2.onCancelClicked(
                this@CheckIntervalDialog2, clickedView
            )
        })
        return v
    }

    public fun setCallback(callback: CheckIntervalCallback?) {
        this.callback = callback
    }

    public companion object {
        private val TAG: String = CheckIntervalDialog2::class.java.getName()

        private fun assignCallback(dialog: CheckIntervalDialog2, callback: CheckIntervalCallback?) {
            dialog.callback = callback
        }

        private fun onIntervalItemClicked(
            dialog: CheckIntervalDialog2,
            parent: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long,
        ) {
            // interval in milliseconds
            val interval: Int = when (position) {
                // Position 2, for example, yields 300000 ms (five minutes). Any position past 3
                // yields 0.
                0 -> 60000
                1 -> 120000
                2 -> 300000
                3 -> 600000
                else -> 0
            }
            // Passes the dialog itself so the callback can dismiss it; this handler does not close
            // it.
            dialog.callback!!.onIntervalSelected(dialog, interval)
        }

        /**
         * With a callback, closing is left to it. Without one, the dialog calls dismiss() itself and
         * only prints a failure.
         */
        private fun onCancelClicked(dialog: CheckIntervalDialog2, v: View) {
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
            listener.onCancel(dialog)
        }

        /**
         * The callback may be null. In that case cancel still closes the dialog.
         */
        public fun create(callback: CheckIntervalCallback?): CheckIntervalDialog2 {
            val dialog = CheckIntervalDialog2()
            assignCallback(dialog, callback)
            return dialog
        }
    }

    public interface CheckIntervalCallback {
        public fun onIntervalSelected(dialog: DialogFragment?, interval: Int)

        public fun onCancel(dialog: DialogFragment?)
    }
}
