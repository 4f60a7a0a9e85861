/*
 * Offers four kinds of SMS trigger and passes the chosen integer option to a listener, or reports
 * a cancel. Each handler checks for a listener at tap time. With no listener, every button logs,
 * then calls dismiss() and catches what it throws. With a listener set, neither a choice nor
 * cancel closes the dialog; that is left to the listener.
 */
package app.dialog

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import app.backup.LayoutIds
import app.backup.ResourceIds
import app.backup.StringIds
import app.main.BaseDialogFragment

class SmsTriggerDialog : BaseDialogFragment() {
  interface SmsTriggerListener {
    fun onSmsTriggerSelected(dialog: androidx.fragment.app.DialogFragment?, option: Int)
    fun onCancelled(dialog: androidx.fragment.app.DialogFragment?)
  }

  /**
   * Read at tap time, so setListener still takes effect after the view is built.
   */
  private var listener: SmsTriggerListener? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setStyle(STYLE_NORMAL, 0)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val rootView = inflater.inflate(LayoutIds.dialog_sms_trigger, container, false)

    val dialog = dialog!!
    // Requires dialog presentation, because dialog!! throws when the fragment is shown as a plain
    // fragment.
    dialog.setTitle(StringIds.dialog_trigger_title)

    // trigger options: 7 sender, 8 message text, 9 sender contact, 11 favorite sender contact
    rootView.findViewById<Button>(ResourceIds.btn_sender).setOnClickListener { view ->
      Log.d(SmsTriggerDialog.Companion.TAG, "onCreateView: testing click")
      // Here an option tap with no listener takes the same path as cancel: it logs an error, calls
      // dismiss(), and swallows its exceptions.
      if (listener == null) {
        // The null-listener branch of each option logs at error level, while cancel's uses warning
        // level.
        Log.e(SmsTriggerDialog.Companion.TAG, "no listener")
        try {
          dismiss()
        } catch (e: Exception) {
          e.printStackTrace()
        }

        return@setOnClickListener
      }
      // Reached only with a listener present; the dialog stays open after the call.
      listener!!.onSmsTriggerSelected(this@SmsTriggerDialog, 7)
    }

    // The message text, sender contact and favorite sender contact handlers repeat the sender
    // handler and differ only in the code they pass.
    rootView.findViewById<Button>(ResourceIds.btn_message_text).setOnClickListener { view ->
      if (listener == null) {
        Log.e(SmsTriggerDialog.Companion.TAG, "no listener")
        try {
          dismiss()
        } catch (e: Exception) {
          e.printStackTrace()
        }

        return@setOnClickListener
      }
      listener!!.onSmsTriggerSelected(this@SmsTriggerDialog, 8)
    }

    rootView.findViewById<Button>(ResourceIds.btn_sender_contact).setOnClickListener { view ->
      if (listener == null) {
        Log.e(SmsTriggerDialog.Companion.TAG, "no listener")
        try {
          dismiss()
        } catch (e: Exception) {
          e.printStackTrace()
        }

        return@setOnClickListener
      }
      listener!!.onSmsTriggerSelected(this@SmsTriggerDialog, 9)
    }

    rootView.findViewById<Button>(ResourceIds.btn_sender_favorite_contact).setOnClickListener { view ->
      if (listener == null) {
        Log.e(SmsTriggerDialog.Companion.TAG, "no listener")
        try {
          dismiss()
        } catch (e: Exception) {
          e.printStackTrace()
        }

        return@setOnClickListener
      }
      listener!!.onSmsTriggerSelected(this@SmsTriggerDialog, 11)
    }

    // Cancel with a listener only reports the event; dismissal is the listener's choice.
    rootView.findViewById<Button>(ResourceIds.btn_cancel).setOnClickListener { view ->
      if (listener == null) {
        Log.w(SmsTriggerDialog.Companion.TAG, "no listener")
        try {
          dismiss()
        } catch (e: Exception) {
          e.printStackTrace()
        }

        return@setOnClickListener
      }
      listener!!.onCancelled(this@SmsTriggerDialog)
    }

    return rootView
  }

  fun setListener(listener: SmsTriggerListener?) {
    this.listener = listener
  }

  companion object {
    /**
     * Uses the fully qualified class name as the log tag.
     */
    private val TAG: String = SmsTriggerDialog::class.java.name
    /**
     * The listener may be null. Every button then falls back to calling dismiss().
     */
    fun newInstance(listener: SmsTriggerListener?): SmsTriggerDialog {
      // The instance carries no arguments Bundle; all of its behaviour depends on the listener
      // alone.
      val dialog = SmsTriggerDialog()

      dialog.setListener(listener)

      return dialog
    }
  }
}
