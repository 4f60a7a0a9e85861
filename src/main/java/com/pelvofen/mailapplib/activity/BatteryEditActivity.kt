/*
 * Hosts the battery alarm edit fragment in the frame layout and hands it the launching intent's
 * extras as its arguments.
 */
package com.pelvofen.mailapplib.activity

import app.account.BatteryAlarmEditFragment
import app.backup.LayoutIds
import app.backup.ResourceIds
import app.main.BaseMainActivity
import android.os.Bundle

class BatteryEditActivity : BaseMainActivity() {

  public override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(LayoutIds.activity_frame)
    val actionBar = supportActionBar!!
    actionBar.setDisplayHomeAsUpEnabled(true)

    // The fragment is added only on a fresh start, because after recreation the fragment manager
    // brings it back by itself.
    if (savedInstanceState == null) {
      val intent = intent
      val extras = intent.extras

      val fragment = BatteryAlarmEditFragment()
      fragment.arguments = extras

      val ft = supportFragmentManager
      val transaction = ft.beginTransaction()
      transaction.add(ResourceIds.frg_container, fragment)
      transaction.commit()
    }
  }

  companion object {

  }
}
