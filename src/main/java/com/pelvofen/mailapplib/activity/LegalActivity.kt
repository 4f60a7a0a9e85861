/*
 * Shows the fixed legal layout with an up arrow in the action bar; no menu handling is added here,
 * so up presses are left to the superclass.
 */
package com.pelvofen.mailapplib.activity

import android.os.Bundle
import app.main.BaseMainActivity
import app.backup.LayoutIds

class LegalActivity : BaseMainActivity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(LayoutIds.activity_legal)
        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
    }

    companion object {
        private val logTag = LegalActivity::class.java.name
    }

}
