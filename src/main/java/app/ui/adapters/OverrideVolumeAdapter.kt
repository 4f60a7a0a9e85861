package app.ui.adapters

import app.backup.ResourceIds
import app.backup.StringIds
import app.backup.ViewFactory
import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

/**
 * Adapter with a single list row — "Override Volume" — built with
 * [ViewFactory.ListRows.createTextRow] and showing a hint text.
 *
 * The cached hint text is updated by [setHintText]; whether the row is present at all
 * is controlled by [setItems].
 */
class OverrideVolumeAdapter(private val context: Context, items: MutableList<out Any>?) :
    ArrayAdapter<Any>(context, 0, items!!) {
    // ── internal state ────────────────────────────────────────────────────────

    /** Hint text shown in the override volume row. */
    private var hintText: String? = null

    /**
     * Add the single row, or clear the list, and set whether the row slides in.
     *
     * @param add `true` → add the override row; `false` → clear only
     * @param enableSlide `true` → the row slides in (600 → 0), 250ms; the flag clears when the animation ends
     */
    fun setItems(add: Boolean, enableSlide: Boolean) {
        // Shared with every instance, because the flag is kept in the companion.
        slideEnabled = enableSlide
        if (add) {
            // Appends without clearing, so items already in the list stay.
            add(0)
        } else {
            clear()
        }
    }

    /**
     * Update the cached hint text.
     * The change takes effect on the next [getView] call.
     */
    fun setHintText(text: String?) {
        // Notifying makes the list call getView again, which picks up the new hint.
        hintText = text
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Position and convertView are ignored. Every item is rebuilt as the same row using the
        // current hint, which may be null.
        val view = buildOverrideVolumeRow(hintText)
        if (slideEnabled) slideIn(view as ViewGroup)
        return view
    }

    // ── private helpers ───────────────────────────────────────────────────────

    private fun slideIn(viewGroup: ViewGroup) {
        // Moves the row from 600 px to the right back into place over 250 ms.
        val animator = ObjectAnimator.ofFloat(viewGroup, "translationX", 600f, 0f)
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                // Ending any instance's animation stops slide-in for all instances.
                slideEnabled = false
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
        animator.setDuration(250)
        animator.start()
    }

    private fun buildOverrideVolumeRow(hint: String?): View {
        val v = ViewFactory.ListRows.createTextRow(
            context, StringIds.override_volume, hint,
            StringIds.hint_override_silent_volume
        )
        // The view id lets this row be told apart from rows built by other adapters.
        v.id = ResourceIds.override_volume
        return v
    }

    /**
     * A single slide flag shared by every OverrideVolumeAdapter.
     */
    companion object {
        /** When true, the row returned by getView slides into place. */
        private var slideEnabled = false
    }
}
