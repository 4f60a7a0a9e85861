/*
 * Keeps the active profile id in preferences and a cursor over the profile table, and forwards
 * changes to one ProfileCallback. start must run first: it loads the preferences, registers a
 * preference listener and a content observer on the queried cursor, and stores the callback. stop
 * undoes these steps, closes the cursor and drops the context. A change to "active_profile_id"
 * reaches onActiveProfileChanged, and a table change reaches onProfileDataChanged.
 */
package app.notify

import android.content.Context
import android.content.SharedPreferences
import android.database.ContentObserver
import android.database.Cursor
import android.database.sqlite.SQLiteDatabaseLockedException
import android.os.Handler
import app.alerts.AlertDatabase
import logging.Logger
import app.prefs.PreferenceHelper
import com.pelvofen.mailapplib.service.mail.MailAppService

// Tracks the active profile and notifies a callback when it or the
// profile table changes.

class ActiveProfileTracker(private var context: Context?)
{
    companion object Companion
    {
        // Class name of the service, used as the log tag by every Logger call here.
        private val serviceName = MailAppService::class.java.name
    }

    private var prefs: SharedPreferences? = null
    private var profileCursor: Cursor? = null


    private var started = false
    /**
     * Built on the constructing thread's looper; the content observer delivers onChange through
     * it.
     */
    private val handler = Handler()
    private var prefsListener: SharedPreferences.OnSharedPreferenceChangeListener? = null
    private var profileObserver: ProfileObserver? = null
    private var callback: ProfileCallback? = null


    // Callback interface on state changes:
    //
    interface ProfileCallback
    {
        fun onActiveProfileChanged()
        fun onProfileDataChanged()
    }


    fun setActiveProfileId(id: Int)
    {
        // Needs start to have run, since prefs is null before; a change of the stored id is then
        // reported through the preference listener.
        prefs!!.edit().putInt("active_profile_id", id).apply()
    }


    fun getActiveProfileName(): String
    {
        // Id 0 is used when none is stored, which yields "" unless a row has _id 0.
        return findProfileName(prefs!!.getInt("active_profile_id", 0))
    }


    private fun findProfileName(id: Int): String
    {
        // Scans rows from the first, moving the shared cursor. A null cursor passes the count
        // check (null is not 0), and the loop condition then returns "". Example: rows
        // (1,"Home"),(2,"Work") with id 2 return "Work"; id 5 returns "".
        val cursor = profileCursor

        if (cursor?.count != 0)
        {
            cursor?.moveToPosition(-1) // iterate from the beginning
            while (cursor?.moveToNext() ?: return "")
            {
                if (cursor.getInt(cursor.getColumnIndexOrThrow("_id")) == id)
                {
                    return cursor.getString(cursor.getColumnIndexOrThrow("name"))
                }
            }

        }

        return ""
    }


    fun start(callback: ProfileCallback?)
    {
        // A repeated call returns early and keeps the earlier callback until stop resets the flag.
        if (started) return
        started = true

        prefs = PreferenceHelper.getPreferences(context)

        prefsListener = PrefsChangeListener()
        prefs?.registerOnSharedPreferenceChangeListener(prefsListener)
        profileCursor = queryProfileTable()

        // With a null cursor no observer is registered, so table changes go unreported.
        if (profileCursor != null)
        {
            profileObserver = ProfileObserver(handler)
            profileCursor!!.registerContentObserver(profileObserver)
        }

        this.callback = callback
    }


    fun stop()
    {
        started = false
        // Requires a prior start, as prefs is dereferenced with !!. Because context becomes null
        // below and queryProfileTable dereferences it, a later start throws.
        prefs!!.unregisterOnSharedPreferenceChangeListener(prefsListener)
        val cursor = profileCursor

        if (cursor != null)
        {
            if (profileObserver != null)
            {
                cursor.unregisterContentObserver(profileObserver)
            }

            cursor.close()
            profileCursor = null
        }

        prefs = null
        context = null
    }


    private fun queryProfileTable(): Cursor?
    {
        val resolver = context!!.contentResolver

        // A missing URI or a locked database both yield null; other exceptions propagate. The null
        // projection returns all columns, including _id and name.
        if (AlertDatabase.profileTableUri != null)
        {
            try
            {
                return resolver.query(AlertDatabase.profileTableUri, null, null, null, null)
            }
            catch (e: SQLiteDatabaseLockedException)
            {
                Logger.warn(serviceName, "Cannot update the profile table, the DB is locked")
                e.printStackTrace()
            }
        }
        else
        {
            Logger.error(serviceName, "PROFILE_TABLE_URI is null")
        }

        return null
    }


    inner class ProfileObserver(handler: Handler) : ContentObserver(handler)
    {
        override fun deliverSelfNotifications(): Boolean
        {
            return false
        }

        override fun onChange(selfChange: Boolean)
        {
            super.onChange(selfChange)
            callback?.onProfileDataChanged()
        }
    }

    private inner class PrefsChangeListener : SharedPreferences.OnSharedPreferenceChangeListener
    {
        override fun onSharedPreferenceChanged(prefs: SharedPreferences, key: String?)
        {
            // Exceptions thrown by the callback are caught and printed here.
            try
            {
                when
                {
                    // Other keys, and the null key sent when preferences are cleared on newer
                    // platforms, are ignored.
                    key == "active_profile_id" ->
                    {
                        Logger.debug(serviceName, "Profile changed: Updating widget")
                        callback?.onActiveProfileChanged()
                    }

                    else -> {}
                }
            }
            catch (e: Exception)
            {
                e.printStackTrace()
            }
        }
    }
}
