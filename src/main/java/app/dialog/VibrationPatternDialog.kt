/*
 * Shows a choice of three vibration patterns plus a cancel button. Each click goes through a
 * private companion extension to the stored Listener. The short, long and short-short buttons
 * report the option codes 0, 1 and 2. Without a listener the option buttons do nothing and the
 * dialog stays open. The cancel button dismisses the dialog itself only when no listener is set.
 */
package app.dialog

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import app.backup.LayoutIds
import app.backup.ResourceIds
import app.backup.StringIds
import app.main.BaseDialogFragment

class VibrationPatternDialog : BaseDialogFragment() {
	interface Listener {
		/**
		 * Always called on UI thread
		 */
		fun onOptionSelected(dialog: DialogFragment?,  option: Int)

		/**
		 * Always called on UI thread
		 */
		fun onCancel(dialog: DialogFragment?)
	}

	companion object {
		private val TAG = VibrationPatternDialog::class.java.name

		/**
		 * The listener is held only in a field, not in the arguments, so a recreated instance
		 * needs setListener again.
		 */
		fun create(listener: Listener): VibrationPatternDialog {
			val dialog = VibrationPatternDialog()
			dialog.assignListener(  listener )
			return dialog
		}

		private fun VibrationPatternDialog.assignListener(  listener: Listener) {
			this.listener = listener
		}

		/**
		 * Reports code 0. Like the other option clicks, it does nothing when no listener is set.
		 */
		private fun VibrationPatternDialog.onShortClick(view: View) {
			val l = listener
			if (l != null) {
				l.onOptionSelected(this,  0)
			}
		}

		/**
		 * Reports code 1, under the same rule as onShortClick.
		 */
		private fun VibrationPatternDialog.onLongClick( view: View) {
			val l = listener
			if (l != null) {
				l.onOptionSelected(this,  1)
			}
		}

		/**
		 * Reports code 2, under the same rule as onShortClick.
		 */
		private fun VibrationPatternDialog.onShortShortClick( view: View) {
			val l = listener
			if (l != null) {
				l.onOptionSelected(this,  2)
			}
		}

		/**
		 * Without a listener dismiss() is called instead, with any exception printed rather than thrown.
		 */
		private fun VibrationPatternDialog.onCancelClick( view: View) {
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
	fun setListener(  listener: Listener) {
		this.listener = listener
	}

	override fun onCreate( savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
        // Theme 0 leaves the theme to DialogFragment's default for the normal style.
        setStyle(STYLE_NORMAL, 0)
	}

	override fun onCreateView( inflater: LayoutInflater,
		container: ViewGroup?, savedInstanceState: Bundle?): View {
		val dialogView = inflater.inflate(LayoutIds.dialog_pebble_vibration, container, false)
		// The dialog is dereferenced, so this fragment is expected to be shown as a dialog.
		dialog!!.setTitle(StringIds.vibration_pattern)

		dialogView.findViewById<Button>(ResourceIds.btn_short).setOnClickListener { onShortClick(it) }
		dialogView.findViewById<Button>(ResourceIds.btn_long).setOnClickListener { onLongClick(it) }
		dialogView.findViewById<Button>(ResourceIds.btn_short_short).setOnClickListener { onShortShortClick(it) }
		dialogView.findViewById<Button>(ResourceIds.btn_cancel).setOnClickListener { onCancelClick(it) }

		return dialogView
	}
}
