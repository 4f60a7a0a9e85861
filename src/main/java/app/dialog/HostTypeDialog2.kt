/*
 * Offers a choice of host type and passes the chosen integer code to a listener, or reports a
 * cancel. The Exchange option is wired only when DebugFlags.exchangeEnabled is true; otherwise its
 * button is hidden and gets no click handler. A choice never closes the dialog, so that is up to
 * the listener.
 */
package app.dialog

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import app.backup.DebugFlags
import app.backup.LayoutIds
import app.backup.ResourceIds
import app.backup.StringIds
import app.main.BaseDialogFragment

class HostTypeDialog2 : BaseDialogFragment() {
  interface HostTypeListener {
    fun onHostTypeSelected(dialog: androidx.fragment.app.DialogFragment?, hostType: Int)
    fun onCancelled(dialog: androidx.fragment.app.DialogFragment?)
  }

  /**
   * Set via create or setListener and read at tap time; while it is null, the option buttons
   * ignore taps.
   */
  private var listener: HostTypeListener? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setStyle(STYLE_NORMAL, 0)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val rootView = inflater.inflate(LayoutIds.dialog_exchange, container, false)

    // Requires the fragment to be shown as a dialog, because dialog!! throws when it is null.
    val dialog = dialog!!
    dialog.setTitle(StringIds.choose_host_type)

    // host type codes: 3 for Exchange Web Services, 1 for IMAP
    val exchangeBtn = rootView.findViewById<Button>(ResourceIds.btn_exchange_web_services)
    // The flag is read once each time the view is built, so a change shows only the next time
    // onCreateView runs.
    if (DebugFlags.exchangeEnabled) {
      exchangeBtn.setOnClickListener { view ->
        if (listener != null) {
          listener!!.onHostTypeSelected(this@HostTypeDialog2, 3)
        }
      }
    } else {
      exchangeBtn.setVisibility(8)
    }

    rootView.findViewById<Button>(ResourceIds.btn_imap).setOnClickListener { view ->
      if (listener != null) {
        listener!!.onHostTypeSelected(
          this@HostTypeDialog2,
          1
        )
      }
    }

    // Without a listener, cancel logs and calls dismiss(). Its exceptions are caught, so the tap cannot
    // crash.
    rootView.findViewById<Button>(ResourceIds.btn_cancel).setOnClickListener { view ->
      if (listener == null) {
        Log.w(HostTypeDialog2.Companion.TAG, "no listener")
        try {
          dismiss()
        } catch (e: Exception) {
          e.printStackTrace()
        }

        return@setOnClickListener
      }
      // With a listener, cancel only reports the event and the listener decides whether to close
      // the dialog.
      listener!!.onCancelled(this@HostTypeDialog2)
    }

    return rootView
  }

  fun setListener(listener: HostTypeListener?) {
    this.listener = listener
  }

  companion object {
    private val TAG: String = HostTypeDialog2::class.java.name

    /**
     * Returns a dialog that already has its listener and carries no arguments.
     */
    fun create(listener: HostTypeListener?): HostTypeDialog2 {
      val dialog = HostTypeDialog2()
      dialog.setListener(listener)
      return dialog
    }
  }
}
