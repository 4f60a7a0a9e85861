package com.pelvofen.mailapplib.activity

import kotlin.jvm.internal.Ref

// Coroutine body that sends the captured text for the given alert
internal suspend fun runSendMessage(
    popupActivity: PopupActivity,
    alert: PopupActivity.Alert,
    action: Ref.ObjectRef<String>
) {
    // The current element of action is read when this body runs, not when it is launched.
    popupActivity.sendMessage(alert.getId(), action.element)
}
