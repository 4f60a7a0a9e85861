/*
 * Picks one email address of a contact whose id is passed in the arguments under "contact_id".
 * onCreate reads the id and builds the adapter, and onCreateView builds the list and the cancel
 * button. onActivityCreated then attaches the adapter and starts a CursorLoader on the contacts
 * Email table. When loading finishes, bindCursor decides the outcome. With no rows it shows a
 * toast and reports null, with one row it reports that address at once, and with more rows it
 * fills the list so a tap can report the chosen row. onDestroy resets the loader.
 */
package app.dialog

import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.provider.ContactsContract
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.CursorAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import app.backup.LayoutIds
import app.backup.ResourceIds
import app.backup.StringIds
import app.main.BaseDialogFragment
import app.util.ToastHelper
import java.util.Objects

class EmailPickerDialog : BaseDialogFragment(), LoaderManager.LoaderCallbacks<Cursor?> {
	interface Listener {
		fun onEmailSelected(dialog: DialogFragment?, email: String?)
		fun onCancel(dialog: DialogFragment?)
	}

	companion object {
		/**
		 * A null projection asks the provider for all of its columns, so the DATA1 lookups below
		 * can find their column.
		 */
		private val projection: Array<String?>? = null
		private val TAG = EmailPickerDialog::class.java.name
		/**
		 * The class object's hash is the same for every instance in the process, so all pickers
		 * share one loader slot.
		 */
		private val LOADER_ID = EmailPickerDialog::class.java.hashCode()

		fun newInstance(listener: Listener): EmailPickerDialog {
			val o = EmailPickerDialog()
			o.assignListener( listener)
			return o
		}

		private fun EmailPickerDialog.assignListener(  listener: Listener) {
			this.listener = listener
		}

		/**
		 * The list position maps to a cursor row because the adapter shows the cursor's rows in
		 * order. For example, a tap on the third row moves to position 2 and reads its DATA1.
		 * Nothing happens unless both a cursor and a listener are present.
		 */
		private fun EmailPickerDialog.onEmailItemClick( parent: AdapterView<*>,
			itemView: View, position: Int, id: Long) {
			val adapter: CursorAdapter = this.adapter!!
			val cur: Cursor? = adapter.getCursor()
			if (cur != null && listener != null) {
				cur.moveToPosition(position)
				val email: String? = cur.getString(cur.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Email.DATA1))
				val l = listener
				l?.onEmailSelected(this, email)
				// After reporting the address, the cursor saved by bindCursor is closed and the
				// field is cleared.
				cursor!!.close()
				cursor = null
			}
		}

		/**
		 * Without a listener the dialog dismisses itself and prints any exception. Otherwise
		 * closing is left to the listener's onCancel.
		 */
		private fun EmailPickerDialog.onCancelClick( view: View) {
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

	private var listView: ListView? = null
	private var adapter: EmailAdapter? = null
	private var listener: Listener? = null
	/**
	 * Holds the id read from the arguments in onCreate. It defaults to 0 until then.
	 */
	private var contactId = 0
	/**
	 * Holds the last cursor delivered by the loader.
	 */
	private var cursor: Cursor? = null
	fun setListener(  listener: Listener) {
		this.listener = listener
	}

	/**
	 * Returns early when the fragment is detached, before the cursor is stored. The row count
	 * picks the branch: 0 (or a null or closed cursor) reports null, 1 reports that row's address,
	 * and 2 or more hands the cursor to the list.
	 */
	fun bindCursor(loader: Loader<Cursor?>,  data: Cursor?) {
		Log.i(TAG, "onLoadFinished(): Finishing")
		if (getActivity() == null) return

		cursor = data // Called when the loader finished its load

		if (data == null || data.isClosed() || data.getCount() == 0) { // no email address found
			ToastHelper.show( getActivity(), getString(StringIds.no_email_address), 1)

			listener!!.onEmailSelected(this, null)
		} else if (data.getCount() == 1) { // one email selected
			data.moveToFirst()
			val email: String? = data.getString(data.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Email.DATA1))
			listener!!.onEmailSelected(this, email)
		} else { // let user select
			// swapCursor keeps the cursor open and shows its rows, so the user's tap is what
			// reports the address.
			adapter!!.swapCursor(data)
		}
	}

	override fun onLoaderReset( arg0: Loader<Cursor?>) {
		Log.i(TAG, "onLoadFinished(): reset")
		// swapCursor(null) detaches the old cursor from the list without closing it, because the
		// loader owns it.
		adapter!!.swapCursor(null)
		try {
			dialog!!.dismiss()
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	override fun onCreateLoader( loaderId: Int, args: Bundle?): Loader<Cursor?> {
		Log.i(TAG, "onCreateLoader: Loading")
		// The selection binds contactId as a string argument. For example, id 42 queries rows
		// whose contact id equals "42".
		return CursorLoader(requireActivity(),
			ContactsContract.CommonDataKinds.Email.CONTENT_URI,
			projection,
			ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?",
			arrayOf<String?>(contactId.toString()),
			null)
	}

	override fun onLoadFinished( loader: Loader<Cursor?>,  data: Cursor?) {
		bindCursor(loader, data)
	}

	/**
	 * The adapter is attached before loading so rows swapped in by bindCursor appear. Because the
	 * loader id is shared, an existing loader is restarted so onCreateLoader rebuilds the
	 * query with this instance's contactId.
	 */
	override fun onActivityCreated( savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
		listView!!.setAdapter(adapter)
		val am: LoaderManager = requireActivity().getSupportLoaderManager()
		val ldr: Loader<Cursor?>? = am.getLoader(LOADER_ID)
		if (ldr == null) {
			am.initLoader(LOADER_ID, null, this)
		} else {
			am.restartLoader(LOADER_ID, null, this)
		}
	}

	override fun onCreate( savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, 0)
		// The arguments must be present or this throws. A missing "contact_id" key yields 0.
		contactId = getArguments()!!.getInt("contact_id")
		adapter = EmailAdapter(getActivity())
	}

	override fun onCreateView( inflater: LayoutInflater,
		container: ViewGroup?, savedInstanceState: Bundle?): View {
		val dialogView: View = inflater.inflate(LayoutIds.dialog_list, container, false)
        dialog!!.setTitle(StringIds.dialog_account_title)

		listView = dialogView.findViewById<View>(ResourceIds.lst) as ListView?
		if (listView != null) {
			listView!!.setSelector(android.R.color.transparent)
		}
		listView?.setOnItemClickListener({ parent: AdapterView<*>, itemView: View, position: Int, id: Long -> onEmailItemClick(parent, itemView, position, id) })

		dialogView.findViewById<Button>(ResourceIds.btn_cancel).setOnClickListener { onCancelClick(it) }

		return dialogView
	}

	override fun onDestroy() {
		try {
			// A missing loader makes requireNonNull throw. That failure, or one from
			// requireActivity, is caught and printed so that super.onDestroy still runs.
			val loader = requireActivity().getSupportLoaderManager().getLoader<Any>(LOADER_ID)
			Objects.requireNonNull(loader)
			loader!!.reset()
		} catch (e: Exception) {
			e.printStackTrace()
		}
		super.onDestroy()
	}

	/**
	 * The adapter starts with no cursor and flags 0, so it neither requeries nor watches for
	 * content changes. Rows arrive only through swapCursor.
	 */
	private inner class EmailAdapter(  context: Context?) : CursorAdapter(context, null, 0) {
		override fun bindView(  row: View,   context: Context,  cursor: Cursor) {
			val txt: TextView = row.findViewById<View>(ResourceIds.txt) as TextView
			txt.text = cursor.getString(cursor.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Email.DATA1))
		}

		/**
		 * The row_text layout must contain the ResourceIds.txt TextView that bindView fills.
		 */
		override fun newView( context: Context,  cursor: Cursor,  parent: ViewGroup): View {
			val infl = context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
			Objects.requireNonNull(infl)
			val v: View = infl.inflate(LayoutIds.row_text, parent, false)
			return v
		}
	}
}
