/*
 * Shows SliderDialog from a plain FragmentActivity, with arguments for the starting value, the
 * maximum and the title. It checks that the SeekBar reflects them and that OK hands the moved
 * value to the listener. The listener collects each report in a list, so the single assertion also
 * shows that there was exactly one call.
 */
package app.dialog

import android.os.Bundle
import android.os.Looper
import android.widget.Button
import android.widget.SeekBar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import app.backup.ResourceIds
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A dialog shown from an activity, as the popup editor shows it: OK hands the slider's value to the listener. */
@RunWith(RobolectricTestRunner::class)
class SliderDialogTest {
    @Test
    fun okReportsTheSliderValue() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val reported = ArrayList<Int>()
        val dialog = SliderDialog.newInstance(object : SliderDialog.Listener {
            override fun onProgressSelected(dialog: DialogFragment?, progress: Int) {
                reported.add(progress)
            }

            override fun onCancel(dialog: DialogFragment?) {}
        })
        val args = Bundle()
        // "Slider" sets the starting progress and "totalProgress" the bar's maximum, as the
        // assertions below confirm.
        args.putInt("Slider", 150)
        args.putInt("totalProgress", 255)
        args.putString("title", "Transparency")
        dialog.arguments = args
        dialog.show(activity.supportFragmentManager, "slider")
        // Idling runs the pending fragment transaction, so requireView below finds the dialog's
        // view.
        shadowOf(Looper.getMainLooper()).idle()

        val root = dialog.requireView()
        val bar = root.findViewById<SeekBar>(ResourceIds.sek)
        assertEquals(255, bar.max)
        assertEquals(150, bar.progress)
        bar.progress = 200
        root.findViewById<Button>(ResourceIds.btn_ok).performClick()

        assertEquals(listOf(200), reported)
        // The dialog is still showing right after OK; the looper is not idled after the click.
        assertEquals(true, dialog.dialog!!.isShowing)
    }
}
