/*
 * Lets the user pick a value on a SeekBar whose maximum, starting value and title come from the
 * arguments. OK reports the bar's current progress to the listener, and Cancel reports a cancel.
 * Neither path closes the dialog while a listener is set.
 */
package app.dialog

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.SeekBar
import androidx.fragment.app.DialogFragment
import app.backup.LayoutIds
import app.backup.ResourceIds
import app.main.BaseDialogFragment

class SliderDialog : BaseDialogFragment() {
	interface Listener {
		/**
		 * Delivers selected progress
		 */
		fun onProgressSelected(dialog: DialogFragment?,  progress: Int)

		/**
		 * User cancelled
		 */
		fun onCancel(dialog: DialogFragment?)
	}

	companion object {
		private val TAG = SliderDialog::class.java.name

		fun newInstance( listener: Listener): SliderDialog {
			val dialog = SliderDialog()
			dialog.assignListener( listener )
			return dialog
		}

		private fun SliderDialog.assignListener( listener: Listener) {
			this.listener = listener
		}

		/**
		 * The progress is read when OK is pressed, so the listener gets the bar's value at that
		 * moment. Without a listener an error is logged and the dialog stays open.
		 */
		private fun SliderDialog.onOkClick(bar: SeekBar, view: View) {
			val l = listener
			if (l == null) {
				Log.e(TAG, "no listener")
			} else {
				l.onProgressSelected(this, bar.progress)
			}
		}

		/**
		 * Without a listener dismiss() is called, and any exception it throws is printed.
		 */
		private fun SliderDialog.onCancelClick( view: View) {
			val l = listener
			if (l == null) {
				Log.w(TAG, "no listener")
				try {
					dismiss()
				} catch (e: Exception) {
					e.printStackTrace()
				}
			} else {
				l.onCancel(this)
			}
		}
	}

	private var listener: Listener? = null
	/**
	 * Unlike the other dialogs, the setter here is named setSliderListener.
	 */
	fun setSliderListener( listener: Listener) {
		this.listener = listener
	}

	override fun onCreate( savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setStyle(STYLE_NORMAL, 0)
	}

	override fun onCreateView( inflater: LayoutInflater,
		container: ViewGroup?,savedInstanceState: Bundle?): View {
		val dialogView = inflater.inflate(LayoutIds.dialog_slider, container, false)
		// requireArguments throws when no arguments were set. A missing "Slider" or
		// "totalProgress" key yields 0.
		val progress = requireArguments().getInt("Slider")
		val totalProgress = requireArguments().getInt("totalProgress")
		val title = requireArguments().getString("title")

		// Set dialog title
		dialog!!.setTitle(title)
		// Set slider values
		val bar = dialogView.findViewById<SeekBar>(ResourceIds.sek)
		// max is set before progress because SeekBar clamps progress to the current max, whose
		// default is 100. For example, Slider 150 with totalProgress 200 would end at 100 if
		// progress were set first.
		bar.max = totalProgress
		bar.progress = progress

		// The bar is captured in the lambda so onOkClick reads the same SeekBar that was set up
		// here.
		dialogView.findViewById<Button>(ResourceIds.btn_ok).setOnClickListener { onOkClick(bar, it) }
		dialogView.findViewById<Button>(ResourceIds.btn_cancel).setOnClickListener { onCancelClick(it) }

		return dialogView
	}
}
