/*
 * Shows the FAQ page at AppConfig.faqUrl in a WebView with an up arrow. The home button only
 * finishes the activity.
 */
package com.pelvofen.mailapplib.activity

import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebView
import app.backup.AppConfig
import core.R
import app.main.BaseMainActivity

class FaqActivity: BaseMainActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_release_notes)
        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.title = getString(R.string.faq)
        val webView: WebView = findViewById(R.id.wbv)
        webView.loadUrl(AppConfig.faqUrl)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home is handled by simply finishing, rather than by navigating to a parent activity.
        if (item.itemId == android.R.id.home) {
            onCancel()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun onCancel() {
        finish()
    }
}
