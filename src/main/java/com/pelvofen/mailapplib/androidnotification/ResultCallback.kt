package com.pelvofen.mailapplib.androidnotification

import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.wearable.DataApi
import logging.Logger

/**
 * Post Result Callback
 *
 * This callback is passed into the putDataItem API call and logs whether
 * the post to the watch was successful or not.
 */
internal object PostResultCallback : ResultCallback<DataApi.DataItemResult> {
    /**
     * PostResults produced by putDataItem. Logs to debug or warn
     * depending on results
     *
     * @param dataItemResult - put data item result
     */
    fun onPostResult(dataItemResult: DataApi.DataItemResult) {
        // A failed put is only logged with its status message and is never retried.
        if (!dataItemResult.getStatus().isSuccess()) {
            Logger.warn(
                WearAppSendService.Companion.TAG,
                "Post to watch app failed: " + dataItemResult.getStatus().getStatusMessage()
            )
        } else {
            Logger.debug(WearAppSendService.Companion.TAG, "Post to watch app okay")
        }
    }

    /**
     * This one shared instance handles the result of every put made by WearAppSendService.
     */
    override fun onResult(dataItemResult: DataApi.DataItemResult) {
        onPostResult(dataItemResult)
    }
}
