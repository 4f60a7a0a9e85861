/*
 * Hosts a LogViewFragment in the frame layout, handing it the launching intent's extras as its
 * arguments.
 */
package com.pelvofen.mailapplib.activity

import android.os.Bundle
import app.main.BaseMainActivity
import app.backup.LayoutIds
import app.backup.ResourceIds
import app.account.LogViewFragment

class LogActivity : BaseMainActivity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(LayoutIds.activity_frame)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Only runs on a fresh start: after recreation the fragment manager restores the fragment
        // itself, so adding again would stack a second copy. The tag "logFragment" is the name
        // that lookups by tag must use.
        if (savedInstanceState == null) {
            val fragment = LogViewFragment()
            val intent = getIntent()
            fragment.setArguments(intent.getExtras())
            val fragmentManager = supportFragmentManager
            fragmentManager.beginTransaction().add(ResourceIds.frg_container, fragment, "logFragment").commit()
        }
    }

}
