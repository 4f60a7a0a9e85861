/*
 * Lets the user pick an email or SMS client app from a list and opens the chosen one, optionally
 * saving the choice. onCreate reads the launch extras, shows a progress view and submits an
 * AppListLoader to a single-thread executor. The loader fills appList and then, on the UI thread,
 * installs an AppListAdapter and swaps the progress view for the list. A tap goes to
 * onItemSelected, which saves the package when the checkbox handled by onRemember is checked and
 * then opens the client through AppInfoHelper.
 */
package com.pelvofen.mailapplib.activity

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.backup.ViewFactory.AppInfoHelper
import app.backup.ViewFactory
import core.R
import app.alerts.AlertDatabase
import app.main.BaseMainActivity
import app.prefs.PreferenceHelper
import logging.Logger
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * The started flag in the companion is static, so all instances of this activity share it.
 */
class ClientActivity: BaseMainActivity() {
    private var listView: ListView? = null
    private var adapter: AppListAdapter? = null

    /**
     * Stays -1 when the extra is absent. It is used as the _id of the account row that
     * rememberPackage updates, and it is passed to openEmailClient.
     */
    private var accountId: Int = -1
    /**
     * Is 0 when the intent has no extras at all, but -1 when extras exist without
     * "notification_info_id".
     */
    private var notificationId: Int = 0

    /**
     * Chooses whether rememberPackage writes clientPackageName (false) or
     * secondaryClientPackageName (true).
     */
    private var rememberSecondary: Boolean = false
    /**
     * Updated only by onRemember and read at tap time, so the checkbox state at the moment of the
     * tap decides whether the choice is saved.
     */
    private var rememberChecked: Boolean = false

    /**
     * Null until the loader has run.
     */
    private var appList: List<ResolveInfo>? = null
    /**
     * 0 loads and opens email clients and 1 does the same for SMS clients. Any other value loads
     * SMS clients, but onItemSelected matches neither branch, so a tap does nothing.
     */
    private var type: Int = 0

    private var progressView: View? = null
    private var listLayout: View? = null

    /**
     * One background thread runs the list load, and onDestroy shuts the executor down.
     */
    private var executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Non-null while a load is pending. It is cleared on the UI thread when the load finishes, or
     * in onDestroy.
     */
    private var loadFuture: Future<*>? = null

    // Loads the installed client apps off the main thread, then shows them in the list.
    class AppListLoader(activity: ClientActivity): Runnable {
        /**
         * A weak reference keeps the queued task from holding the activity strongly. If the
         * activity has been collected, get() returns null and run does nothing.
         */
        private val ref: WeakReference<ClientActivity> = WeakReference(activity)

        override fun run() {
            val instance = ref.get()

            if (instance != null) {
                if (instance.type == 0) {
                    instance.appList = AppInfoHelper.getEmailClients(
                        instance.applicationContext
                    )
                } else {
                    instance.appList = AppInfoHelper.getSmsClients(instance.applicationContext)
                }
            }

            if (instance != null) {
                // Views may only be touched on the main thread. onCreate runs on that thread too,
                // so this block runs only after onCreate returns, by which point listView,
                // listLayout and progressView have been looked up.
                instance.runOnUiThread {
                    instance.adapter =
                        AppListAdapter(instance, instance.appList, instance.type)
                    instance.listView!!.adapter = instance.adapter
                    instance.listLayout!!.visibility = View.VISIBLE
                    instance.progressView!!.visibility = View.GONE
                    // Clearing the future marks the load as finished, so onDestroy has nothing
                    // left to cancel.
                    instance.loadFuture = null
                }
            }
        }
    }

    /**
     * Both context and list must be non-null, because the !! operators throw otherwise. mode 0
     * means the list holds email clients.
     */
    class AppListAdapter(context: Context?, list: List<ResolveInfo?>?, private val mode: Int): ArrayAdapter<ResolveInfo?>(context!!, R.layout.row_icon_text, list!!) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView: View? = convertView

            // Reuses a recycled row when one is offered and inflates a new one only otherwise.
            if (convertView == null) {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                convertView = inflater.inflate(R.layout.row_icon_text, null)
            }

            val info = this.getItem(position)
            val pm = context.packageManager

            var appIcon: Drawable? = null

            if (info != null) {
                try {
                    // Loading the icon can throw. Any failure is printed, and the row falls back
                    // to the generic drawable below.
                    appIcon = info.activityInfo.loadIcon(pm)
                    Log.e(ClientActivity.TAG, info.activityInfo.packageName)
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }

            if (appIcon == null) {
                appIcon = ContextCompat.getDrawable(context, R.drawable.ic_android)
            }

            val icon = convertView!!.findViewById<ImageView>(R.id.img_icon)
            icon.setImageDrawable(appIcon)

            val txt = convertView.findViewById<TextView>(R.id.txt)
            // Starts as an empty string, so a null item shows an empty label. A null from
            // getAppLabel triggers the fallback below.
            var appName: String? = ""
            if (info != null) {
                appName = ViewFactory.getAppLabel(context, info.activityInfo.packageName)
            }

            // Fallback when no label was found. Example: in email mode, a package named "None"
            // shows the generic chooser string, while "com.x" shows "com.x". An empty package name
            // leaves the text null.
            if (appName == null) {
                if (info != null) {
                    val packageName = info.activityInfo.packageName
                    if (!TextUtils.isEmpty(packageName)) {
                        if (mode == 0 && packageName == "None") {
                            appName = context.getString(R.string.generic_android_email_chooser)
                        } else {
                            appName = info.activityInfo.packageName
                        }
                    }
                }
            }

            txt.text = appName

            return convertView
        }
    }

    private fun onItemSelected(position: Int) {
        val item = adapter!!.getItem(position) as ResolveInfo?
        var packageName = ""

        if (item != null) {
            packageName = item.activityInfo.packageName
        }

        // An empty or "None" package is replaced with "generic" before it is saved or opened.
        if (TextUtils.isEmpty(packageName) || packageName == "None") {
            Logger.warn(TAG, "Email app package name is null")
            packageName = "generic"
        }

        when (type){
            0 -> {
                if (rememberChecked) {
                    rememberPackage(packageName)
                }

                AppInfoHelper.openEmailClient(this, accountId, packageName, notificationId)
            }

            1 -> {
                if (rememberChecked) {
                    rememberSmsPackage(packageName)
                }

                AppInfoHelper.openSmsClient(this, packageName)
            }
        }
    }

    /**
     * Updates the account row whose _id equals accountId. update returns the number of rows
     * changed, so 0 (for example when no row has that id) is logged as a failure.
     */
    private fun rememberPackage(packageName: String) {
        val values = ContentValues()

        if (!rememberSecondary) {
            values.put("clientPackageName", packageName)
        } else {
            values.put("secondaryClientPackageName", packageName)
        }

        val num = this.contentResolver.update(
            AlertDatabase.getAccountTableUri(),
            values,
            "_id=?",
            arrayOf(accountId.toString())
        )

        if (num <= 0) {
            Logger.error(TAG, "remember decision failed")
        }
    }

    private fun rememberSmsPackage(packageName: String) {
        // apply() writes the preference asynchronously.
        PreferenceHelper.getPreferences(applicationContext)
            .edit()
            .putString("sms_package_name", packageName)
            .apply()
    }

    /**
     * The slide animation is applied to every exit path: finish, back press and each
     * startActivity(Intent) call made on this activity.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(
            android.R.anim.slide_in_left,
            android.R.anim.slide_out_right
        )
    }

    override fun startActivity(intent: Intent) {
        super.startActivity(intent)
        overridePendingTransition(
            android.R.anim.slide_in_left,
            android.R.anim.slide_out_right
        )
    }

    override fun onBackPressed() {
        super.onBackPressed()

        overridePendingTransition(
            android.R.anim.slide_in_left,
            android.R.anim.slide_out_right
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(R.string.choose_app)

        // With no extras, every field keeps its declared default (type 0, accountId -1,
        // notificationId 0).
        intent?.extras?.let {
            accountId = it.getInt("account_id", -1)
            notificationId = it.getInt("notification_info_id", -1)
            rememberSecondary = it.getBoolean("remember_secondary", false)
            type = it.getInt("type", 0)
        }

        setContentView(R.layout.activity_client)

        listView = findViewById(android.R.id.list)

        // Submitted before the list and progress views are looked up. This works because the
        // loader's UI step is posted to the main thread, as noted in AppListLoader.
        loadFuture = executor.submit(AppListLoader(this))

        listLayout = findViewById(R.id.lst_lyt)

        // The list stays hidden and the progress view stays shown until the loader swaps them.
        listLayout?.visibility = View.GONE

        progressView = findViewById(R.id.prb_lyt)

        progressView?.visibility = View.VISIBLE
        listView?.setSelector(android.R.color.transparent)
        listView?.onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id -> this@ClientActivity.onItemSelected(position) }
    }

    override fun onDestroy() {
        try {
            // cancel(true) interrupts the loader if it is still running. A null or
            // already-cancelled future is skipped.
            if (!(loadFuture == null || loadFuture!!.isCancelled)) {
                loadFuture!!.cancel(true)
                loadFuture = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Stops the executor from accepting new tasks.
        executor.shutdown()

        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // Only tracks whether some instance is between onStart and onStop. isActivityStarted
        // exposes this value.
        started = true
    }

    override fun onStop() {
        super.onStop()
        started = false
    }

    /**
     * Expects the given view to be a CheckBox; the cast throws for any other view.
     */
    fun onRemember(view: View) {
        val rememberCheckBox = view as CheckBox
        rememberChecked = rememberCheckBox.isChecked
    }

    companion object {
        private val TAG: String = ClientActivity::class.java.name

        private var started = false
        fun isActivityStarted(): Boolean {
            return started
        }
    }
}
