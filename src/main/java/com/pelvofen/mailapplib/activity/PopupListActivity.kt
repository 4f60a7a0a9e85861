/*
 * Hosts a PopupListFragment in the frame layout with the intent's extras as its arguments and the
 * up arrow turned on.
 */
package com.pelvofen.mailapplib.activity

import android.os.Bundle
import app.main.BaseMainActivity
import app.backup.LayoutIds
import app.backup.ResourceIds
import app.account.PopupListFragment

class PopupListActivity : BaseMainActivity() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activity_frame)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val intent = getIntent()
        // On recreation the fragment manager restores the existing fragment, so a new one is built
        // only on a fresh start. It is added untagged.
        if (savedInstanceState == null) {
            val args = intent.getExtras()
            val fragment = PopupListFragment()
            fragment.setArguments(args)
            val fragmentManager = supportFragmentManager
            fragmentManager.beginTransaction().add(ResourceIds.frg_container, fragment).commit()
        }
    }
}
