/*
 * Shows a dialog with one button per audio stream and passes the tapped stream's AudioManager
 * constant to a listener. The listener is attached through create or setListener and is read at
 * tap time. Choosing a stream never dismisses the dialog, so closing it is left to the listener.
 * With no listener, the stream buttons ignore taps, while cancel logs a warning and calls
 * dismiss(), catching any exception.
 */
package app.dialog

import android.media.AudioManager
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

class AudioStreamDialog : BaseDialogFragment() {
  /**
   * Callback contract: onStreamSelected gets this dialog plus one AudioManager stream constant,
   * and onCancelled gets only the dialog.
   */
  interface AudioStreamListener {
    fun onStreamSelected(dialog: androidx.fragment.app.DialogFragment?, stream: Int)
    fun onCancelled(dialog: androidx.fragment.app.DialogFragment?)
  }

  /**
   * Kept only in this field and not saved in the arguments, so a fragment the system recreates
   * starts with null until setListener is called again.
   */
  private var listener: AudioStreamListener? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setStyle(STYLE_NORMAL, 0)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val rootView = inflater.inflate(LayoutIds.dialog_audio_stream, container, false)

    // Precondition: the fragment must be shown as a dialog, otherwise dialog is null and the !!
    // throws here.
    val dialog = dialog!!
    dialog.setTitle(StringIds.audio_stream)

    // Every stream button follows this pattern: a null listener makes the tap a no-op, otherwise
    // the matching constant (STREAM_ALARM here) is passed on.
    rootView.findViewById<Button>(ResourceIds.btn_alarm).setOnClickListener { view ->
      if (listener != null) {
        listener!!.onStreamSelected(this@AudioStreamDialog, AudioManager.STREAM_ALARM)
      }
    }

    rootView.findViewById<Button>(ResourceIds.btn_dtmf).setOnClickListener { view ->
      if (listener != null) {
        listener!!.onStreamSelected(this@AudioStreamDialog, AudioManager.STREAM_DTMF)
      }
    }

    rootView.findViewById<Button>(ResourceIds.btn_music).setOnClickListener { view ->
      if (listener != null) {
        listener!!.onStreamSelected(this@AudioStreamDialog, AudioManager.STREAM_MUSIC)
      }
    }

    rootView.findViewById<Button>(ResourceIds.btn_notification).setOnClickListener { view ->
      if (listener != null) {
        listener!!.onStreamSelected(this@AudioStreamDialog, AudioManager.STREAM_NOTIFICATION)
      }
    }

    rootView.findViewById<Button>(ResourceIds.btn_ring).setOnClickListener { view ->
      if (listener != null) {
        listener!!.onStreamSelected(this@AudioStreamDialog,
          AudioManager.STREAM_RING)
      }
    }

    rootView.findViewById<Button>(ResourceIds.btn_system).setOnClickListener { view ->
      if (listener != null) {
        listener!!.onStreamSelected(this@AudioStreamDialog, AudioManager.STREAM_SYSTEM)
      }
    }

    rootView.findViewById<Button>(ResourceIds.btn_voice_call).setOnClickListener { view ->
      if (listener != null) {
        listener!!.onStreamSelected(this@AudioStreamDialog, AudioManager.STREAM_VOICE_CALL)
      }
    }

    // With a listener set, cancel only notifies it and leaves dismissal to the listener.
    rootView.findViewById<Button>(ResourceIds.btn_cancel).setOnClickListener { view ->
      if (listener == null) {
        Log.w(AudioStreamDialog.Companion.TAG, "no listener")
        try {
          dismiss()
        } catch (e: Exception) {
          e.printStackTrace()
        }

        return@setOnClickListener
      }
      listener!!.onCancelled(this@AudioStreamDialog)
    }

    return rootView
  }

  fun setListener(listener: AudioStreamListener?) {
    this.listener = listener
  }

  companion object {
    private val TAG: String = AudioStreamDialog::class.java.name
    /**
     * Sets the listener right after construction; the dialog carries no arguments Bundle.
     */
    fun create(listener: AudioStreamListener?): AudioStreamDialog {
      val dialog = AudioStreamDialog()
      dialog.setListener(listener)
      return dialog
    }
  }
}
