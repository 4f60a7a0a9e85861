/*
 * Shows a page counter as "current/total" text inside a layout inflated into this horizontally
 * centred LinearLayout. The text is rebuilt only when incrementPageCount or setPage runs, so both
 * fields appear together each time.
 */
package com.obtetra.customviews

import app.backup.LayoutIds
import app.backup.ViewIds

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

class PageIndex : LinearLayout {

    private var pageCount: Int = 0
    private var currentPage: Int = 1

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {

        this.gravity = Gravity.CENTER_HORIZONTAL

        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = layoutInflater.inflate(LayoutIds.page_index, null) as ViewGroup
        this.addView(view)
    }

    private fun updateIndexText() {
        // With currentPage 2 and pageCount 5 this gives "2/5"; the positional %1$d and %2$d keep
        // that order fixed.
        val pageIndexString = String.format("%1\$d/%2\$d", this.currentPage, this.pageCount)
        val textView = findViewById<TextView>(ViewIds.txt_page_index)
        textView.text = pageIndexString
    }

    fun incrementPageCount() {
        this.pageCount++
        updateIndexText()
    }

    fun setPage(pageNum: Int) {
        this.currentPage = pageNum
        updateIndexText()
    }
}
