/*
 * Shows a DataAlertsFragment in the frame layout under the battery alerts title. The intent's
 * extras are passed to the fragment as its arguments.
 */
package com.pelvofen.mailapplib.activity

import android.os.Bundle
import core.R
import app.account.DataAlertsFragment
import app.main.BaseMainActivity

class DataActivity: BaseMainActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_frame)

        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setTitle(R.string.battery_alerts)

        // Only on first creation; a recreated activity gets its fragment back from the fragment
        // manager.
        if (savedInstanceState == null) {
            val args = intent.extras
            val fragment = DataAlertsFragment()
            fragment.arguments = args

            supportFragmentManager.beginTransaction()
                .add(R.id.frg_container, fragment)
                .commit()
        }
    }
}
