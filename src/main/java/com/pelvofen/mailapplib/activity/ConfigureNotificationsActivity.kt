/*
 * Shows a NotificationSettingsFragment under a "personalize" title with an up arrow. The intent's
 * extras become the fragment's arguments.
 */
package com.pelvofen.mailapplib.activity

import android.os.Bundle
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import core.R
import app.account.NotificationSettingsFragment
import app.main.BaseMainActivity

class ConfigureNotificationsActivity: BaseMainActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_edit)
        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setTitle(R.string.personalize)

        // Skipped when restoring state, because the fragment manager brings back the earlier
        // fragment and a second add would stack a duplicate.
        if (savedInstanceState == null) {
            val args = intent.extras
            val fragment = NotificationSettingsFragment()
            fragment.arguments = args

            val fragmentManager: FragmentManager = supportFragmentManager
            val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()

            // The tag lets the fragment be found later with findFragmentByTag.
            fragmentTransaction.add(
                R.id.frg_container,
                fragment,
                "configureNotificationsFragment"
            )

            fragmentTransaction.commit()
        }
    }
}
