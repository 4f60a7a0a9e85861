/*
 * STAND-IN for net.margaritov.preference.colorpicker.ColorPickerDialog of the
 * android-ColorPickerPreference library (not served by Maven Central). A small working colour
 * picker dialog with only the members this app calls (PopupEditorFragment): the (Context, Int)
 * constructor, setOnColorChangedListener, OnColorChangedListener.onColorChanged, and show/dismiss
 * from Dialog. The colour is picked with hue, saturation and brightness sliders; the new-colour
 * panel shows it beside the old one, and tapping the new panel reports it and closes the dialog,
 * as the library does. Alpha is kept from the initial colour.
 */
package net.margaritov.preference.colorpicker

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

/** Picks a colour starting from [initialColor]; the listener gets it when the new panel is tapped. */
class ColorPickerDialog(context: Context, initialColor: Int) : Dialog(context) {

    /** Told of the chosen colour (ARGB). */
    interface OnColorChangedListener {
        fun onColorChanged(color: Int)
    }

    private var listener: OnColorChangedListener? = null
    private val alpha = Color.alpha(initialColor)
    private val hsv = FloatArray(3)
    private val newPanel: View

    init {
        Color.colorToHSV(initialColor, hsv)
        val density = context.resources.displayMetrics.density
        val pad = (16 * density).toInt()
        val panelHeight = (48 * density).toInt()

        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(pad, pad, pad, pad)

        root.addView(slider(context, "H", 360, hsv[0].toInt()) { hsv[0] = it.toFloat() })
        root.addView(slider(context, "S", 100, (hsv[1] * 100).toInt()) { hsv[1] = it / 100f })
        root.addView(slider(context, "V", 100, (hsv[2] * 100).toInt()) { hsv[2] = it / 100f })

        val panels = LinearLayout(context)
        panels.orientation = LinearLayout.HORIZONTAL
        val oldPanel = View(context)
        oldPanel.setBackgroundColor(initialColor)
        panels.addView(oldPanel, LinearLayout.LayoutParams(0, panelHeight, 1f))
        newPanel = View(context)
        newPanel.setOnClickListener {
            listener?.onColorChanged(currentColor())
            dismiss()
        }
        panels.addView(newPanel, LinearLayout.LayoutParams(0, panelHeight, 1f))
        root.addView(panels)

        setContentView(root)
        updatePanel()
    }

    fun setOnColorChangedListener(listener: OnColorChangedListener?) {
        this.listener = listener
    }

    private fun currentColor(): Int = Color.HSVToColor(alpha, hsv)

    private fun updatePanel() {
        newPanel.setBackgroundColor(currentColor())
    }

    private fun slider(context: Context, label: String, max: Int, value: Int, onChange: (Int) -> Unit): View {
        val row = LinearLayout(context)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        val text = TextView(context)
        text.text = label
        row.addView(text)
        val bar = SeekBar(context)
        bar.max = max
        bar.progress = value
        bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                onChange(progress)
                updatePanel()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        row.addView(bar, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        return row
    }
}
