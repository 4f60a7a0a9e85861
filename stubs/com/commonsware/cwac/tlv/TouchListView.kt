/*
 * STAND-IN for CommonsWare's cwac-touchlist TouchListView (not served by Maven Central). Written
 * from the app's only user, app.account.AlertOrderFragment (layout fragment_alert_order.xml): a
 * ListView whose rows are dragged by their grabber view to a new place, or slid sideways off the
 * list to be removed.
 */
package com.commonsware.cwac.tlv

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import kotlin.math.abs

class TouchListView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ListView(context, attrs) {

    /** A row was dragged from adapter position [from] and dropped at [to]. */
    fun interface DropListener {
        fun drop(from: Int, to: Int)
    }

    /** The row at adapter position [which] was slid off the list. */
    fun interface RemoveListener {
        fun remove(which: Int)
    }

    private var grabberId = View.NO_ID
    private var dropListener: DropListener? = null
    private var removeListener: RemoveListener? = null

    /** The row being dragged, or null. */
    private var dragView: View? = null
    private var dragPosition = INVALID_POSITION
    private var downX = 0f
    private var downY = 0f

    /** Id of the view inside a row that starts a drag when touched. */
    fun setGrabberId(id: Int) {
        grabberId = id
    }

    fun setDropListener(listener: DropListener?) {
        dropListener = listener
    }

    fun setRemoveListener(listener: RemoveListener?) {
        removeListener = listener
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN && startDrag(ev)) {
            return true
        }
        return super.onInterceptTouchEvent(ev)
    }

    /** Starts a drag when [ev] lands on a row's grabber. */
    private fun startDrag(ev: MotionEvent): Boolean {
        val position = pointToPosition(ev.x.toInt(), ev.y.toInt())
        if (position == INVALID_POSITION) return false
        val row = getChildAt(position - firstVisiblePosition)
        val grabber = row.findViewById<View>(grabberId) ?: return false
        val bounds = Rect()
        grabber.getDrawingRect(bounds)
        offsetDescendantRectToMyCoords(grabber, bounds)
        if (!bounds.contains(ev.x.toInt(), ev.y.toInt())) return false
        dragView = row
        dragPosition = position
        downX = ev.x
        downY = ev.y
        row.translationZ = DRAG_ELEVATION_DP * resources.displayMetrics.density
        return true
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        val row = dragView ?: return super.onTouchEvent(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                row.translationY = ev.y - downY
                if (removeListener != null) row.translationX = ev.x - downX
            }
            MotionEvent.ACTION_UP -> {
                endDrag(row)
                drop(ev)
            }
            MotionEvent.ACTION_CANCEL -> endDrag(row)
        }
        return true
    }

    private fun endDrag(row: View) {
        row.translationX = 0f
        row.translationY = 0f
        row.translationZ = 0f
        dragView = null
    }

    /**
     * A row slid more than half the list's width sideways is removed; otherwise it goes to the row
     * under the finger (above the first row: the first; below the last: the last).
     */
    private fun drop(ev: MotionEvent) {
        val from = dragPosition - headerViewsCount
        val remover = removeListener
        if (remover != null && abs(ev.x - downX) > width / 2) {
            remover.remove(from)
            return
        }
        val to = (positionAt(ev.y.toInt()) - headerViewsCount)
            .coerceIn(0, count - headerViewsCount - footerViewsCount - 1)
        if (to != from) dropListener?.drop(from, to)
    }

    /** The list position of the row laid out at [y]; row layout is not moved by the drag. */
    private fun positionAt(y: Int): Int {
        for (i in 0 until childCount) {
            if (y < getChildAt(i).bottom) return firstVisiblePosition + i
        }
        return lastVisiblePosition
    }

    private companion object {
        const val DRAG_ELEVATION_DP = 8f
    }
}
