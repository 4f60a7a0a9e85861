package app.dialog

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
import android.content.Context
import androidx.fragment.app.DialogFragment
import app.alerts.AlertDatabase
import app.backup.DrawableIds
import app.backup.LayoutIds
import app.backup.ResourceIds
import app.backup.SettingIds
import app.backup.StringIds
import app.main.BaseDialogFragment
import java.util.Objects

/**
 * Lists the check interval labels from the SettingIds.check_interval array. The chosen label is
 * parsed back into an Int before it reaches the listener.
 */
class CheckIntervalDialog : BaseDialogFragment() {
    private var adapter: IntervalAdapter? = null

    private var listener: IntervalListener? = null

    companion object Factory {
        /**
         * The tag for this class, used for logging.
         */
        private val tag: String = CheckIntervalDialog::class.java.name

        /**
         * Creates a new instance of [CheckIntervalDialog].
         * @param listener The listener to be notified of dialog events.
         * @return A new instance of [CheckIntervalDialog].
         */
        fun create(listener: IntervalListener): CheckIntervalDialog {
            // The listener is held in a field only, not in the arguments Bundle.
            val dia: CheckIntervalDialog = CheckIntervalDialog()
            attachListener(dia, listener)
            return dia
        }

        /**
         * Attaches a listener to the dialog.
         * @param dia The dialog to which to attach the listener.
         * @param listener The listener to be notified of dialog events.
         */
        private fun attachListener(dia: CheckIntervalDialog, listener: IntervalListener) {
            dia.listener = listener
        }
    }

    //region Lifecycle methods

    /**
     * Sets up the dialog style.
     * @param savedInstanceState The saved instance state of the dialog.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Normal style, default theme
        setStyle(STYLE_NORMAL, 0)
    }

    /**
     * Creates the dialog view.
     * @param inflater The layout inflater.
     * @param container The container that the view will be connected to once it's created.
     * @param savedInstanceState The saved instance state data.
     * @return The view to use for the dialog.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // Inflate the fragment layout
        val view: View = inflater.inflate(LayoutIds.dialog_check_interval, container, false)
        // Set the title
        dialog!!.setTitle(StringIds.dialog_check_interval_title)
        // Get the type
        val type = arguments?.getInt("type", -1) ?: -1
        // Get the list view
        val lst = view.findViewById<ListView>(ResourceIds.lst)
        // A transparent selector draws no highlight on the pressed row.
        lst.setSelector(android.R.color.transparent)
        // The position indexes the adapter's possibly trimmed list, not the full resource array.
        // For that reason the handler reads the label through the adapter.
        lst.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            this@CheckIntervalDialog.onIntervalClicked(parent, view, position, id)
        }
        // Get the interval values
        val values = resources.getStringArray(SettingIds.check_interval).toMutableList()
        // For types 2 and 3, remove the first item
        if (type == 2 || type == 3) {
            // For types 2 and 3, position 0 maps to the array's second entry. The array must have
            // at least one entry, or removeAt(0) throws IndexOutOfBoundsException. Missing
            // arguments or a missing "type" key give -1, which keeps the full list.
            values.removeAt(0)
        }
        // Set the values in the list view
        this.adapter = IntervalAdapter(activity, values)
        lst.adapter = adapter
        // Set the cancel button click handler
        val btn = view.findViewById<Button>(ResourceIds.btn_cancel)
        // A single cancel path, shared by the button: the listener decides what happens when one
        // is set.
        btn.setOnClickListener { v: View? -> this@CheckIntervalDialog.onCancelClicked(v) }
        return view
    }

    //endregion Lifecycle methods

    //region Event handlers

    private fun onIntervalClicked(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Get the clicked item
        val item = this.adapter!!.getItem(position)
        // Parse the interval from the label
        val interval = AlertDatabase.AccountQueries.AccountIntervals.parseIntervalLabel(requireContext(), item!!)
        // Send the selection to the listener
        this.listener!!.onIntervalSelected(this, interval)
    }

    /**
     * Handles the cancel button click.
     * @param v The view that was clicked.
     */
    private fun onCancelClicked(v: View?) {
        // Check for a listener
        if (this.listener == null) {
            // Log a warning
            Log.w(Factory.tag, "no listener")
            // Dismiss the dialog
            try {
                // With no listener, the dialog handles the cancel itself. Any Exception thrown
                // here is caught and only printed, so the click handler does not propagate it.
                this.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            // Call the listener to handle the cancel click
            this.listener!!.onCancel(this)
        }
    }

    /**
     * A listener must be set before an interval is clicked, because onIntervalClicked dereferences
     * it with !!.
     */
    fun setListener(listener: IntervalListener) {
        this.listener = listener
    }

    //endregion Event handlers

    //region Nested classes

    /**
     * An adapter that shows the check interval labels in the list.
     */
    inner class IntervalAdapter(aContext: Context?, items: MutableList<String>) : ArrayAdapter<String?>(
        aContext!!, 0, items) {
        /**
         * Each row shows its label. A label containing the localized "seconds" string also gets
         * the battery icon. Every other row sets the icon to GONE explicitly, because a recycled
         * row may still be VISIBLE from an earlier label.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView: View? = convertView
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                val inflater = context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                Objects.requireNonNull(inflater)
                convertView = inflater.inflate(LayoutIds.row_text_icon, null)
            }
            // Lookup view for data population
            val text = convertView!!.findViewById<TextView>(ResourceIds.txt)
            // Get the data item for this position
            val item = getItem(position)
            // Populate the data into the template view using the data object
            text.text = item
            // Put the image in the view
            val img = convertView.findViewById<ImageView>(ResourceIds.img_icon)
            // Check whether the label is given in seconds
            if (item != null && item.contains(
                    getString(StringIds.seconds))) {
                // Show the image
                img.visibility = View.VISIBLE
                // Put the image in the view
                img.setImageResource(DrawableIds.ic_batter_low)
            } else {
                // Hide the image
                img.visibility = View.GONE
            }
            // Set the min height of the convertView
            val dp: Float = context.resources.displayMetrics.density
            // Converts 45dp to pixels, rounding to the nearest pixel. At density 2.0 this is 45 *
            // 2.0 + 0.5 = 90.5, giving 90 px. At density 1.5 it is 67.5 + 0.5 = 68.0, giving 68
            // px.
            convertView.minimumHeight = (45 * dp + 0.5f).toInt()
            // Return the completed view to render on screen
            return convertView
        }
    }

    //endregion Nested classes

    //region Listener interface

    /**
     * The listener for check interval selections.
     */
    interface IntervalListener {
        /**
         * Called when an interval is selected.
         * @param dialog The dialog that contains the interval list.
         * @param interval The interval parsed from the selected label.
         */
        fun onIntervalSelected(dialog: DialogFragment, interval: Int)

        /**
         * Called when the operation is cancelled.
         * @param dialog The dialog that contains the interval list.
         */
        fun onCancel(dialog: DialogFragment)
    }

    //endregion Listener interface
}
