/*
 * Shows the app's log lines in a list and offers menu actions to lock the view, clear the log, set
 * verbosity and message details, log to a file, set the file size limit and email the log. In
 * onCreate the lock flag is restored and an empty adapter is made. In onActivityCreated that
 * adapter is attached and LoadLogTask starts, filling the list off the main thread. While the view
 * is unlocked, the task hands LogListener to Logger, and the listener puts each new line at the
 * top of the list on the UI thread. Menu check marks are re-read from Logger and preferences each
 * time the menu is prepared.
 */
package app.account

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.ListFragment

import app.backup.AppConfig
import app.backup.DrawableIds
import app.backup.LayoutIds
import app.backup.ResourceIds
import app.backup.StringIds
import app.backup.ViewFactory
import app.backup.ViewIds

import app.dialog.TextDialog

import logging.Logger
import app.prefs.PreferenceHelper
import app.util.ToastHelper
import device.identity.DeviceIdentity

import java.io.File
import java.util.Vector

/**
 * Log view screen
 */
class LogViewFragment : ListFragment() {
    /**
     * Kept so onDestroy can cancel a load that is still running.
     */
    private var loadTask: AsyncTask<*, *, *>? = null
    /**
     * Last snapshot from Logger.getLogLines, written by the background task and read on the UI
     * thread by onPostExecute and buildEmailBody; it stays null until the first load finishes.
     */
    private var logLines: List<String>? = null

    private var logAdapter: LogAdapter? = null
    /**
     * True stops LoadLogTask from passing the live listener to Logger; it is saved and restored
     * under the "mLocked" key.
     */
    private var locked = false
    private val logListener = LogListener()
    /**
     * The max-size dialog now showing, if any; it is cleared on dismiss and by both DialogListener
     * callbacks.
     */
    private var dialog: DialogFragment? = null
    private val dialogListener = DialogListener()

    /**
     * A no-argument Handler binds to the looper of the thread that builds the fragment.
     */
    private val handler: Handler = DebugLogHandler()

    /**
     * Load log stuff on a background thread
     */
    internal inner class LoadLogTask : AsyncTask<Void?, Void?, Void?>() {
        // Runs on a worker thread; Logger receives logListener only when the view is unlocked, so
        // a locked view gets a snapshot with no live updates.
        override fun doInBackground(vararg arg0: Void?): Void? {
            logLines = if (!locked) {
                Logger.getLogLines(logListener)
            } else {
                Logger.getLogLines(null)
            }
            return null
        }

        override fun onPostExecute(v: Void?) {
            // Runs on the UI thread and clears the adapter before refilling it, so reloading after
            // unlock replaces the rows instead of adding copies.
            logAdapter!!.clear()
            for (line in logLines!!) {
                logAdapter!!.add(line)
            }
            super.onPostExecute(v)
        }
    }

    override fun onActivityCreated(bundle: Bundle?) {
        super.onActivityCreated(bundle)
        val activity = activity as AppCompatActivity
        val appCompatActionBar = activity.supportActionBar!!
        appCompatActionBar.setTitle(StringIds.view_log)
        val header = ViewFactory.Headers.createHeaderView(requireActivity())
        getListView().addHeaderView(header, null, false)
        // logAdapter was built in onCreate, which runs before this, so it is set by now.
        setListAdapter(logAdapter)
        getListView().setSelector(android.R.color.transparent)
        // Each load starts a new task, and the field keeps only the latest one.
        loadTask = LoadLogTask().execute()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            restoreState(savedInstanceState)
        }
        // The backing Vector starts empty, and rows appear only after LoadLogTask or LogListener
        // add them.
        logAdapter = LogAdapter(activity, Vector())
        setHasOptionsMenu(true)
        Logger.debug(TAG, "create logger view: Verbose on")
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(ViewIds.fragment_log, menu)
        // Swaps the lock item to its unlock icon and title when the restored state is locked, so
        // the title check in toggleLock matches the state.
        if (locked) {
            val menuItem = menu.findItem(ResourceIds.menu_lock)
            menuItem.setIcon(DrawableIds.ic_menu_lock)
            menuItem.setTitle(StringIds.menu_unlock)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.i(TAG, "onCreateView()")
        // Passing null as parent means the layout's root layout params are not applied from the
        // container.
        return inflater.inflate(LayoutIds.list, null)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (loadTask != null) {
            if (!loadTask!!.isCancelled) {
                // cancel(true) may interrupt the worker thread, but a running getLogLines call
                // only stops if it reacts to the interrupt.
                loadTask!!.cancel(true)
            }
        }
        Logger.updateListener(logListener)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.getItemId()
        if (id == android.R.id.home) {
            finishActivity()
            return true
        } else if (id == ResourceIds.menu_email) {
            sendEmail()
            return true
        } else if (id == ResourceIds.menu_lock) {
            toggleLock(item)
            return true
        } else if (id == ResourceIds.menu_clear) {
            clearLog()
            return true
        } else if (id == ResourceIds.menu_verbose) {
            toggleVerbose(item)
            return true
        } else if (id == ResourceIds.menu_log_msg_details) {
            toggleMessageDetails(item)
            return true
        } else if (id == ResourceIds.menu_delete_log_file) {
            // This branch and the two after it do not return here, so the result comes from
            // super.onOptionsItemSelected.
            deleteLogFile()
        } else if (id == ResourceIds.menu_log_to_file) {
            toggleLogToFile(item)
        } else if (id == ResourceIds.menu_max_file_size) {
            showMaxFileSizeDialog()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // Runs each time the menu is prepared, so check marks follow the stored settings even
        // after a toggle that did not persist, such as a denied permission.
        updateVerboseItem(menu)
        updateMessageDetailsItem(menu)
        updateLogToFileItem(menu)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == STORAGE_PREMISSION_CODE) {
            handleStoragePermission(grantResults)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveState(outState)
    }


    private fun saveState(outState: Bundle) {
        outState.putBoolean("mLocked", locked)
    }

    private fun restoreState(savedInstanceState: Bundle) {
        locked = savedInstanceState.getBoolean("mLocked", false)
    }

    private fun updateVerboseItem(m: Menu) {
        val DEBUG_LEVEL = Logger.getVerboseLevel(activity)
        val menuItem = m.findItem(ResourceIds.menu_verbose)
        // Verbose is shown as on only at level 0, which toggleVerbose sets; turning it off stores
        // 100.
        menuItem.setChecked(DEBUG_LEVEL == 0)
    }

    private fun updateMessageDetailsItem(m: Menu) {
        val DEBUG_LEVEL = Logger.isLogMessageDetails()
        val menuItem = m.findItem(ResourceIds.menu_log_msg_details)
        menuItem.setChecked(DEBUG_LEVEL)
    }

    private fun updateLogToFileItem(m: Menu) {
        val preferences = PreferenceHelper.getPreferences(activity)
        val enabled = preferences.getBoolean("log_file", false)
        val menuItem = m.findItem(ResourceIds.menu_log_to_file)
        menuItem.setChecked(enabled)
    }

    /**
     * Turn on verbose logging toggle
     */
    private fun toggleVerbose(item: MenuItem) {
        item.setChecked(!item.isChecked)
        if (item.isChecked) {
            // A checked item stores level 0, and an unchecked one stores 100, which
            // updateVerboseItem reads back as off.
            Logger.setVerboseLevel(activity, 0)
            Logger.debug(TAG, "Verbose on")
        } else {
            Logger.setVerboseLevel(
                activity,
                100
            )
            Logger.log(TAG, "Verbose off")
        }
    }

    private fun toggleMessageDetails(item: MenuItem) {
        val enabled: Boolean = !item.isChecked
        item.setChecked(enabled)
        if (enabled) {
            Logger.setMessageDetails(activity, true)
            Logger.debug(TAG, "Log msg details ON")
        } else {
            Logger.setMessageDetails(activity, false)
            Logger.log(TAG, "Log msg details OFF")
        }
    }

    private fun toggleLogToFile(item: MenuItem) {
        Logger.log(TAG, "Log To File")
        item.setChecked(!item.isChecked)
        if (item.isChecked) {
            val permission = ContextCompat.checkSelfPermission(
                requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            // From Android 13 (TIRAMISU) on, file logging is enabled without checking this
            // permission; on older versions it needs a grant, or a request is made and the result
            // arrives in onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || permission == PackageManager.PERMISSION_GRANTED) {
                enableFileLogging()
            } else {
                requestPermissions(
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    STORAGE_PREMISSION_CODE
                )
            }
        } else {
            // Turning file logging off needs no permission and only clears the preference.
            val preferences = PreferenceHelper.getPreferences(activity)
            preferences.edit().putBoolean("log_file", false).apply()
            Logger.log(TAG, "Log to File: OFF")
        }
    }

    private fun handleStoragePermission(permissionRes: IntArray) {
        // An empty result array, as from a cancelled request, is treated as a denial, and the
        // preference stays false.
        if (permissionRes.isNotEmpty() && permissionRes[0] == PackageManager.PERMISSION_GRANTED) {
            enableFileLogging()
        } else {
            ToastHelper.showToast(activity, getString(StringIds.disabled), Toast.LENGTH_SHORT)
        }
    }

    private fun enableFileLogging() {
        val preferences = PreferenceHelper.getPreferences(activity)
        preferences.edit().putBoolean("log_file", true).apply()
        Logger.log(TAG, "Log to File: ON")
    }

    private fun showMaxFileSizeDialog() {
        Logger.log(TAG, "Log To File")
        val preferences = PreferenceHelper.getPreferences(activity)
        // Shows the stored limit in MB, or 10 when none is saved, as the dialog's starting text.
        val sValue = StringBuilder().append(preferences.getInt("log_file_max_size", 10)).toString()
        val s = getString(StringIds.max_file_size_mb)
        showTextDialog(s, sValue, dialogListener)
    }

    /**
     * Toggle lock
     */
    private fun toggleLock(item: MenuItem) {
        // Picks the branch by the item's current title; locking only changes the flag and menu,
        // while unlocking also reloads so a fresh listener-backed load runs.
        if (item.getTitle() == getString(StringIds.menu_lock)) {
            locked = true
            item.setIcon(DrawableIds.ic_menu_lock)
            item.setTitle(StringIds.menu_unlock)
            Logger.updateListener(logListener)
        } else {
            locked = false
            item.setIcon(DrawableIds.ic_menu_unlock)
            item.setTitle(StringIds.menu_lock)
            Logger.updateListener(logListener)
            // The new task replaces the reference in loadTask, so onDestroy cancels only this
            // latest load.
            loadTask = LoadLogTask().execute()
        }
    }

    private fun clearLog() {
        Logger.clearLogs()
        // Clears the on-screen rows as well as Logger's store, but logLines keeps the old snapshot
        // until the next load.
        logAdapter!!.clear()
    }

    private fun deleteLogFile() {
        Logger.log(TAG, "Deleting Log File")
        // Success is only written to Android's log; a false result leaves no trace.
        val del = Logger.deleteLogFile()
        if (del) {
            Log.i(TAG, "Delete Successful")
        }
    }

    /**
     * Launch email client to send log file
     */
    private fun sendEmail() {
        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(
            Intent.EXTRA_EMAIL,
            arrayOf(AppConfig.supportEmail)
        )
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(StringIds.log_email_subject))
        intent.putExtra(Intent.EXTRA_TEXT, buildEmailBody())
        intent.type = "text/plain"
        // Make sure the file exists
        val path = Logger.logFilePath()
        // The attachment is added only if the path is non-empty and the file exists; otherwise the
        // email is sent with only the text body.
        if (TextUtils.isEmpty(path)) {
            Log.i(TAG, "log file name not available")
        } else {
            val file = File(path)
            if (file.exists()) {
                // The authority must match a FileProvider declared as packageName +
                // ".fileprovider", or getUriForFile throws.
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                    requireActivity(), requireActivity().packageName + ".fileprovider", file))
                // Lets the receiving email app read the content URI without any storage
                // permission.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } else {
                Logger.log(TAG, "Warning log file does not exist")
            }
        }
        startActivity(Intent.createChooser(intent, "Send Email"))
    }

    private fun buildEmailBody(): String {
        val builder = StringBuilder()
        // The device id is written first, through the device_uuid format string.
        val uid = DeviceIdentity.getUniqueId(requireActivity().applicationContext)
        builder.append(String.format(getString(StringIds.device_uuid), uid))
        var version = ""
        try {
            val pInfo = requireActivity().packageManager
                .getPackageInfo(requireActivity().packageName, 0)
            val versionName = pInfo.versionName
            // trimIndent drops the blank first and last lines and the shared indent, so the
            // version line is left with blank lines above it.
            version = (
                "\n                \n                \n                " +
                    String.format(getString(StringIds.version), getString(StringIds.app_name), versionName) +
                    "\n                "
                ).trimIndent()
        } catch (e: Exception) {
            // message!! throws if the caught exception carries no message.
            Log.v(TAG, e.message!!)
            version = ""
        }
        val deviceInfo = (
            "\n" +
                    "\n" +
                    "\n" +
                    "Device: " + Build.DEVICE + ", Model: " + Build.MODEL + ", SDK: " + Build.VERSION.SDK_INT +
                    "\n" +
                    "\n" +
                    "\n"
        ).trimIndent()
        builder.append(version)
        builder.append(deviceInfo)
        builder.append(getString(StringIds.log) + ":\n\n")
        if (logLines != null) {
            // Caps the body at the first 75 snapshot lines: 200 lines give 75, and 30 give all 30.
            val size = if (logLines!!.size < 75) logLines!!.size else 75
            for (i in 0 until size) {
                builder.append(logLines!![i]).append("\n")
            }
        }
        return builder.toString()
    }

    private fun finishActivity() {
        requireActivity().finish()
    }

    private fun showTextDialog(
        title: String,
        text: String,
        callback: TextDialog.TextDialogCallback?
    ) {
        // Any dialog already showing is closed first, so only one is held in the dialog field.
        dismissDialog()
        val ft = requireActivity().supportFragmentManager.beginTransaction()

        // Create and show the dialog.
        dialog = TextDialog.newInstance(callback)
        val args = Bundle()
        args.putString("title", title)
        args.putString("text", text)
        args.putString("hint", "")
        // Type 2 is passed to TextDialog as is.
        args.putInt("type", 2)
        dialog?.arguments = args
        try {
            // show can throw, for example after state is saved; the error is only logged and the
            // dialog field still holds the instance.
            dialog?.show(ft, "max_file_size_dialog")
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    private fun dismissDialog() {
        if (dialog != null) {
            try {
                dialog!!.dismiss()
                dialog = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    inner class LogAdapter(
        context: Context?,
        objects: List<String>?
    ) : ArrayAdapter<String?>(context!!, 0, objects!!) {
        override fun getView(i: Int, view: View?, parent: ViewGroup): View {
            var v = view
            // Reuses a recycled row when one is given, and inflates a new one only when view is
            // null.
            if (v == null) {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                v = inflater.inflate(LayoutIds.row_log_text, parent, false)
            }
            val logTxt = v!!.findViewById<TextView>(ResourceIds.txt)
            val line = getItem(i)
            // Long entries, such as multi-line messages, are cut to five visible lines.
            logTxt.maxLines = 5
            logTxt.text = line
            return v
        }
    }

    /**
     * Inserts new log lines at the top of the list on the UI thread
     */
    private inner class LogListener : Logger.Listener {
        private fun appendLogLine(fragment: LogViewFragment, logLine: String) {
            // Index 0 puts the newest line at the top, ahead of the loaded snapshot.
            fragment.logAdapter!!.insert(logLine, 0)
            fragment.logAdapter!!.notifyDataSetChanged()
        }

        override fun onLine(logLine: String) {
            // Logger may call this from any thread, so adapter changes are posted to the UI
            // thread; activity!! throws if the fragment is no longer attached.
            activity!!.runOnUiThread { appendLogLine(this@LogViewFragment, logLine) }
        }
    }

    private inner class DialogListener : TextDialog.TextDialogCallback {
        override fun onCancel(d: DialogFragment?) {
            if (d != null) {
                try {
                    d.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            dialog = null
        }

        override fun onConfirm(d: DialogFragment?, text: String?) {
            // Saves only a value that parses as an Int: "25" stores 25, while "abc", an empty
            // string, or "99999999999" (too big for Int, so toIntOrNull gives null) leaves the
            // setting unchanged.
            if (!TextUtils.isEmpty(text) && TextUtils.isDigitsOnly(text) && text!!.toIntOrNull() != null) {
                val preferences = PreferenceHelper.getPreferences(activity)
                preferences.edit().putInt(
                    "log_file_max_size",
                    text!!.toInt()
                ).apply()
            }
            if (d != null) {
                try {
                    d.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            dialog = null
        }

    }

    companion object {
        // Log TAG
        private val TAG = LogViewFragment::class.java.name

        /**
         * Request code that matches the storage permission request to its result in
         * onRequestPermissionsResult.
         */
        private const val STORAGE_PREMISSION_CODE = 129
    }

    // Writes a sample log line every 4 seconds once started
    private class DebugLogHandler : Handler() {
        override fun handleMessage(msg: Message) {
            Logger.debug(
                "LogActivity",
                "this is some pretty long text that I'm logging.\r\nLet's see what happens"
            )
            // Queues the next message for 4000 ms later, so one first message keeps it repeating
            // until the handler's messages are removed.
            sendEmptyMessageDelayed(0, 4000)
        }
    }
}
