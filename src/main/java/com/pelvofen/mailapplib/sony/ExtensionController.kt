package com.pelvofen.mailapplib.sony

import android.content.Context
import control.ControllerBase

/**
 * The extension's control on the watch screen, made by SampleExtensionService. The extension only
 * posts notifications (its registration asks for no other API), so the control has nothing of its
 * own.
 */
class ExtensionController(context: Context) : ControllerBase(context)
