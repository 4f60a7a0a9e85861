/*
 * Shows the account type screen from its layout and enables the action bar's up arrow; no fragment
 * is added in code.
 */
package com.pelvofen.mailapplib.activity

import app.backup.LayoutIds
import app.main.BaseMainActivity
import android.os.Bundle

class AccountTypeActivity : BaseMainActivity() {

  public override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(LayoutIds.activity_account_type)
    val actionBar = supportActionBar!!
    actionBar.setDisplayHomeAsUpEnabled(true)
  }

}
