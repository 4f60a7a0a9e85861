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
import android.widget.CompoundButton

/**
 * Adapter with three list rows — System Tray, Popup, and Accessory — built with
 * [ViewFactory.ListRows.createCheckboxRow], each with a [CompoundButton] checkbox.
 *
 * Each row's checkbox is checked if its notification type is enabled.
 *
 * ## Animation
 * When slide-in is enabled, each row slides in from the right (600 → 0) over 250 ms,
 * the same animation used by [OverrideVolumeAdapter]. The flag clears when an animation ends.
 */
class NotificationOptionsAdapter(
    private val context: Context,
    items: MutableList<out Any>?,
    /** Whether System Tray / Status Bar notifications are enabled. */
    private var showSystemTray: Boolean,
    /** Whether Popup notifications are enabled. */
    private var showPopup: Boolean,
    /** Whether Accessory / Smartwatch notifications are enabled. */
    private var showAccessory: Boolean
) : ArrayAdapter<Any>(context, 0, items!!) {

    /**
     * Notifying makes getView rebuild the popup row with the new checkbox state.
     */
    fun setPopupEnabled(on: Boolean) {
        showPopup = on
        notifyDataSetChanged()
    }

    fun setAccessoryEnabled(on: Boolean) {
        showAccessory = on
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Position 0 is the system tray row and 1 is the popup row. Any other position builds the
        // accessory row. Rows are rebuilt on every call and convertView is ignored, so checkboxes
        // always show the current flags.
        val view: View = when (position) {
            0 -> buildSystemTrayRow()
            1 -> buildPopupRow()
            else -> buildAccessoryRow()
        }
        if (slideEnabled) slideIn(view as ViewGroup)
        return view
    }

    /**
     * Add the three notification rows, or clear the list, and set whether rows slide in.
     *
     * @param add `true` → add the three rows; `false` → clear only
     * @param enableSlide `true` → the rows slide in (600 → 0), 250 ms
     */
    fun populate(add: Boolean, enableSlide: Boolean) {
        // The flag is shared with every instance of this adapter, not just this one.
        slideEnabled = enableSlide
        if (add) {
            // Appends without clearing first, so items already in the list stay.
            add(0)
            add(1)
            add(2)
        } else {
            clear()
        }
    }

    // ── private helpers ───────────────────────────────────────────────────────

    private fun slideIn(viewGroup: ViewGroup) {
        // Moves the row from 600 px to the right back to its resting place over 250 ms.
        val animator = ObjectAnimator.ofFloat(viewGroup, "translationX", 600f, 0f)
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                // Any instance's animation ending turns slide-in off for all instances, because
                // the flag lives in the companion.
                slideEnabled = false
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
        animator.setDuration(250)
        animator.start()
    }

    private fun buildAccessoryRow(): View {
        val v = ViewFactory.ListRows.createCheckboxRow(context, StringIds.smartwatch_or_accessory)
        // Each row gets its own view id, while the checkbox inside every row uses the same id,
        // chk.
        v.id = ResourceIds.accessory
        val chk = v.findViewById<CompoundButton>(ResourceIds.chk)
        chk.isChecked = showAccessory
        return v
    }

    private fun buildPopupRow(): View {
        val v = ViewFactory.ListRows.createCheckboxRow(context, StringIds.popup_notifications)
        v.id = ResourceIds.popup_notifications
        val chk = v.findViewById<CompoundButton>(ResourceIds.chk)
        chk.isChecked = showPopup
        return v
    }

    private fun buildSystemTrayRow(): View {
        val v = ViewFactory.ListRows.createCheckboxRow(context, StringIds.system_tray_notifications)
        v.id = ResourceIds.system_tray_notifications
        val chk = v.findViewById<CompoundButton>(ResourceIds.chk)
        chk.isChecked = showSystemTray
        return v
    }

    // ── public state mutators ─────────────────────────────────────────────────

    /**
     * Update the System Tray row's checkbox state.
     */
    fun setSystemTrayEnabled(on: Boolean) {
        // Notifying makes getView rebuild the row with the new checkbox state.
        showSystemTray = on
        notifyDataSetChanged()
    }

    /**
     * A single flag shared by every NotificationOptionsAdapter.
     */
    companion object {
        /** When true, rows returned by getView slide into place. */
        private var slideEnabled = false
    }
}
