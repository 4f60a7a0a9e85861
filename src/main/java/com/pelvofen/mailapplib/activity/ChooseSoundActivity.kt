/*
 * Hosts the sound chooser fragment and, when the user presses back, has it deliver its result
 * before the activity closes.
 */
package com.pelvofen.mailapplib.activity

import app.account.ChooseSoundFragment
import app.backup.LayoutIds
import app.backup.ResourceIds
import app.main.BaseMainActivity
import android.os.Bundle

class ChooseSoundActivity : BaseMainActivity() {
  /**
   * Found again by tag after recreation, so that onBackPressed still reaches the fragment the
   * manager restored.
   */
  private var chooseSoundFragment: ChooseSoundFragment? = null

  override fun onBackPressed() {
    // Called before super.onBackPressed, so the fragment acts while the activity is still open.
    chooseSoundFragment!!.finishWithResult()
    super.onBackPressed()
  }

  public override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(LayoutIds.activity_frame)
    val actionBar = supportActionBar!!
    actionBar.setDisplayHomeAsUpEnabled(true)

    if (savedInstanceState == null) {
      val intent = intent
      val extras = intent.extras
      chooseSoundFragment =
        (ChooseSoundFragment()).apply { arguments = extras }

      val ft = supportFragmentManager.beginTransaction()
      ft.add(ResourceIds.frg_container, chooseSoundFragment!!, "chooseSoundFragment")
      ft.commit()
    }
    else {
      chooseSoundFragment = supportFragmentManager
        .findFragmentByTag("chooseSoundFragment") as ChooseSoundFragment?
    }
  }

}
