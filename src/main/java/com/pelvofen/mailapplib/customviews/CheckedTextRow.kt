package com.pelvofen.mailapplib.customviews

import android.content.Context
import android.util.AttributeSet
import app.ui.widget.CheckableRow

/**
 * Text row of the lists with multi-select (accounts, battery and data alerts, canned replies); root of row_text_layout and row_text_checked.
 */
class CheckedTextRow(context: Context?, attrs: AttributeSet?) : CheckableRow(context, attrs)
