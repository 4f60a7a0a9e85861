package com.pelvofen.mailapplib.customviews

import android.content.Context
import android.util.AttributeSet
import app.ui.widget.CheckableRow

/**
 * Row of the e-mail and SMS alert lists; root of row_alert_layout. Checked = selected by a long press.
 */
class AlertRow(context: Context?, attrs: AttributeSet?) : CheckableRow(context, attrs)
