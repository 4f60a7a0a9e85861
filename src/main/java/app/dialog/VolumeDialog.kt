/*
 * Lets the user set a volume level for one audio stream with a seek bar and an optional "use
 * default" checkbox, then passes the level to a listener. The stream comes from the "stream"
 * argument, or from the "audio_stream" preference when that argument is absent, and it sets the
 * bar's maximum. The starting level comes from the "volume" argument. The checkbox and the bar
 * keep each other consistent: ticking the box zeroes the bar, dragging the bar unticks the box,
 * and OK reports -1 while the box is ticked.
 */
package app.dialog

import android.media.AudioManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.SeekBar
import app.backup.LayoutIds
import app.backup.ResourceIds
import app.backup.StringIds
import app.main.BaseDialogFragment
import app.prefs.PreferenceHelper

class VolumeDialog : BaseDialogFragment() {
  interface VolumeListener {
    fun onVolumeConfirmed(dialog: androidx.fragment.app.DialogFragment?, volume: Int)

    fun onCancelled(dialog: androidx.fragment.app.DialogFragment?)
  }

  private var listener: VolumeListener? = null

  /**
   * Fetched from the application context in onCreate so that onCreateView can read the stream's
   * maximum volume.
   */
  private var audioManager: AudioManager? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setStyle(STYLE_NORMAL, 0)

    audioManager = requireActivity().getApplicationContext().getSystemService("audio") as AudioManager
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val preferences = PreferenceHelper.getDefaultPreferences(getActivity())
    // -1 marks a missing "stream" argument; requireArguments throws if no arguments Bundle was
    // set.
    var stream = requireArguments().getInt("stream", -1)
    if (stream == -1) {
      // Example: with no "stream" argument and no saved preference, STREAM_NOTIFICATION is used.
      stream = preferences.getInt("audio_stream", AudioManager.STREAM_NOTIFICATION)
    }

    // Only the presence of the key matters; its value is never read.
    val useDefault = requireArguments().containsKey("default")

    val dialog = dialog!!
    dialog.setTitle(StringIds.volume)

    val rootView = inflater.inflate(LayoutIds.dialog_volume, container, false)
    // A missing "volume" key reads as 0; a stored -1 means the default was chosen earlier.
    val volume = requireArguments().getInt("volume")
    val chk = rootView.findViewById<CheckBox>(ResourceIds.chk)
    val seekBar = rootView.findViewById<SeekBar>(ResourceIds.sek_volume)
    // SeekBar clamps progress to its range, so with a maximum of 7 a volume of 10 shows as 7, and
    // -1 shows as 0.
    seekBar.setMax(audioManager!!.getStreamMaxVolume(stream))
    seekBar.setProgress(volume)
    seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
      override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Only user drags untick the box; programmatic setProgress calls, such as the one in
        // resetVolumeOnCheck, pass fromUser false.
        if (fromUser) chk.setChecked(false)
      }

      override fun onStartTrackingTouch(seekBar: SeekBar) {}

      override fun onStopTrackingTouch(seekBar: SeekBar) {}
    })

    if (useDefault) {
      chk.setVisibility(0)
      chk.setText(StringIds.use_default_volume)
      // The check-change listener is attached after these setChecked calls, so setting the initial
      // state does not trigger resetVolumeOnCheck.
      if (volume == -1) {
        chk.setChecked(true)
        seekBar.setProgress(0)
      } else {
        chk.setChecked(false)
      }
      chk.setOnCheckedChangeListener { view, isChecked -> resetVolumeOnCheck(seekBar, view, isChecked) }
    } else {
      // Without the "default" key the box stays hidden, and useDefault false makes OK report the
      // bar position.
      chk.setVisibility(8)
    }

    rootView.findViewById<Button>(ResourceIds.btn_ok).setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View) {
        // Unlike cancel, OK with no listener only logs and leaves the dialog open.
        if (listener == null) {
          Log.e(VolumeDialog.Companion.TAG, "no listener")
          return
        }

        var newVolume = 0
        val progress = seekBar.getProgress()
        // Example: the user drags to 4, which unticks the box, so OK reports 4; ticking the box
        // again sets the bar to 0 and OK reports -1.
        if (useDefault && chk.isChecked()) {
          // -1 stands for the default volume
          newVolume = -1
        } else {
          newVolume = progress
        }
        listener!!.onVolumeConfirmed(this@VolumeDialog, newVolume)
      }
    })

    rootView.findViewById<Button>(ResourceIds.btn_cancel).setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View) {
        if (listener == null) {
          Log.w(VolumeDialog.Companion.TAG, "no listener")
          try {
            dismiss()
          } catch (e: Exception) {
            e.printStackTrace()
          }

          return
        }
        listener!!.onCancelled(this@VolumeDialog)
      }
    })

    return rootView
  }

  fun setListener(listener: VolumeListener?) {
    this.listener = listener
  }

  companion object {
    private val TAG: String = VolumeDialog::class.java.name

    /**
     * Only ticking acts; unticking leaves the bar at 0 until the user moves it.
     */
    private fun resetVolumeOnCheck(seekBar: SeekBar, v: CompoundButton, isChecked: Boolean) {
      if (isChecked) seekBar.setProgress(0)
    }

    /**
     * Sets only the listener; the caller must still supply arguments with "volume" and,
     * optionally, "stream" and "default".
     */
    fun newInstance(listener: VolumeListener?): VolumeDialog {
      val dialog = VolumeDialog()
      dialog.setListener(listener)
      return dialog
    }
  }
}
