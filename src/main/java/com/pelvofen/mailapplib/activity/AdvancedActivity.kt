/*
 * Hosts the advanced settings fragment in the shared frame layout and hands it the launching
 * intent's extras as its arguments.
 */
package com.pelvofen.mailapplib.activity

import app.account.AdvancedSettingsFragment
import app.backup.LayoutIds
import app.backup.ResourceIds
import app.main.BaseMainActivity
import android.os.Bundle
import androidx.fragment.app.Fragment

class AdvancedActivity : BaseMainActivity() {

  public override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(LayoutIds.activity_frame)
    val actionBar = supportActionBar!!
    actionBar.setDisplayHomeAsUpEnabled(true)

    // Runs only on a fresh start, because after recreation the fragment manager restores the
    // fragment and adding again would stack a second copy.
    if (savedInstanceState == null) {
      val intent = intent
      val extras = intent.extras

      val advancedFragment: Fragment =
        (AdvancedSettingsFragment()).apply { arguments = extras }

      val ft = supportFragmentManager.beginTransaction()
      ft.add(ResourceIds.frg_container, advancedFragment, "AdvancedFragment")
      ft.commit()
    }
  }

  companion object {

  }
}
