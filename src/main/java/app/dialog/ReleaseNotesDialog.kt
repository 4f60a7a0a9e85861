/*
 * Shows the app's bundled release notes page in a WebView inside a dialog titled with the
 * installed version. onCreateView inflates and keeps rootView and wires the OK button to dismiss.
 * onActivityCreated then finds the WebView in that root, starts loading the asset and reveals the
 * content once the page finishes. onDestroy releases the WebView.
 */
package app.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import androidx.fragment.app.DialogFragment
import app.backup.LayoutIds
import app.backup.ResourceIds
import app.backup.StringIds
import app.main.BaseDialogFragment

class ReleaseNotesDialog : BaseDialogFragment() {
    private var rootView: View? = null
    private var webView: WebView? = null

    private fun onOkClicked(dialog: ReleaseNotesDialog, view: View) {
        try {
            dialog.dismiss()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Runs after onCreateView, so rootView is already set. The WebViewClient is installed right
     * after loadUrl; its onPageFinished shows the OK button and the WebView and hides the progress
     * bar.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        webView = rootView!!.findViewById(ResourceIds.wbv)
        webView?.loadUrl("file:///android_asset/release_notes.html")
        webView?.setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                rootView!!.findViewById<View>(ResourceIds.btn_ok).setVisibility(View.VISIBLE)
                rootView!!.findViewById<View>(ResourceIds.wbv).setVisibility(View.VISIBLE)
                rootView!!.findViewById<View>(ResourceIds.prb).setVisibility(View.GONE)
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, 0)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(LayoutIds.dialog_upgrade, container, false)
        dialog!!.setTitle(StringIds.release_notes)
        val packageManager: PackageManager = requireActivity().getPackageManager()
        try {
            val packageInfo: PackageInfo =
                packageManager.getPackageInfo(requireActivity().getPackageName(), 0)
            // Replaces the plain title set just above. For example, versionName 2.1 yields the
            // release notes text, a space, then 2.1. If the package lookup throws, the plain title
            // stays.
            dialog!!.setTitle(getString(StringIds.release_notes) + " " + packageInfo.versionName)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        val button: Button? = rootView?.findViewById(ResourceIds.btn_ok)
        button?.setOnClickListener(View.OnClickListener { view -> onOkClicked(this, view) })
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // If onActivityCreated never ran, webView is null and !! throws. The catch absorbs
            // that as well as any failure inside destroy.
            webView!!.destroy()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    companion object {
        fun newInstance(): ReleaseNotesDialog {
            return ReleaseNotesDialog()
        }

        private val TAG = ReleaseNotesDialog::class.java.name
    }
}
