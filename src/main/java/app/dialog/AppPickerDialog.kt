/*
 * Loads a list of apps on a background AsyncTask and shows it in a dialog, reporting the package
 * name of the tapped app to an AppPickerListener. The "type" argument, read in onCreate, chooses
 * between installed apps and alternative apps. onCreateView shows a progress layout and hides the
 * list. onActivityCreated starts the task, and when it finishes onPostExecute builds an
 * AppListAdapter and swaps the list in for the progress layout. onDestroy cancels a task that is
 * still running. The apps field is written on the worker thread and read afterwards on the main
 * thread.
 */
package app.dialog

import android.content.Context
import android.content.pm.ResolveInfo
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import app.backup.DrawableIds
import app.backup.LayoutIds
import app.backup.ResourceIds
import app.backup.StringIds
import app.backup.ViewFactory
import app.main.BaseDialogFragment
import logging.Logger
import java.util.ArrayList
import java.util.Objects

class AppPickerDialog : BaseDialogFragment() {
    companion object {
        private val TAG: String = AppPickerDialog::class.java.name
        fun newInstance(listener: AppPickerListener?): AppPickerDialog {
            val dialog = AppPickerDialog()
            // The listener is not saved in the arguments, so a dialog the framework recreates has
            // none and only logs taps.
            dialog.setListener(listener)
            return dialog

}
    }


    /**
     * 0 selects installed apps; any other value selects alternative apps.
     */
    private var type: Int = 0
    private var listener: AppPickerListener? = null
    /**
     * This is non-null only while loading; showApps or onDestroy clears it.
     */
    private var loadTask: AsyncTask<Void, Void, Void>? = null

    private var listLayout: View? = null

    private var progressLayout: View? = null

    private var listView: ListView? = null

    private var adapter: AppListAdapter? = null

    private var apps: List<*>? = null

    interface AppPickerListener {
        fun onAppSelected(dialog: DialogFragment?, packageName: String?)
        fun onCancel(dialog: DialogFragment?)
    }

    fun setListener(listener: AppPickerListener?) {
        this.listener = listener
    }

    public override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        loadTask = object : AsyncTask<Void, Void, Void>() {
            private fun loadApps(vararg params: Void?): Void? {
                try {
                    apps = if (type == 0) {
                        ViewFactory.appInfoHelper.getInstalledApps(
                            Objects.requireNonNull(activity)!!.applicationContext
                        )
                    } else {
                        ViewFactory.appInfoHelper.getAlternativeApps(
                            Objects.requireNonNull(activity)!!.applicationContext
                        )
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Logger.log(TAG, "Android platform defect: Package manager cannot retrieve installed apps. Too many apps? [Note: Fixed in Android 5.1]")
                    // Falling back to an empty list lets onPostExecute still replace the spinner,
                    // so the dialog shows an empty list instead of loading forever.
                    apps = ArrayList<ResolveInfo>()
                }

                return null
            }

            public override fun doInBackground(vararg params: Void?): Void? {
                return loadApps(*params)
            }

            // AsyncTask calls onPostExecute on the main thread and skips it for a cancelled task,
            // so the cancel in onDestroy keeps showApps from touching views that have been torn
            // down.
            override fun onPostExecute(result: Void?) {
                showApps(result)
            }

            private fun showApps(v: Void?) {
                // The cast is unchecked. The list!! and context!! in AppListAdapter's constructor
                // throw if either is null.
                adapter = AppListAdapter(activity, apps as List<ResolveInfo>?)
                listView!!.adapter = adapter

                listLayout!!.visibility = View.VISIBLE
                progressLayout!!.visibility = View.GONE

                loadTask = null
            }
        }
        // onActivityCreated runs after onCreateView, so listView and both layouts already exist
        // when showApps dereferences them.
        loadTask!!.execute()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.setStyle(STYLE_NORMAL, 0)

        // get arguments
        val args = this.arguments
        if (args != null) {
            // With no arguments, type keeps its default of 0.
            this.type = args.getInt("type", 0)
        }
    }

    public override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(LayoutIds.dialog_list, container, false)
        val dialog = dialog!!
        dialog.setTitle(StringIds.dialog_client_title)
        listView = v.findViewById(ResourceIds.lst)

        listLayout = v.findViewById(ResourceIds.lst_lyt)
        listLayout?.visibility = View.GONE
        progressLayout = v.findViewById(ResourceIds.prb_lyt)
        progressLayout?.visibility = View.VISIBLE

        listView?.setSelector(android.R.color.transparent)
        listView?.setOnItemClickListener { parent, view, position, id -> onItemClick(parent, view, position, id) }
        val cancelButton = v.findViewById<Button>(ResourceIds.btn_cancel)
        cancelButton.setOnClickListener{view->onCancelClicked(view)}

        return v
    }

    override fun onDestroy() {
        // stop loading apps
        try {
            if (loadTask != null) {
                if (!loadTask!!.isCancelled) {
                    // cancel(true) also interrupts the worker thread. The field is cleared only in
                    // this branch.
                    loadTask!!.cancel(true)
                    loadTask = null
                }
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }

        super.onDestroy()
    }

    private fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Without a listener the pick is only logged. Picking an app does not close the dialog;
        // that is left to the listener.
        val appInfo = adapter!!.getItem(position)

        if (appInfo != null) {
            val packageName = appInfo.activityInfo.packageName
            // onAppSelected returns Unit, which is non-null, so the elvis branch logs only when
            // listener is null.
            listener?.onAppSelected(this, packageName) ?: Log.w(TAG, "no listener")
        }
    }

    private fun onCancelClicked(view: View?) {
        // With no listener to react, dismiss() is called instead, and an exception from it is only
        // logged.
        if (listener == null) {
            Log.w(TAG, "no listener")
            try {
                dismiss()
            } catch (exception: Exception) {
                exception.printStackTrace()
            }

            return
        }

        listener!!.onCancel(this)
    }

    /**
     * Row binding uses the outer fragment's activity for the fallback icon and for the name
     * lookup.
     */
    private inner class AppListAdapter(context: Context?, list: List<ResolveInfo>?) : ArrayAdapter<ResolveInfo>(context!!, LayoutIds.row_icon_text, list!!) {

        override fun getView(i: Int, view: View?, viewGroup: ViewGroup): View {
            var cursor = view
            // A recycled row view is reused as is; a new row is inflated only when none is passed
            // in.
            if (cursor == null) {
                // create row
                val inflater = context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                Objects.requireNonNull(inflater)
                cursor = inflater.inflate(LayoutIds.row_icon_text, null)
            }

            val appInfo = getItem(i)
            val pm = cursor!!.context.packageManager
            val context = cursor.context

            // set icon
            var iconImageView = cursor.findViewById<ImageView>(ResourceIds.img_icon)
            var icon: Drawable? = null
            // loadIcon can throw for a package that cannot be read; the error is printed and icon
            // stays null.
            try {
                if (appInfo != null) {
                    icon = appInfo.activityInfo.loadIcon(pm)
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
            }

            if (icon == null) {
                try {
                    // activity!! throws once the fragment is detached; the catch below absorbs
                    // that and the row is shown without an icon.
                    icon = ContextCompat.getDrawable(
                            activity!!, DrawableIds.ic_launcher
                    )
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }

            }
            iconImageView!!.setImageDrawable(icon)

            // set app name
            val tvNameText = cursor.findViewById<TextView>(ResourceIds.txt)
            val packageName: String
            // A null item gives the name lookup an empty package name.
            packageName = if (appInfo != null) {
                appInfo.activityInfo.packageName
            } else {
                ""
            }
            var appName = ViewFactory.appInfoHelper.getAppName(
                    activity, packageName
            )
            // When the lookup finds no name, the package "None" shows the prompt_me string, and
            // any other non-empty package shows its own package name. An empty package name leaves
            // appName null.
            if (appInfo != null && appName == null && !TextUtils.isEmpty(appInfo.activityInfo.packageName)) {
                if (appInfo.activityInfo.packageName == "None") {
                    appName = context!!.getString(StringIds.prompt_me)
                } else {
                    appName = appInfo.activityInfo.packageName
                }

            }
            // A null appName shows as empty text, because TextView treats null as "".
            tvNameText!!.text = appName

            return cursor
        }

    }

}
