package com.pelvofen.mailapplib

import androidx.work.Configuration
import app.backup.BaseApplication

/**
 * The app's Application: BaseApplication with no defaults of its own. It gives WorkManager its
 * configuration, as the build merges no library manifest that would start it.
 */
class MailApplication : BaseApplication(), Configuration.Provider {
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
