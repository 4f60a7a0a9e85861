/*
 * Shows a list of apps with a switch or toggle per row and saves the checked package names as a
 * string set under "popup_blocker_list" in shared preferences. onCreate loads the saved set into
 * an in-memory copy and may send the user to Usage Access settings. onCreateView shows a progress
 * view, and onActivityCreated starts a background task that fetches the app list. When the task
 * finishes, the list replaces the progress view. Each row tap flips the row's control and adds or
 * removes the package in both the set and the preferences, but only when the VersionChecker
 * feature check passes; otherwise a purchase dialog is shown.
 */
package app.account

import app.adapter.ConcatAdapter
import app.util.ToastHelper
import app.backup.DrawableIds
import app.backup.LayoutIds
import iap.VersionChecker
import app.backup.ResourceIds
import app.backup.StringIds
import app.backup.ViewFactory
import app.main.BaseDialogFragment
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ResolveInfo
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Bundle
import android.os.Process
import android.provider.Settings
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import logging.Logger
import app.prefs.PreferenceHelper

class PopupBlockerFragment : BaseDialogFragment() {
    /**
     * Holds the app adapter plus extra header and footer views; it is set on the list only after
     * loading finishes.
     */
    private val mergeAdapter = ConcatAdapter()
    private var prefs: SharedPreferences? = null
    /**
     * Written by the background task and read in onPostExecute; it becomes an empty list if the
     * lookup throws.
     */
    private var apps: List<ResolveInfo>? = null
    private var progressView: View? = null
    private var listLayout: View? = null
    private var listView: ListView? = null
    /**
     * Points to the running load; showApps clears it, so onDestroy only cancels a load that has
     * not finished.
     */
    private var loadTask: AsyncTask<*, *, *>? = null
    private var adapter: AppAdapter? = null
    /**
     * Package names whose row is checked; it is kept in step with the preference on every change.
     */
    private var blockedPackages: MutableSet<String>? = null
    /**
     * Read from the "type" argument: 0 lists installed apps, and any other value lists launchable
     * apps.
     */
    private var type = 0

    inner class AppAdapter(
        context: Context?,
        objects: List<ResolveInfo>?
    ) : ArrayAdapter<ResolveInfo>(
        context!!, LayoutIds.row_icon_text, objects!!
    ) {
        /**
         * Reuses a recycled row when given one and inflates row_icon_checkbox only when there is
         * none, then fills in the icon, label and checked state from blockedPackages.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var v = convertView
            if (v == null) {
                val inflater = context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                v = inflater.inflate(LayoutIds.row_icon_checkbox, null)
            }
            val o = getItem(position)
            val pm = v!!.context.packageManager
            val ctx = v.context

            var icon: Drawable? = null
            try {
                // Icon loading can throw for packages that have changed since the list was
                // fetched; the catch leaves icon null so the fallback below runs.
                icon = o?.activityInfo?.loadIcon(pm)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Fall back to the launcher icon
            if (icon == null) {
                try {
                    icon = ContextCompat.getDrawable(activity!!, DrawableIds.ic_launcher)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            (v.findViewById<View>(ResourceIds.img) as ImageView).setImageDrawable(icon)

            // Label order: the app label from ViewFactory, then the raw package name, with the
            // literal "None" mapped to the prompt_me string. A blank package name gives null, and
            // a missing item gives an empty string.
            val label = if (o != null) {
                ViewFactory.getAppLabel(
                    activity, o.activityInfo.packageName
                ) ?: if (!TextUtils.isEmpty(o.activityInfo.packageName)) {
                    if (o.activityInfo.packageName == "None") {
                        ctx.getString(StringIds.prompt_me)
                    } else {
                        o.activityInfo.packageName
                    }
                } else {
                    null
                }
            } else {
                ""
            }

            val txt = v.findViewById<View>(ResourceIds.txt) as TextView
            txt.text = label

            val chk = v.findViewById<View>(ResourceIds.chk)
            // The row layout may hold either a SwitchCompat or a ToggleButton under the same id;
            // any other view type keeps its state unchanged.
            val isSwitch = chk is SwitchCompat
            if (isSwitch) {
                if (o != null) {
                    (chk as SwitchCompat).isChecked =
                        blockedPackages?.contains(o.activityInfo.packageName) ?: false
                } else {
                    (chk as SwitchCompat).isChecked = false
                }
            } else {
                val isToggle = chk is ToggleButton
                if (isToggle) {
                    if (o != null) {
                        (chk as ToggleButton).isChecked =
                            blockedPackages?.contains(o.activityInfo.packageName) ?: false
                    } else {
                        (chk as ToggleButton).isChecked = false
                    }
                }
            }
            return v
        }
    }

    /**
     * The app list is fetched in doInBackground on a worker thread, and showApps runs in
     * onPostExecute on the main thread, where views may be touched.
     */
    private inner class LoadAppsTask : AsyncTask<Void?, Void?, Void?>() {
        override fun doInBackground(vararg voids: Void?): Void? {
            return loadApps(*voids)
        }

        override fun onPostExecute(result: Void?) {
            showApps(result)
        }

        private fun loadApps(vararg voids: Void?): Void? {
            try {
                apps = if (type == 0) {
                    // type 0 asks ViewFactory for installed apps with the flag false; other types
                    // ask for launchable apps only.
                    ViewFactory.getInstalledApps(
                        activity!!.applicationContext,
                        false
                    )
                } else {
                    ViewFactory.getLaunchableApps(
                        activity!!.applicationContext
                    )
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                Logger.warn(
                    TAG,
                    "Android platform defect: Package manager cannot retrieve installed apps. " +
                            "Too many apps? [Note: Fixed in Android 5.1]"
                )
                // An empty list lets showApps still build the screen instead of leaving the
                // progress view up.
                apps = ArrayList()
            }
            return null
        }

        private fun showApps(vararg voids: Void?) {
            // Skips the view work when the activity is already closing by the time loading ends.
            if (activity!!.isFinishing) {
                return
            }
            // The app adapter is added to mergeAdapter first, followed by the header, footer and
            // header views in that order.
            adapter = AppAdapter(activity, apps)
            mergeAdapter
                .addAdapter(adapter)
            mergeAdapter
                .addView(ViewFactory.Views.createHeader(activity!!), false)
            mergeAdapter
                .addView(
                    ViewFactory.Views.createFooter(
                        activity!!,
                        StringIds.popup_blocker_footer
                    ), false
                )
            mergeAdapter
                .addView(ViewFactory.Views.createHeader(activity!!), false)
            listView!!.adapter = mergeAdapter
            // Swaps the progress view for the list, the reverse of the visibility set in
            // onCreateView.
            listLayout!!.visibility = View.VISIBLE
            progressView!!.visibility = View.GONE
            loadTask = null
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Started here rather than in onCreate so that onCreateView has already assigned listView,
        // listLayout and progressView, which showApps dereferences with !!.
        loadTask = LoadAppsTask().execute()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, 0)

        // Params
        val args = arguments
        if (args != null) {
            // A missing "type" argument keeps the default 0, which lists installed apps.
            type = args.getInt("type", 0)
        }
        prefs = PreferenceHelper.getPreferences(activity)
        // Work on a copy: the set returned by getStringSet must not be modified
        blockedPackages = prefs?.getStringSet("popup_blocker_list", null)?.let { HashSet(it) }
        // Without a saved preference the set starts empty, so later add and remove calls can use
        // !! safely.
        if (blockedPackages == null) {
            blockedPackages = HashSet()
        }
        setHasOptionsMenu(true)

        // Usage Access
        if (needsUsageAccess()) {
            openUsageAccessSettings()
            ToastHelper.show(
                activity,
                "Need permission to determine foreground app", Toast.LENGTH_LONG
            )
        }
        val appCompatActivity = (activity as AppCompatActivity?)!!
        val actionBar = appCompatActivity.supportActionBar
        actionBar?.setTitle(StringIds.popup_blocker)
    }

    @Suppress("UNUSED_ANONYMOUS_PARAMETER")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val rootView = inflater.inflate(LayoutIds.fragment_popup_blocker, container, false)
        listView = rootView.findViewById<View>(android.R.id.list) as ListView?
        listLayout = rootView.findViewById(ResourceIds.lst_lyt)
        // The list stays hidden and the progress view stays shown until showApps swaps them.
        if (listLayout != null) {
            listLayout!!.visibility = View.GONE
        }
        progressView = rootView.findViewById(ResourceIds.prb_lyt)
        if (progressView != null) {
            progressView!!.visibility = View.VISIBLE
        }
        if (listView != null) {
            listView!!.setSelector(android.R.color.transparent)
        }
        if (listView != null) {
            listView!!
                .onItemClickListener =
                AdapterView
                    .OnItemClickListener { parent: AdapterView<*>, view: View, position: Int, id: Long ->
                        val chk =
                            view.findViewById<View>(ResourceIds.chk)
                        val chkSwitch = chk is SwitchCompat
                        var enabled = false
                        if (chkSwitch) {
                            // The new state is the opposite of what the control shows now; it is
                            // only applied to the view once the change is allowed.
                            enabled = !(chk as SwitchCompat).isChecked
                        } else {
                            val chkButton = chk is ToggleButton
                            if (chkButton) {
                                enabled = !(chk as ToggleButton).isChecked
                            }
                        }

                        val manager = VersionChecker(
                            requireActivity().applicationContext
                        )
                        // Without this check passing, neither the stored set nor the control
                        // changes; the user gets the purchase dialog for skuBlocker instead.
                        if (manager.isFeatureUnlocked(5)) {
                            // The position is looked up in the app adapter, not in mergeAdapter;
                            // an item that is null skips the save but still updates the control.
                            val item = adapter!!
                                .getItem(position) as ResolveInfo?
                            if (item != null) {
                                val packageName = item.activityInfo.packageName
                                if (enabled) {
                                    addBlockedPackage(packageName)
                                } else {
                                    removeBlockedPackage(packageName)
                                }
                            }
                            if (chkSwitch) {
                                (chk as SwitchCompat).isChecked = enabled
                            } else {
                                if (chk is ToggleButton) {
                                    (chk as ToggleButton).isChecked = enabled
                                }
                            }
                        } else {
                            manager.showPurchaseDialog(
                                requireActivity(),
                                VersionChecker.skuBlocker
                            )
                        }
                    }
        }
        return rootView
    }

    override fun onDestroy() {
        try {
            // Cancelling with interrupt stops a load still running when the fragment goes away, so
            // onPostExecute never reaches the dropped views.
            if (loadTask != null && !loadTask!!.isCancelled) {
                loadTask!!.cancel(true)
                loadTask = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The action bar's home button closes the whole host activity, not just this fragment.
        return if (item.itemId == android.R.id.home) {
            finishActivity()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    private fun finishActivity() {
        requireActivity().finish()
    }

    /**
     * Adds the package to the in-memory set and then writes the whole set to preferences; apply
     * saves in the background.
     */
    private fun addBlockedPackage(packageName: String) {
        blockedPackages!!.add(packageName)
        prefs!!.edit().putStringSet("popup_blocker_list", blockedPackages).apply()
    }

    /**
     * Checks the GET_USAGE_STATS app-op for this process's uid and package; only MODE_ALLOWED
     * counts as granted, and any other mode returns false.
     */
    private fun hasUsageAccess(context: Context?): Boolean {
        val appOpsManager =
            requireContext().getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val mode = appOpsManager.checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS,
            Process.myUid(), requireContext().packageName
        )
        return mode == AppOpsManager.MODE_ALLOWED
    }

    private fun isSupported(): Boolean {
        return true
    }

    private fun needsUsageAccess(): Boolean {
        // isSupported always returns true here, so the result depends only on the app-op check.
        return isSupported() && !hasUsageAccess(activity)
    }

    private fun openUsageAccessSettings() {
        // Checks access again before opening settings, so the Usage Access screen opens only while
        // access is missing.
        if (!hasUsageAccess(activity)) {
            val intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
            startActivity(intent)
        }
    }

    /**
     * Mirrors addBlockedPackage; removing a name that is not in the set leaves it unchanged, but
     * the set is still written back.
     */
    private fun removeBlockedPackage(packageName: String) {
        blockedPackages!!.remove(packageName)
        prefs!!.edit().putStringSet("popup_blocker_list", blockedPackages).apply()
    }

    companion object {
        /**
         * Log tag used when the app list lookup fails.
         */
        private val TAG = PopupBlockerFragment::class.java.name
    }
}
