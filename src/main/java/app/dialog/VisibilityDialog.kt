/*
 * Offers three lock-screen visibility choices and a cancel button. Each click passes through a
 * private companion extension to the stored Listener. Public reports 1, private reports 0 and
 * secret reports -1. Option clicks without a listener do nothing and leave the dialog open. Cancel
 * without a listener dismisses the dialog instead.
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

class VisibilityDialog : BaseDialogFragment() {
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
		private val TAG = VisibilityDialog::class.java.name

		/**
		 * Only the field holds the listener, so after the fragment manager recreates the dialog,
		 * setListener must be called again.
		 */
		fun create( listener: Listener): VisibilityDialog {
			val o = VisibilityDialog()
			o.assignListener(listener)
			return o
		}

		private fun VisibilityDialog.assignListener(  listener: Listener) {
			this.listener = listener
		}

		/**
		 * Reports code 1 and only when a listener is set.
		 */
		private fun VisibilityDialog.onPublicClick( view: View) {
			val l = listener
			if (l != null) {
				l.onOptionSelected(this,  1)
			}
		}

		/**
		 * Reports code 0 and only when a listener is set.
		 */
		private fun VisibilityDialog.onPrivateClick(view: View) {
			val l = listener
			if (l != null) {
				l.onOptionSelected(this,  0)
			}
		}

		/**
		 * Reports code -1 and only when a listener is set.
		 */
		private fun VisibilityDialog.onSecretClick( view: View) {
			val l = listener
			if (l != null) {
				l.onOptionSelected(this,  -1)
			}
		}

		/**
		 * Without a listener dismiss() is called, and any exception it throws is printed rather than
		 * thrown.
		 */
		private fun VisibilityDialog.onCancelClick( view: View) {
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

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		val dialogView: View = inflater.inflate(LayoutIds.dialog_visibility, container, false)

		dialog!!.setTitle(StringIds.lock_screen_visibility)

		// Each button id must exist in the visibility layout, because the lookups are used without
		// null checks.
		dialogView.findViewById<Button>(ResourceIds.btn_public).setOnClickListener { onPublicClick(it) }
		dialogView.findViewById<Button>(ResourceIds.btn_private).setOnClickListener { onPrivateClick(it) }
		dialogView.findViewById<Button>(ResourceIds.btn_secret).setOnClickListener { onSecretClick(it) }
		dialogView.findViewById<Button>(ResourceIds.btn_cancel).setOnClickListener { onCancelClick(it) }

		return dialogView
	}
}
