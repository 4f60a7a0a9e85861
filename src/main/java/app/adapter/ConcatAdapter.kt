package app.adapter

import android.database.DataSetObserver
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListAdapter

/**
 * One ListView adapter that shows, in the order they were added, single views and the rows of
 * other adapters. A single view is shown as it is, is never recycled, and is clickable only when
 * it was added as enabled. A change in any added adapter is passed on to the list.
 */
class ConcatAdapter : BaseAdapter() {

    /** A single view and whether the list treats it as clickable. */
    private class Single(val view: View, val enabled: Boolean)

    /** Each piece is a [ListAdapter] or a [Single]. */
    private val pieces = ArrayList<Any>()

    private val observer = object : DataSetObserver() {
        override fun onChanged() {
            notifyDataSetChanged()
        }

        override fun onInvalidated() {
            notifyDataSetInvalidated()
        }
    }

    /** Appends all rows of [adapter]. */
    fun addAdapter(adapter: ListAdapter?) {
        pieces.add(adapter!!)
        adapter.registerDataSetObserver(observer)
        notifyDataSetChanged()
    }

    /** Same as [addAdapter]. */
    fun add(adapter: ListAdapter) {
        addAdapter(adapter)
    }

    /** Appends one view that is not clickable (a header, separator or footer). */
    fun addView(view: View) {
        addView(view, false)
    }

    /** Appends one view; [enabled] views are clickable. */
    fun addView(view: View, enabled: Boolean) {
        pieces.add(Single(view, enabled))
        notifyDataSetChanged()
    }

    /** Same as [addView] with a flag. */
    fun addRow(view: View?, enabled: Boolean) {
        addView(view!!, enabled)
    }

    /** Appends a header that is not clickable. */
    fun addHeader(view: View) {
        addView(view, false)
    }

    /** Same as [addView] with a flag. */
    fun addHeader(view: View, enabled: Boolean) {
        addView(view, enabled)
    }

    /** Appends a spacer that is not clickable. */
    fun addSpacer(view: View) {
        addView(view, false)
    }

    /** The first single view added with this view id, or null. */
    fun findView(id: Int): View? {
        for (piece in pieces) {
            if (piece is Single && piece.view.id == id) {
                return piece.view
            }
        }
        return null
    }

    /** Same as [findView]. */
    fun findRow(id: Int): View? = findView(id)

    /** Same as [findView]. */
    fun findRowById(id: Int): View? = findView(id)

    override fun getCount(): Int {
        var total = 0
        for (piece in pieces) {
            total += sizeOf(piece)
        }
        return total
    }

    override fun getItem(position: Int): Any? {
        var pos = position
        for (piece in pieces) {
            val size = sizeOf(piece)
            if (pos < size) {
                return if (piece is Single) piece.view else (piece as ListAdapter).getItem(pos)
            }
            pos -= size
        }
        return null
    }

    /** A sub-adapter's own id for its rows; a single view's view id. */
    override fun getItemId(position: Int): Long {
        var pos = position
        for (piece in pieces) {
            val size = sizeOf(piece)
            if (pos < size) {
                return if (piece is Single) piece.view.id.toLong() else (piece as ListAdapter).getItemId(pos)
            }
            pos -= size
        }
        return -1
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var pos = position
        for (piece in pieces) {
            val size = sizeOf(piece)
            if (pos < size) {
                return if (piece is Single) piece.view else (piece as ListAdapter).getView(pos, convertView, parent)
            }
            pos -= size
        }
        throw IndexOutOfBoundsException("position $position")
    }

    /** Single views are never recycled; the adapters' own types follow one another. */
    override fun getViewTypeCount(): Int {
        var total = 0
        for (piece in pieces) {
            if (piece is ListAdapter) {
                total += piece.viewTypeCount
            }
        }
        return maxOf(total, 1)
    }

    override fun getItemViewType(position: Int): Int {
        var pos = position
        var typeOffset = 0
        for (piece in pieces) {
            val size = sizeOf(piece)
            if (pos < size) {
                if (piece is Single) {
                    return AdapterView.ITEM_VIEW_TYPE_IGNORE
                }
                val type = (piece as ListAdapter).getItemViewType(pos)
                return if (type < 0) type else typeOffset + type
            }
            if (piece is ListAdapter) {
                typeOffset += piece.viewTypeCount
            }
            pos -= size
        }
        return AdapterView.ITEM_VIEW_TYPE_IGNORE
    }

    override fun areAllItemsEnabled(): Boolean = false

    override fun isEnabled(position: Int): Boolean {
        var pos = position
        for (piece in pieces) {
            val size = sizeOf(piece)
            if (pos < size) {
                return if (piece is Single) piece.enabled else (piece as ListAdapter).isEnabled(pos)
            }
            pos -= size
        }
        return false
    }

    private fun sizeOf(piece: Any): Int = if (piece is Single) 1 else (piece as ListAdapter).count
}
