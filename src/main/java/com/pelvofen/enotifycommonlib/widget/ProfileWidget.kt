package com.pelvofen.enotifycommonlib.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.preference.PreferenceManager
import android.provider.Settings
import android.util.Log
import android.widget.RemoteViews
import android.widget.Toast
import app.backup.ChannelConfig
import app.backup.ViewFactory
import app.backup.StringIds
import logging.Logger
import app.notify.ActiveProfileTracker
import app.res.Drawables
import app.res.LayoutIds
import app.res.ViewIds
import com.pelvofen.mailapplib.activity.MainActivity
import com.pelvofen.mailapplib.activity.ProfileActivity
import app.util.ToastHelper

/**
 * AppWidgetProvider for the profile widget. Its shared state lives in the companion, because the
 * system creates a new receiver instance for each broadcast.
 */
class ProfileWidget : AppWidgetProvider() {


    companion object {
        private val TAG = ProfileWidget::class.java.name
        /**
         * Set only by ensureInitialized(). The companion functions dereference it with !!, so they
         * throw until a broadcast has passed through onReceive() in this process.
         */
        private var profileRepository: ActiveProfileTracker? = null
        /**
         * Holds the default shared preferences, which are also the ones WidgetService listens on.
         */
        private var preferences: SharedPreferences? = null


        /**
         * Sets up intent processing for all
         * the button controls on the widget
         */
        private fun setButtonIntents(context: Context, views: RemoteViews) {
            // enabled button
            var intent = Intent(context, ProfileWidget::class.java)
            // Every button uses request code 0. Only the distinct action keeps each PendingIntent
            // separate, because PendingIntents match on action and component, not extras. Two
            // buttons given the same action would share one PendingIntent.
            intent.action = "com.elderex.enotifylib.widget.ENABLE"
            var pendingIntent: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getBroadcast(context,
                        0, intent, PendingIntent.FLAG_MUTABLE)
            } else {
                PendingIntent.getBroadcast(context,
                        0, intent, PendingIntent.FLAG_IMMUTABLE)
            }
            views.setOnClickPendingIntent(ViewIds.btn_enable, pendingIntent)
            // do not disturb button
            intent = Intent(context, ProfileWidget::class.java)
            intent.action = "com.elderex.enotifylib.widget.DND"
            pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getBroadcast(context,
                        0, intent, PendingIntent.FLAG_MUTABLE)
            } else {
                PendingIntent.getBroadcast(context,
                        0, intent, PendingIntent.FLAG_IMMUTABLE)
            }
            views.setOnClickPendingIntent(ViewIds.btn_dnd, pendingIntent)
            // change profile button
            intent = Intent(context, ProfileWidget::class.java)
            intent.action = "com.elderex.enotifylib.widget.CHANGE_PROFILE"
            pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getBroadcast(context,
                        0, intent, PendingIntent.FLAG_MUTABLE)
            } else {
                PendingIntent.getBroadcast(context,
                        0, intent, PendingIntent.FLAG_IMMUTABLE)
            }
            views.setOnClickPendingIntent(ViewIds.btn_profile, pendingIntent)
            // sync button
            intent = Intent(context, ProfileWidget::class.java)
            intent.action = "com.elderex.enotifylib.widget.SYNC"
            pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getBroadcast(context,
                        0, intent, PendingIntent.FLAG_MUTABLE)
            } else {
                PendingIntent.getBroadcast(context,
                        0, intent, PendingIntent.FLAG_IMMUTABLE)
            }
            views.setOnClickPendingIntent(ViewIds.btn_sync, pendingIntent)
            // notification button
            intent = Intent(context, ProfileWidget::class.java)
            intent.action = "com.elderex.enotifylib.widget.NOTIFICATION"
            pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getBroadcast(context,
                        0, intent, PendingIntent.FLAG_MUTABLE)
            } else {
                PendingIntent.getBroadcast(context,
                        0, intent, PendingIntent.FLAG_IMMUTABLE)
            }
            views.setOnClickPendingIntent(ViewIds.btn_notification, pendingIntent)
            // System settings button
            intent = Intent(context, ProfileWidget::class.java)
            intent.action = "com.elderex.enotifylib.widget.SYSTEM_SETTINGS"
            pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getBroadcast(context,
                        0, intent, PendingIntent.FLAG_MUTABLE)
            } else {
                PendingIntent.getBroadcast(context,
                        0, intent, PendingIntent.FLAG_IMMUTABLE)
            }
            views.setOnClickPendingIntent(ViewIds.btn_settings, pendingIntent)
        }

        /**
         * Sets up intent processing for all
         * icon controls on the widget (for
         * example active profile)
         */
        private fun setIconIntents(context: Context, views: RemoteViews) {
            var intent: Intent
            var pendingIntent: PendingIntent
            // settings button
            intent = Intent(context, ProfileWidget::class.java)
            intent.action = "com.elderex.enotifylib.widget.SETTINGS"
            pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getBroadcast(context,
                        0, intent, PendingIntent.FLAG_MUTABLE)
            } else {
                PendingIntent.getBroadcast(context,
                        0, intent, PendingIntent.FLAG_IMMUTABLE)
            }
            views.setOnClickPendingIntent(ViewIds.img_icon, pendingIntent)
            // active profile button
            intent = Intent(context, ProfileWidget::class.java)
            intent.action = "com.elderex.enotifylib.widget.PROFILE"
            pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getBroadcast(context,
                        0, intent, PendingIntent.FLAG_MUTABLE)
            } else {
                PendingIntent.getBroadcast(context,
                        0, intent, PendingIntent.FLAG_IMMUTABLE)
            }
            views.setOnClickPendingIntent(ViewIds.txt_profile, pendingIntent)
            // history button
            intent = Intent(context, ProfileWidget::class.java)
            intent.action = "com.elderex.enotifylib.widget.HISTORY"
            pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getBroadcast(context,
                        0, intent, PendingIntent.FLAG_MUTABLE)
            } else {
                PendingIntent.getBroadcast(context,
                        0, intent, PendingIntent.FLAG_IMMUTABLE)
            }
            views.setOnClickPendingIntent(ViewIds.img_history, pendingIntent)
        }

        /**
         * Sets the do not disturb button state
         * @param views
         */
        private fun updateDndButton(views: RemoteViews) {
            // current state of preference
            // the default is: do not disturb disabled
            val doNotDisturb = preferences!!.getBoolean("enable_do_not_disturb", false)
            // The enabled drawable is set first and then overridden when DND is off. Both calls go
            // into the RemoteViews action list, and the last one applied wins.
            views.setImageViewResource(ViewIds.btn_dnd, Drawables.selector_widget_button_dnd)
            // disabled do not disturb
            if (!doNotDisturb) {
                views.setImageViewResource(ViewIds.btn_dnd, Drawables.selector_widget_button_dnd_disabled)
            }
        }

        /**
         * Set the enable button state
         * @param views
         */
        private fun updateEnableButton(views: RemoteViews) {
            // current state of preference
            // the default is: alerts are enabled
            val alertsEnabled = preferences!!.getBoolean("alerts_enabled", true)
            // Same pattern as the DND button: the default drawable is set first, and the disabled
            // one is applied after it when alerts are off.
            views.setImageViewResource(ViewIds.btn_enable, Drawables.selector_widget_button_enable)
            // alerts disabled
            if (!alertsEnabled) {
                views.setImageViewResource(ViewIds.btn_enable, Drawables.selector_widget_button_enable_disabled)
            }
        }

        /**
         * Refresh all widgets
         */
        fun updateAllWidgets(context: Context) {
            // Precondition: ensureInitialized() must already have run in this process. If not,
            // updateWidget() throws on profileRepository!! and the preference reads.
            val packageName = context.packageName
            val viewWidget = RemoteViews(packageName, LayoutIds.widget_profile)

            // obtain the widget manager
            val compName = ComponentName(
                    context,
                    ProfileWidget::class.java)
            val manager = AppWidgetManager.getInstance(context)

            // update all active widgets
            val widgetIds = manager.getAppWidgetIds(compName)
            manager.notifyAppWidgetViewDataChanged(widgetIds, ViewIds.txt_profile)

            // top icons
            manager.updateAppWidget(compName, viewWidget)
            // With no widgets on the home screen the array is empty and nothing more happens.
            for (id in widgetIds) {
                updateWidget(context, manager, id)
            }
        }

        /**
         * Refresh a specific widget
         * @param context
         * @param manager
         */
        private fun updateWidget(context: Context, manager: AppWidgetManager, widgetID: Int) {
            Logger.log(TAG, "Updating widget, ID: $widgetID")

            // obtain the widget views
            val packageName = context.packageName
            // A fresh RemoteViews is built for each widget, so no state carries over from an
            // earlier update.
            val viewWidget = RemoteViews(packageName, LayoutIds.widget_profile)

            // update active profile label
            val activeProfileName = profileRepository!!.getActiveProfileName()
            // The text comes from the tracker at refresh time. The label only changes when this
            // method runs again, for example on an active_profile_id change seen by WidgetService.
            viewWidget.setTextViewText(ViewIds.txt_profile, activeProfileName)

            // setup intent for all icons
            setIconIntents(context, viewWidget)

            // state of enable and DND buttons
            updateEnableButton(viewWidget)
            updateDndButton(viewWidget)

            // setup intent for all buttons
            setButtonIntents(context, viewWidget)

            // update the specified widget
            manager.updateAppWidget(widgetID, viewWidget)
        }
    }

    /**
     * Obtain the number of widgets
     * on the homescreen
     * @param context The application context
     * @return Widget count
     */
    private fun getWidgetCount(context: Context): Int {
        // obtain the AppWidgetManager instance
        val compName = ComponentName(context, ProfileWidget::class.java)
        val manager = AppWidgetManager.getInstance(context)

        // get all active widget IDs for us
        return manager.getAppWidgetIds(compName).size
    }

    /**
     * Toggles the alert do not disturb setting
     * @param context The application context
     */
    private fun toggleDoNotDisturb(context: Context) {
        Logger.log(TAG, "Widget: do not disturb change")
        // The default is false, so a missing key means DND is off and the first tap turns it on.
        var doNotDisturb = preferences!!.getBoolean("enable_do_not_disturb", false)
        doNotDisturb = !doNotDisturb
        // apply() updates the in-memory value at once, so updateAllWidgets() below already sees
        // the new state. If WidgetService is running, its listener also refreshes on this key.
        preferences!!.edit().putBoolean("enable_do_not_disturb", doNotDisturb).apply()

        // do not disturb enabled
        if (doNotDisturb) {
            ToastHelper.showToast(context, context.getString(StringIds.do_not_disturb_enabled), Toast.LENGTH_SHORT)
        } else {
            ToastHelper.showToast(context, context.getString(StringIds.do_not_disturb_disabled), Toast.LENGTH_SHORT)
        }

        // update all instances of the widget
        updateAllWidgets(context)

        Logger.log(TAG, "Widget: do not disturb set to: $doNotDisturb")
    }

    /**
     * Toggles the alert enabled setting
     * @param context The application context
     */
    private fun toggleAlerts(context: Context) {
        Logger.log(TAG, "Widget: enable change")
        // Before the first ensureInitialized() this tap is ignored with no toast and no change.
        if (preferences == null) return

        // obtain current value of preference
        var alertsEnabled = preferences!!.getBoolean("alerts_enabled", true)

        // change enabled setting value
        alertsEnabled = !alertsEnabled

        // persist changes
        preferences!!.edit().putBoolean("alerts_enabled", alertsEnabled).apply()

        // alerts enabled
        if (alertsEnabled) {
            ToastHelper.showToast(context, context.getString(StringIds.alerts_enabled), Toast.LENGTH_SHORT)
        } else {
            ToastHelper.showToast(context, context.getString(StringIds.alerts_disabled), Toast.LENGTH_SHORT)
        }

        // update all widgets with new state of settings
        updateAllWidgets(context)
        Logger.log(TAG, "Widget: enable set to: $alertsEnabled")
    }

    /**
     * Opens the history tab
     * @param context The application context
     */
    private fun openHistoryTab(context: Context) {
        Logger.log(TAG, "Widget: opening history tab")
        val intent = Intent(Intent(ChannelConfig.historyTabAction))
        // Needed because the context here comes from a broadcast, not an Activity. startActivity()
        // requires a new task from such a context.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // The explicit component sends the action to MainActivity only, even if other apps declare
        // the same action.
        intent.component = ComponentName(context, MainActivity::class.java)
        context.startActivity(intent)
    }

    /**
     * Handle notification tap
     * If there is a new message show it.  Otherwise tell user we have not received any messages
     * @param context The application context
     */
    private fun handleNotificationTap(context: Context) {
        // no notification messages yet
        val notificationID = preferences!!.getInt("curr_notification_info_id", -1)
        // -1 is the default, meaning no notification id has been stored. Any negative id is
        // treated the same way.
        if (notificationID < 0) {
            Toast.makeText(context, context.getString(StringIds.no_notification_available), Toast.LENGTH_SHORT).show()
            return
        }

        // show the alert
        val notificationType = preferences!!.getInt("curr_notification_message_type", -1)
        // 0 shows an alert and 1 shows an error for the stored id. Any other value, including the
        // -1 default, gets the same "no notification" toast as a missing id.
        when (notificationType) {
            0 -> ViewFactory.openEmailViewer(context, notificationID, false)
            1 -> ViewFactory.openSmsViewer(context, notificationID)
            else -> Toast.makeText(context, context.getString(StringIds.no_notification_available), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Opens the profile tab
     * @param context The application context
     */
    private fun openProfileTab(context: Context) {
        Logger.log(TAG, "Widget: opening profile tab")
        val intent = Intent(Intent(ChannelConfig.profileTabAction))
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.component = ComponentName(context, MainActivity::class.java)
        context.startActivity(intent)
    }

    /**
     * Opens the active profile chooser
     * @param context The application context
     */
    private fun openProfileChooser(context: Context) {
        Logger.log(TAG, "Widget: profile change")
        val intent = Intent()
        intent.component = ComponentName(context, ProfileActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }

    /**
     * Opens the settings tab
     * @param context The application context
     */
    private fun openSettingsTab(context: Context) {
        Logger.log(TAG, "Widget: opening settings tab")
        // No action is set, so this only brings up MainActivity. The settings tab is not selected
        // by the intent itself.
        val intent = Intent()
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.component = ComponentName(context, MainActivity::class.java)
        context.startActivity(intent)
    }

    /**
     * Requests a mail sync
     * @param context The application context
     */
    private fun checkForMail(context: Context) {
        Logger.log(TAG, "Widget: check for mail")
        // The toast is shown right after the request, before any result is known.
        ViewFactory.checkForUpdates(context)
        ToastHelper.showToast(context, context.getString(StringIds.syncing), Toast.LENGTH_SHORT)
    }

    /**
     * Opens the system sound settings
     * @param context The application context
     */
    private fun openSoundSettings(context: Context) {
        Logger.log(TAG, "Widget: Opening sound & notification settings")

        // Open sound settings screen
        val intent = Intent(Intent(Settings.ACTION_SOUND_SETTINGS))
        // Required for the same reason as in openHistoryTab(): this is not started from an
        // Activity context.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }


    /**
     * Check and initialize references to the
     * profile tracker and shared preferences.
     *
     * @param context The application context
     */
    private fun ensureInitialized(context: Context) {
        // extract the application context
        val appContext = context.applicationContext

        // initialize profile repository
        if (profileRepository == null) {
            profileRepository = ActiveProfileTracker(appContext)
            profileRepository!!.start(null)
        }

        // initialize the shared preferences
        if (preferences == null) {
            // Initialized once per process. Later calls keep the existing instance.
            preferences = PreferenceManager.getDefaultSharedPreferences(appContext)
        }
    }

    /**
     * Starts the widget update service
     * @param context The application context
     */
    private fun startWidgetService(context: Context) {
        val intent = Intent(context, WidgetService::class.java)
        context.applicationContext.startService(intent)
    }

    /**
     * Stops the widget update service
     * @param context The application context
     */
    private fun stopWidgetService(context: Context) {
        val intent = Intent(context, WidgetService::class.java)
        // stopService() on a service that is not running does nothing.
        context.applicationContext.stopService(intent)
    }


    /**
     * An instance of the widget was removed
     * @param context
     * @param appWidgetIds
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // widget deleted from homescreen
        Logger.log(TAG, "Homescreen widget deleted")
    }

    /**
     * A widget has been removed from the homescreen
     * @param context
     */
    override fun onDisabled(context: Context) {
        // widget disabled on homescreen
        Logger.log(TAG, "Homescreen widget disabled")

        super.onDisabled(context)

        // if this is the last widget we are removing, shut down the
        // background service
        val widgetCount = getWidgetCount(context)
        // onDisabled() is expected after the last instance is removed. The count is still
        // re-checked, and the service is stopped only when no instance remains.
        if (widgetCount <= 0) {
            Logger.log(TAG, "No more widgets: stopping widget service")
            stopWidgetService(context)
        }
    }

    /**
     * Handle the widget being added for first time
     * @param context
     */
    override fun onEnabled(context: Context) {
        // widget enabled on homescreen
        Logger.log(TAG, "Homescreen widget enabled")

        super.onEnabled(context)

        Logger.log(TAG, "Ensuring widget service running")
        startWidgetService(context)
    }

    /**
     * Handle intent for all widget controls
     * @param context
     * @param intent
     */
    override fun onReceive(context: Context, intent: Intent) {
        // initialize ourselves if necessary
        ensureInitialized(context)

        // make sure the widget service runs
        startWidgetService(context)

        // get the name of this action
        val action = intent.action ?: run {
            Log.i(TAG, "onReceive(): intent action is null")
            return
        }
        Logger.log(TAG, "Widget event: $action")
        // Actions not listed fall through to super.onReceive(), which dispatches the standard
        // widget broadcasts. Custom actions are ignored there.
        when (action) {
            "com.elderex.enotifylib.widget.SYNC" -> checkForMail(context)
            "com.elderex.enotifylib.widget.CHANGE_PROFILE" -> openProfileChooser(context)
            "com.elderex.enotifylib.widget.ENABLE" -> toggleAlerts(context)
            "com.elderex.enotifylib.widget.DND" -> toggleDoNotDisturb(context)
            "com.elderex.enotifylib.widget.NOTIFICATION" -> handleNotificationTap(context)
            "com.elderex.enotifylib.widget.HISTORY" -> openHistoryTab(context)
            "com.elderex.enotifylib.widget.PROFILE" -> openProfileTab(context)
            "com.elderex.enotifylib.widget.SETTINGS" -> openSettingsTab(context)
            "com.elderex.enotifylib.widget.SYSTEM_SETTINGS" -> openSoundSettings(context)
        }
        // Runs after ensureInitialized(), so onUpdate() and the other callbacks it dispatches find
        // the companion fields set.
        super.onReceive(context, intent)
    }

    /**
     * The widget system has requested an update
     *
     * @param context The application context
     * @param appWidgetManager The widget manager
     * @param appWidgetIds ID of each widget on the homescreen to update
     */
    override fun onUpdate(context: Context,
                          appWidgetManager: AppWidgetManager,
                          appWidgetIds: IntArray) {
        // update the widget controls if necessary
        updateAllWidgets(context)
    }
}
