/*
 * Abstract array adapter whose contents are only a count of placeholder entries: setShown fills it
 * with initialCount copies of 1 or empties it, and getView slides the given row in from the right.
 * The slide flag belongs to each instance and is set by setShown. The first slide animation to
 * finish clears it, so later getView calls return rows without moving them.
 */
package app.ui.adapters

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

abstract class SlidingArrayAdapter(
    context: Context?,
    objects: MutableList<Any?>?,
    private val initialCount: Int
) : ArrayAdapter<Any?>(context!!, 0, objects!!) {
    // set this when we want to enable slide
    private var slideEnabled = false


    // reset the view
    fun setShown(add: Boolean, enableSlide: Boolean) {
        slideEnabled = enableSlide
        if (add) {
            // Clearing first means repeated calls leave exactly initialCount entries, e.g. with 3
            // the list stays at 3 rather than growing to 6.
            this.clear()
            for (i in 0 until initialCount) {
                this.add(1)
            }
        } else {
            this.clear()
        }

        // refresh the ui
        notifyDataSetChanged()
    }

    // slide in
    private fun slideIn(viewGroup: ViewGroup?) {
        // slide it in
        val animator = ObjectAnimator.ofFloat(viewGroup, "translationX", 600f, 0f)
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                slideEnabled = false
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
        animator.setDuration(250)
        animator.start()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // slide the row in if enabled
        if (slideEnabled) {
            // Animates translationX from 600 to 0 over 250 ms on the row view passed in.
            this.slideIn(convertView as ViewGroup?)
        }
        return convertView!!
    }
}
