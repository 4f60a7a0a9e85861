/*
 * Hosts a ConfigureAccessoriesFragment in the account-edit layout and shows an up arrow. The
 * launching intent's extras are handed to the fragment as its arguments.
 */
package com.pelvofen.mailapplib.activity

import android.os.Bundle
import core.R
import app.account.ConfigureAccessoriesFragment
import app.main.BaseMainActivity

class ConfigureAccessoriesActivity: BaseMainActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_edit)
        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)

        // The fragment is added only on first creation. On recreation the fragment manager
        // restores the existing one, so adding it again would create a duplicate.
        if (savedInstanceState == null) {
            val intent = intent
            val args = intent.extras
            val fragment = ConfigureAccessoriesFragment()
            fragment.arguments = args

            val fragmentManager = supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()

            // The tag lets other code look this fragment up with findFragmentByTag.
            fragmentTransaction.add(R.id.frg_container, fragment, "configureAccessoriesFragment")
            fragmentTransaction.commit()
        }
    }

    companion object {
    }
}
