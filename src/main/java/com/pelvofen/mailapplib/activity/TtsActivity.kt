/*
 * Hosts a TtsSettingsFragment in the shared frame layout with a title and up navigation, and lets
 * the fragment set the activity result before the default back handling. The fragment reference
 * comes from creation on first launch and from the fragment manager after recreation.
 */
package com.pelvofen.mailapplib.activity

import app.backup.ResourceIds
import app.backup.LayoutIds
import app.backup.StringIds
import app.account.TtsSettingsFragment
import app.main.BaseMainActivity
import android.os.Bundle

class TtsActivity: BaseMainActivity() {
    private var speechFragment: TtsSettingsFragment? = null

    override fun onBackPressed() {
        // speechFragment is assigned on first creation and looked up again after recreation.
        if (speechFragment != null) {
            // setResultAndFinish runs before super.onBackPressed, so the fragment acts before the
            // default back handling; nothing is called when no fragment was found.
            speechFragment!!.setResultAndFinish()
        }
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activity_frame)
        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setTitle(StringIds.text_to_speech)
        if (savedInstanceState == null) {
            val extras = intent.extras
            speechFragment = TtsSettingsFragment()
            speechFragment!!.arguments = extras
            supportFragmentManager.beginTransaction()
                .add(ResourceIds.frg_container, speechFragment!!).commit()
        } else {
            // The safe cast yields null if the container holds a different fragment type, which
            // onBackPressed then skips.
            speechFragment = supportFragmentManager.findFragmentById(ResourceIds.frg_container) as? TtsSettingsFragment
        }
    }

}
