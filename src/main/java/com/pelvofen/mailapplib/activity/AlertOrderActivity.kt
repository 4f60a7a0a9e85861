/*
 * Hosts the alert order fragment in the frame layout and passes the intent's extras through as its
 * arguments.
 */
package com.pelvofen.mailapplib.activity

import app.account.AlertOrderFragment
import app.backup.LayoutIds
import app.backup.ResourceIds
import app.main.BaseMainActivity
import android.os.Bundle

class AlertOrderActivity : BaseMainActivity() {

  public override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(LayoutIds.activity_frame)
    val actionBar = supportActionBar!!
    actionBar.setDisplayHomeAsUpEnabled(true)

    val intent = intent
    val extras = intent.extras

    // The fragment is added without a tag, so this activity keeps no handle on it; on recreation
    // the restored fragment is reused as is.
    if (savedInstanceState == null) {
      val fragment = AlertOrderFragment().apply {
        arguments = extras
      }
      val ft = supportFragmentManager
      val transaction = ft.beginTransaction()
      transaction.add(ResourceIds.frg_container, fragment)
      transaction.commit()
    }
  }
}
