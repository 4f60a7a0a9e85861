/*
 * Hosts a PopupBlockerFragment in the frame layout with the intent's extras as its arguments and
 * an up arrow in the action bar.
 */
package com.pelvofen.mailapplib.activity

import android.os.Bundle
import app.main.BaseMainActivity
import app.backup.LayoutIds
import app.backup.ResourceIds
import app.account.PopupBlockerFragment

class PopupBlockerActivity : BaseMainActivity() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activity_frame)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val intent = getIntent()
        val args = intent.getExtras()
        // The extras are read on every start but used only on a fresh one; a restored fragment
        // keeps the arguments it had. The fragment is added without a tag.
        if (savedInstanceState == null) {
            val fragment = PopupBlockerFragment()
            fragment.setArguments(args)
            val fragmentManager = supportFragmentManager
            fragmentManager.beginTransaction().add(ResourceIds.frg_container, fragment).commit()
        }
    }
}
