/*
 * Hosts an EmailViewerFragment in the frame layout and forwards the intent extras to it as
 * arguments.
 */
package com.pelvofen.mailapplib.activity

import android.os.Bundle
import androidx.fragment.app.Fragment
import core.R
import app.account.EmailViewerFragment
import app.main.BaseMainActivity

class EmailViewerActivity: BaseMainActivity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_frame)
        val actionBar = supportActionBar!!

        if (savedInstanceState == null) {
            val fragment: Fragment = EmailViewerFragment()
            val args = intent.extras

            if (args != null) {
                fragment.setArguments(args)
                // The up arrow appears only when the caller asks for it. The setting is applied
                // again when the activity is recreated.
                if (args.getBoolean("display_home_as_up_enabled", false)) {
                    actionBar.setDisplayHomeAsUpEnabled(true)
                }
            }

            val fragmentManager = supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            fragmentTransaction.add(R.id.frg_container, fragment)
            fragmentTransaction.commit()
        } else if (intent.extras?.getBoolean("display_home_as_up_enabled", false) == true) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
    }

}
