/*
 * Shows the release notes bundled as an HTML asset in a WebView, with the installed version name
 * added to the action-bar subtitle. The up button only finishes the activity.
 */
package com.pelvofen.mailapplib.activity

import app.backup.LayoutIds
import app.backup.StringIds
import app.backup.ViewIds
import app.main.BaseMainActivity

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.WebView

class ReleaseNotesActivity : BaseMainActivity() {
    private fun closeActivity() {
        finish()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activity_release_notes)
        val actionBar = getSupportActionBar()
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        val pm = getPackageManager()
        try {
            val packageInfo = pm.getPackageInfo(getPackageName(), 0)
            actionBar.setSubtitle(getString(StringIds.release_notes) + " : " + packageInfo.versionName)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        val webView =
            findViewById<View>(ViewIds.wbv) as WebView
        webView.loadUrl("file:///android_asset/release_notes.html")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.getItemId() == android.R.id.home) {
            closeActivity()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
