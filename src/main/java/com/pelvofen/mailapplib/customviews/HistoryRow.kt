package com.pelvofen.mailapplib.customviews

import android.content.Context
import android.util.AttributeSet
import app.ui.widget.CheckableRow

/**
 * Row of the history list; root of row_history_layout. Checked = selected for deletion.
 */
class HistoryRow(context: Context?, attrs: AttributeSet?) : CheckableRow(context, attrs)
