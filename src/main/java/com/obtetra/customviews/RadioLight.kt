/*
 * Shows a row of indicator images, one per addLight call, with one drawn as on. The first light is
 * created on but hidden until a second arrives, so a single light shows nothing. selectLight moves
 * the on image from the remembered index to the new one, and clearLights empties the row and
 * resets that index.
 */
package com.obtetra.customviews

import resources.DrawableIds

import utils.DimensionUtils

import app.debug.Assertions

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

class RadioLight : LinearLayout {

    /**
     * Starts at 0 because the first light added is the one created in the on state.
     */
    private var selectedIndex: Int = 0

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        this.gravity = Gravity.CENTER_HORIZONTAL
    }

    fun addLight() {
        val view = ImageView(this.context)
        when (this.childCount) {
            0 -> {
                view.setImageResource(DrawableIds.radio_light_on)
                view.visibility = View.INVISIBLE // initially invisible
            }
            1 -> {
                val firstItem = this.getChildAt(0) as ImageView
                firstItem.visibility = View.VISIBLE // make it visible
                view.setImageResource(DrawableIds.radio_light_off)
            }
            else -> {
                view.setImageResource(DrawableIds.radio_light_off)
            }
        }
        view.setPadding(DimensionUtils.dpToPixels(this.context, 10f), 0, 0, 0)
        this.addView(view)
    }

    fun selectLight(index: Int) {

        // Lights must exist before selecting: with index 2 the row needs at least three children.
        Assertions.check(index < this.childCount)
        val oldSelectedChild = this.getChildAt(this.selectedIndex) as ImageView
        val newSelectedChild = this.getChildAt(index) as ImageView
        oldSelectedChild.setImageResource(DrawableIds.radio_light_off)
        newSelectedChild.setImageResource(DrawableIds.radio_light_on)
        this.selectedIndex = index
    }

    fun clearLights() {
        // selectedIndex goes back to 0, matching the first light added next.
        this.removeAllViews()
        this.selectedIndex = 0
    }

}
