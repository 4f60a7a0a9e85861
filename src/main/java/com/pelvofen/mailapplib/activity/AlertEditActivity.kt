/*
 * Hosts the alert edit fragment, reuses the account edit layout for its container, and gives the
 * fragment the intent's extras as arguments.
 */
package com.pelvofen.mailapplib.activity

import app.account.AlertEditFragment
import app.backup.LayoutIds
import app.backup.ResourceIds
import app.main.BaseMainActivity
import android.os.Bundle
import androidx.fragment.app.Fragment

class AlertEditActivity : BaseMainActivity() {

  public override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(LayoutIds.activity_account_edit)
    val actionBar = supportActionBar!!
    actionBar.setDisplayHomeAsUpEnabled(true)

    // Skipped when state was saved, since the restored fragment manager already holds the fragment
    // under its tag.
    if (savedInstanceState == null) {
      val intent = intent
      val extras = intent.extras

      val alertEditFragment: Fragment =
        (AlertEditFragment()).apply { arguments = extras }

      val ft = supportFragmentManager.beginTransaction()
      ft.add(ResourceIds.frg_container, alertEditFragment, "alertEditFragment")
      ft.commit()
    }
  }
}
