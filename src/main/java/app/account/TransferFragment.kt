/*
 * Builds a screen where the user picks which data sets to move between devices, writes them to a
 * transfer file in the background and shares it, and reads such a file back in. The choices live
 * in one bitmask, transferFlags (2 accounts, 4 alerts, 8 history, 0x10 whitelist). It is filled
 * from preferences on a fresh start or from the saved bundle after recreation, changed by row
 * clicks, and handed to ExportTask. Export and import both run as AsyncTasks that hold the
 * fragment weakly, show a non-cancellable ProgressDialog and register a progress listener with
 * BackupManager. Each task is stored in importTask, so a new import or onDestroy can cancel it.
 * Import results come back from BackupManager as an integer code that picks a dialog, and two of
 * the codes offer to run the import again.
 */
package app.account

import app.backup.AppConfig
import app.backup.BackupManager
import app.backup.LayoutIds
import app.backup.LicenseFlags
import app.backup.ResourceIds
import app.backup.StringIds
import app.backup.ViewFactory
import app.backup.ViewIds
import app.adapter.ConcatAdapter
import app.prefs.PreferenceHelper
import app.util.ToastHelper

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.fragment.app.ListFragment

import java.io.File
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * This fragment lets users choose which data (accounts, alerts, whitelist, history) to export to a
 * transfer file, and imports the data from such a file.
 */
class TransferFragment : ListFragment(){
    /**
     * Bundle passed to onCreate; setupOptionRows checks it for null to decide whether flags come
     * from preferences (fresh start) or were already restored from the bundle.
     */
    private var savedState: Bundle? = null
    /**
     * Backs the list: a section header followed by one check row per option; onActivityCreated
     * installs it as the list adapter.
     */
    private val adapter = ConcatAdapter()
    /**
     * Holds whichever task is current, export or import; startExport, both import paths and
     * setTask write it, and onDestroy and new imports cancel it.
     */
    private var importTask: AsyncTask<*, *, *>? = null
    /**
     * Bitmask of chosen data sets. Example: accounts and history checked gives 2 or 8 = 10; zero
     * means nothing is chosen and startExport refuses to run.
     */
    private var transferFlags = 0
    /**
     * Set in onCreate before setupOptionRows, which reads it; every later use dereferences it with
     * !!.
     */
    private var preferences: SharedPreferences? = null
    /**
     * {@inheritDoc}
     */
    override fun onActivityCreated(bundle: Bundle?){
        super.onActivityCreated(bundle)

        // requireActivity throws if the fragment is detached, and the cast throws unless the host
        // is an AppCompatActivity, which supportActionBar needs.
        val activity = requireActivity() as AppCompatActivity

        // Setup action bar
        val ab: ActionBar? = activity.supportActionBar
        // Throws if the host activity has no support action bar.
        ab!!.setTitle(StringIds.data_transfer)

        // The header is added with no data and isSelectable false, so it takes list position 0 and
        // ignores clicks; it is added before the adapter is set on the next line.
        this@TransferFragment.listView.addHeaderView(ViewFactory.createListHeader(
            activity),null,false
        )
        this@TransferFragment.setListAdapter(adapter);
    }

    /**
     * {@inheritDoc}
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == REQUEST_CHOOSE && intent != null) {
            val file: Uri? = intent.data
            if (file != null) {
                // Only files ending in "ent" are imported
                val path = file.path
                // Lowercasing with the default locale makes the check case-insensitive: a path
                // ending in "/data.ENT" becomes "/data.ent" and passes. An empty or null path
                // fails and falls through to the warning.
                if (!TextUtils.isEmpty(path)
                    && path!!.lowercase(Locale.getDefault())
                        .endsWith("ent")
                ) {
                    // A running task, export or import, is cancelled before the new import
                    // replaces it in importTask.
                    if (importTask != null && !importTask!!.isCancelled) importTask!!
                        .cancel(true)
                    importTask = ImportTask(this@TransferFragment, file).execute()
                    // Returns so the missing-file warning below appears only when the URI or its
                    // path was rejected.
                    return
                }
            }
            // Reached when the result intent carried no data URI or its path was empty or lacked
            // the "ent" ending; a null intent shows nothing.
            ToastHelper.showMissingFileWarning(requireActivity())
        }
    }

    /**
     * {@inheritDoc}
     */
    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        // Kept for setupOptionRows, which runs a few lines later and needs it.
        this.savedState = savedState
        if (savedState != null) {
            // Flags are restored before setupOptionRows so the checkboxes reflect them; on
            // recreation the preferences are not read again.
            restoreTransferFlags(savedState)
        }

        // Get default shared preferences
        preferences = PreferenceHelper.getDefaultSharedPreferences(activity)
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true)
        setupOptionRows()

        // Check if a file to import was passed in the arguments
        val args = arguments
        // A caller can also start an import directly by placing a file path under "import_file";
        // this path skips the extension check used for chosen files.
        if (args != null && args.containsKey("import_file")) {
            val filePath = args.getString("import_file")
            if (!TextUtils.isEmpty(filePath)) {
                if (importTask != null && !importTask!!.isCancelled) importTask!!.cancel(true)
                // The plain path is wrapped as a file URI, the form ImportTask expects.
                val path = Uri.fromFile(File(filePath!!))
                importTask = ImportTask(this@TransferFragment, path).execute()
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    override fun onCreateOptionsMenu(menu: Menu, inf: MenuInflater) {
        super.onCreateOptionsMenu(menu, inf)
        // Inflates the menu whose two checkable items onPrepareOptionsMenu syncs from preferences.
        inf.inflate(ViewIds.fragment_transfer, menu)
    }

    /**
     * {@inheritDoc}
     */
    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, savedState: Bundle?): View? {
        Log.i(TAG, "onCreateView()")
        // Inflated with a null root, so no parent applies the layout params declared on the root
        // element.
        val v: View? = inflater.inflate(LayoutIds.fragment_transfer, null)
        // The lambda's parameter v shadows the outer view; the button listeners go through
        // companion helpers that call back into this fragment.
        v!!.findViewById<View>(ResourceIds.btn_export).setOnClickListener { v -> onExportClicked(this@TransferFragment, v) }
        v!!.findViewById<View>(ResourceIds.btn_import).setOnClickListener { v -> onImportClicked(this@TransferFragment, v) }
        return v
    }

    /**
     * {@inheritDoc}
     */
     override fun onDestroy() {

        // Cancel the running task
         if (importTask != null && !importTask!!.isCancelled) {
             // cancel(true) may interrupt the worker thread, and AsyncTask then calls onCancelled
             // instead of onPostExecute for that task.
             importTask!!.cancel(true)
         }

        // Check if the export file exists and delete it
        var filesDir: File? = null
        // getExternalFilesDir returns null when shared storage is unavailable, which skips the
        // file cleanup.
        if (activity != null) {
            filesDir = activity!!.getExternalFilesDir(null)
        }
        if (filesDir != null) {
            val destFile = File(filesDir, AppConfig.exportFileName)
            // Automatic backups write this same file, so it is kept while they are on.
            if (destFile.exists() && !BackupManager.isAutoBackupEnabled(activity)) {
                // The exported file is removed here, when the fragment is destroyed.
                destFile.delete()
            }
        }
        // super.onDestroy runs last, after the cleanup that still needs the activity.
        super.onDestroy()
    }

    /**
     * {@inheritDoc}
     */
     override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.getItemId()
        // Both checkable items only flip their own checked state and store it; neither starts an
        // export or import.
        if (itemId == ResourceIds.menu_disable_encryption) {
            toggleDisableEncryption(item)
            return true
        } else if (itemId == ResourceIds.menu_auto_backup) {
            toggleAutoBackup(item)
            return true
        } else if (itemId == android.R.id.home) {
            // android.R.id.home is the action bar's up button; it finishes the host activity.
            closeActivity()
            return true
        }
        // Unhandled items fall through so the activity or other fragments can handle them.
        return super.onOptionsItemSelected(item)
    }

    /**
     * {@inheritDoc}
     */
     override fun onPrepareOptionsMenu(menu: Menu) {
        // findItem returns null if the inflated menu lacks the item, and setting isChecked would
        // then throw.
        var item = menu.findItem(ResourceIds.menu_disable_encryption)
        // Reads the same keys toggleDisableEncryption and toggleAutoBackup write, so the
        // checkmarks match the stored values each time the menu is prepared; both default to
        // false.
        item.isChecked = preferences!!.getBoolean("transfer_disable_encryption", false)
        item = menu.findItem(ResourceIds.menu_auto_backup)
        item.isChecked = preferences!!.getBoolean("transfer_auto_backup", false)
    }

    /**
     * {@inheritDoc}
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // Written under the key that restoreTransferFlags reads in onCreate.
        saveTransferFlags(outState)
        super.onSaveInstanceState(outState)
    }

    /**
     * {@inheritDoc}
     */
    override fun onListItemClick(l: ListView, v: View, position: Int, d: Long) {
        // Rows are told apart by the ids setupOptionRows assigns, not by position, so the row
        // order and the optional whitelist row don't shift the mapping.
        val id = v.getId()

        // Toggle the option of the clicked row
        if (id == ResourceIds.account_data) {
            toggleAccounts(v)
        } else if (id == ResourceIds.alert_data) {
            toggleAlerts(v)
        } else if (id == ResourceIds.whitelist_data) {
            toggleWhitelist(v)
        } else if (id == ResourceIds.history_data) {
            toggleHistory(v)
        }
        // The view id, not the adapter's item id d, is passed on as the id argument.
        super.onListItemClick(l, v, position, id.toLong())
    }

    /**
     * Initiates the export process in a background thread.
     */
    private fun startExport() {
        // Nonzero means at least one bit is set. Example: only alerts checked gives 4 and the
        // export runs with mode 4; nothing checked gives 0 and only a toast appears.
        if (transferFlags != 0) {
            // The export task is stored in the same field as imports, so onDestroy and a later
            // import can cancel it.
            importTask = ExportTask(this, transferFlags).execute()
        } else {
            ToastHelper.showToast(activity, getString(StringIds.choose_transfer_options), Toast.LENGTH_SHORT)
        }
    }

    /**
     * Opens a {@link android.content.Intent} chooser so that the user can pick an exported file to import.
     */
    private fun chooseImportFile() {
        try {
            // Any MIME type is offered; the "ent" ending is checked afterwards in
            // onActivityResult.
            val t = Intent(Intent.ACTION_GET_CONTENT)
            t.type = "*/*"
            // The pick returns to onActivityResult under REQUEST_CHOOSE. The chooser title appends
            // ".ent" to the configured export file name.
            startActivityForResult(
                Intent.createChooser(
                    t,
                    "Import: " + AppConfig.exportFileName + ".ent"
                ), REQUEST_CHOOSE
            )
        } catch (ex: ActivityNotFoundException) {
            // Do nothing except not crash
        }
    }

    /**
     * Shows the export options to the user to choose from.
     */
    private fun setupOptionRows() {
        // Export options header
        adapter.addHeader(ViewFactory.createSectionHeader(activity!!,
            getString(StringIds.data_transfer_options)))

        // Accounts option
        var row: View = ViewFactory.createCheckRow(activity!!, StringIds.account_data)
        // This id is how onListItemClick tells rows apart; each toggle method then finds the
        // checkbox inside the row.
        row.id = ResourceIds.account_data
        adapter.addRow(row, true)
        var ckbox = row.findViewById<CompoundButton>(ResourceIds.chk)
        // On a fresh start the stored preference seeds the bit; after recreation the bit already
        // came from the bundle and the preference is ignored.
        if (savedState == null) {
            if (preferences!!.getBoolean(
                    "user_pref_transfer_accounts", false
                )
            ) {
                transferFlags = transferFlags or 2
            }
        }
        // The checkbox mirrors the bit rather than the preference, so both cases above show the
        // state held in transferFlags.
        ckbox.isChecked = transferFlags and 2 == 2

        // Alerts option
        row = ViewFactory.createCheckRow(activity!!, StringIds.alert_data)
        row.id = ResourceIds.alert_data
        adapter.addRow(row, true)
        ckbox = row.findViewById(ResourceIds.chk)
        if (savedState == null) {
            if (preferences!!.getBoolean(
                    "user_pref_transfer_alerts", false
                )
            ) {
                transferFlags = transferFlags or 4
            }
        }
        ckbox.isChecked = transferFlags and 4 == 4

        // Whitelist option
        if (LicenseFlags.whitelistEnabled) {
            row = ViewFactory.createCheckRow(activity!!, StringIds.whitelist_data)
            row.id = ResourceIds.whitelist_data
            adapter.addRow(row, true)
            ckbox = row.findViewById(ResourceIds.chk)
            if (savedState == null) {
                if (preferences!!.getBoolean(
                        "user_pref_transfer_whitelist", false
                    )
                ) {
                    transferFlags = transferFlags or 0x10
                }
            }
            ckbox.isChecked = transferFlags and 0x10 == 0x10
        }

        // History option
        row = ViewFactory.createCheckRow(activity!!, StringIds.history_data)
        row.id = ResourceIds.history_data
        adapter.addRow(row, true)
        ckbox = row.findViewById(ResourceIds.chk)
        if (savedState == null) {
            if (preferences!!.getBoolean("user_pref_transfer_history", false)) {
                transferFlags = transferFlags or 8
            }
        }
        ckbox.isChecked = transferFlags and 8 == 8
    }

    // Sets export options
    private fun toggleAccounts(row: View) {
        // Looks up the checkbox inside the clicked row; the row, not the checkbox, receives the
        // click, so the state is flipped by hand.
        val checked = row.findViewById<CompoundButton>(ResourceIds.chk)
        val newState = !checked.isChecked
        checked.isChecked = newState
        // Setting uses or, clearing uses and with the inverted bit. Example: flags 6 (accounts and
        // alerts) with accounts turned off gives 6 and 2.inv() = 4.
        if (newState) transferFlags =
            transferFlags or 2 else transferFlags =
            transferFlags and 2.inv()
        // apply() writes asynchronously; the stored value seeds this bit the next time the screen
        // starts fresh.
        preferences!!.edit().putBoolean(
            "user_pref_transfer_accounts", newState
        )
            .apply()
    }

    /**
     * Same pattern as toggleAccounts for bit 4 and its own preference key.
     */
    private fun toggleAlerts(row: View) {
        val checked = row.findViewById<CompoundButton>(ResourceIds.chk)
        val newState = !checked.isChecked
        checked.isChecked = newState
        if (newState) transferFlags = transferFlags or 4 else transferFlags =
            transferFlags and 4.inv()
        preferences!!.edit().putBoolean(
            "user_pref_transfer_alerts", newState
        )
            .apply()
    }

    /**
     * Same pattern for bit 0x10; reachable only when the whitelist row was added.
     */
    private fun toggleWhitelist(row: View) {
        val checked = row.findViewById<CompoundButton>(ResourceIds.chk)
        val newState = !checked.isChecked
        checked.isChecked = newState
        if (newState) transferFlags =
            transferFlags or 0x10 else transferFlags =
            transferFlags and 0x10.inv()
        preferences!!.edit().putBoolean(
            "user_pref_transfer_whitelist", newState
        )
            .apply()
    }

    /**
     * Same pattern for bit 8 and the history key.
     */
    private fun toggleHistory(row: View) {
        val checked = row.findViewById<CompoundButton>(ResourceIds.chk)
        val newState = !checked.isChecked
        checked.isChecked = newState
        if (newState) transferFlags = transferFlags or 8 else transferFlags =
            transferFlags and 8.inv()
        preferences!!.edit().putBoolean(
            "user_pref_transfer_history", newState
        )
            .apply()
    }

    // Sets whether to disable encryption
    private fun toggleDisableEncryption(item: MenuItem) {
        // Only the stored preference changes; ExportTask reads this key in onPreExecute to pick
        // the dialog message.
        val newState = !item.isChecked
        item.isChecked = newState
        preferences!!.edit().putBoolean("transfer_disable_encryption", newState).apply()
    }

    // Closes the activity
    private fun closeActivity() {
        // activity is null once the fragment is detached, and then nothing happens.
        if (activity != null) {
            activity!!.finish()
        }
    }

    // Saves whether to do automatic backups
    private fun toggleAutoBackup(item: MenuItem) {
        val newState = !item.isChecked
        item.isChecked = newState
        // Stored under the key onPrepareOptionsMenu reads back.
        preferences!!.edit().putBoolean("transfer_auto_backup", newState).apply()
    }

    // Saves the export options
    private fun saveTransferFlags(outState: Bundle) {
        outState.putInt("mTransferWhat", transferFlags)
    }

    // Restores the state of the export options
    private fun restoreTransferFlags(state: Bundle?) {
        // Default 0 leaves nothing selected if the key is absent; the !! requires a non-null
        // bundle, which onCreate checks before calling.
        transferFlags = state!!.getInt("mTransferWhat", 0)
    }

    /**
     * This AsyncTask performs the export in a background thread while a ProgressDialog is shown.
     */
    private class ExportTask(
        fragment: TransferFragment,
        private val mode: Int
    ) : AsyncTask<Void?, Void?, File?>() {
        /**
         * Held weakly so the running task doesn't keep the fragment reachable; each use
         * dereferences get() with !!, which throws once it has been cleared.
         */
        private val fragmentRef: WeakReference<TransferFragment?>?
        private var progressDialog: ProgressDialog? = null
        /**
         * Read on the UI thread in onPreExecute.
         */
        private val preferences: SharedPreferences

        init {
            fragmentRef = WeakReference(fragment)
            // The application context is stored, so this field holds no reference to the activity.
            preferences = PreferenceHelper.getDefaultSharedPreferences(fragment.requireActivity().applicationContext)
        }

        /**
         * Runs on a background thread.
         *
         * @param unused Void parameter not used.
         * @return the exported file.
         */
        override fun doInBackground(vararg unused: Void?): File? {
           // Registered before the export so progress reaches this task's dialog. onPostExecute
           // clears it first.
           BackupManager.setProgressListener(ExportProgressListener())
            // Runs on the worker thread.
            val fragment = fragmentRef!!.get()
            val context = fragment!!.activity

            try {
                // Delays the export by 2.5 seconds while the dialog stays up; an interruption from
                // cancel(true) is caught and printed, and the export call below still runs.
                Thread.sleep(2500)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // mode is the transferFlags value captured when the task was created, so checkbox
            // changes during the export don't affect it. A null or missing file is handled in
            // onPostExecute.
            return BackupManager.exportBackup(context!!, mode)
        }

        /**
         * Runs on the UI thread before doInBackground, so the dialog exists before any progress
         * callback tries to update it.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            val fragment = fragmentRef!!.get()
            val activity = fragment!!.activity
            progressDialog = ProgressDialog(activity)
            progressDialog!!.setTitle(StringIds.transfer_data_title)
            // Picks between two messages by the encryption preference; the default false shows the
            // normal message.
            if (!preferences.getBoolean("transfer_disable_encryption", false)) {
                progressDialog!!.setMessage(activity!!.getString(StringIds.transfer_data_message))
            } else {
                progressDialog!!.setMessage(activity!!.getString(StringIds.transfer_data_plain_message))
            }
            // Make it so the progress dialog can't be cancelled by the user
            progressDialog!!.setCancelable(false)
            progressDialog!!.show()
        }

        /**
         * Runs on the UI thread.
         *
         * @param result the exported file.
         */
        override fun onPostExecute(result: File?) {
            super.onPostExecute(result)
            BackupManager.setProgressListener(null)
            val fragment = fragmentRef!!.get()
            val activity = fragment!!.activity
            // If the activity is gone or finishing, this dismisses the dialog, then returns
            // without clearing the task field.
            if (activity == null || activity.isFinishing) {
                progressDialog?.dismiss()
                return
            }
            progressDialog!!.dismiss()
            if (result != null && result.exists()) {
                // Share the exported file
                val sendIntent = Intent(Intent.ACTION_SEND)
                sendIntent.type = "text/plain"
                // FileProvider turns the file into a content URI under the authority packageName +
                // ".fileprovider", which must match a provider declared by the app.
                sendIntent.putExtra(
                    Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(
                        activity,
                        activity.packageName + ".fileprovider", result
                    )
                )
                sendIntent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    activity.getString(StringIds.app_transfer_file)
                )
                sendIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    activity.getString(StringIds.app_transfer_file)
                )
                // Lets the app picked in the chooser read the content URI.
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                activity.startActivity(
                    Intent.createChooser(
                        sendIntent,
                        activity.getString(StringIds.send_transfer_file)
                    )
                )
                // Clears importTask so onDestroy and the next import find no running task.
                setTask(fragmentRef.get(), null)
                return
            }
            // Reached when exportBackup returned null or a file that doesn't exist.
            Log.w(TAG, "Transfer file does not exist")
            ToastHelper.showToast(activity, activity.getString(StringIds.export_failed), Toast.LENGTH_SHORT)
            setTask(fragmentRef.get(), null)
        }

        /**
         * An inner class, so it can reach this task's progressDialog and fragmentRef.
         */
        inner class ExportProgressListener:BackupManager.ProgressListener{
            private fun updateMessage(task: ExportTask, position: Int) {
                val progressDialog: ProgressDialog? = task.progressDialog
                // The !! throws if the dialog was never created.
                progressDialog!!.setMessage("Exporting email number: $position")
            }

            /**
             * runOnUiThread runs the update at once on the main thread or posts it there
             * otherwise, so BackupManager may call this from the export thread. requireActivity
             * throws if the fragment has been detached.
             */
            override fun onProgress(position: Int) {
                var fragment = this@ExportTask.fragmentRef!!.get()
                val activity = fragment!!.requireActivity()
                val task = this@ExportTask
                activity.runOnUiThread(Runnable { this.updateMessage(task, position) })
            }

        }
    }

    /**
     * This AsyncTask performs the import in a background thread while a ProgressDialog is shown.
     */
    private class ImportTask : AsyncTask<Void?, Void?, Void?> {
        private val fragmentRef: WeakReference<TransferFragment?>?
        private var progressDialog: ProgressDialog? = null
        /**
         * Set by the public constructor; doInBackground and the Proceed button both read it with
         * !!.
         */
        private var fileUri: Uri? = null
        private var filePath: String? = null
        /**
         * Written on the worker thread and read in onPostExecute; AsyncTask makes doInBackground's
         * writes visible there. It starts at 0, the code onPostExecute shows as success.
         */
        private var resultCode = 0

        private constructor(fragment: TransferFragment?, path: String?) {
            fragmentRef = WeakReference(fragment)
            filePath = path
        }

        /**
         * The constructor every caller in this fragment uses.
         */
        constructor(fragment: TransferFragment, file: Uri) {
            fragmentRef = WeakReference(fragment)
            fileUri = file
        }

        /**
         * Runs on a background thread.
         *
         * @param unused Void parameter not used.
         * @return Void.
         */
        override fun doInBackground(vararg unused: Void?): Void? {
            val fragment = fragmentRef!!.get()
            val context = fragment!!.activity
            // A detached fragment ends the task without contacting BackupManager, leaving
            // resultCode at its initial value.
            if (context == null) {
                Log.w(TAG, "context null")
                return null
            }
            // Registered once there is an import to report on, and cleared when it ends.
            BackupManager.setProgressListener(ImportProgressListener())

            try {
                Thread.sleep(1000)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // The returned code selects the dialog in onPostExecute.
            resultCode = BackupManager.importBackup(context.applicationContext, fileUri!!)
            BackupManager.setProgressListener(null)
            return null
        }

        override fun onPreExecute() {
            val fragment = fragmentRef!!.get()
            // With no activity this returns before creating a dialog.
            val activity = fragment!!.activity ?: return
            // Dismisses a dialog left over from an earlier run of this same object; an error while
            // dismissing is only printed.
            if (progressDialog != null) {
                try {
                    progressDialog!!.dismiss()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
            super.onPreExecute()
            progressDialog = ProgressDialog(activity)
            progressDialog!!.setTitle(StringIds.import_data_title)
            progressDialog!!.setMessage(activity.getString(StringIds.import_data_message))

            // Make it so the progress dialog can't be cancelled by the user
            progressDialog!!.setCancelable(false)
            progressDialog!!.show()
        }

        /**
         * Runs on the UI thread.
         *
         * @param result Void parameter not used
         */
        override fun onPostExecute(result: Void?) {
            val fragment = fragmentRef!!.get()
            val activity = fragment!!.activity
            if (activity == null || activity.isFinishing) {
                progressDialog?.dismiss()
                return
            }
            super.onPostExecute(result)
            progressDialog!!.dismiss()
            // Codes from importBackup: 0 success, 3 success title with a load-failure message, 2
            // and 4 ask before overwriting, anything else shows the generic failure. Example: code
            // 2 calls showOverwriteWarning(true, ...), which shows the "old" warning.
            when (resultCode) {
                0 -> showResultMessage(
                    activity,
                    activity.getString(StringIds.import_success_title),
                    activity.getString(StringIds.import_success_message)
                )
                3 -> showResultMessage(
                    activity,
                    activity.getString(StringIds.import_success_title),
                    activity.getString(StringIds.import_fail_load)
                )
                2 ->                     // Warn about an older export file and ask whether to proceed
                    showOverwriteWarning(true, filePath)
                4 ->                     // Warn about a newer export file and ask whether to proceed
                    showOverwriteWarning(false, filePath)
                else -> showResultMessage(
                    activity,
                    activity.getString(StringIds.import_fail_title),
                    activity.getString(StringIds.import_fail_message)
                )
            }
            // Clears the field even when an overwrite dialog is still open; Proceed there stores
            // its new task through setTask.
            setTask(fragmentRef.get(), null)


        }

        /**
         * Same shape as ExportProgressListener, with the import message and this task's dialog.
         */
        inner class ImportProgressListener:BackupManager.ProgressListener{
            override fun onProgress(position: Int) {
                var fragment = this@ImportTask.fragmentRef!!.get()
                val activity = fragment!!.requireActivity()
                val task = this@ImportTask
                activity.runOnUiThread(Runnable { this.updateMessage(task, position) })
            }
            private fun updateMessage(task: ImportTask, position: Int) {
                val progressDialog: ProgressDialog? = task.progressDialog
                progressDialog!!.setMessage("Importing email number: $position")
            }
        }

        // Shows a dialog with the result of the import operation
        private fun showResultMessage(activity: Activity, title: String, message: String) {
            // create() rather than show() on the builder so the button can be added before
            // showing.
            val alertDialog = AlertDialog.Builder(activity).create()
            alertDialog.setTitle(title)
            alertDialog.setMessage(message)
            // The positive button, labelled with the platform "yes" string, only closes the
            // dialog.
            alertDialog.setButton(
                DialogInterface.BUTTON_POSITIVE, activity.getString(android.R.string.yes),
                { dialog: DialogInterface, `in`: Int -> dialog.dismiss() })
            alertDialog.show()
        }

        // Ask the user whether to proceed with the import
        private fun showOverwriteWarning(backupExists: Boolean, path: String?) {
            val fragment = fragmentRef!!.get()
            val activity = fragment!!.activity
            // The activity is checked here before building a dialog on it.
            if (activity != null && !activity.isFinishing) {
                val alertDialog = AlertDialog.Builder(activity).create()
                alertDialog.setTitle(StringIds.warning)
                // true selects the "old" warning, false the "new" one.
                alertDialog.setMessage(if (backupExists)activity.getString(StringIds.warning_export_file_old)else activity.getString(StringIds.warning_export_file_new))
                alertDialog.setButton(
                    DialogInterface.BUTTON_POSITIVE, activity.getString(StringIds.proceed),
                    { dialog: DialogInterface, `in`: Int ->
                        // Proceed starts a fresh ImportTask with the same file URI and stores it
                        // as the fragment's running task.
                        setTask(fragmentRef!!.get(), ImportTask(fragmentRef.get()!!, fileUri!!).execute())
                        dialog.dismiss()
                    })
                // Close dismisses without importing.
                alertDialog.setButton(
                    DialogInterface.BUTTON_NEGATIVE, activity.getString(StringIds.close),
                    { dialog: DialogInterface, `in`: Int -> dialog.dismiss() })
                alertDialog.show()
            }
        }
    }

    companion object {
        /**
         * Class name used as the log tag.
         */
        private val TAG = TransferFragment::class.java.name

        // Request code for selecting a file
        private const val REQUEST_CHOOSE = 21

        // Sets the fragment's running task
        private fun setTask(fragment: TransferFragment?, task: AsyncTask<*, *, *>?) {
            // Throws if the weak reference was cleared, since callers pass fragmentRef.get()
            // directly.
            fragment!!.importTask = task
        }

        // Runs when the user clicks Export button
        private fun onExportClicked(fragment: TransferFragment?, v: View?) {
            // Reached from the Export button's listener set in onCreateView.
            fragment!!.startExport()
        }

        // Runs when the user clicks Import button
        private fun onImportClicked(fragment: TransferFragment?, v: View?) {
            // Reached from the Import button's listener; the result arrives in onActivityResult.
            fragment!!.chooseImportFile()
        }
    }
}
