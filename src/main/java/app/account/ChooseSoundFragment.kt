/*
 * Lets the user pick the sound for one alert type from sections in a single list: a silent row, an
 * optional text-to-speech row, the user's own recorded or imported files, bundled asset sounds
 * grouped by folder, and the device's notification ringtones. The incoming settings are read from
 * the fragment arguments into a parcelable SoundSettings model, which survives recreation through
 * the saved-state bundle. onActivityCreated builds the silent and text-to-speech sections at once.
 * SoundLoadTask then appends the custom, asset-folder and device sections, and RingtoneLoadTask
 * fills the ringtones last. Clicking a row plays it through the bound mail service, checks it,
 * copies it into the model and writes the model to the alert content provider, and the home button
 * hands the model back as the activity result.
 */
package app.account

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.database.Cursor
import android.media.RingtoneManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.text.TextUtils
import android.util.Log
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.ListFragment
import app.backup.AppConfig
import app.backup.AppFlags
import app.backup.SoundSectionFlags
import app.backup.LayoutIds
import app.backup.ResourceIds
import app.PluralIds
import app.backup.StringIds
import app.backup.ViewFactory
import app.backup.ViewIds
import app.alerts.AlertDatabase
import app.adapter.ConcatAdapter
import app.util.ToastHelper
import logging.Logger
import app.text.NameFormatter
import com.pelvofen.mailapplib.activity.ChooseSoundActivity
import com.pelvofen.mailapplib.activity.RecordSoundActivity
import com.pelvofen.mailapplib.activity.TtsActivity
import com.pelvofen.mailapplib.customviews.SoundRow
import com.pelvofen.mailapplib.service.MailAppBinder
import com.pelvofen.mailapplib.service.mail.MailAppService
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Hashtable
import org.apache.commons.io.FilenameUtils

/**
 * The model, selectedSound, defaultSound and the sound lists are written both on the main thread
 * and inside the background load tasks, so any change to them has to respect the order in which
 * those tasks run.
 */
class ChooseSoundFragment : ListFragment() {
    /**
     * Working copy of the alert's settings. On first creation it is filled from the arguments,
     * after recreation restoreState replaces it as a whole, and buildContentValues and
     * buildResultBundle read it.
     */
    private var model = SoundSettings()

    /**
     * Holds every setting this screen can change, in one object that can go into a Bundle. The
     * three ttsRead* ints and vibrateOnSound are flags, and playExample treats ttsReadSubject == 1
     * as on.
     */
    class SoundSettings() : Parcelable {
        var soundId: String? = null
        var alertType: Int = 0
        var soundType: Int = 0
        var displayName: String? = null
        var soundFile: String? = null
        var offerOverrideSilent: Boolean = false
        var ttsBefore: String? = null
        var ttsReadSender: Int = 0
        var ttsPreSender: String? = null
        var ttsReadSubject: Int = 0
        var ttsPreSubject: String? = null
        var ttsReadBody: Int = 0
        var ttsPreBody: String? = null
        var ttsBodyCount: Int = 0
        var ttsAfter: String? = null
        var vibrateId: String? = null
        var vibrateOnSound: Boolean = false

        // Reads the fields in exactly the order writeToParcel writes them. A new field has to be
        // added at the same position in both places, or every later field is read into the wrong
        // slot. Booleans are sent as ints, and only 1 reads back as true.
        constructor(src: Parcel) : this() {
            soundId = src.readString()
            alertType = src.readInt()
            soundType = src.readInt()
            displayName = src.readString()
            soundFile = src.readString()
            offerOverrideSilent = src.readInt() == 1
            ttsBefore = src.readString()
            ttsReadSender = src.readInt()
            ttsPreSender = src.readString()
            ttsReadSubject = src.readInt()
            ttsPreSubject = src.readString()
            ttsReadBody = src.readInt()
            ttsPreBody = src.readString()
            ttsBodyCount = src.readInt()
            ttsAfter = src.readString()
            vibrateId = src.readString()
            vibrateOnSound = src.readInt() == 1
        }

        // 0 means the parcel carries no file descriptors.
        override fun describeContents(): Int {
            return 0
        }

        // Writes the booleans as 1 or 0 so the parcel constructor can compare against 1.
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(soundId)
            dest.writeInt(alertType)
            dest.writeInt(soundType)
            dest.writeString(displayName)
            dest.writeString(soundFile)
            dest.writeInt(if (offerOverrideSilent) 1 else 0)
            dest.writeString(ttsBefore)
            dest.writeInt(ttsReadSender)
            dest.writeString(ttsPreSender)
            dest.writeInt(ttsReadSubject)
            dest.writeString(ttsPreSubject)
            dest.writeInt(ttsReadBody)
            dest.writeString(ttsPreBody)
            dest.writeInt(ttsBodyCount)
            dest.writeString(ttsAfter)
            dest.writeString(vibrateId)
            dest.writeInt(if (vibrateOnSound) 1 else 0)
        }

        // Kotlin turns a companion named CREATOR into the static CREATOR field that Parcelable
        // requires. Without it, bundle.getParcelable in restoreState could not rebuild the model.
        companion object CREATOR : Parcelable.Creator<SoundSettings> {
            override fun createFromParcel(parcel: Parcel): SoundSettings {
                return SoundSettings(parcel)
            }

            /**
             * Used by the parcel machinery when it needs an array of this type.
             */
            override fun newArray(size: Int): Array<SoundSettings?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Holds one list row. group 1 and group 2 mark the record and import action rows, and
     * configureItem marks the text-to-speech configure row. kind picks both the playback path and
     * the icon: 2 silent, 8 bundled asset, 16 user file, 32 text-to-speech, 64 device ringtone,
     * and -1 for the action rows. checked drives the check mark.
     */
    class Sound() : Parcelable {
        var group = 0
        var configureItem: Boolean = false
        var title: String? = null
        var kind: Int = 0
        var path: String? = null
        var checked: Boolean = false

        /**
         * Field order has to match writeToParcel below.
         */
        constructor(src: Parcel) : this() {
            group = src.readInt()
            configureItem = src.readInt() == 1
            title = src.readString()
            kind = src.readInt()
            path = src.readString()
            checked = src.readInt() == 1
        }

        /**
         * The with* setters change this same instance and return it, so the section builders can
         * chain them. They make no copy.
         */
        fun withChecked(value: Boolean): Sound {
            checked = value
            return this
        }

        fun withConfigure(): Sound {
            configureItem = true
            return this
        }

        fun withTitle(value: String): Sound {
            title = value
            return this
        }

        fun withPath(value: String): Sound {
            path = value
            return this
        }

        fun withKind(value: Int): Sound {
            kind = value
            return this
        }

        fun withGroup(value: Int): Sound {
            group = value
            return this
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Writes in the order the parcel constructor reads.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(group)
            dest.writeInt(if (configureItem) 1 else 0)
            dest.writeString(title)
            dest.writeInt(kind)
            dest.writeString(path)
            dest.writeInt(if (checked) 1 else 0)
        }

        /**
         * Gives Parcelable its static CREATOR for Sound, so a Sound stored under "curr_sound" can
         * be read back by restoreState.
         */
        companion object CREATOR : Parcelable.Creator<Sound> {
            override fun createFromParcel(parcel: Parcel): Sound {
                return Sound(parcel)
            }

            override fun newArray(size: Int): Array<Sound?> {
                return arrayOfNulls(size)
            }
        }
    }

    // Adapters to put into concat list adapter
    private lateinit var deviceSoundAdapter: SoundAdapter

    /**
     * Stays null until addRecordSection runs, which happens only when
     * SoundSectionFlags.customSoundsSection is on. The record-result and copy-result paths check
     * for null before adding rows.
     */
    private var customSoundAdapter: SoundAdapter? = null
    /**
     * One adapter made of spacer and header views plus one SoundAdapter per section. The order of
     * the addView and addAdapter calls is the order the rows appear on screen.
     */
    private lateinit var listAdapter: ConcatAdapter
    /**
     * Header row of the device-sounds section. RingtoneLoadTask.onPostExecute makes it visible
     * once the ringtones are in.
     */
    private var loadingView: View? = null

    // Hold state for selected sound and default sound.
    private var selectedSound: Sound? = null
    /**
     * The bundled asset whose title equals AppConfig.defaultSoundName. deleteSelected falls back
     * to it when the checked custom sound is deleted. It stays null if no asset title matches.
     */
    private var defaultSound: Sound? = null

    /**
     * Backing list of customSoundAdapter. ArrayAdapter keeps the list it was given, so rows added
     * through the adapter land here, and deleteSelected removes rows from here directly before
     * calling notifyDataSetChanged.
     */
    private val customSounds = ArrayList<Sound>()
    /**
     * Backing list of deviceSoundAdapter, filled through that adapter in
     * RingtoneLoadTask.onPostExecute.
     */
    private val deviceSounds = ArrayList<Sound>()

    // Background loading and copying tasks
    private var loadTask: SoundLoadTask? = null
    /**
     * The most recent copy task. onActivityResult cancels an unfinished one before it starts the
     * next copy.
     */
    private var copyTask: AsyncTask<*, *, *>? = null

    /**
     * The arguments are read only on first creation. After recreation the saved model is used
     * instead, so choices made on this screen are not replaced by the original arguments. An empty
     * name or path falls back to the AppConfig defaults, and a missing "type" key falls back to
     * AppConfig.defaultSoundType.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val maybeArgs = arguments
            if (maybeArgs != null) {
                model.soundId = maybeArgs.getString("id")
                model.alertType = maybeArgs.getInt("alert_type")
                model.displayName = maybeArgs.getString("name")
                if (model.displayName.isNullOrEmpty()) model.displayName = AppConfig.defaultSoundName
                model.soundType = maybeArgs.getInt("type", AppConfig.defaultSoundType)
                model.soundFile = maybeArgs.getString("path")
                if (model.soundFile.isNullOrEmpty()) model.soundFile = AppConfig.defaultSoundPath
                model.offerOverrideSilent = maybeArgs.getBoolean("offer_override_silent", false)
                try {
                    // Missing text-to-speech keys leave null strings and 0 ints, which are the
                    // Bundle defaults.
                    model.ttsBefore = maybeArgs.getString("tts_before")
                    model.ttsReadSender = maybeArgs.getInt("tts_read_sender")
                    model.ttsPreSender = maybeArgs.getString("tts_pre_sender")
                    model.ttsReadSubject = maybeArgs.getInt("tts_read_subject")
                    model.ttsPreSubject = maybeArgs.getString("tts_pre_subject")
                    model.ttsReadBody = maybeArgs.getInt("tts_read_body")
                    model.ttsPreBody = maybeArgs.getString("tts_pre_body")
                    model.ttsBodyCount = maybeArgs.getInt("tts_body_n")
                    model.ttsAfter = maybeArgs.getString("tts_after")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                model.vibrateId = maybeArgs.getString("vibrate_id")
                // "vibrate_on_sound" is an int flag. Only 1 turns it on, so a missing key reads as
                // off.
                model.vibrateOnSound = maybeArgs.getInt("vibrate_on_sound") == 1
            }
        } else {
            restoreState(savedInstanceState)
        }
        // A fresh ConcatAdapter is made every time the fragment is created, so all sections are
        // rebuilt rather than kept from a previous instance.
        listAdapter = ConcatAdapter()
        setHasOptionsMenu(true)
        // Runs during onCreate, where requireActivity() already returns the attached host.
        checkPhoneStatePermission()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(LayoutIds.list, container, false)
    }

    /**
     * Call order sets the layout. initAdapters puts the silent and text-to-speech sections at the
     * top, and SoundLoadTask appends its sections after them. The list gets its adapter only when
     * that task posts back to the main thread.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Action bar title
        val appCompatActivity = (activity as AppCompatActivity?)!!
        // The host has to be an AppCompatActivity with a support action bar, otherwise these
        // non-null assertions throw.
        val actionBar = appCompatActivity.supportActionBar!!
        actionBar.setTitle(StringIds.select_sound)

        // Clear list selector and listen to long clicks
        listView.setSelector(android.R.color.transparent)
        // Long presses only act on user-file rows of kind 16, where they open the multi-select
        // delete mode.
        listView.onItemLongClickListener = LongPressListener()

        // Add the top sections
        initAdapters()

        // populate alert sounds
        loadTask = SoundLoadTask()
        // Kept in a field so onDestroy can cancel it.
        loadTask!!.execute()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Writes the model and the current selection under the keys restoreState reads.
        saveState(outState)
    }

    /**
     * The home button returns the current choice to the caller and closes the screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            finishWithResult()
            requireActivity().finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so RingtoneLoadTask is
     * never started. Runnables the task has already posted to its handler still run.
     */
    override fun onDestroy() {
        if (loadTask != null) {
            if (!loadTask!!.isCancelled) {
                try {
                    loadTask!!.cancel(true)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        super.onDestroy()
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)
        // onSoundClicked reads the Sound from the tapped row's tag, which SoundAdapter.getView
        // sets.
        onSoundClicked(v)
        Log.i(TAG, "clicked")
    }

    /**
     * Binds on every resume, matched by the unbind in onPause. mailService stays null until
     * onServiceConnected arrives, so a click before that throws inside selectSound's try block and
     * only skips playback.
     */
    override fun onResume() {
        super.onResume()
        try {
            if (!requireActivity().bindService(
                    Intent(activity, MailAppService::class.java),
                    serviceConnection,
                    Context.BIND_AUTO_CREATE
                )
            ) Log.e(TAG, "Cannot bind to service")
        } catch (e: Exception) {
            Log.e(TAG, "Cannot bind to service")
        }
    }

    /**
     * Stops any preview that is playing before unbinding, so playback does not continue after the
     * screen leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        try {
            // mailService stays null until onServiceConnected fires. Until then, stopping playback
            // is skipped.
            if (mailService != null) {
                if (mailService!!.isPlaying) mailService!!.stopPlayer()
            }
            requireActivity().unbindService(serviceConnection)
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    /**
     * Sends each sub-activity result to its handler by request code. A null data intent means the
     * user backed out, and nothing changes.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_HIDDEN_RECORD_SOUND) {
            if (data == null) {
                Log.e(TAG, "null data")
                return  // User canceled
            }
            val args = data.extras
            if (args == null) {
                Log.e(TAG, "null args")
                return
            }

            // Add new sound to list
            if (customSoundAdapter != null) {
                val name = args.getString("display_name")
                val path = args.getString("path")
                val sound = Sound()
                sound.title = name
                sound.path = path
                // 16 is the user-file kind. It makes the row playable through playSound and allows
                // it to be long-pressed for deletion.
                sound.kind = 16

                customSoundAdapter!!.add(sound)
                customSoundAdapter!!.notifyDataSetChanged()
            }
        } else if (requestCode == RC_HIDDEN_TTS) {
            if (data == null) {
                return  // User canceled
            }
            val args = data.extras
            // The edited text-to-speech fields overwrite the model, and saveSound stores them
            // right away. The selected row does not change.
            model.ttsBefore = args!!.getString("tts_before")
            model.ttsReadSender = args.getInt("tts_read_sender")
            model.ttsPreSender = args.getString("tts_pre_sender")
            model.ttsReadSubject = args.getInt("tts_read_subject")
            model.ttsPreSubject = args.getString("tts_pre_subjecct")
            model.ttsReadBody = args.getInt("tts_read_body")
            model.ttsPreBody = args.getString("tts_pre_body")
            model.ttsBodyCount = args.getInt("tts_body_n")
            model.ttsAfter = args.getString("tts_after")
            saveSound()
        } else if (requestCode == RC_HIDDEN_GET_CONTENT) {
            if (data == null) {
                return  // User canceled
            }

            //Handle the picked file:
            val uri = data.data
            if (uri != null) {
                var path: String? = null
                try {
                    // IllegalArgumentException also covers NumberFormatException, which is thrown
                    // when a downloads document id is not numeric. Any such failure shows the
                    // message and returns without copying.
                    path = UriPathResolver.getPathFromUri(activity, uri)
                } catch (e: IllegalArgumentException) {
                    val msg = """
                        The File explorer is not sharing file location correctly.${'\n'}
                        Please try the Google 'Files' app instead.${'\n'}
                        Else the files can be added manually to: Android/data/com.elderex.enotify/files/UserSounds
                        """.trimIndent()
                    ViewFactory.showMessage(
                        requireActivity(), "Incorrect File Explorer",
                        msg
                    )
                    e.printStackTrace()
                    return
                }
                if (!path.isNullOrEmpty()) {
                    if (copyTask != null) {
                        if (!copyTask!!.isCancelled) {
                            copyTask!!.cancel(true)
                        }
                    }
                    // AsyncTask.execute returns the task itself, so copyTask keeps a handle to the
                    // running copy.
                    copyTask = CopySoundTask(path).execute()
                } else {
                    ToastHelper.showFileError(requireActivity())
                }
            } else {
                ToastHelper.showFileError(requireActivity())
            }
        } else if (requestCode == RC_HIDDEN_SELECT_VIBRATE) {
            if (data == null) return
            // The vibration choice only updates the model. It is stored on the next saveSound or
            // handed back by finishWithResult.
            model.vibrateId = data.getStringExtra("vibrate_id")
            val vibrateOnSound: Int = data.getIntExtra("vibrate_on_sound", 0)
            model.vibrateOnSound = vibrateOnSound == 1
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // The phone-state answer needs no follow-up. The storage answer decides whether the file
        // picker opens.
        when (requestCode) {
            RC_PERMISSION_READ_PHONE_STATE -> {
                // User answered yes or no to permission
                Log.d(TAG, "RC_PERMISSION_READ_PHONE_STATE: no action required")
            }
            RC_PERMISSION_EXTERNAL_STORAGE -> onStoragePermissionResult(grantResults)
            else -> {
                Logger.warn(TAG, "Unknown request code: $requestCode")
            }
        }
    }

    /**
     * The leading spacer comes first, then the silent section, then the text-to-speech section if
     * its flag is on. Everything SoundLoadTask adds comes after these.
     */
    private fun initAdapters() {
        listAdapter.addView(ViewFactory.Rows.sectionSpacer(requireActivity()))

        buildSilentSection()

        // Text-to-speech section
        if (SoundSectionFlags.ttsSection) buildTtsSection()
    }

    /**
     * The text-to-speech row is checked and becomes the selection only when the model's soundType
     * is 32. A second configure row is added only for alert types 0 and 1, the same types for
     * which buildContentValues writes the text-to-speech columns.
     */
    private fun buildTtsSection() {
        val list = ArrayList<Sound>()

        // Add TTS Row
        listAdapter.addView(ViewFactory.Rows.sectionSpacer(requireActivity()))
        val sound: Sound
        if (model.soundType == 32) {
            sound = Sound()
                .withGroup(0)
                .withTitle(getString(StringIds.text_to_speech))
                .withPath(getString(StringIds.text_to_speech))
                .withChecked(true)
                .withKind(32)
            selectedSound = sound
        } else {
            sound = Sound()
                .withGroup(0)
                .withTitle(
                    getString(
                        StringIds.text_to_speech
                    )
                )
                .withPath(getString(StringIds.text_to_speech))
                .withChecked(
                    false
                )
                .withKind(32)
        }
        list.add(sound)

        // Add configure row
        if (model.alertType == 0 ||
            model.alertType == 1
        ) {
            // configureItem makes onSoundClicked open the text-to-speech editor instead of
            // selecting the row. Kind 32 gives it the text-to-speech icon through
            // alertIconForFlags.
            val configure = Sound()
                .withConfigure()
                .withTitle(
                    getString(
                        StringIds.configure_text_to_speech
                    )
                )
                .withPath(
                    getString(
                        StringIds.configure_text_to_speech
                    )
                )
                .withChecked(
                    false
                )
                .withKind(
                    32
                )
            list.add(configure)
        }
        // Each section gets its own SoundAdapter, so each has its own long-press selection table.
        val adapter: SoundAdapter = SoundAdapter(activity!!, list)
        listAdapter.addAdapter(adapter)
    }

    /**
     * A single row whose kind is 2. It is checked and becomes the selection when the model's
     * soundType is 2. selectSound plays nothing for it.
     */
    private fun buildSilentSection() {
        val list = ArrayList<Sound>()

        // Add Silent row
        val sound: Sound
        if (model.soundType == 2) {
            sound = Sound()
                .withGroup(0)
                .withTitle(
                    getString(
                        StringIds.silent
                    )
                )
                .withPath(getString(StringIds.silent))
                .withChecked(
                    true
                )
                .withKind(
                    2
                )
            selectedSound = sound
        } else {
            sound = Sound()
                .withGroup(0)
                .withTitle(
                    getString(
                        StringIds.silent
                    )
                )
                .withPath(getString(StringIds.silent))
                .withChecked(
                    false
                )
                .withKind(2)
        }
        list.add(sound)
        val adapter: SoundAdapter = SoundAdapter(activity!!, list)
        listAdapter.addAdapter(adapter)
    }

    /**
     * The keys are the alert table's column names. The three sound fields and the vibration fields
     * are always written, the text-to-speech columns only for alert types 0 and 1, and
     * vibrateOnSound as 1 or 0.
     */
    private fun buildContentValues(): ContentValues {
        val values = ContentValues()
        values.put("soundType", model.soundType)
        values.put("displayName", model.displayName)
        values.put("soundFile", model.soundFile)
        if (model.alertType == 0 ||
            model.alertType == 1
        ) {
            values.put("ttsBefore", model.ttsBefore)
            values.put("ttsReadSender", model.ttsReadSender)
            values.put("ttsPreSender", model.ttsPreSender)
            values.put("ttsReadSubject", model.ttsReadSubject)
            values.put("ttsPreSubjecct", model.ttsPreSubject)
            values.put("ttsReadBody", model.ttsReadBody)
            values.put("ttsPreBody", model.ttsPreBody)
            values.put("ttsBodyN", model.ttsBodyCount)
            values.put("ttsAfter", model.ttsAfter)
        }
        values.put("vibrateId", model.vibrateId)
        values.put("vibrateOnSound", if (model.vibrateOnSound) 1 else 0)
        return values
    }

    /**
     * Turns a picked Uri into a filesystem path. There are three document-provider cases (external
     * storage, downloads, media), then plain content and file schemes, and anything else gives
     * null, which onActivityResult reports as a file error.
     */
    private object UriPathResolver {
        fun getPathFromUri(context: Context?, uri: Uri): String? {
            // DocumentProvider
            if (DocumentsContract.isDocumentUri(context, uri)) {
                // A document id such as "primary:Music/a.mp3" resolves to the external storage
                // directory plus "/Music/a.mp3". Ids on other volumes fall through to the null at
                // the end.
                if (isExternalStorageDocument(uri)) {
                    val docId = DocumentsContract.getDocumentId(uri)
                    val split = docId!!.split(":").toTypedArray()
                    val type = split[0]
                    if ("primary".equals(type, ignoreCase = true)) {
                        return Environment.getExternalStorageDirectory()
                            .toString() + "/" + split[1]
                    }
                } else if (isDownloadsDocument(uri)) {
                    // The downloads document id is parsed as a long and appended to the public
                    // downloads Uri, and that row's data column is then queried.
                    val id = DocumentsContract.getDocumentId(uri)
                    val contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), java.lang.Long.valueOf(
                            id
                        )
                    )
                    return queryDataColumn(context, contentUri, null, null)
                } else if (isMediaDocument(uri)) {
                    // A media id such as "audio:42" picks the audio collection and queries it with
                    // _id=42. Only the image, video and audio types map to a collection.
                    val docId = DocumentsContract.getDocumentId(uri)
                    val split = docId!!.split(":").toTypedArray()
                    val type = split[0]
                    var contentUri: Uri? = null
                    if ("image" == type) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    } else if ("video" == type) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    } else if ("audio" == type) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    }
                    val selection = "_id=?"
                    val selectionArgs = arrayOf(
                        split[1]
                    )
                    return queryDataColumn(context, contentUri!!, selection, selectionArgs)
                }
            } else if (ContentResolver.SCHEME_CONTENT.equals(uri.scheme, ignoreCase = true)) {
                return queryDataColumn(context, uri, null, null)
            } else if (ContentResolver.SCHEME_FILE.equals(uri.scheme, ignoreCase = true)) {
                // A file Uri already holds the path.
                return uri.path
            }
            return null
        }

        /**
         * Get the value of the data column for this Uri. This is useful for
         * MediaStore Uris, and other file-based ContentProviders.
         *
         * @param context       The context.
         * @param uri           The Uri to query.
         * @param selection     (Optional) Filter used in the query.
         * @param selectionArgs (Optional) Selection arguments used in the query.
         * @return The value of the _data column, which is typically a file path.
         */
        private fun queryDataColumn(
            context: Context?, uri: Uri,
            selection: String?, selectionArgs: Array<String>?
        ): String? {
            // Only the first row is read. The finally block closes the cursor even when
            // getColumnIndexOrThrow throws because the provider has no data column.
            var cursor: Cursor? = null
            val column = MediaStore.Files.FileColumns.DATA
            val projection = arrayOf(
                column
            )
            try {
                cursor = context!!.contentResolver.query(
                    uri, projection, selection,
                    selectionArgs, null
                )
                if (cursor != null && cursor.moveToFirst()) {
                    val index = cursor.getColumnIndexOrThrow(column)
                    return cursor.getString(index)
                }
            } finally {
                if (cursor != null) cursor.close()
            }
            return null
        }

        /**
         * @return whether the Uri authority is the external storage provider
         */
        private fun isExternalStorageDocument(uri: Uri): Boolean {
            // Matches on the Uri authority only, so the three checks are mutually exclusive.
            return "com.android.externalstorage.documents" == uri.authority
        }

        /**
         * @return whether the Uri authority is the downloads provider
         */
        private fun isDownloadsDocument(uri: Uri): Boolean {
            return "com.android.providers.downloads.documents" == uri.authority
        }

        /**
         * @return whether the Uri authority is the media provider
         */
        private fun isMediaDocument(uri: Uri): Boolean {
            return "com.android.providers.media.documents" == uri.authority
        }
    }

    /**
     * The keys "model" and "curr_sound" have to match the ones restoreState reads.
     */
    private fun saveState(bundle: Bundle) {
        bundle.putParcelable("model", model)
        bundle.putParcelable("curr_sound", selectedSound)
    }

    /**
     * Called only with a bundle that saveState filled, so "model" is expected to be there. The
     * assertion throws if it is not.
     */
    private fun restoreState(bundle: Bundle) {
        model = bundle.getParcelable("model")!!
        selectedSound = bundle.getParcelable("curr_sound")
    }

    /**
     * The action rows are handled first. Group 1 opens the recorder, group 2 goes through the
     * storage permission check to the file picker, and the configure row opens the text-to-speech
     * editor. Every other row, including silent and text-to-speech, is selected.
     */
    private fun onSoundClicked(view: View) {
        val sound = view.tag as Sound?

        // Special case for 'record'
        if (sound!!.group == 1) {
            launchRecorder()
            return
        }
        if (sound.group == 2) {
            checkStoragePermission()
        } else if (sound.configureItem) {
            launchTtsEditor()
        } else {
            selectSound(sound)
        }
    }

    /**
     * Kinds 8, 16 and 64 are previewed by passing the row's path and kind to the service. Kind 32
     * speaks a sample message, and any other kind, such as silent 2, plays nothing. Playback
     * failures, including an unbound service, are swallowed, so the selection below still updates.
     */
    private fun selectSound(sound: Sound) {
        // Play clicked sound
        try {
            if (sound.kind == 8) {
                mailService!!.playSound(
                    sound.path,
                    sound.kind, true, 3
                )
            } else if (sound.kind == 16) {
                mailService!!.playSound(
                    sound.path,
                    sound.kind, true, 3
                )
            } else if (sound.kind == 64) {
                mailService!!.playSound(
                    sound.path,
                    sound.kind,
                    true, 3
                )
            } else if (sound.kind == 32) {
                playExample()
            } else {
                Log.i(TAG, "silent option chosen")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Update selection status on GUI
        if (selectedSound != null) selectedSound!!.checked = false
        sound.checked = true
        selectedSound = sound
        listAdapter.notifyDataSetChanged()

        // Keep database updated
        syncSelectedSound()
        saveSound()
    }

    /**
     * Stores the model on the alert-type row whose _id is model.soundId. For example, a soundId of
     * "7" updates the row where _id=7, and exactly one affected row counts as success.
     */
    private fun saveSound() {
        // Creating an alert will not be in alert DB yet
        if (TextUtils.isEmpty(model.soundId)) {
            Log.i(TAG, "not saving yet")
            return
        }

        // Always update current selection first
        syncSelectedSound()
        val values = buildContentValues()

        var affects = 0
        val uri: Uri?
        uri = AlertDatabase.AlertTypeIcons.alertTypeUri(model.alertType)
        // A null Uri for the alert type leaves affects at 0, so it is logged like a failed update.
        if (uri != null) {
            affects = requireActivity().contentResolver.update(
                uri,
                values,
                "_id=?",
                arrayOf(model.soundId)
            )
        }

        if (affects != 1) {
            Log.i(TAG, "update error: $values")
        } else {
            // After a successful update, and only when AppConfig.syncSoundRecord is on, the three
            // sound fields are written again through updateSoundRecord.
            if (AppConfig.syncSoundRecord) {
                // Update the three sound fields on the alert type record
                val type = values.getAsString("soundType")
                val name = values.getAsString("displayName")
                val file = values.getAsString("soundFile")
                updateSoundRecord(type, name, file)
            }
        }
    }

    /**
     * Add record sound option at top, and load alert sounds under the folders they are
     * assigned.
     */
    private inner class SoundLoadTask() : AsyncTask<Any?, Any?, Any?>() {
        /**
         * Handler() binds to the looper of the thread that creates it. The task is created in
         * onActivityCreated on the main thread, so the posted runnables run there.
         */
        private val handler = Handler()
        /**
         * Appends the sections in a fixed order: custom sounds, asset folders, device sounds. The
         * adapter is attached by a runnable posted after all the folder runnables, and the handler
         * runs posts first in, first out, so the folders are filled before the list is shown.
         */
        override fun doInBackground(vararg params: Any?): Any? {
            if (SoundSectionFlags.customSoundsSection) {
                addRecordSection()
            }

            // Alert folder sections
            if (SoundSectionFlags.alertSoundsSection) {
                loadAlertSections()
            }
            if (SoundSectionFlags.deviceSoundsSection) {
                addDeviceSection()
            }
            handler.post(Runnable {
                // Attach the list adapter on the main thread
                attachListAdapter(this@ChooseSoundFragment)
            })
            return null
        }

        /**
         * Starting RingtoneLoadTask here, after doInBackground has finished, ensures
         * addDeviceSection has already assigned deviceSoundAdapter and loadingView.
         */
        override fun onPostExecute(result: Any?) {
            super.onPostExecute(result)
            val loader = RingtoneLoadTask()
            loader.execute()
        }

        /**
         * Adds a spacer, the device header, an adapter that starts empty over deviceSounds, and a
         * closing spacer. RingtoneLoadTask fills the adapter later.
         */
        private fun addDeviceSection() {
            listAdapter.addView(ViewFactory.Rows.sectionSpacer(activity!!))
            loadingView = ViewFactory.Rows.loadingRow(activity!!, StringIds.device_sounds)
            listAdapter.addView(loadingView!!)
            deviceSoundAdapter =
                SoundAdapter(activity!!, this@ChooseSoundFragment.deviceSounds)
            listAdapter.addAdapter(deviceSoundAdapter)
            listAdapter.addView(ViewFactory.Rows.sectionSpacer(activity!!))
        }

        /**
         * setListAdapter runs inside the posted runnable, so the list is attached on the main
         * thread.
         */
        private fun attachListAdapter(fragment: ChooseSoundFragment) {
            fragment.setListAdapter(fragment.listAdapter)
        }

        /**
         * The two action rows (record, then import) come first in customSounds, followed by the
         * files already in the external sounds folder. After those come the section header, the
         * adapter, a delete row and a spacer.
         */
        private fun addRecordSection() {
            // Record option
            val record: Sound = Sound()
                .withGroup(1)
                .withTitle(getString(StringIds.record_my_own))
                .withPath(
                    getString(StringIds.record_my_own)
                )
                .withChecked(false)
                .withKind(-1)
            customSounds.add(record)

            // Option to add an existing file
            val addOwn: Sound = Sound()
                .withGroup(2)
                .withTitle(getString(StringIds.add_my_own))
                .withPath(
                    getString(StringIds.record_my_own)
                )
                .withChecked(false)
                .withKind(-1)
            customSounds.add(addOwn)
            addUserSounds(customSounds)

            // Custom sounds section
            listAdapter.addView(ViewFactory.Rows.sectionSpacer(activity!!))
            listAdapter.addView(ViewFactory.Rows.loadingRow(activity!!, StringIds.user_custom_sounds))
            customSoundAdapter =
                SoundAdapter(activity!!, this@ChooseSoundFragment.customSounds)
            listAdapter.addAdapter(customSoundAdapter!!)

            // Add delete row under custom section
            val deleteRow = ViewFactory.Rows.deleteRow(activity!!, StringIds.user_custom_sounds_delete)
            listAdapter.addView(deleteRow)
            listAdapter.addView(ViewFactory.Rows.sectionSpacer(activity!!))
        }

        /**
         * Lists the subfolders of the asset folder "Alerts". For each folder it adds a hidden
         * header and an empty adapter, in the same order as the folders. It then loads each
         * folder's files here and posts them to the matching adapter. An IOException stops any
         * folders not yet loaded.
         */
        private fun loadAlertSections() {
            val hostActivity = activity!!
            val manager = hostActivity.assets
            try {
                val folders = manager.list("Alerts")
                reorderFolders(folders)

                // Creating empty views to async load with
                val views = ArrayList<View>()
                val adapters = createFolderAdapters(folders, views)

                // Async load files inside each folder
                var i = 0
                for (folderName in folders!!) {
                    // Load in background
                    val sounds = loadFolderSounds(folderName)

                    // Fill the section on the main thread
                    val position = i
                    handler.post(Runnable {
                        showSection(
                            views, position,
                            adapters, sounds
                        )
                    })
                    i++
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        /**
         * Makes the folder header visible and appends the folder's sounds. ArrayAdapter.add
         * notifies by default, so the rows show up right away.
         */
        private fun showSection(
            views: ArrayList<View>, position: Int,
            adapters: List<SoundAdapter>, files: ArrayList<Sound>
        ) {
            views[position].visibility = View.VISIBLE
            val adapter = adapters[position]
            for (sound in files) {
                adapter.add(sound)
            }
        }

        /**
         * The views and the returned adapters line up by index with folders, which is what lets
         * showSection pair them by position.
         */
        private fun createFolderAdapters(
            folders: Array<String>?,
            views: ArrayList<View>
        ): List<SoundAdapter> {
            val adapters: MutableList<SoundAdapter> =
                ArrayList(folders!!.size)
            for (folderName in folders) {
                // Set title of proper top views before data is available
                val folder: View = ViewFactory.Rows.folderRow(activity!!, folderName)
                views.add(folder)
                listAdapter.addView(ViewFactory.Rows.sectionSpacer(activity!!))
                listAdapter.addView(folder)
                folder.visibility = View.INVISIBLE

                // Use empty start for adapters
                val sounds: ArrayList<Sound> =
                    ArrayList()
                val adapter =
                    SoundAdapter(activity!!, sounds)
                listAdapter.addAdapter(adapter)
                adapters.add(adapter)
            }
            return adapters
        }

        /**
         * Swaps the array in place, so the caller's array changes: [a,b,c,d,e,f,g] becomes
         * [f,b,c,d,e,a,g]. With fewer than six folders the index exception is caught and the order
         * stays as it was.
         */
        private fun reorderFolders(folders: Array<String>?) {
            // Swap the first and sixth folder
            try {
                val first = folders!![5]
                val last = folders[0]
                folders[0] = first
                folders[5] = last
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Each file in "Alerts/<folder>" becomes a kind 8 row. Its title is the file name without
         * extension, passed through NameFormatter, and its path is relative to the assets root. A
         * title equal to the model's displayName becomes checked and selected, and one equal to
         * the default name becomes defaultSound.
         */
        private fun loadFolderSounds(folderName: String): ArrayList<Sound> {
            val hostActivity = activity
            val manager = hostActivity!!.assets
            val folderPath = ("Alerts"
                    + "/" + folderName)
            val sounds =
                ArrayList<Sound>()
            try {
                val list = manager.list(folderPath)
                for (file in list!!) {
                    Log.d(TAG, "folder name: $file")
                    var displayName =
                        FilenameUtils.removeExtension(file)
                    displayName = NameFormatter.format(displayName)
                    val sound: Sound = Sound()
                        .withGroup(0)
                        .withTitle(displayName)
                        .withPath((folderPath + "/" + file))
                        .withChecked(false)
                        .withKind(8)

                    // Check if it is currently a selected sound
                    if (sound.title == model.displayName) {
                        sound.checked = true
                        selectedSound =
                            sound
                    }
                    if (sound.title == AppConfig.defaultSoundName) {
                        // Default sound
                        defaultSound = sound
                    }
                    sounds.add(sound)
                }
            } catch (e: IOException) {
                Log.e(TAG, e.toString())
            }
            return sounds
        }

        /**
         * An empty external sounds path adds no files, but the record and import rows stay. A
         * missing or unreadable folder makes listFiles return null, and the method returns. Here
         * the title is formatted from the whole file name, extension included, and selection
         * matches that title against the model's displayName.
         */
        private fun addUserSounds(sounds: ArrayList<Sound>) {
            val store: String?
            store =
                ViewFactory.Storage.externalSoundsPath(activity!!.applicationContext)
            if (TextUtils.isEmpty(store)) {
                Logger.warn(
                    TAG, "No external storage -- Removing user sound options"
                )
                return
            }

            // Check populated SD card folder
            val soundDir = File(store)
            val files = soundDir.listFiles() ?: return

            // Add all user made sound files
            for (file in files) {
                val sound: Sound = Sound()
                    .withGroup(0)
                    .withTitle(NameFormatter.format(file.name))
                    .withPath(file.absolutePath)
                    .withChecked(false)
                    .withKind(16)

                // Check if it is currently a selected sound
                if (sound.title == model.displayName) {
                    sound.checked = true
                    selectedSound =
                        sound
                }
                sounds.add(sound)
            }
        }
    }

    /**
     * Device notification sounds
     */
    private inner class RingtoneLoadTask() : AsyncTask<Any?, Any?, Any?>() {
        // Collected in background, added to the adapter once
        private val ringtones: ArrayList<Sound> =
            ArrayList()

        /**
         * Walks the notification ringtones. Column 1 is RingtoneManager's title column, and each
         * row's Uri comes from getRingtoneUri for the current position. A null or empty cursor
         * leaves the list empty, and onPostExecute still runs.
         */
        override fun doInBackground(vararg params: Any?): Any? {
            val manager = RingtoneManager(activity)
            manager.setType(RingtoneManager.TYPE_NOTIFICATION)
            var cursor: Cursor? = null
            try {
                cursor = manager.cursor
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (cursor == null || cursor.count == 0) {
                // No ringtones
                Logger.warn(
                    TAG,
                    "device has no alert and ringtone sounds"
                )
                return null
            }
            while (cursor.moveToNext()) {
                val sound: Sound = Sound()
                sound.title = cursor.getString(1)
                val position = cursor.position
                sound.path = manager.getRingtoneUri(position).toString()

                // Puts the cursor back on the current row in case getRingtoneUri moved it, so
                // moveToNext continues from the right place.
                cursor.moveToPosition(position)
                sound.checked = false
                sound.configureItem = false
                // 64 is the device ringtone kind. selectSound passes it, with the content Uri
                // string as the path, to the player.
                sound.kind = 64
                ringtones.add(sound)
                if (sound.title == model.displayName) {
                    // Check if it is currently a selected ringtone
                    sound.checked = true
                    selectedSound = sound
                }
            }
            return null
        }

        /**
         * Runs on the main thread. It shows the device header and replaces the adapter's contents
         * with the collected ringtones, or just clears the adapter when none were found.
         */
        override fun onPostExecute(result: Any?) {
            super.onPostExecute(result)
            loadingView!!.visibility = View.VISIBLE
            deviceSoundAdapter.clear()
            for (sound in ringtones) {
                deviceSoundAdapter.add(sound)
            }
        }
    }

    /**
     * Passing a null selection updates every row the alert-type Uri addresses, not only the one
     * with model.soundId. Zero updated rows is logged.
     */
    private fun updateSoundRecord(type: String, name: String, file: String) {
        // Update only the three sound fields
        val resolver = requireActivity().contentResolver
        val meta = ContentValues()
        meta.put("soundType", type)
        meta.put("displayName", name)
        meta.put("soundFile", file)

        // Save on alert
        val uri = AlertDatabase.AlertTypeIcons.alertTypeUri(model.alertType)
        if (uri != null && resolver.update(uri, meta, null, null) <= 0) {
            Log.i(TAG, "update error: $meta")
        }
    }

    /**
     * An empty grantResults, which happens when the request is interrupted, counts as denied.
     */
    private fun onStoragePermissionResult(grantResults: IntArray) {
        if (grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            launchFilePicker()
        } else {
            ToastHelper.show(activity, getString(StringIds.disabled), Toast.LENGTH_SHORT)
        }
    }

    /**
     * Copies a picked file into the external sounds folder while a modal progress dialog shows. On
     * success it appends a kind 16 row to the custom section. Any failure sets failed, and the
     * user sees a copy-failed toast.
     */
    inner class CopySoundTask(private val path: String) :
        AsyncTask<Void?, Void?, Void?>() {
        private var dialog: ProgressDialog? = null
        private var failed = false
        override fun doInBackground(vararg params: Void?): Void? {
            try {
                val source = File(path)
                val hostActivity = activity
                val store = ViewFactory.Storage.externalSoundsPath(hostActivity!!)
                val name = source.name
                // Keeps the source file name, and FileOutputStream truncates an existing file, so
                // importing a name that already exists replaces that file's contents.
                val dest = File("$store/$name")

                try {
                    copyFile(source, dest)
                } catch (e: Exception) {
                    e.printStackTrace()
                    failed = true
                }
            } catch (e: Exception) {
                Logger.error(
                    TAG,
                    "problem reading user sounds: " + e.message
                )
                failed = true
            }
            return null
        }

        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            try {
                if (dialog != null) {
                    try {
                        dialog!!.dismiss()
                        dialog = null
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // On success the new row is added only if the custom section exists. It is not
                // selected.
                if (failed) ToastHelper.show(activity, getString(StringIds.copy_failed), Toast.LENGTH_SHORT)
                else customSoundAdapter?.let { adapter ->
                    // Add the copied sound to the custom list
                    val file = File(path)
                    var displayName = FilenameUtils.removeExtension(file.name)
                    displayName = NameFormatter.format(displayName)
                    val newSound = Sound()
                    newSound.title = displayName
                    // Builds the same destination path that doInBackground wrote to, from the
                    // storage path and the source name.
                    newSound.path = ViewFactory.Storage.externalSoundsPath(requireActivity()) + "/" + file.name
                    newSound.kind = 16
                    adapter.add(newSound)
                    adapter.notifyDataSetChanged()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            loadTask = null
        }

        /**
         * Dismisses any leftover dialog and then shows a non-cancelable one, so the user cannot
         * leave the dialog while the copy runs.
         */
        override fun onPreExecute() {
            if (dialog != null) {
                try {
                    dialog!!.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            super.onPreExecute()
            dialog = ProgressDialog(activity)
            dialog!!.setTitle(StringIds.copying_file)
            dialog!!.setMessage(activity!!.getString(StringIds.copying_file))
            dialog!!.setCancelable(false)
            dialog!!.show()
        }

        /**
         * Copies in 1024-byte chunks until read stops returning a positive count. A 2500-byte file
         * is read as 1024, 1024 and 452 bytes. The use blocks close both streams even when a read
         * or write throws.
         */
        @Throws(IOException::class)
        fun copyFile(source: File?, dest: File?) {
            FileInputStream(source).use { input ->
                FileOutputStream(dest).use { output ->
                    val buf = ByteArray(1024)
                    var len: Int
                    while (input.read(buf).also { len = it } > 0) {
                        output.write(buf, 0, len)
                    }
                }
            }
        }
    }

    /**
     * Only rows of kind 16 can be selected. A long press toggles the row's title hash in the
     * custom adapter's selection, opens the action mode if it is not already open, and shows the
     * selection count as its title. Returning true consumes the event, so no click follows.
     */
    private inner class LongPressListener : AdapterView.OnItemLongClickListener {
        override fun onItemLongClick(
            parent: AdapterView<*>,
            view: View,
            position: Int,
            id: Long
        ): Boolean {
            val item = view.tag as Sound?
            if (item!!.kind == 16) {
                customSoundAdapter!!.toggleSelection(item.title.hashCode())
                if (actionMode == null) {
                    actionMode = activity!!.startActionMode(actionModeCallback)
                }

                // Show selection count as the action mode title
                val count = customSoundAdapter!!.selection.keys.size
                val selectionTitle = resources.getQuantityString(
                    PluralIds.secs, count, count
                )
                actionMode!!.title = selectionTitle
            } else {
                Log.i(
                    TAG,
                    "Only custom sound can be long pressed"
                )
            }
            return true
        }
    }

    /**
     * Non-null while the delete mode is open. onDestroyActionMode clears it.
     */
    private var actionMode: ActionMode? = null
    private val actionModeCallback: ActionMode.Callback = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            // The mode's menu comes from the ViewIds.context_history resource, and
            // onActionItemClicked looks for its delete item.
            mode.menuInflater.inflate(ViewIds.context_history, menu)
            return true
        }

        // Redraws so rows reflect the selection. Returning false tells the framework the menu did
        // not change.
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            listAdapter.notifyDataSetChanged()
            return false
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            val id = item.itemId
            // The delete item removes the selected files. Any other item closes the mode.
            return if (id == ResourceIds.menu_delete) {
                Log.i(TAG, "delete")
                deleteSelected()
                true
            } else {
                mode.finish()
                false
            }
        }

        // For each selected hash it finds the custom sound, deletes its file, and on success
        // removes the row. If that row was the checked one, defaultSound becomes the selection,
        // but only in memory until the next saveSound or finishWithResult. It then closes the
        // mode, which clears the selection.
        private fun deleteSelected() {
            val hashes = customSoundAdapter!!.selection.keys
            if (hashes.isEmpty()) {
                Log.i(TAG, "nothing selected to delete")
            } else {
                for (hash in hashes) {
                    val sound = findSoundByHash(hash)

                    // Skip hashes with no matching custom sound
                    if (sound == null) {
                        continue
                    }
                    val file = File(sound.path)
                    if (file.delete()) {
                        // Check removal of selected sound
                        if (sound == selectedSound) {
                            selectedSound = defaultSound
                            selectedSound!!.checked = true
                        }
                        customSounds.remove(sound)
                        customSoundAdapter!!.notifyDataSetChanged()
                    } else {
                        Log.i(TAG, "delete failed")
                    }
                }

                // disable edit mode
                ToastHelper.show(activity, getString(StringIds.deleted), Toast.LENGTH_SHORT)
                actionMode!!.finish()
            }
        }

        // Clears the field only when it points to this mode, then empties the selection and
        // redraws so no row stays highlighted.
        override fun onDestroyActionMode(mode: ActionMode) {
            if (actionMode == mode) {
                actionMode = null
            }

            // removes selection and resets up icons
            customSoundAdapter!!.selection.clear()
            listAdapter.notifyDataSetChanged()
            Log.i(TAG, "destroyed")
        }
    }

    /**
     * Returns the first custom sound whose title hashes to the target. A null title hashes to 0
     * through Kotlin's nullable hashCode.
     */
    private fun findSoundByHash(targetHash: Int): Sound? {
        for (sound in customSounds) {
            val hash = sound.title.hashCode()
            if (hash == targetHash) {
                return sound
            }
        }
        return null
    }

    /**
     * The layout resource passed to ArrayAdapter is 0 because getView inflates its own row layout.
     * selection maps title hashes to 1 for the rows marked in delete mode.
     */
    inner class SoundAdapter(context: Context, array: ArrayList<Sound>) :
        ArrayAdapter<Sound>(context, 0, array) {
        val selection: Hashtable<Int, Int> =
            Hashtable<Int, Int>()

        /**
         * Adds the key when it is absent and removes it when present, then redraws the rows.
         */
        fun toggleSelection(row: Int) {
            if (!selection.containsKey(row)) {
                selection[row] = 1
            } else {
                selection.remove(row)
            }
            notifyDataSetChanged()
        }

        /**
         * Reuses convertView when possible. It sets the icon from the row's kind, shows the check
         * mark only for checked rows, and stores the Sound in the view's tag for the click and
         * long-press handlers. The layout's root has to be a SoundRow for the cast below.
         */
        override fun getView(
            position: Int,
            convertView: View?,
            parent: ViewGroup
        ): View {
            var view = convertView
            if (view == null) {
                val inflater = context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE
                ) as LayoutInflater
                view = inflater.inflate(LayoutIds.row_sound_layout, parent, false)
            }
            // If there is no item at this position, the view is returned without being bound.
            val sound = getItem(position) ?: return view!!

            // Icon, title and check mark
            val icon = view!!.findViewById<View>(ResourceIds.img_icon) as ImageView
            icon.setImageResource(
                AlertDatabase.AlertFlags.alertIconForFlags(
                    sound.kind
                )
            )
            val txt = view.findViewById<View>(ResourceIds.txt) as TextView
            txt.text = sound.title
            val check = view.findViewById<View>(ResourceIds.img_check) as ImageView
            if (sound.checked) check.visibility =
                View.VISIBLE else check.visibility = View.INVISIBLE

            // Store state on tag for flexible access
            view.tag = sound
            // Uses the same title-hash key that LongPressListener stores, so selected rows are
            // drawn as checked in delete mode.
            val key = sound.title.hashCode()
            val selected = selection.containsKey(key)
            val row = view as SoundRow
            row.setChecked(selected)
            row.refreshDrawableState()
            return view
        }
    }

    /**
     * Sets RESULT_OK with the model's values only when a row is selected. Otherwise no result is
     * set here, and the caller gets the default canceled result.
     */
    fun finishWithResult() {
        if (selectedSound != null) {
            syncSelectedSound()
            val bundle = buildResultBundle()
            val data = Intent()
            data.putExtras(bundle)
            requireActivity().setResult(Activity.RESULT_OK, data)
        }
        requireActivity().finish()
    }

    /**
     * Maps the row into the model: kind to soundType, title to displayName and path to soundFile.
     * A ringtone row, for example, gives soundType 64 and its content Uri string as soundFile.
     */
    private fun syncSelectedSound() {
        // Copy the selected sound into the model
        if (selectedSound != null) {
            model.soundType = selectedSound!!.kind
            model.displayName = selectedSound!!.title
            model.soundFile = selectedSound!!.path
        } else {
            Log.e(TAG, "Current sound should not be null")
        }
    }

    /**
     * Set when the service connects and cleared only by onServiceDisconnected. Playback and sample
     * speech are skipped while it is null.
     */
    private var mailService: MailAppBinder? = null
    /**
     * Converts the raw binder into the service interface that selectSound and playExample call.
     */
    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            mailService =
                MailAppBinder.Stub.asInterface(service)
        }

        override fun onServiceDisconnected(className: ComponentName) {
            mailService = null
        }
    }

    /**
     * Start activity to pick file for copy. Onresult will trigger copy.
     */
    private fun launchFilePicker() {
        // Accepts any MIME type. The chooser title is built from AppConfig.exportFileName with
        // ".ent" appended. If no activity can handle the intent, nothing happens.
        try {
            val getContentIntent =
                Intent(Intent.ACTION_GET_CONTENT)
            getContentIntent.type = "*/*"

            val title =
                "Import: " + AppConfig.exportFileName + ".ent"
            val intent =
                Intent.createChooser(getContentIntent, title)
            startActivityForResult(intent, RC_HIDDEN_GET_CONTENT)
        } catch (e: ActivityNotFoundException) {
            // ActivityNotFoundException
        }
    }

    /**
     * From API level TIRAMISU on, the picker opens without a check. On earlier levels it opens
     * only if the permission is already granted, and otherwise the answer comes through
     * onRequestPermissionsResult.
     */
    private fun checkStoragePermission() {
        // See if permission is granted. Pass in specific receiving activity
        // for asynch validation
        val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(
                requireActivity(),
                permission
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            launchFilePicker()
        } else {
            // Need to ask for permission
            requestPermissions(
                arrayOf(permission),
                RC_PERMISSION_EXTERNAL_STORAGE
            )
        }
    }

    /**
     * Acts only when AppFlags.phoneStatePermission is on. If the permission is missing, it either
     * shows the rationale through ViewFactory with the same request code or asks directly. The
     * answer is only logged.
     */
    private fun checkPhoneStatePermission() {
        // See if permission has already been granted -- and ask for it if not.
        if (AppFlags.phoneStatePermission) {
            val permission = Manifest.permission.READ_PHONE_STATE
            if (ContextCompat.checkSelfPermission(
                    requireActivity(),
                    permission
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                Log.d(TAG, "phone state granted")
            } else {
                // Check if responding to dismissed popup, or first try
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        requireActivity(),
                        permission
                    )
                ) {
                    // Explain why the permission is needed
                    val rationale = getString(StringIds.permission_read_phone_state)
                    ViewFactory.showPermissionRationale(
                        requireActivity(),
                        permission, rationale, RC_PERMISSION_READ_PHONE_STATE
                    )
                } else {
                    // Need to ask for permission
                    requestPermissions(
                        arrayOf(permission),
                        RC_PERMISSION_READ_PHONE_STATE
                    )
                }
            }
        }
    }

    /**
     * Needs the external sounds path, where recordings are kept. Without it the user sees a toast
     * and the recorder is not started. The result comes back as a new kind 16 row.
     */
    private fun launchRecorder() {
        val intent = Intent()
        intent.component = ComponentName(
            requireActivity().applicationContext,
            RecordSoundActivity::class.java
        )
        val store = ViewFactory.Storage.externalSoundsPath(requireActivity().applicationContext)
        if (TextUtils.isEmpty(store)) {
            ToastHelper.show(activity, getString(StringIds.no_external_storage), Toast.LENGTH_SHORT)
            Logger.warn(TAG, "No external storage -- cannot record")
            return
        }
        try {
            startActivityForResult(intent, RC_HIDDEN_RECORD_SOUND)
        } catch (e: Exception) {
            Toast.makeText(
                activity,
                getString(StringIds.generic_problem),
                Toast.LENGTH_SHORT
            ).show()
            Log.e(TAG, e.toString())
        }
    }

    // Opens the text-to-speech editor
    private fun launchTtsEditor() {
        val args = Bundle()
        val intent = Intent()
        intent.component = ComponentName(
            requireActivity().applicationContext,
            TtsActivity::class.java
        )

        args.putString("id", model.soundId)
        args.putInt("alert_type", model.alertType)
        args.putString("tts_before", model.ttsBefore)
        args.putInt("tts_read_sender", model.ttsReadSender)
        args.putString("tts_pre_sender", model.ttsPreSender)
        args.putInt("tts_read_subject", model.ttsReadSubject)
        args.putString("tts_pre_subjecct", model.ttsPreSubject)
        args.putInt("tts_read_body", model.ttsReadBody)
        args.putString("tts_pre_body", model.ttsPreBody)
        args.putInt("tts_body_n", model.ttsBodyCount)
        args.putString("tts_after", model.ttsAfter)
        intent.putExtras(args)

        startActivityForResult(intent, RC_HIDDEN_TTS)
    }

    /**
     * Speaks a sample message for the alert type. Types 0 and 1 use the subject variant when
     * ttsReadSubject is 1, types 2 and 3 each have one fixed sample, and other types say nothing.
     * An unbound service throws and is caught here.
     */
    private fun playExample() {
        try {
            if (model.alertType == 0) {
                if (model.ttsReadSubject == 1) {
                    mailService!!.sendMessage(
                        getString(StringIds.message_from_john_smith_subject),
                        0, 0, 0
                    )
                } else {
                    mailService!!.sendMessage(
                        getString(StringIds.message_from_john_smith),
                        0, 0, 0
                    )
                }
            } else if (model.alertType == 1) {
                if (model.ttsReadSubject == 1) {
                    mailService!!.sendMessage(
                        getString(StringIds.message_from_john_smith_text),
                        0, 0, 0
                    )
                } else {
                    mailService!!.sendMessage(
                        getString(StringIds.message_from_john_smith),
                        0, 0, 0
                    )
                }
            } else if (model.alertType == 2) {
                mailService!!.sendMessage(
                    getString(StringIds.battery_example),
                    0, 0, 0
                )
            } else if (model.alertType == 3) {
                mailService!!.sendMessage(
                    getString(StringIds.data_example),
                    0, 0, 0
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Uses the same keys onCreate reads for these fields, so the result can be passed back in as
     * arguments. Unlike buildContentValues, it always includes the text-to-speech fields, whatever
     * the alert type.
     */
    private fun buildResultBundle(): Bundle {
        val bundle = Bundle()
        bundle.putInt("type", model.soundType)
        bundle.putString("name", model.displayName)
        bundle.putString("path", model.soundFile)
        bundle.putString("tts_before", model.ttsBefore)
        bundle.putInt("tts_read_sender", model.ttsReadSender)
        bundle.putString("tts_pre_sender", model.ttsPreSender)
        bundle.putInt("tts_read_subject", model.ttsReadSubject)
        bundle.putString("tts_pre_subject", model.ttsPreSubject)
        bundle.putInt("tts_read_body", model.ttsReadBody)
        bundle.putString("tts_pre_body", model.ttsPreBody)
        bundle.putInt("tts_body_n", model.ttsBodyCount)
        bundle.putString("tts_after", model.ttsAfter)
        bundle.putString("vibrate_id", model.vibrateId)
        bundle.putInt("vibrate_on_sound", if (model.vibrateOnSound) 1 else 0)
        return bundle
    }

    companion object {
        /**
         * The log tag is the activity class name, not this fragment's.
         */
        private val TAG: String = ChooseSoundActivity::class.java.name

        /**
         * Request codes for startActivityForResult. Fragments allow only the lower 16 bits of a
         * request code, and these values fit, so new codes have to stay within that range.
         */
        private const val RC_HIDDEN_RECORD_SOUND = 0xC001
        private const val RC_HIDDEN_TTS = 0xC002
        private const val RC_HIDDEN_GET_CONTENT = 0xC003
        private const val RC_HIDDEN_SELECT_VIBRATE = 0xC004

        /**
         * Permission request codes, which onRequestPermissionsResult matches one by one. Any other
         * code is logged as unknown.
         */
        private const val RC_PERMISSION_READ_PHONE_STATE = 128
        private const val RC_PERMISSION_EXTERNAL_STORAGE = 129
    }
}
