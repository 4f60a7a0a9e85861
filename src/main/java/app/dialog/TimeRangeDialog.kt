/*
 * Lets the user edit a start time, an end time and a set of weekdays, then hands all of them to a
 * Listener on save. Initial values come from the fragment arguments in onCreate. One shared
 * TimePicker edits either the start or the end time depending on selectedTab, while the days tab
 * swaps the picker out for seven checkbox rows that toggle bits in daysMask. Each tab handler
 * first sets selectedTab and then loads the stored time into the picker with its change listener
 * detached, so only user edits flow back through setTimeFromPicker into the fields. The host
 * activity is held in portrait from onCreate until onDestroy.
 */
package app.dialog

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.TimePicker
import androidx.fragment.app.DialogFragment
import app.backup.LayoutIds
import app.backup.ResourceIds
import app.backup.StringIds
import app.backup.ViewFactory
import app.main.BaseDialogFragment
import java.util.Locale

class TimeRangeDialog : BaseDialogFragment() {

    /**
     * Working copy of the range, filled from the arguments and then by the picker; the listener
     * sees it only on save.
     */
    private var startHour = 0
    private var startMin = 0
    private var endHour = 0
    private var endMin = 0
    // Selected weekdays, one bit each: Monday = 0x01 ... Sunday = 0x40
    private var daysMask = 0
    // 0 = start time, 1 = end time, 2 = days
    private var selectedTab = 0

    /**
     * These view references are null until onCreateView runs, and the !! uses below rely on that
     * order.
     */
    private var startView: View? = null
    private var endView: View? = null
    private var daysView: View? = null
    private var timeLayout: View? = null
    private var daysLayout: View? = null
    private var timePicker: TimePicker? = null
    private var listener: Listener? = null

    interface Listener {
        fun onTimeRangeSaved(
            dialog: DialogFragment?,
            startHour: Int,
            startMin: Int,
            endHour: Int,
            endMin: Int,
            daysMask: Int
        )

        fun onCancel(dialog: DialogFragment?)
    }

    private inner class TimeChangedListener : TimePicker.OnTimeChangedListener {
        override fun onTimeChanged(timePicker: TimePicker, hour: Int, minute: Int) {
            setTimeFromPicker(hour, minute)
        }
    }

    private inner class DayClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            // v is the tapped row, so this finds the checkbox inside it. The click listener sits
            // on the whole row, so the box is flipped here by hand.
            val checkBox = v.findViewById<CompoundButton>(ResourceIds.chk)
            val checked = !checkBox.isChecked
            checkBox.isChecked = checked

            when (v.id) {
                ResourceIds.mon -> updateDayBit(checked, 0x01)
                ResourceIds.tue -> updateDayBit(checked, 0x02)
                ResourceIds.wed -> updateDayBit(checked, 0x04)
                ResourceIds.thu -> updateDayBit(checked, 0x08)
                ResourceIds.fri -> updateDayBit(checked, 0x10)
                ResourceIds.sat -> updateDayBit(checked, 0x20)
                ResourceIds.sun -> updateDayBit(checked, 0x40)
            }
        }

        private fun updateDayBit(checked: Boolean, bit: Int) {
            // Sets or clears one bit. With daysMask 0x05 (Mon, Wed), unchecking Wed gives 0x05 and
            // 0x04.inv() = 0x01, while checking Fri gives 0x05 or 0x10 = 0x15.
            daysMask = if (checked) {
                daysMask or bit
            } else {
                daysMask and bit.inv()
            }
        }
    }

    /**
     * Single instances, so the same time listener object can be detached and reattached around
     * programmatic picker updates.
     */
    private val timeChangedListener = TimeChangedListener()
    private val dayClickListener = DayClickListener()

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(DialogFragment.STYLE_NO_TITLE, theme)
        // Locks the host activity to portrait while the dialog exists.
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // newInstance() sets no arguments, so the caller must supply them before the dialog is
        // shown or this throws. A missing key reads as 0 (00:00, no days).
        val args = arguments!!
        startHour = args.getInt("start_hour")
        startMin = args.getInt("start_min")
        endHour = args.getInt("end_hour")
        endMin = args.getInt("end_min")
        daysMask = args.getInt("days")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(LayoutIds.dialog_time, container, false)

        // Every new view starts on the start-time tab, matching the highlight and picker load
        // below. The previously open tab is not kept.
        selectedTab = 0

        timeLayout = view.findViewById(ResourceIds.lyt_time)
        timePicker = view.findViewById(ResourceIds.tip)
        timePicker?.setIs24HourView(true)

        startView = view.findViewById(ResourceIds.txt_start)
        startView?.findViewById<TextView>(ResourceIds.txt)?.setText(StringIds.start_time)
        startView?.setOnClickListener { showStartTab(it) }
        // true pushes the stored start time into the picker because the start tab is the one
        // showing. The end preview below only updates its text.
        updateStartPreview(true)
        highlightView(startView)

        endView = view.findViewById(ResourceIds.txt_end)
        endView?.findViewById<TextView>(ResourceIds.txt)?.setText(StringIds.end_time)
        clearBackground(endView)
        endView?.setOnClickListener { showEndTab(it) }
        updateEndPreview(false)
        timePicker?.setOnTimeChangedListener(timeChangedListener)

        daysView = view.findViewById(ResourceIds.txt_days)
        daysView?.findViewById<TextView>(ResourceIds.txt)?.setText(StringIds.days)
        clearBackground(daysView)
        daysView?.setOnClickListener { showDaysTab(it) }

        daysLayout = view.findViewById(ResourceIds.lyt_days)

        val mon = view.findViewById<View>(ResourceIds.mon)
        mon.findViewById<TextView>(ResourceIds.txt).setText(StringIds.mon)
        mon.setOnClickListener(dayClickListener)
        // Each box starts from its bit in daysMask; for example, 0x15 checks Mon, Wed and Fri.
        mon.findViewById<CompoundButton>(ResourceIds.chk).isChecked = daysMask and 0x01 == 0x01

        val tue = view.findViewById<View>(ResourceIds.tue)
        tue.findViewById<TextView>(ResourceIds.txt).setText(StringIds.tue)
        tue.setOnClickListener(dayClickListener)
        tue.findViewById<CompoundButton>(ResourceIds.chk).isChecked = daysMask and 0x02 == 0x02

        val wed = view.findViewById<View>(ResourceIds.wed)
        wed.findViewById<TextView>(ResourceIds.txt).setText(StringIds.wed)
        wed.setOnClickListener(dayClickListener)
        wed.findViewById<CompoundButton>(ResourceIds.chk).isChecked = daysMask and 0x04 == 0x04

        val thu = view.findViewById<View>(ResourceIds.thu)
        thu.findViewById<TextView>(ResourceIds.txt).setText(StringIds.thu)
        thu.setOnClickListener(dayClickListener)
        thu.findViewById<CompoundButton>(ResourceIds.chk).isChecked = daysMask and 0x08 == 0x08

        val fri = view.findViewById<View>(ResourceIds.fri)
        fri.findViewById<TextView>(ResourceIds.txt).setText(StringIds.fri)
        fri.setOnClickListener(dayClickListener)
        fri.findViewById<CompoundButton>(ResourceIds.chk).isChecked = daysMask and 0x10 == 0x10

        val sat = view.findViewById<View>(ResourceIds.sat)
        sat.findViewById<TextView>(ResourceIds.txt).setText(StringIds.sat)
        sat.setOnClickListener(dayClickListener)
        sat.findViewById<CompoundButton>(ResourceIds.chk).isChecked = daysMask and 0x20 == 0x20

        val sun = view.findViewById<View>(ResourceIds.sun)
        sun.findViewById<TextView>(ResourceIds.txt).setText(StringIds.sun)
        sun.setOnClickListener(dayClickListener)
        sun.findViewById<CompoundButton>(ResourceIds.chk).isChecked = daysMask and 0x40 == 0x40

        view.findViewById<Button>(ResourceIds.btn_cancel).setOnClickListener { onCancelClicked(it) }
        view.findViewById<Button>(ResourceIds.btn_save).setOnClickListener { onSaveClicked(it) }

        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the portrait lock taken in onCreate by setting the orientation to unspecified,
        // not to whatever it was before.
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    private fun clearBackground(view: View?) {
        // Color 0 is fully transparent, which removes the tab highlight.
        view!!.setBackgroundColor(0)
    }

    private fun onCancelClicked(view: View) {
        val dlg = this@TimeRangeDialog
        // onCancel returns Unit, so the run block runs only when listener is null.
        listener?.onCancel(dlg) ?: run {
            Log.w(TAG, "no listener")
            try {
                dlg.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun onSaveClicked(view: View) {
        val dlg = this@TimeRangeDialog
        val currentListener = listener
        if (currentListener == null) {
            // Without a listener, the edited values are discarded and the dialog is simply
            // dismissed.
            Log.e(TAG, "no listener")
            try {
                dlg.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return
        }
        // Values are passed as stored. The dialog does not close itself here, so dismissing is
        // left to the listener.
        currentListener.onTimeRangeSaved(dlg, startHour, startMin, endHour, endMin, daysMask)
    }

    private fun setTimeFromPicker(hour: Int, minute: Int) {
        // Any tab other than 0 writes the end time. On the days tab the picker's layout is hidden,
        // so edits normally arrive only on tabs 0 and 1.
        if (selectedTab == 0) {
            startHour = hour
            startMin = minute
            updateStartPreview(false)
        } else {
            endHour = hour
            endMin = minute
            updateEndPreview(false)
        }
    }

    private fun highlightView(view: View?) {
        view!!.setBackgroundColor(
            ViewFactory.getHighlightColor(requireActivity())
        )
    }

    private fun setPickerHour(picker: TimePicker?, hour: Int) {
        // Detaching first keeps this programmatic change from firing setTimeFromPicker. Without
        // it, setting the minute would report the picker's old hour and overwrite the stored hour
        // of the open tab, and the hour set next would then reuse that old value. The preview
        // methods reattach the listener afterwards.
        picker!!.setOnTimeChangedListener(null)
        picker.hour = hour
    }

    private fun setPickerMinute(picker: TimePicker?, minute: Int) {
        picker!!.setOnTimeChangedListener(null)
        picker.minute = minute
    }

    private fun updateEndPreview(updatePicker: Boolean) {
        // Zero-padded in the default locale, so 7 and 5 become "07:05".
        val text = String.format(Locale.getDefault(), "%02d:%02d", endHour, endMin)
        endView!!.findViewById<TextView>(ResourceIds.txt_preview).text = text

        // Only the values that differ are pushed, each with the listener detached by its setter.
        if (updatePicker) {
            val min = timePicker!!.minute
            val hour = timePicker!!.hour

            if (min != endMin) {
                setPickerMinute(timePicker, endMin)
            }
            if (hour != endHour) {
                setPickerHour(timePicker, endHour)
            }
        }

        // Reattached on every call, including when updatePicker is false and nothing was detached.
        timePicker!!.setOnTimeChangedListener(timeChangedListener)
    }

    /**
     * Same steps as updateEndPreview, applied to the start fields and the start preview row.
     */
    private fun updateStartPreview(updatePicker: Boolean) {
        val text = String.format(Locale.getDefault(), "%02d:%02d", startHour, startMin)
        startView!!.findViewById<TextView>(ResourceIds.txt_preview).text = text

        if (updatePicker) {
            val min = timePicker!!.minute
            val hour = timePicker!!.hour

            if (min != startMin) {
                setPickerMinute(timePicker, startMin)
            }
            if (hour != startHour) {
                setPickerHour(timePicker, startHour)
            }
        }

        timePicker!!.setOnTimeChangedListener(timeChangedListener)
    }

    private fun showDaysTab(view: View) {
        timeLayout?.visibility = View.GONE
        daysLayout!!.visibility = View.VISIBLE

        // Exactly one of the three tab rows is highlighted at a time: each show method highlights
        // its own row and clears the other two.
        highlightView(daysView)
        clearBackground(startView)
        clearBackground(endView)

        selectedTab = 2
    }

    private fun showEndTab(view: View) {
        timeLayout?.visibility = View.VISIBLE
        daysLayout!!.visibility = View.GONE

        highlightView(endView)
        clearBackground(startView)
        clearBackground(daysView)

        // selectedTab must change before the picker is loaded, so the stored end time is read and
        // any later callback targets the end fields.
        selectedTab = 1
        updateEndPreview(true)
    }

    private fun showStartTab(view: View) {
        timeLayout?.visibility = View.VISIBLE
        daysLayout!!.visibility = View.GONE

        highlightView(startView)
        clearBackground(endView)
        clearBackground(daysView)

        // Same order as showEndTab: switch the tab, then load the start time into the picker.
        selectedTab = 0
        updateStartPreview(true)
    }

    companion object {
        private val TAG: String = TimeRangeDialog::class.java.getName()

        /**
         * The keys read in onCreate are start_hour, start_min, end_hour, end_min and days, all
         * ints.
         */
        fun newInstance(listener: Listener?): TimeRangeDialog {
            val dialog = TimeRangeDialog()
            dialog.listener = listener
            return dialog
        }
    }
}
