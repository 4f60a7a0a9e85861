/*
 * Hosts a BatteryDataAlertEditFragment with an up arrow. The intent extras are forwarded as the
 * fragment's arguments, and no title is set here.
 */
package com.pelvofen.mailapplib.activity

import android.os.Bundle
import androidx.fragment.app.Fragment
import core.R
import app.account.BatteryDataAlertEditFragment
import app.main.BaseMainActivity

class DataEditActivity : BaseMainActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_frame)

        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)

        // Runs only on first creation, because the fragment manager restores the fragment after
        // recreation.
        if (savedInstanceState == null) {
            val args = intent.extras
            val fragment: Fragment = BatteryDataAlertEditFragment()
            fragment.arguments = args

            supportFragmentManager.beginTransaction()
                .add(R.id.frg_container, fragment)
                .commit()
        }
    }
}
