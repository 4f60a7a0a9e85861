/*
 * Loads the URL from the launching intent into a WebView under an action bar with up navigation
 * and an optional subtitle; the home button finishes the activity.
 */
package com.pelvofen.mailapplib.activity

import app.backup.LayoutIds
import app.backup.ResourceIds
import app.main.BaseMainActivity
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.os.Bundle

class WebActivity : BaseMainActivity() {
    private fun close() {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activity_web)
        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        val mWebView: WebView = findViewById<View>(ResourceIds.wbv) as WebView
        val intent = intent
        // The subtitle is set only when the "subtitle" extra is present.
        if (intent.hasExtra("subtitle")) {
            actionBar.setSubtitle(intent.getStringExtra("subtitle"))
        }
        // The "url" extra is required; the !! throws when it is missing.
        val url = intent.getStringExtra("url")!!
        mWebView.loadUrl(url)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the home item is handled here; every other item falls through to the superclass.
        when (item.itemId) {
            android.R.id.home -> {
                close()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
