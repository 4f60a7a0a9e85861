package com.pelvofen.mailapplib.activity

import android.widget.ImageView

// Coroutine body that shows the sender's icon in the given view
internal fun runLoadSenderIcon(popupActivity: PopupActivity, imageView: ImageView?, senderId: Int) {
    // This throws if imageView is null, so callers must pass a view.
    popupActivity.loadSenderIcon(imageView!!, senderId)
}
