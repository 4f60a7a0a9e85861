package com.pelvofen.mailapplib.customviews

import android.content.Context
import android.util.AttributeSet
import app.ui.widget.CheckableRow

/**
 * Sound or vibration row of the choosers; root of row_sound_layout. Checked = selected by a long press.
 */
class SoundRow(context: Context?, attrs: AttributeSet?) : CheckableRow(context, attrs)
