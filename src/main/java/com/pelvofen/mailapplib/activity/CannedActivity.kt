/*
 * Hosts the canned fragment in the frame layout, with the launching intent's extras as its
 * arguments.
 */
package com.pelvofen.mailapplib.activity

import app.account.CannedFragment
import app.backup.LayoutIds
import app.backup.ResourceIds
import app.main.BaseMainActivity
import android.os.Bundle

class CannedActivity : BaseMainActivity() {

  public override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(LayoutIds.activity_frame)
    val actionBar = supportActionBar!!
    actionBar.setDisplayHomeAsUpEnabled(true)

    val intent = intent
    val extras = intent.extras

    // The extras are read on every create but used only here, on a fresh start; a restored
    // fragment keeps the arguments it was given earlier.
    if (savedInstanceState == null) {
      val fragment = CannedFragment()
      fragment.arguments = extras

      val ft = supportFragmentManager
      val transaction = ft.beginTransaction()
      transaction.add(ResourceIds.frg_container, fragment)
      transaction.commit()
    }
  }
}
