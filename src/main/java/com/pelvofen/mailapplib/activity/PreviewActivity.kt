/*
 * Shows a bundled HTML page of notification examples in a web view under the notifications preview
 * title. Tapping the up arrow closes the screen through goBack.
 */
package com.pelvofen.mailapplib.activity

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import app.main.BaseMainActivity
import app.backup.LayoutIds
import app.backup.ResourceIds
import app.backup.StringIds

class PreviewActivity : BaseMainActivity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(LayoutIds.activity_preview)
        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setTitle(StringIds.notifications_preview)

        val wbv = findViewById<View>(ResourceIds.wbv)
        val wv = wbv as WebView
        val url = "file:///android_asset/notification_examples.html"
        wv.loadUrl(url)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        // Only the up arrow is handled here; every other item falls through to the superclass.
        if (itemId == android.R.id.home) {
            goBack()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun goBack() {
        finish()
    }
}
