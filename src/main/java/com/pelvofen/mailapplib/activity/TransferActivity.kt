/*
 * Hosts a TransferFragment in the shared frame layout with up navigation, passing the launching
 * intent's extras on as the fragment's arguments.
 */
package com.pelvofen.mailapplib.activity

import app.backup.ResourceIds
import app.backup.LayoutIds
import app.account.TransferFragment
import app.main.BaseMainActivity
import android.os.Bundle

class TransferActivity : BaseMainActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activity_frame)
        val extras = intent.extras
        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)

        // add the fragment only on first creation; it is restored afterwards
        if (savedInstanceState == null) {
            val fragment: TransferFragment = TransferFragment()
            // intent.extras is null when the intent has no extras, and the fragment then gets no
            // arguments.
            fragment.arguments = extras
            // The "transferFragment" tag lets the restored instance be found by tag after
            // recreation.
            supportFragmentManager.beginTransaction()
                .add(ResourceIds.frg_container, fragment, "transferFragment").commit()
        }
    }
}
