/*
 * Hosts the vibration chooser fragment under a fixed title and lets it return its result when the
 * user presses back.
 */
package com.pelvofen.mailapplib.activity

import app.account.ChooseVibrationFragment
import app.backup.LayoutIds
import app.backup.ResourceIds
import app.backup.StringIds
import app.main.BaseMainActivity
import android.os.Bundle

class ChooseVibrationActivity : BaseMainActivity() {
  /**
   * Null until onCreate runs; on recreation it is recovered by the tag used when adding, so that
   * tag must be the same in both places.
   */
  private var chooseVibrationFragment: ChooseVibrationFragment? = null

  override fun onBackPressed() {
    // The null check lets back close the activity even without a fragment; when there is one,
    // returnResult runs first, while the activity is still open.
    if (chooseVibrationFragment != null) chooseVibrationFragment!!.returnResult()
    super.onBackPressed()
  }

  public override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(LayoutIds.activity_frame)
    val actionBar = supportActionBar!!
    actionBar.setDisplayHomeAsUpEnabled(true)
    actionBar.setTitle(StringIds.choose_vibration)

    if (savedInstanceState == null) {
      val intent = intent
      val extras = intent.extras
      chooseVibrationFragment =
        (ChooseVibrationFragment()).apply { arguments = extras }

      val ft = supportFragmentManager.beginTransaction()
      ft.add(ResourceIds.frg_container, chooseVibrationFragment!!, "chooseVibrationFragment")
      ft.commit()
    }
    else {
      chooseVibrationFragment = supportFragmentManager
        .findFragmentByTag("chooseVibrationFragment") as ChooseVibrationFragment?
    }
  }

}
