package com.pelvofen.mailapplib

import K2.a_2
import K2.b_2
import K2.c_2
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Each instance observes the lifecycle of the activity passed in and keeps using that activity for
 * update requests.
 */
class InAppUpdateManager(private val activity: AppCompatActivity) : DefaultLifecycleObserver {

  private val appUpdateManager: b_2 = c_2.a(activity)

  init { activity.lifecycle.a(this) }

  /**
   * Removes itself from the lifecycle in this callback, so observation stops after it runs.
   */
  override fun f(owner: LifecycleOwner) { super.f(owner); activity.lifecycle.d(this) }

  fun checkForUpdate() {
    val task = appUpdateManager.a()
    val listener = { info: a_2 -> requestUpdate(this, info) }
    // Failures are only logged; nothing retries, so another call is needed to check again.
    task.h { o -> invokeListener(listener, o) }.f { e -> logUpdateError(e) }
  }

  companion object {
    private fun requestUpdate(manager: InAppUpdateManager, info: a_2) {
      // Requests only when both checks pass; the 0 tested here is the same value passed to the
      // request.
      if (info.c() == 2 && info.a(0)) {
        manager.appUpdateManager.b(info, 0, manager.activity, 5589)
      }
    }

    private fun invokeListener(listener: (a_2) -> Unit, o: a_2) { listener.invoke(o) }
    private fun logUpdateError(e: Exception) = Log.e("InAppUpdateManager", "Error checking for app updates: ", e)
  }
}
