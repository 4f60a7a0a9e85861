/*
 * Builds a settings screen as a list whose rows are views appended to a concatenating adapter,
 * each tagged with a resource id that onListItemClick dispatches on. Most check rows invert a
 * boolean in shared preferences and mirror it in the row's check box, while value rows open a
 * dialog whose listener stores the chosen int and refreshes the row's preview text. One
 * dialogFragment field tracks the dialog currently shown: the show methods dismiss it before
 * replacing it, and the listeners reset it to null when a dialog closes. onCreate must run first
 * to load preferences and create the adapter, and onActivityCreated then builds the rows once;
 * after recreation, dialogs found by tag get this fragment's listeners reattached.
 */
package app.account

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioManager
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.ListFragment
import app.backup.AppConfig
import app.backup.AppFlags
import app.backup.LayoutIds
import app.backup.OptionLabels
import app.backup.ResourceIds
import app.backup.StringIds
import app.backup.ViewFactory
import app.dialog.AudioStreamDialog
import app.dialog.CheckIntervalDialog2
import app.dialog.WifiSleepDialog
import app.adapter.ConcatAdapter
import app.prefs.PreferenceHelper
import app.util.ToastHelper

/**
 * Rows that handlers or dialog listeners must reach later are kept in fields; the other rows are
 * reached through the view passed to onListItemClick.
 */
class AdvancedSettingsFragment : ListFragment() {
    /**
     * The single dialog this screen treats as open; it is replaced by each show method and cleared
     * by the listeners on cancel or selection.
     */
    private var dialogFragment: DialogFragment? = null
    private var watchAppView: View? = null
    private var adapter: ConcatAdapter? = null
    private var ignoreReadEmailsView: View? = null
    private var idleRetryView: View? = null
    /**
     * Makes buildList append rows only once, although onActivityCreated calls it twice.
     */
    private var built = false
    private var idleTimeoutView: View? = null
    private var audioStreamView: View? = null
    private var streamOtherObeySilentView: View? = null
    private var attachSoundView: View? = null
    private var wifiSleepPolicyView: View? = null
    private var disableDozeView: View? = null
    /**
     * Listener objects live as long as the fragment, so the same instances can be handed to new
     * dialogs and reattached to dialogs restored by restoreDialogs.
     */
    private val idleRetryListener: IdleRetryListener = IdleRetryListener()
    private val idleTimeoutListener: IdleTimeoutListener = IdleTimeoutListener()

    /**
     * Handles a dialog found under the tag wifiSleep; the chosen index is passed on as the
     * platform sleep-policy value.
     */
    inner class WifiSleepPolicyListener : WifiSleepDialog.Listener {
        override fun onCancelled(dialog: DialogFragment?) {
            dialog?.dismiss()
            dialogFragment = null
        }

        override fun onOptionSelected(dialog: DialogFragment?, which: Int) {
            // Writes the chosen value straight into the system settings; the row's preview text
            // is updated only when the platform accepts the write.
            if (Settings.System.putInt(activity!!.contentResolver, Settings.Global.WIFI_SLEEP_POLICY, which)) {
                // An unrecognised value yields an empty label, so the preview is blanked rather
                // than left showing the old choice.
                val preferenceValueLabel = wifiSleepPolicyLabel(which)
                wifiSleepPolicyView!!.findViewById<TextView>(ResourceIds.txt_preview).text = preferenceValueLabel
            }
            // The dialog is dismissed and forgotten whether or not the settings write succeeded.
            dialog?.dismiss()
            dialogFragment = null
        }
    }

    private val audioStreamListener: AudioStreamListener = AudioStreamListener()
    private val wifiSleepListener: WifiSleepPolicyListener = WifiSleepPolicyListener()

    private fun addAlertDuringPhoneCallItem() {
        val title = StringIds.alert_during_phone_call
        val hint = StringIds.hint_alert_during_phone_call
        val row = ViewFactory.ListRows.checkRow(requireActivity(), title, hint)
        row.id = ResourceIds.alert_during_phone_call
        adapter!!.addRow(row, true)

        val chk = row.findViewById<View>(ResourceIds.chk) as CompoundButton
        // Defaults to false when the key has never been written.
        val value = preferences!!.getBoolean("alert_during_phone_call", false)
        chk.isChecked = value

        // disable clicking
        row.isFocusableInTouchMode = false
        row.isFocusable = false
        row.isClickable = false
    }

    private fun addAppOptimisationItem() {
        // Uses an empty value text; the hint is made visible explicitly and a click is routed to
        // onAppOptimisationClicked.
        val row = ViewFactory.ListRows.textRow(requireActivity(), StringIds.app_optimisation, "")
        row.id = ResourceIds.app_optimisation
        val hintView = row.findViewById<View>(ResourceIds.txt_hint) as TextView
        hintView.visibility = View.VISIBLE
        hintView.setText(StringIds.hint_app_optimisation)
        adapter!!.addRow(row, true)
    }

    private fun addAudioStreamItem() {
        val hintId = StringIds.hint_wifi_sleep_policy
        // The stored int is an AudioManager stream constant, as written by AudioStreamListener;
        // the notification stream is used when nothing is stored.
        val index = preferences!!.getInt("audio_stream", AudioManager.STREAM_NOTIFICATION)
        val preferenceValueLabel = audioStreamLabel(index)
        audioStreamView = ViewFactory.ListRows.valueRow(
            requireActivity(),
            StringIds.audio_stream, preferenceValueLabel,
            hintId
        )
        audioStreamView!!.id = ResourceIds.audio_stream
        adapter!!.addRow(audioStreamView, true)
    }

    private fun addDisableDozeItem() {
        val hintId = StringIds.hint_disable_doze
        // The row is kept in a field because onDisableDozeClicked reads its check box later; the
        // stored flag defaults to false.
        disableDozeView = ViewFactory.ListRows.checkRow(requireActivity(), StringIds.disable_doze, hintId)
        disableDozeView!!.id = ResourceIds.disable_doze
        adapter!!.addRow(disableDozeView, true)
        val chk = disableDozeView!!.findViewById<View>(ResourceIds.chk) as CompoundButton
        val value = preferences!!.getBoolean("disable_doze", false)
        chk.isChecked = value
    }

    private fun addEnableWatchAppItem() {
        val hintId = StringIds.hint_enable_watch_app
        watchAppView = ViewFactory.ListRows.checkRow(requireActivity(), StringIds.enable_watch_app, hintId)
        watchAppView!!.id = ResourceIds.enable_watch_app
        adapter!!.addRow(watchAppView, true)
        val chk = watchAppView!!.findViewById<View>(ResourceIds.chk) as CompoundButton
        // Defaults to false, so the box starts unchecked until the user turns it on.
        val enabled = preferences!!.getBoolean("enable_watch_app", false)
        chk.isChecked = enabled
    }

    private fun addEnvironmentServiceItem() {
        val hintId = StringIds.hint_enable_environment_service
        val view = ViewFactory.ListRows.checkRow(requireActivity(), StringIds.enable_environment_service, hintId)
        view.id = ResourceIds.enable_environment_service
        adapter!!.addRow(view, true)

        val chk = view.findViewById<View>(ResourceIds.chk) as CompoundButton
        // Unlike most toggles here this one defaults to true, so the box starts checked on a fresh
        // install.
        val value = preferences!!.getBoolean("enable_environment_service", true)
        chk.isChecked = value
    }

    private fun addIdleRetryItem() {
        val hintId = StringIds.hint_idle_retry
        // Defaults to 300000 when absent; this row formats with toIntervalLabel, the same
        // formatter IdleRetryListener uses, so the preview reads the same before and after a
        // change.
        val seconds = preferences!!.getInt("idle_retry", 300000)
        val preferenceValueLabel = OptionLabels.toIntervalLabel(seconds)
        idleRetryView = ViewFactory.ListRows.valueRow(
            requireActivity(),
            StringIds.idle_retry, preferenceValueLabel,
            hintId
        )
        // This id, not a name matching the key, is what onListItemClick tests to open the retry
        // dialog.
        idleRetryView!!.id = ResourceIds.idle_check_interval
        adapter!!.addRow(idleRetryView, true)
    }

    private fun addIdleTimeoutItem() {
        val hintId = StringIds.hint_idle_timeout
        // Defaults to 300000 like the retry row, but this row is formatted with toIntervalText,
        // matching IdleTimeoutListener.
        val index = preferences!!.getInt("idle_timeout", 300000)
        val value = OptionLabels.toIntervalText(index)
        idleTimeoutView = ViewFactory.ListRows.valueRow(requireActivity(), StringIds.idle_timeout, value, hintId)
        idleTimeoutView!!.id = ResourceIds.idle_timeout
        adapter!!.addRow(idleTimeoutView, true)
    }

    private fun addIgnoreReadEmailsItem() {
        val hintId = StringIds.hint_ignore_read_emails
        ignoreReadEmailsView = ViewFactory.ListRows.checkRow(requireActivity(), StringIds.ignore_read_emails, hintId)
        ignoreReadEmailsView!!.id = ResourceIds.ignore_read_emails
        adapter!!.addRow(ignoreReadEmailsView, true)
        val chk = ignoreReadEmailsView!!.findViewById<View>(ResourceIds.chk) as CompoundButton
        // Defaults to true when the key is absent.
        val value = preferences!!.getBoolean("ignore_read_emails", true)
        chk.isChecked = value
    }

    private fun addOptimizeEngineItem() {
        val hintId = StringIds.hint_optimize_engine
        val view = ViewFactory.ListRows.checkRow(requireActivity(), StringIds.optimize_engine, hintId)
        view.id = ResourceIds.optimize_engine
        adapter!!.addRow(view, true)
        val chk = view.findViewById<View>(ResourceIds.chk) as CompoundButton
        // Defaults to true when the key is absent.
        val value = preferences!!.getBoolean("optimize_engine", true)
        chk.isChecked = value
    }

    private fun addWifiSleepPolicyItem() {
        val hintId = StringIds.hint_wifi_sleep_policy
        // Starts with an empty value text; only WifiSleepPolicyListener fills the preview in.
        wifiSleepPolicyView = ViewFactory.ListRows.valueRow(
            requireActivity(),
            StringIds.wifi_sleep_policy, "",
            hintId
        )
        wifiSleepPolicyView!!.id = ResourceIds.wifi_sleep_policy
        adapter!!.addRow(wifiSleepPolicyView, true)
    }

    /**
     * Appends titles, spacers and setting rows in display order, with optional sections chosen by
     * AppFlags. For example, with every flag false the list is: sync title, environment service,
     * idle retry, idle timeout, spacer, Wi-Fi sleep policy, app optimisation, spacer.
     */
    private fun buildList() {
        if (built) {
            return
        }
        // Set before any row is added, so the second call from onActivityCreated returns at once.
        built = true
        if (AppFlags.smsEnabled) {
            adapter!!.addView(ViewFactory.ListRows.spacer(requireActivity()))
        }
        // titleRow is given listView, which ListFragment only provides once its view exists, so
        // buildList cannot run before the view is created.
        val syncTitle = ViewFactory.ListRows.titleRow(
            requireActivity(), listView,
            StringIds.sync
        )
        adapter!!.addView(syncTitle)
        addEnvironmentServiceItem()
        if (AppFlags.optimizeEngine) {
            addOptimizeEngineItem()
        }
        if (AppFlags.smsEnabled) {
            addIgnoreReadEmailsItem()
        }
        addIdleRetryItem()
        addIdleTimeoutItem()
        // The audio header and title depend on a different flag from the phone-call alert row;
        // with audioStreamEnabled false and phoneCallAlert true, the alert row appears under the
        // sync section instead.
        if (AppFlags.audioStreamEnabled) {
            adapter!!.addView(ViewFactory.ListRows.header(requireActivity()))
            val sound = ViewFactory.ListRows.titleRow(
                requireActivity(),
                listView, StringIds.audio
            )
            adapter!!.addView(sound)
        }
        if (AppFlags.phoneCallAlert) {
            addAlertDuringPhoneCallItem()
        }
        if (AppFlags.audioStreamEnabled) {
            addAudioStreamItem()
        }
        adapter!!.addView(ViewFactory.ListRows.spacer(requireActivity()))
        if (AppFlags.dozeEnabled) {
            val doze = ViewFactory.ListRows.titleRow(
                requireActivity(),
                listView, StringIds.doze
            )
            adapter!!.addView(doze)
        }
        addWifiSleepPolicyItem()
        addAppOptimisationItem()
        // The trial section adds the disable-doze toggle followed by spacers framing a trial row.
        if (AppFlags.gcmTrialEnabled) {
            addDisableDozeItem()
            adapter!!.addView(ViewFactory.ListRows.spacer(requireActivity()))
            adapter!!.addView(ViewFactory.ListRows.spacer(requireActivity()))
            val trial = ViewFactory.ListRows.trialRow(
                requireActivity(), listView, StringIds.gcm_trial
            )
            adapter!!.addView(trial)
            adapter!!.addView(ViewFactory.ListRows.spacer(requireActivity()))
        }
        adapter!!.addView(ViewFactory.ListRows.spacer(requireActivity()))

        // The watch-app toggle is appended last, after the closing spacer.
        if (AppFlags.watchAppEnabled) {
            addEnableWatchAppItem()
        }
    }

    /**
     * Maps an AudioManager stream constant to a label; any value not listed, such as 99, keeps the
     * notification label set at the start.
     */
    private fun audioStreamLabel(which: Int): String {
        var labelId = StringIds.notification
        when (which) {
            AudioManager.STREAM_VOICE_CALL -> labelId = StringIds.voice_call
            AudioManager.STREAM_SYSTEM -> labelId = StringIds.system
            AudioManager.STREAM_MUSIC -> labelId = StringIds.music
            AudioManager.STREAM_RING -> labelId = StringIds.ring
            AudioManager.STREAM_ALARM -> labelId = StringIds.alarm
            AudioManager.STREAM_NOTIFICATION -> labelId = StringIds.notification
            AudioManager.STREAM_DTMF -> labelId = StringIds.dtmf
        }
        return getString(labelId)
    }

    /**
     * Any exception from dismiss is printed and swallowed so the caller still goes on to create
     * the new dialog; the field itself is not cleared here because the caller overwrites it next.
     */
    private fun dismissDialog() {
        try {
            dialogFragment?.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only the three platform policy constants have labels; anything else returns an empty string
     * without resolving a resource.
     */
    private fun wifiSleepPolicyLabel(which: Int): String {
        var labelId: Int = 0
        when (which) {
            Settings.Global.WIFI_SLEEP_POLICY_DEFAULT -> labelId = StringIds.wifi_sleep_default
            Settings.Global.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED -> labelId = StringIds.wifi_sleep_never_plugged
            Settings.Global.WIFI_SLEEP_POLICY_NEVER -> labelId = StringIds.wifi_sleep_never
            else -> return ""
        }
        return getString(labelId)
    }

    private fun closeActivity() {
        requireActivity().finish()
    }

    /**
     * Reads the state from the clicked row, stores its inverse, then updates the box, so the
     * preference and the UI change together; the other toggle handlers follow the same order.
     */
    private fun onAlertDuringPhoneCallClicked(view: View) {
        val chk = view.findViewById<View>(ResourceIds.chk) as CompoundButton
        val checked = !chk.isChecked
        preferences!!.edit().putBoolean("alert_during_phone_call", checked).apply()
        chk.isChecked = checked
    }

    /**
     * Checks with PowerManager whether this package is already exempt from battery optimisation;
     * only when it is not does a long toast give the menu path for switching it off.
     */
    private fun onAppOptimisationClicked() {
        val name = requireActivity().packageName
        val powerManager = requireActivity().getSystemService(Context.POWER_SERVICE) as PowerManager
        val isIgnoringOptimisations = powerManager.isIgnoringBatteryOptimizations(name)
        if (!isIgnoringOptimisations) {
            val appName = AppConfig.appLabel
            val message = "Open: Menu - Battery Optimization - All Apps - $appName - OFF"
            val duration = Toast.LENGTH_LONG
            Toast.makeText(activity, message, duration).show()
        }
        // The power usage summary screen opens in both cases; if starting it throws, the general
        // settings screen is opened instead.
        try {
            val intent = Intent(Intent.ACTION_POWER_USAGE_SUMMARY)
            requireActivity().startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            requireActivity().startActivity(Intent(Settings.ACTION_SETTINGS))
        }
    }

    private fun onAttachSoundClicked() {
        val chk = attachSoundView!!.findViewById<View>(ResourceIds.chk) as CompoundButton
        // invert settings
        val checked = !chk.isChecked
        preferences!!.edit().putBoolean("attach_sound", checked).apply()
        chk.isChecked = checked
        // Turning the option on also shows an information dialog explaining it; turning it off
        // shows nothing.
        if (checked) {
            ViewFactory.AppInfoHelper.showDialog(
                requireActivity(),
                getString(StringIds.information),
                getString(StringIds.explanation_attach_sound)
            )
        }
    }

    private fun onAudioStreamClicked() {
        showAudioStreamDialog(audioStreamListener)
    }

    private fun onAudioStreamFollowSilentClicked() {
        val chk = streamOtherObeySilentView!!.findViewById<View>(ResourceIds.chk) as CompoundButton
        val checked = !chk.isChecked
        // Stored under stream_other_obey_silent_profile, a key no row in buildList reads back.
        preferences!!.edit().putBoolean("stream_other_obey_silent_profile", checked).apply()
        chk.isChecked = checked
    }

    private fun onDisableDozeClicked() {
        val chk = disableDozeView!!.findViewById<View>(ResourceIds.chk) as CompoundButton
        // invert settings
        val checked = !chk.isChecked
        preferences!!.edit().putBoolean("disable_doze", checked).apply()
        chk.isChecked = checked
    }

    /**
     * Hands a fixed web address to ToastHelper.openUrl with the hosting activity.
     */
    private fun onDownloadDozeEditorAppClicked() {
        val url = "http://forum.xda-developers.com/attachment.php?attachmentid=3521525&d=1446026464"
        ToastHelper.openUrl(requireActivity(), url)
    }

    /**
     * Builds a launcher intent restricted by package name, action MAIN and category LAUNCHER, so
     * only that package's launcher activity can match.
     */
    private fun onDozeEditorClicked() {
        val intent = Intent()
        intent.setPackage("com.example.dozesettingseditor")
        intent.action = Intent.ACTION_MAIN
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        startActivity(intent)
    }

    private fun onEnableWatchAppClicked() {
        val chk = watchAppView!!.findViewById<View>(ResourceIds.chk) as CompoundButton
        val checked = !chk.isChecked
        preferences!!.edit().putBoolean("enable_watch_app", checked).apply()
        chk.isChecked = checked
    }

    /**
     * Besides saving the flag, starts or stops the environment service to match the new state,
     * passing the application context rather than the activity.
     */
    private fun onEnvironmentServiceClicked(view: View) {
        val chk = view.findViewById<View>(ResourceIds.chk) as CompoundButton
        val enabled = !chk.isChecked
        preferences!!.edit().putBoolean("enable_environment_service", enabled).apply()
        chk.isChecked = enabled
        if (enabled) {
            ViewFactory.AppInfoHelper.startEnvironmentService(requireActivity().applicationContext)
        } else {
            ViewFactory.AppInfoHelper.stopEnvironmentService(requireActivity().applicationContext)
        }
    }

    private fun onHowToConfigureDozeClicked() {
        // Hands a fixed web address to ToastHelper.openUrl with the hosting activity.
        val url = "http://forum.xda-developers.com/android/apps-games/root-doze-settings-editor-android-t3235130"
        ToastHelper.openUrl(requireActivity(), url)
    }

    private fun onIdleRetryClicked() {
        showIdleRetryDialog(idleRetryListener)
    }

    private fun onIdleTimeoutClicked() {
        showIdleTimeoutDialog(idleTimeoutListener)
    }

    private fun onIgnoreReadEmailsClicked() {
        val chk = ignoreReadEmailsView!!.findViewById<View>(ResourceIds.chk) as CompoundButton
        val checked = !chk.isChecked
        preferences!!.edit().putBoolean("ignore_read_emails", checked).apply()
        chk.isChecked = checked
    }

    private fun onOptimizeEngineClicked(view: View) {
        val chk = view.findViewById<View>(ResourceIds.chk) as CompoundButton
        val enabled = !chk.isChecked
        preferences!!.edit().putBoolean("optimize_engine", enabled).apply()
        chk.isChecked = enabled
    }

    /**
     * Tries the Wi-Fi settings screen first, then the wireless settings screen, and shows an
     * unavailable toast only if neither can be started; the help toast follows startActivity so it
     * appears only after a screen opened.
     */
    private fun onWifiSleepPolicyClicked() {
        try {
            startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
            ToastHelper.showToast(activity, getString(StringIds.sleep_policy_help), Toast.LENGTH_LONG)
        } catch (e: ActivityNotFoundException) {
            try {
                startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
                ToastHelper.showToast(activity, getString(StringIds.sleep_policy_help), Toast.LENGTH_LONG)
            } catch (e2: ActivityNotFoundException) {
                ToastHelper.showToast(activity, getString(StringIds.unavailable), Toast.LENGTH_LONG)
            }
        }
    }

    // reattach the listeners to dialogs that survived a recreation
    private fun restoreDialogs() {
        val manager = requireActivity().supportFragmentManager
        // Tags here must match those passed to show; each match overwrites dialogFragment, so if
        // several were found the last one checked is the one tracked.
        var f: Fragment? = manager.findFragmentByTag("idle_retry_dialog")
        if (f != null) {
            // The cast is unchecked against the tag, so a different fragment type under one of
            // these tags would throw here.
            dialogFragment = f as DialogFragment?
            (dialogFragment as CheckIntervalDialog2?)!!.setCallback(idleRetryListener)
        }
        f = manager.findFragmentByTag("idle_timeout_dialog")
        if (f != null) {
            dialogFragment = f as DialogFragment?
            (dialogFragment as CheckIntervalDialog2?)!!.setCallback(idleTimeoutListener)
        }
        f = manager.findFragmentByTag(audioStreamDialogTag)
        if (f != null) {
            dialogFragment = f as DialogFragment?
            (dialogFragment as AudioStreamDialog?)!!.setListener(audioStreamListener)
        }
        f = manager.findFragmentByTag("wifiSleep")
        if (f != null) {
            dialogFragment = f as DialogFragment?
            (dialogFragment as WifiSleepDialog?)!!.setListener(wifiSleepListener)
        }
    }

    /**
     * Dismisses the tracked dialog, then shows a new one in a fresh transaction under the tag
     * restoreDialogs looks for; failures to show are logged rather than thrown.
     */
    private fun showAudioStreamDialog(listener: AudioStreamDialog.AudioStreamListener) {
        dismissDialog()
        val manager = requireActivity().supportFragmentManager
        val transaction = manager.beginTransaction()
        dialogFragment = AudioStreamDialog.create(listener)
        if (dialogFragment != null) {
            try {
                dialogFragment!!.show(transaction, audioStreamDialogTag)
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
        }
    }

    /**
     * Same pattern as showAudioStreamDialog, using the tag idle_retry_dialog that restoreDialogs
     * checks.
     */
    private fun showIdleRetryDialog(listener: CheckIntervalDialog2.CheckIntervalCallback) {
        dismissDialog()
        val manager = requireActivity().supportFragmentManager
        val transaction = manager.beginTransaction()
        dialogFragment = CheckIntervalDialog2.create(listener)
        if (dialogFragment != null) {
            try {
                dialogFragment!!.show(transaction, "idle_retry_dialog")
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
        }
    }

    private fun showIdleTimeoutDialog(listener: CheckIntervalDialog2.CheckIntervalCallback) {
        dismissDialog()
        // Unlike the other show methods, this one returns quietly when the fragment has no
        // activity instead of throwing from requireActivity.
        val manager = activity?.supportFragmentManager ?: return
        val transaction = manager.beginTransaction()
        dialogFragment = CheckIntervalDialog2.create(listener)
        if (dialogFragment != null) {
            try {
                dialogFragment!!.show(transaction, "idle_timeout_dialog")
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
        }
    }

    /**
     * Saves the stream through PreferenceHelper.get(activity) rather than the cached field, then
     * relabels the audio row with the same mapping used when the row was built.
     */
    inner class AudioStreamListener : AudioStreamDialog.AudioStreamListener {
        override fun onCancelled(dialog: DialogFragment?) {
            dialog?.dismiss()
            dialogFragment = null
        }

        override fun onStreamSelected(dialog: DialogFragment?, which: Int) {
            PreferenceHelper.get(activity).edit().putInt("audio_stream", which).apply()
            val label = audioStreamLabel(which)
            audioStreamView!!.findViewById<TextView>(ResourceIds.txt_preview).text = label
            dialog?.dismiss()
            dialogFragment = null
        }
    }

    /**
     * Writes the chosen interval under idle_retry, the key addIdleRetryItem reads, so the row
     * shows the stored value after recreation.
     */
    inner class IdleRetryListener : CheckIntervalDialog2.CheckIntervalCallback {
        override fun onCancel(dialog: DialogFragment?) {
            dialog?.dismiss()
            dialogFragment = null
        }

        override fun onIntervalSelected(dialog: DialogFragment?, which: Int) {
            PreferenceHelper.get(activity).edit().putInt("idle_retry", which).apply()
            val label = OptionLabels.toIntervalLabel(which)
            idleRetryView!!.findViewById<TextView>(ResourceIds.txt_preview).text = label
            dialog?.dismiss()
            dialogFragment = null
        }
    }

    /**
     * Writes under idle_timeout and formats with toIntervalText, mirroring addIdleTimeoutItem.
     */
    inner class IdleTimeoutListener : CheckIntervalDialog2.CheckIntervalCallback {
        override fun onCancel(dialog: DialogFragment?) {
            dialog?.dismiss()
            dialogFragment = null
        }

        override fun onIntervalSelected(dialog: DialogFragment?, which: Int) {
            PreferenceHelper.get(activity).edit().putInt("idle_timeout", which).apply()
            val label = OptionLabels.toIntervalText(which)
            idleTimeoutView!!.findViewById<TextView>(ResourceIds.txt_preview).text = label
            dialog?.dismiss()
            dialogFragment = null
        }
    }

    /**
     * Requires the host to be an AppCompatActivity with a support action bar, otherwise the
     * non-null assertions throw.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (activity as AppCompatActivity?)!!.supportActionBar!!.setTitle(StringIds.advanced_settings)
        listView.setSelector(android.R.color.transparent)
        // Rows are added before the adapter is attached so the list receives them all at once; the
        // later buildList call returns immediately because built is already true.
        buildList()
        listAdapter = adapter
        listView.forceLayout()
        buildList()
    }

    /**
     * Sets preferences and adapter before onActivityCreated builds rows into them; restoreDialogs
     * runs only when the fragment is being recreated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            restoreDialogs()
        }
        // Kept in the companion, so the value is shared by every instance of this fragment.
        preferences = PreferenceHelper.get(requireActivity().applicationContext)
        adapter = ConcatAdapter()
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Log.i(TAG, "onCreateView()")
        // Not attached to container; the fragment manager adds the returned view itself.
        val view = inflater.inflate(LayoutIds.list, container, false)
        return view
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The action bar's home button finishes the whole hosting activity rather than popping a
        // back stack.
        if (item.itemId == android.R.id.home) {
            closeActivity()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Setting the hint here goes through the override below, so it logs after state is saved.
        userVisibleHint = true
    }

    /**
     * Dispatches on the id each add*Item method gave its row; titles, spacers and ids with no
     * branch fall through and do nothing. Handlers given the view use the clicked row, the others
     * use rows stored in fields.
     */
    override fun onListItemClick(list: ListView, view: View, position: Int, id: Long) {
        val buttonId = view.id
        if (buttonId == ResourceIds.optimize_engine) {
            onOptimizeEngineClicked(view)
        } else if (buttonId == ResourceIds.enable_environment_service) {
            onEnvironmentServiceClicked(view)
        } else if (buttonId == ResourceIds.ignore_read_emails) {
            onIgnoreReadEmailsClicked()
        } else if (buttonId == ResourceIds.idle_check_interval) {
            onIdleRetryClicked()
        } else if (buttonId == ResourceIds.idle_timeout) {
            onIdleTimeoutClicked()
        } else if (buttonId == ResourceIds.alert_during_phone_call) {
            onAlertDuringPhoneCallClicked(view)
        } else if (buttonId == ResourceIds.audio_stream) {
            onAudioStreamClicked()
        } else if (buttonId == ResourceIds.audio_stream_follow_silent) {
            onAudioStreamFollowSilentClicked()
        } else if (buttonId == ResourceIds.attach_sound) {
            onAttachSoundClicked()
        } else if (buttonId == ResourceIds.wifi_sleep_policy) {
            onWifiSleepPolicyClicked()
        } else if (buttonId == ResourceIds.howto_configure_doze) {
            onHowToConfigureDozeClicked()
        } else if (buttonId == ResourceIds.download_doze_editor_app) {
            onDownloadDozeEditorAppClicked()
        } else if (buttonId == ResourceIds.doze_editor) {
            onDozeEditorClicked()
        } else if (buttonId == ResourceIds.app_optimisation) {
            onAppOptimisationClicked()
        } else if (buttonId == ResourceIds.disable_doze) {
            onDisableDozeClicked()
        } else if (buttonId == ResourceIds.enable_watch_app) {
            onEnableWatchAppClicked()
        }
    }

    override fun setUserVisibleHint(visible: Boolean) {
        super.setUserVisibleHint(visible)
        // Only a transition to visible is logged; hiding the fragment is passed to the superclass
        // silently.
        if (visible) {
            Log.i(TAG, "settings fragment visible")
        }
    }

    companion object {
        /**
         * Set in onCreate; handlers that dereference it with !! assume onCreate has already run.
         */
        private var preferences: SharedPreferences? = null
        private val TAG = AdvancedSettingsFragment::class.java.name
        /**
         * The dialog class name doubles as the fragment tag, shared by showAudioStreamDialog and
         * restoreDialogs.
         */
        private val audioStreamDialogTag = AudioStreamDialog::class.java.name
    }
}
