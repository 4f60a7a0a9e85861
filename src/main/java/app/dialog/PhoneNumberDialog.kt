/*
 * Lists the phone numbers stored for one contact and passes the chosen one to a listener. onCreate
 * reads the contact id from the arguments. onActivityCreated then attaches a cursor adapter and
 * starts a loader that queries the contacts phone table for that id. onLoadFinished branches on
 * the row count: none shows a toast and reports null, one reports that number at once, and more
 * fill the list so the user can tap one. The loader lives in the activity's LoaderManager under a
 * class-wide id and is reset in onDestroy.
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
import android.widget.Toast
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import app.util.ToastHelper
import app.backup.LayoutIds
import app.backup.ResourceIds
import app.backup.StringIds
import app.main.BaseDialogFragment

/**
 * Implementing LoaderCallbacks lets the activity's LoaderManager drive the query through
 * onCreateLoader, onLoadFinished and onLoaderReset.
 */
class PhoneNumberDialog : BaseDialogFragment(),
  LoaderManager.LoaderCallbacks<Cursor> {
  interface PhoneNumberListener {
    fun onPhoneNumberSelected(dialog: androidx.fragment.app.DialogFragment?, phoneNumber: String?)
    fun onCancelled(dialog: androidx.fragment.app.DialogFragment?)
  }

  private var listView: ListView? = null
  /**
   * Contact id that filters the phone query; it falls back to 0 when the "contact_id" key is
   * absent.
   */
  private var contactId = 0

  private var adapter: PhoneNumberAdapter? = null
  private var listener: PhoneNumberListener? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setStyle(STYLE_NORMAL, 0)

    val arguments = getArguments()
    // Arguments must be set before the dialog is created, since newInstance supplies none and a
    // null Bundle throws here.
    contactId = arguments!!.getInt("contact_id")

    // The adapter starts with no cursor; showCursor swaps one in only when the contact has more
    // than one number.
    adapter = PhoneNumberAdapter(getActivity())
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val rootView = inflater.inflate(LayoutIds.dialog_list, container, false)

    val dialog = dialog!!
    dialog.setTitle(StringIds.choose_phone_number)

    listView = rootView.findViewById<ListView>(ResourceIds.lst)

    if (listView != null) {
      listView!!.setSelector(android.R.color.transparent)
    }

    if (listView != null) {
      // A tap moves the adapter's current cursor to the tapped row and reads "data1", the number
      // column of the Phone data table; the list position matches the cursor position one to one.
      listView!!.setOnItemClickListener(AdapterView.OnItemClickListener { parent, view, position, id ->
        val cursor = adapter!!.getCursor()
        if (cursor != null && listener != null) {
          cursor.moveToPosition(position)
          val phoneNumber = cursor.getString(cursor.getColumnIndex("data1"))
          listener!!.onPhoneNumberSelected(this@PhoneNumberDialog, phoneNumber)
        }
      })
    }

    rootView.findViewById<Button>(ResourceIds.btn_cancel).setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View) {
        if (listener == null) {
          Log.w(PhoneNumberDialog.Companion.TAG, "no listener")
          try {
            dismiss()
          } catch (e: Exception) {
            e.printStackTrace()
          }

          return
        }
        listener!!.onCancelled(this@PhoneNumberDialog)
      }
    })

    return rootView
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    // Runs after onCreateView, so listView is already set; the adapter is attached before the
    // loader can deliver rows.
    listView!!.setAdapter(adapter)

    val loaderManager = requireActivity().getSupportLoaderManager()
    // If a loader with this id already exists in the activity, for example from an earlier
    // instance of this dialog, restartLoader discards it and queries again with this instance's
    // callbacks and contactId; otherwise initLoader creates one.
    var loader = loaderManager.getLoader<Cursor>(LOADER_ID)
    if (loader != null) {
      loaderManager.restartLoader(LOADER_ID, null, this)
    } else {
      loaderManager.initLoader(LOADER_ID, null, this)
    }
  }

  override fun onDestroy() {
    val loaderManager = requireActivity().getSupportLoaderManager()
    val loader = loaderManager.getLoader<Cursor>(LOADER_ID)
    // Resets the activity-scoped loader so its cursor is released when the dialog is destroyed;
    // this expects onActivityCreated to have registered the loader.
    loader!!.reset()

    super.onDestroy()
  }

  fun setListener(listener: PhoneNumberListener?) {
    this.listener = listener
  }

  /**
   * Binds each cursor row to a row_text view and shows the "data1" column in its txt field.
   */
  inner class PhoneNumberAdapter(context: Context?) : CursorAdapter(context, null, 0) {
    override fun bindView(view: View, context: Context, cursor: Cursor) {
      val txt = view.findViewById<TextView>(ResourceIds.txt)
      val phoneNumber = cursor.getString(cursor.getColumnIndex("data1"))
      txt.setText(phoneNumber)
    }

    override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
      val inflater = context.getSystemService("layout_inflater") as LayoutInflater
      val view = inflater.inflate(LayoutIds.row_text, parent, false)

      return view
    }
  }

  override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
    Log.i(TAG, "onCreateLoader: Loading")
    // A null projection returns all columns, contactId is bound as a string to the contact_id
    // selection, and no sort order is given.
    return CursorLoader(requireActivity(), ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PROJECTION,
      "contact_id=?", arrayOf<String>(contactId.toString()), null)
  }

  override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
    showCursor(loader, data)
  }

  override fun onLoaderReset(loader: Loader<Cursor>) {
    Log.i(TAG, "onLoadFinished(): reset")
    adapter!!.swapCursor(null)
  }

  /**
   * Example: two rows hand the cursor to the adapter for the user to choose; one row reports its
   * number without showing the list; zero rows or a null cursor show a toast and report null. In
   * the first case the adapter then owns the cursor.
   */
  fun showCursor(loader: Loader<Cursor>, data: Cursor?) {
    Log.i(TAG, "onLoadFinished(): Finishing")
    if (data == null || data.getCount() == 0) {
      ToastHelper.showToast(getActivity(), getString(StringIds.no_phone_numbers), Toast.LENGTH_LONG)
      if (listener != null) {
        listener!!.onPhoneNumberSelected(this@PhoneNumberDialog, null)
      }
    } else if (data.getCount() == 1) {
      data.moveToFirst()
      val phoneNumber = data.getString(data.getColumnIndex("data1"))
      if (listener != null) {
        listener!!.onPhoneNumberSelected(this@PhoneNumberDialog, phoneNumber)
      }
    } else {
      adapter!!.swapCursor(data)
    }
  }

  companion object {
    private val TAG: String = PhoneNumberDialog::class.java.name

    /**
     * Derived from the class's hash, so every instance uses the same id within one process and
     * they share one loader slot.
     */
    private val LOADER_ID: Int = PhoneNumberDialog::class.java.hashCode()

    private val PROJECTION: Array<String?>? = null
    fun newInstance(listener: PhoneNumberListener?): PhoneNumberDialog {
      val dialog = PhoneNumberDialog()
      dialog.setListener(listener)
      return dialog
    }
  }
}
