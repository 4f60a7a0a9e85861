/*
 * Shows the alerts of one profile and message type in a drag-sortable list and writes the
 * resulting order back as fireOrder values. The arguments read in onCreate feed the loader query
 * started in onActivityCreated, and onLoadFinished turns the cursor into AlertItem objects held by
 * AlertAdapter. Drag and remove gestures on the TouchListView change only the adapter. Nothing
 * reaches the database until the save menu item runs saveOrder, which updates each row, notifies
 * listeners and finishes the activity, while the home item finishes without saving.
 */
package app.account

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.ListFragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import app.alerts.AlertDatabase
import app.backup.LayoutIds
import app.backup.ResourceIds
import app.backup.StringIds
import app.backup.ViewFactory
import app.backup.ViewIds
import app.util.ToastHelper
import com.commonsware.cwac.tlv.TouchListView
import java.util.Vector

/**
 * Populate a list of alerts that can be reordered
 */
class AlertOrderFragment : ListFragment(), LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Holds the working order that drags edit; it stays null until the first load delivers rows.
     */
    private var alertAdapter: AlertAdapter? = null
    private var rootView: View? = null
    private var profileId: String? = null
    private var messageType = 0
    /**
     * Drop gestures hand the start and end positions to moveAlert, so the adapter order always
     * mirrors what the user sees.
     */
    private val dropListener: TouchListView.DropListener = TouchListView.DropListener { from, to ->
        moveAlert(from, to)
    }
    private val removeListener: TouchListView.RemoveListener = TouchListView.RemoveListener { which ->
        removeAlert(which)
    }

    /**
     * Removes the row from the adapter only; the database row is untouched, and because saveOrder
     * walks just the adapter, the removed alert gets no new fireOrder.
     */
    private fun removeAlert(which: Int) {
        alertAdapter!!.remove(alertAdapter!!.getItem(which))
    }

    /**
     * Builds one AlertItem per cursor row in cursor order, which the loader sorts by fireOrder; a
     * null or empty cursor yields an empty list.
     */
    private fun readAlerts(cursor: Cursor?): List<AlertItem> {
        val profileItems: MutableList<AlertItem> = Vector()
        if (cursor == null || cursor.count == 0) {
            return profileItems
        }
        // Rewinds before the loop so reading starts at row 0 even if the cursor was already read.
        cursor.moveToPosition(-1)
        while (cursor.moveToNext()) {
            val p = AlertItem()
            p.id = cursor.getInt(cursor.getColumnIndex("_id"))
            p.name = cursor.getString(cursor.getColumnIndex("name"))
            p.displayName = cursor.getString(cursor.getColumnIndex("displayName"))
            p.fireOrder = cursor.getInt(cursor.getColumnIndex("fireOrder"))
            profileItems.add(p)
        }
        return profileItems
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // fetch the keys passed in from the calling context
        val args: Bundle = arguments!!
        // A missing message_type becomes -1, which is then passed into the loader query as the
        // messageType filter.
        messageType = args.getInt("message_type", -1)
        profileId = args.getString("profile_id")
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // label the action bar
        (activity as AppCompatActivity?)!!.supportActionBar!!.setTitle(StringIds.reorder_alerts)
        // rootView is set in onCreateView, which runs before this callback, so the list can be
        // found here.
        val list = rootView!!.findViewById<View>(android.R.id.list) as TouchListView
        // Rows are dragged by their child view with the icon id.
        list.setGrabberId(ResourceIds.icon)
        list.setDropListener(dropListener)
        list.setRemoveListener(removeListener)
        list.setSelector(android.R.color.transparent)
        // initLoader reuses an existing loader with this ID, so recreation does not start a second
        // query.
        val lm = requireActivity().supportLoaderManager
        lm.initLoader(LOADER_ID, null, this)
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        Log.i(TAG, "onCreateLoader: Loading")
        // Excludes type 1 rows and orders by fireOrder ascending, so the list opens in the
        // currently stored firing order.
        return CursorLoader(
            requireActivity(),
            AlertDatabase.alertTableUri,
            null,
            "type!=1 AND profile_id=? AND messageType=?",
            arrayOf(profileId, messageType.toString()),
            "fireOrder ASC"
        )
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor) {
        populateAdapter(loader, data)
    }

    fun populateAdapter(loader: Loader<Cursor>, data: Cursor) {
        Log.i(TAG, "onLoadFinished(): Finishing")
        // Once the adapter holds rows, later loader deliveries are ignored, so a reload cannot
        // overwrite an unsaved drag order; an empty first result still lets a later load fill the
        // list.
        if (alertAdapter != null && alertAdapter!!.count != 0) {
            return
        }
        val list = readAlerts(data)
        alertAdapter = AlertAdapter(activity, list)
        listAdapter = alertAdapter
        alertAdapter!!.notifyDataSetChanged()
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        Log.i(TAG, "onLoadFinished(): reset")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(LayoutIds.fragment_alert_order, null)
        return rootView
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        userVisibleHint = true
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // inflate the menu with the save action
        inflater.inflate(ViewIds.fragment_alert_order, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {}

    /**
     * Handle the home and save menu options
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        if (itemId == android.R.id.home) {
            closeScreen()
            return true
        }
        if (itemId == ResourceIds.menu_save) {
            saveOrder()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Close this screen and return to the previous activity
     */
    private fun closeScreen() {
        requireActivity().finish()
    }

    /**
     * Renumbers every adapter row by its position and stops at nothing on error: a failed row sets
     * the flag, and the loop still goes on to the remaining rows.
     */
    private fun saveOrder() {
        val cv = ContentValues()
        var failed = false
        val num = alertAdapter!!.count
        for (i in 0 until num) {
            val cr = requireActivity().contentResolver
            val p = alertAdapter!!.getItem(i)
            if (p != null) {
                cv.clear()
                // Order values are 1-based, for example the third row from the top is written with
                // fireOrder 3.
                cv.put("fireOrder", i + 1)
                cv.put("_id", p.id)
                val cnt = cr.update(
                    AlertDatabase.alertTableUri,
                    cv,
                    "_id=?",
                    arrayOf(p.id.toString())
                )
                // Matching by _id should touch exactly one row; any other count, including 0 for a
                // vanished row, counts as a failure.
                if (cnt != 1) {
                    Log.e(TAG, "update error: $cnt")
                    ToastHelper.showError(requireActivity())
                    failed = true
                }
            }
        }
        // The success toast appears only when every update changed one row; the error toast has
        // already been shown for each failure.
        if (!failed) {
            ToastHelper.showToast(activity, requireActivity().getString(StringIds.saved), Toast.LENGTH_SHORT)
        }
        // Listeners are notified and the screen closes whether or not any update failed.
        ViewFactory.appInfoHelper.notifyAlertsChanged(requireActivity().applicationContext)
        requireActivity().finish()
    }

    /**
     * Move an alert from the 'from' index position to the 'to' index position
     */
    private fun moveAlert(from: Int, to: Int) {
        // Example: in [A, B, C, D], moving 0 to 2 removes A to give [B, C, D], then inserts it at
        // 2 to give [B, C, A, D]; ArrayAdapter redraws after each change by default.
        val itemHigh = alertAdapter!!.getItem(from)
        alertAdapter!!.remove(itemHigh)
        alertAdapter!!.insert(itemHigh, to)
    }

    inner class AlertAdapter(context: Context?, objects: List<AlertItem?>?) :
        ArrayAdapter<AlertItem?>(context!!, 0, objects!!) {
        /**
         * Inflates a fresh row for each position and fills the name and displayName text views
         * from the item at that position.
         */
        override fun getView(
            position: Int,
            convertView: View?,
            parent: ViewGroup
        ): View {
            val rowView: View =
                activity!!.layoutInflater.inflate(LayoutIds.row_alert_order, parent, false)
            val p = getItem(position)
            if (p != null) {
                var textView = rowView.findViewById<View>(ResourceIds.txt_name) as TextView
                textView.text = p.name
                textView = rowView.findViewById<View>(ResourceIds.txt_sound) as TextView
                textView.text = p.displayName
            }
            return rowView
        }
    }

    inner class AlertItem {
        var id = 0
        var fireOrder = 0
        var name: String? = null
        var displayName: String? = null
    }

    companion object {
        private val TAG = AlertOrderFragment::class.java.name
        /**
         * The class object's hash code serves as the loader key within the activity's
         * LoaderManager.
         */
        private val LOADER_ID = AlertOrderFragment::class.java.hashCode()
    }
}
