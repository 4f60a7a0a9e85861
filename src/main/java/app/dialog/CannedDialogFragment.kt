/*
 * Lists stored canned messages in a styled dialog and hands the chosen message to a listener.
 * onCreate creates the CannedAdapter, onCreateView sets up the window and list, and
 * onActivityCreated attaches the adapter and starts a CursorLoader on the canned table. Each
 * loader result is swapped into the adapter. An empty result also opens CannedActivity so messages
 * can be added. Rows show the message HTML parsed to plain text, while a tap passes on the raw
 * stored string.
 */
package app.dialog

import android.database.Cursor
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.Button
import android.widget.CursorAdapter
import android.widget.ListView
import android.widget.TextView
import android.content.Context
import androidx.fragment.app.DialogFragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import app.alerts.AlertDatabase
import app.backup.DrawableIds
import app.backup.LayoutIds
import app.backup.ResourceIds
import app.backup.StyleIds
import app.main.BaseDialogFragment
import app.util.openActivity
import com.pelvofen.mailapplib.activity.CannedActivity
import org.jsoup.Jsoup

class CannedDialogFragment : BaseDialogFragment(), LoaderManager.LoaderCallbacks<Cursor?> {

    companion object {

        /**
         * The loader id comes from the class hash so it is unlikely to clash with other loaders in
         * the same LoaderManager.
         */
        private val LOADER_ID: Int = CannedDialogFragment::class.java.hashCode()

        /**
         * A null projection makes the loader query every column of the canned table.
         */
        private val PROJECTION: Array<String>? = null

        private val TAG = CannedDialogFragment::class.java.name

        fun newInstance(listener: CannedListener?): CannedDialogFragment {
            val dlg = CannedDialogFragment()
            dlg.listener = listener
            return dlg
        }
    }

    // <editor-fold desc="Members">
    private var listView: ListView? = null
    private var adapter: CannedAdapter? = null
    private var listener: CannedListener? = null
    // </editor-fold>

    // <editor-fold desc="Classes">
    interface CannedListener {
        fun onMessageSelected(dialog: DialogFragment?, message: String)
        fun onCancel(dialog: DialogFragment?)
    }

    /**
     * Flags of 0 register no content observer, so fresh data arrives only when the loader swaps in
     * a new cursor.
     */
    inner class CannedAdapter(context_: Context?) : CursorAdapter(context_, null, 0) {

        override fun newView(context: Context, cursor: Cursor, vg: ViewGroup): View {

            val li: LayoutInflater = context.getSystemService("layout_inflater") as LayoutInflater
            return li.inflate(LayoutIds.row_text, vg, false)

        }

        override fun bindView(row: View, context: Context, cursor: Cursor) {

            val txt: TextView = row.findViewById(ResourceIds.txt)
            // The stored message is parsed as HTML, and only its text is shown, cut to one line.
            txt.text = Jsoup.parse(cursor.getString(cursor.getColumnIndex("message"))).text()
            txt.setTextColor(Color.WHITE)
            txt.maxLines = 1
        }
    }
    // </editor-fold>

    // <editor-fold desc="Listeners">
    private fun onItemClicked(adapterView: AdapterView<*>?, view_: View?, i: Int, l: Long) {

        // A tap before the first load finishes, or with no listener set, does nothing.
        val cursor: Cursor? = adapter!!.cursor
        val lis: CannedListener? = listener
        if (cursor == null || lis == null) return

        // The cursor is moved to the tapped row, and its message column is passed on unchanged,
        // with any markup still in it.
        cursor.moveToPosition(i)
        val message = cursor.getString(cursor.getColumnIndex("message"))
        lis.onMessageSelected(this, message)

    }

    private fun onCancelClicked(view_: View) {
        val lis: CannedListener? = listener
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
    // </editor-fold>

    // <editor-fold desc="Implementation">
    override fun onLoadFinished(loader: Loader<Cursor?>, cursor: Cursor?) {
        Log.i(TAG, "onLoadFinished(): Finishing")
        // No canned messages yet: open CannedActivity
        if (cursor != null && cursor.getCount() == 0) {
            val ctx = requireActivity()
            ctx.openActivity(CannedActivity::class.java)
        }
        // swapCursor leaves the old cursor open, because the loader owns and closes the cursors it
        // delivers.
        adapter!!.swapCursor(cursor)
    }

    override fun onLoaderReset(loader: Loader<Cursor?>) {
        Log.i(TAG, "onLoadFinished(): reset")
        // Dropping the cursor here stops the list from reading one that the loader is about to
        // close.
        adapter!!.swapCursor(null)
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor?> {
        Log.i(TAG, "onCreateLoader: Loading")
        val uri = AlertDatabase.cannedTableUri
        return CursorLoader(requireActivity(), uri, PROJECTION, null, null, null)
    }

    override fun onActivityCreated(state: Bundle?) {
        super.onActivityCreated(state)

        // listView is already set here because onCreateView runs earlier. initLoader on the
        // fragment's manager reuses an existing loader with this id instead of querying again.
        listView!!.adapter = adapter
        val lm = LoaderManager.getInstance(this)
        lm.initLoader(LOADER_ID, null, this)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The same style resource is also set as the window animation style in onCreateView.
        setStyle(STYLE_NORMAL, StyleIds.MyCustomTheme)
        // The adapter is made here, before onCreateView, so it already exists when
        // onActivityCreated attaches it to the list.
        adapter = CannedAdapter(activity)

    }

    override fun onCreateView(inflater: LayoutInflater, vg: ViewGroup?, savedInstanceState: Bundle?): View {

        // <editor-fold desc="Dialog window">
        val window = dialog!!.window
        if (window != null) {
            // Requesting no title must happen before the dialog's content view is set, which
            // DialogFragment does after onCreateView returns.
            window.requestFeature(Window.FEATURE_NO_TITLE)
            window.setBackgroundDrawableResource(DrawableIds.dark_bg)
            val wAttrs = window.attributes
            wAttrs.windowAnimations = StyleIds.MyCustomTheme
        }
        // </editor-fold>

        val v = inflater.inflate(LayoutIds.dialog_canned, vg, false)

        // <editor-fold desc="List view">
        listView = v.findViewById(ResourceIds.lst)
        // A transparent selector hides the list's press highlight.
        listView?.setSelector(android.R.color.transparent)
        listView?.setOnItemClickListener { adapterView, view_, i, l -> onItemClicked(adapterView, view_, i, l) }
        // </editor-fold>
        v.findViewById<Button>(ResourceIds.btn_cancel).setOnClickListener { view_ -> onCancelClicked(view_) }
        return v

    }

    // </editor-fold>

    // <editor-fold desc="Interface">
    fun setListener(listener_: CannedListener?) {
        listener = listener_
    }
    // </editor-fold>
}
