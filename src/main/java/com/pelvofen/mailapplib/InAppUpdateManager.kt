/*
 * Checks through the Play in-app update service whether a newer build is available, starts the
 * update flow from the host activity when it is, and completes the install once the download
 * finishes. The constructor registers this object as a lifecycle observer and registers the
 * install listener, and onDestroy removes both, so an instance lives only as long as its activity.
 * checkForUpdate returns at once, and the answer arrives later through the task's success or
 * failure listener.
 */
package com.pelvofen.mailapplib

import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.InstallStatus

class InAppUpdateManager(private val activity: AppCompatActivity) : DefaultLifecycleObserver {

  private val appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(activity)

  /**
   * Called for every install state change, but only the DOWNLOADED state leads to completeUpdate.
   */
  private val installListener = InstallStateUpdatedListener { state ->
    if (state.installStatus() == InstallStatus.DOWNLOADED) appUpdateManager.completeUpdate()
  }

  init { activity.lifecycle.addObserver(this); appUpdateManager.registerListener(installListener) }

  override fun onDestroy(owner: LifecycleOwner) {
    super.onDestroy(owner); appUpdateManager.unregisterListener(installListener); activity.lifecycle.removeObserver(this)
  }

  fun checkForUpdate() {
    val task = appUpdateManager.appUpdateInfo
    val listener = { info: AppUpdateInfo -> requestUpdate(this, info) }
    task.addOnSuccessListener { o -> invokeListener(listener, o) }.addOnFailureListener { e -> logUpdateError(e) }
  }

  companion object {
    private fun requestUpdate(manager: InAppUpdateManager, info: AppUpdateInfo) {
      // The update flow starts only when both checks pass; otherwise the fetched info is ignored.
      if (info.updateAvailability() == 2 && info.isUpdateTypeAllowed(0)) {
        manager.appUpdateManager.startUpdateFlowForResult(info, 0, manager.activity, 5589)
      }
    }

    private fun invokeListener(listener: (AppUpdateInfo) -> Unit, o: AppUpdateInfo) { listener.invoke(o) }
    private fun logUpdateError(e: Exception) = Log.e("InAppUpdateManager", "Error checking for app updates: ", e)
  }
}
