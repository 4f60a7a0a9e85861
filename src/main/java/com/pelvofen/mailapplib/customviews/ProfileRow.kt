package com.pelvofen.mailapplib.customviews

import android.content.Context
import android.util.AttributeSet
import app.ui.widget.CheckableRow

/**
 * Row of the profile list; root of row_profile_layout. Checked = selected by a long press.
 */
class ProfileRow(context: Context?, attrs: AttributeSet?) : CheckableRow(context, attrs)
