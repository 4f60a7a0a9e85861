/*
 * Hosts an EmailComposeFragment in the frame layout with an up arrow. The intent extras are
 * forwarded to the fragment, and an optional "cmd" extra is logged.
 */
package com.pelvofen.mailapplib.activity

import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import core.R
import app.account.EmailComposeFragment

class EmailComposeActivity: AppCompatActivity() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_frame)
        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)

        // Only on first creation; after recreation the fragment manager restores the fragment
        // along with its arguments.
        if (savedInstanceState == null) {
            val fragment: Fragment = EmailComposeFragment()

            val args = this.intent.extras

            if (args != null) {
                fragment.setArguments(args)

                if (args.containsKey("cmd")) {
                    // The command is only logged here. It reads -1 when the value under "cmd" is
                    // not an int.
                    val cmd = args.getInt("cmd", -1)
                    Log.i(TAG, "Email Compose opened with command: " + cmd)
                }
            }

            val fragmentManager = supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            fragmentTransaction.add(R.id.frg_container, fragment)
            fragmentTransaction.commit()
        }
    }

    companion object {
        private val TAG = EmailComposeActivity::class.java.name
    }
}
