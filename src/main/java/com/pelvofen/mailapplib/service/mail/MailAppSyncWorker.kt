/*
 * Gives launchMailService a WorkManager path for starting MailAppService when a direct foreground
 * start throws IllegalStateException. doWork reads the "action" string from the input data, falls
 * back to AppConfig.startServiceAction, and asks for a foreground start. Exceptions turn into
 * Result.failure(). getForegroundInfo supplies the monitor notification for when WorkManager runs
 * this work in the foreground.
 */
package com.pelvofen.mailapplib.service.mail

import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters

import app.backup.AppConfig

import app.notify.NotificationHelper

/**
 * A lightweight WorkManager CoroutineWorker that acts as a fallback to start the
 * MailAppService when an immediate foreground start is blocked by the OS.
 */
class MailAppSyncWorker(
    private val context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    companion object {
        private val TAG = MailAppSyncWorker::class.java.simpleName
    }

    override suspend fun doWork(): Result {
        return try {
            // Only the action comes through WorkManager, so the service receives no extras from
            // the original intent.
            val actionToLaunch = inputData.getString("action") ?: AppConfig.startServiceAction

            val serviceIntent = Intent(context, MailAppService::class.java).apply {
                action = actionToLaunch
            }
            
            ContextCompat.startForegroundService(context, serviceIntent)
            
            Log.i(TAG, "WorkManager fallback: started MailAppService with action=$actionToLaunch")
            Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "WorkManager fallback failed to start MailAppService: ${e.message}", e)
            // Result.failure() tells WorkManager not to retry this request.
            Result.failure()
        }
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        val notification = NotificationHelper.buildMonitorNotification(context)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 on, the foreground type is data sync, matching MailAppEnvService.
            // Notification id 98 differs from the id 1 that MailAppEnvService uses.
            ForegroundInfo(
                98,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } else {
            ForegroundInfo(98, notification)
        }
    }
}
