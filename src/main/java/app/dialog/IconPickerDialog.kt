package app.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import app.backup.LayoutIds
import app.backup.OptionLabels
import app.backup.ResourceIds
import app.backup.StringIds
import app.main.BaseDialogFragment
import android.content.Context

/**
 * Shows the icon resource IDs from OptionLabels.iconResIds() in a grid. The listener receives the
 * clicked position, not the resource ID, so callers map the position back through the same list.
 */
class IconPickerDialog : BaseDialogFragment() {
    private var adapter: IconAdapter? = null

    private var listener: OnIconSelectedListener? = null

    /**
     * Replaced wholesale by loadIcons() in onCreate before the adapter is built. The adapter keeps
     * whichever list is assigned at that moment.
     */
    private var icons: MutableList<Int> = ArrayList(32)

    companion object Factory {
        /**
         * Creates a new instance of [IconPickerDialog].
         * @param listener The listener to be notified of icon selections.
         * @return A new instance of [IconPickerDialog].
         */
        fun create(listener: OnIconSelectedListener) : IconPickerDialog {
            // The listener is stored in a field only, not in the arguments Bundle.
            val dia = IconPickerDialog()
            attachListener(dia, listener)
            return dia
        }

        /**
         * Attaches a listener to the dialog.
         * @param dia The dialog to which to attach the listener.
         * @param listener The listener to be notified of icon selections.
         */
        private fun attachListener(dia: IconPickerDialog, listener: OnIconSelectedListener) {
            dia.listener = listener
        }
    }

    //region Lifecycle methods

    /**
     * Sets up the dialog, loads the icons and creates the adapter.
     * @param savedInstanceState The saved instance state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // loadIcons() must run before IconAdapter is constructed. The adapter takes the list
        // reference, so reversing the order would bind the empty initial list.
        super.onCreate(savedInstanceState)
        // Normal style, default theme
        setStyle(STYLE_NORMAL, 0)
        // Load the icons
        loadIcons()
        // Create the adapter
        this.adapter = IconAdapter(activity, icons)
    }

    /**
     * Creates the view for the dialog.
     * @param inflater The layout inflater for the activity.
     * @param container The container for the dialog view.
     * @param savedInstanceState The saved instance state.
     * @return The view for the dialog.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // Inflate the fragment layout
        val view: View = inflater.inflate(LayoutIds.dialog_icon, container, false)
        // Find the grid
        val grd = view.findViewById<GridView>(ResourceIds.grd)
        // The adapter is created in onCreate, which the fragment lifecycle runs before
        // onCreateView, so it is already set here.
        grd.adapter = this.adapter
        grd.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id->
            this@IconPickerDialog.onIconClicked(parent, view, position, id)
        }
        // Set the title
        dialog!!.setTitle(StringIds.choose_icon)
        return view
    }

    //endregion Lifecycle methods

    /**
     * Loads the icons.
     */
    private fun loadIcons() {
        this.icons = OptionLabels.iconResIds()
    }

    //region Event handlers

    /**
     * Handles icon selections.
     * @param parent The parent view of the icon grid.
     * @param view The icon view that was clicked.
     * @param position The position of the icon in the grid.
     * @param id The ID of the icon.
     */
    private fun onIconClicked(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Send it to the listener
        this.listener!!.onIconSelected(this, position)
    }

    /**
     * A listener must be set before any icon is clicked, because onIconClicked dereferences it
     * with !!.
     */
    fun setListener(listener: OnIconSelectedListener) {
        this.listener = listener
    }

    //endregion Event handlers

    //region Nested classes

    /**
     * An adapter that shows the icons in the grid.
     */
    inner class IconAdapter(aContext: Context?, items: MutableList<Int>) : ArrayAdapter<Int?>(
        aContext!!, 0, items) {
        /**
         * Rows are recycled through convertView. A new row is inflated without a parent, so any
         * layout params in the row's root are not applied.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView: View? = convertView
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = (context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE
                ) as LayoutInflater).inflate(
                    LayoutIds.row_icon, null
                )
            }
            // A null entry leaves the row exactly as it arrived, without changing the image or the
            // tag.
            val item = getItem(position) // Get the data item for this position
            // Put the image in the view
            if (item != null) {
                val imgBmp = convertView!!.findViewById<ImageView>(ResourceIds.img)
                imgBmp.setImageResource(item)
                // The tag stores the position, so a row view can be mapped back to its index in
                // the grid.
                convertView.tag = position
            }
            // Return the completed view to render on screen
            return convertView!!
        }
    }

    //endregion Nested classes

    //region Listener interface

    /**
     * The listener for icon selections.
     */
    interface OnIconSelectedListener {
        /**
         * Called when an icon is selected.
         * @param dialog The dialog that contains the icon grid.
         * @param iconId The position of the selected icon in the grid.
         */
        fun onIconSelected(dialog: DialogFragment, iconId: Int)
    }

    //endregion Listener interface
}
