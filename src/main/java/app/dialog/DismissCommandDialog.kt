/*
 * Shows a command chooser dialog with four option buttons and a cancel button. Each click goes
 * through a private companion extension to the Listener stored on the instance. The option buttons
 * report the fixed codes -1, 6, 3 and 9 through onOptionSelected. The dialog never closes itself
 * on a choice, so closing it is left to the listener. Before it is shown, the listener has to be
 * set through create() or setListener().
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

class DismissCommandDialog : BaseDialogFragment() {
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
		private val TAG = DismissCommandDialog::class.java.name

		/**
		 * The listener lives only in the instance field and is not put in the arguments, so an
		 * instance rebuilt by the fragment manager has none until setListener is called.
		 */
		fun create(listener: Listener): DismissCommandDialog {
			val dialog = DismissCommandDialog()
			dialog.assignListener(  listener )
			return dialog
		}

		private fun DismissCommandDialog.assignListener(  listener: Listener) {
			this.listener = listener
		}

		/**
		 * Option clicks without a listener do nothing and leave the dialog open; only cancel falls
		 * back to dismiss().
		 */
		private fun DismissCommandDialog.onNoneClick(view: View) {
			val l = listener
			if (l != null) {
				l.onOptionSelected(this,  -1)
			}
		}

		/**
		 * Reports option code 6, under the same listener rule as onNoneClick.
		 */
		private fun DismissCommandDialog.onDeleteMessageClick( view: View) {
			val l = listener
			if (l != null) {
				l.onOptionSelected(this,  6)
			}
		}

		/**
		 * Reports option code 3, under the same listener rule as onNoneClick.
		 */
		private fun DismissCommandDialog.onMarkAsReadClick( view: View) {
			val l = listener
			if (l != null) {
				l.onOptionSelected(this,  3)
			}
		}

		/**
		 * Reports option code 9, under the same listener rule as onNoneClick.
		 */
		private fun DismissCommandDialog.onArchiveClick(view: View) {
			val l = listener
			if (l != null) {
				l.onOptionSelected(this,  9)
			}
		}

		/**
		 * Without a listener dismiss() is called, and any exception it throws is printed rather than
		 * thrown from the click.
		 */
		private fun DismissCommandDialog.onCancelClick(view: View) {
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

	/**
	 * This field is shared by create(), setListener() and all five click handlers, and each
	 * handler reads it again at click time.
	 */
	private var listener: Listener? = null
	fun setListener(  listener: Listener) {
		this.listener = listener
	}

	override fun onCreate( savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
        // A theme of 0 lets DialogFragment pick its default theme for the normal style.
        setStyle(STYLE_NORMAL, 0)
	}

	override fun onCreateView( inflater: LayoutInflater,
		container: ViewGroup?, savedInstanceState: Bundle?): View {
		val dialogView = inflater.inflate(LayoutIds.dialog_dismiss_command, container, false)
		// The dialog is dereferenced here, so this fragment expects to be shown as a dialog and
		// not embedded as a plain view.
		dialog!!.setTitle(StringIds.choose_command)

		// The button ids must exist in the dismiss-command layout, because findViewById results
		// are used without a null check.
		dialogView.findViewById<Button>(ResourceIds.btn_none).setOnClickListener { onNoneClick(it) }
		dialogView.findViewById<Button>(ResourceIds.btn_delete_message).setOnClickListener { onDeleteMessageClick(it) }
		dialogView.findViewById<Button>(ResourceIds.btn_mark_as_read).setOnClickListener { onMarkAsReadClick(it) }
		dialogView.findViewById<Button>(ResourceIds.btn_archive).setOnClickListener { onArchiveClick(it) }
		dialogView.findViewById<Button>(ResourceIds.btn_cancel).setOnClickListener { onCancelClick(it) }

		return dialogView
	}
}
