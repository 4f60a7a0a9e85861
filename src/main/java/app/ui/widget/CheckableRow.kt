/*
 * Makes a LinearLayout row checkable by keeping its own flag and repainting the background each
 * time the flag changes through setChecked or toggle: ViewFactory's checked color when checked,
 * transparent otherwise.
 */
package app.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.Checkable
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import app.backup.ViewFactory

abstract class CheckableRow : LinearLayout, Checkable {
    /**
     * Starts false, but this class paints no background until setChecked or toggle first runs.
     */
    private var checked = false

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    private fun updateBackground(checked: Boolean) {
        if (checked) {
            // Apply the checked state.
            setBackgroundColor(ViewFactory.checkedBackgroundColor(context))
        }
        else {
            // Apply the unchecked state.
            setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent))
        }
    }

    override fun setChecked(checked: Boolean) {
        this.checked = checked
        updateBackground(checked)
    }

    override fun isChecked(): kotlin.Boolean {
        return checked
    }

    override fun toggle() {
        // Flips the flag first so the repaint uses the new state.
        checked = !checked; updateBackground(checked)
    }
}
