/*
 * Hosts a PopupEditorFragment in the frame layout, passing the launching intent's extras on as its
 * arguments.
 */
package com.pelvofen.mailapplib.activity

import android.os.Bundle
import app.main.BaseMainActivity
import app.backup.LayoutIds
import app.backup.ResourceIds
import app.account.PopupEditorFragment

class PopupEditorActivity : BaseMainActivity() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activity_frame)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // This is skipped when state was saved, because the fragment manager brings the fragment
        // back itself; adding it again would show two editors.
        if (savedInstanceState == null) {
            val fragment = PopupEditorFragment()
            fragment.setArguments(getIntent().getExtras())
            val fragmentManager = supportFragmentManager
            fragmentManager.beginTransaction().add(ResourceIds.frg_container, fragment).commit()
        }
    }
}
