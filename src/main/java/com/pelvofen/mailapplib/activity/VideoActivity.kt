/*
 * Shows the video layout with up navigation in the action bar.
 */
package com.pelvofen.mailapplib.activity

import app.backup.LayoutIds
import app.main.BaseMainActivity
import android.os.Bundle

class VideoActivity : BaseMainActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activity_video)
        // The !! throws if the theme supplies no action bar.
        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
    }


    companion object {
        private val TAG: String = VideoActivity::class.java.getName()
    }
}
