/*
 * Shows a help page bundled with the app in a WebView under the gmail_help title. The home button
 * closes the activity.
 */
package com.pelvofen.mailapplib.activity

import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebView
import core.R
import app.main.BaseMainActivity

class GMailHelpActivity: BaseMainActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_release_notes)

        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.title = getString(R.string.gmail_help)

        val webView: WebView = findViewById(R.id.wbv)

        webView.loadUrl("file:///android_asset/gmail_help_2025.html")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // Home only finishes the activity, returning to whatever screen opened it.
        if (id == android.R.id.home) {
            onCancel()

            return true
        }

        return super.onOptionsItemSelected(item)
    }

    private fun onCancel() {
        finish()
    }

}
