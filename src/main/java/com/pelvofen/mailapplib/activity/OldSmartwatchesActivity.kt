/*
 * Hosts an AccessorySettingsFragment in the frame layout, handing it the intent's extras as its
 * arguments, and shows an up arrow in the action bar.
 */
package com.pelvofen.mailapplib.activity

import android.os.Bundle
import app.main.BaseMainActivity
import app.backup.LayoutIds
import app.backup.ResourceIds
import app.account.AccessorySettingsFragment

class OldSmartwatchesActivity : BaseMainActivity() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(LayoutIds.activity_frame)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // The fragment is added only when there is no saved state, because the fragment manager
        // restores it after rotation. Lookups must use the tag "AdvancedFragment".
        if (savedInstanceState == null) {
            val intent = getIntent()
            val args = intent.getExtras()
            val fragment = AccessorySettingsFragment()
            fragment.setArguments(args)

            val fragmentManager = supportFragmentManager
            fragmentManager.beginTransaction().add(ResourceIds.frg_container, fragment, "AdvancedFragment").commit()
        }
    }

    companion object {
    }
}
