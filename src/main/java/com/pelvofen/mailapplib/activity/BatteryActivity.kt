/*
 * Hosts the battery alerts fragment in the frame layout, gives it the intent's extras as its
 * arguments, and sets the battery alerts title.
 */
package com.pelvofen.mailapplib.activity

import app.account.BatteryAlertsFragment
import app.backup.LayoutIds
import app.backup.ResourceIds
import app.backup.StringIds
import app.main.BaseMainActivity
import android.os.Bundle

class BatteryActivity : BaseMainActivity() {

  public override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(LayoutIds.activity_frame)
    val actionBar = supportActionBar!!
    actionBar.setDisplayHomeAsUpEnabled(true)

    if (savedInstanceState == null) {
      // The title is set inside the fresh-start branch, so a recreated activity does not run this
      // call.
      actionBar.setTitle(StringIds.battery_alerts)
      val intent = intent
      val extras = intent.extras

      val fragment = BatteryAlertsFragment()
      fragment.arguments = extras

      val ft = supportFragmentManager
      val transaction = ft.beginTransaction()
      transaction.add(ResourceIds.frg_container, fragment)
      transaction.commit()
    }
  }
}
