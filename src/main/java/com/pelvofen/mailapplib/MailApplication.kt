package com.pelvofen.mailapplib

import app.backup.BaseApplication

/**
 * The app's Application: BaseApplication with no defaults of its own.
 */
class MailApplication : BaseApplication()
