/*
 * Hosts the account settings fragment, passes it the launching intent's extras, and sends the back
 * key to that fragment.
 */
package com.pelvofen.mailapplib.activity

import app.account.AccountSettingsFragment
import app.backup.LayoutIds
import app.backup.ResourceIds
import app.main.BaseMainActivity
import android.os.Bundle

class AccountEditActivity : BaseMainActivity() {
  /**
   * Kept so that onBackPressed can reach the fragment; onCreate sets it, either to a new instance
   * or to the one found by tag after recreation.
   */
  private var accountFragment: AccountSettingsFragment? = null

  override fun onBackPressed() {
    // Back does not call super, so leaving the screen is up to the fragment's navigateUp; if no
    // fragment was found, back does nothing.
    accountFragment?.navigateUp()
  }

  public override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(LayoutIds.activity_account_edit)
    val actionBar = supportActionBar!!
    actionBar.setDisplayHomeAsUpEnabled(true)

    if (savedInstanceState == null) {
      val intent = intent
      val extras = intent.extras
      accountFragment =
        (AccountSettingsFragment()).apply { arguments = extras }

      val ft = supportFragmentManager.beginTransaction()
      ft.add(ResourceIds.frg_container, accountFragment!!, "accountFragment")
      ft.commit()
    } else {
      accountFragment = supportFragmentManager
        .findFragmentByTag("accountFragment") as AccountSettingsFragment?
    }
  }

}
