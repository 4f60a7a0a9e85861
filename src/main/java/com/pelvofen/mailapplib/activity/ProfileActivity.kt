/*
 * Lists profiles from the alert database and makes the tapped one the active profile. onCreate
 * sets up a dark, title-less window and wires the list's click handler. It then starts a cursor
 * loader on the profile table and starts an ActiveProfileTracker. Each finished cursor passes
 * through swapCursor, which keeps it for click lookups, builds the adapter on the first load and
 * only swaps cursors after that. A click moves the kept cursor to the tapped row, reads its _id,
 * stores it as active and finishes.
 */
package com.pelvofen.mailapplib.activity

import android.database.Cursor
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.ListView
import androidx.loader.app.LoaderManager
import app.ui.adapters.TextCursorAdapter
import app.main.BaseMainActivity
import app.backup.DrawableIds
import app.backup.LayoutIds
import app.alerts.AlertDatabase
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import app.notify.ActiveProfileTracker

/**
 * Lists the profiles; picking one makes it the active profile and closes the screen.
 */
class ProfileActivity : BaseMainActivity(), LoaderManager.LoaderCallbacks<Cursor> {
    private var listView: ListView? = null
    private var adapter: TextCursorAdapter? = null
    private var profileHelper: ActiveProfileTracker? = null
    /**
     * The cursor is set by swapCursor and read by onItemClicked to map a list position to a
     * profile row.
     */
    private var cursor: Cursor? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        // A window feature must be requested before super.onCreate and setContentView; requesting
        // it after content is added throws.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)

        val window = window
        window.setBackgroundDrawableResource(DrawableIds.dark_bg)
        setContentView(LayoutIds.activity_profile)

        listView = findViewById<ListView>(android.R.id.list)
        if (listView != null) {
            listView!!.setSelector(android.R.color.transparent)
            listView!!.setOnItemClickListener { parent, view, position, rowId -> onItemClicked(this, parent, view, position, rowId) }
        }
        val lm = supportLoaderManager
        // initLoader reuses a loader already registered under this id, for example after rotation,
        // instead of querying again; the results come back to this activity.
        lm.initLoader(loaderId, null, this)
        profileHelper = ActiveProfileTracker(applicationContext)
        profileHelper!!.start(null)
    }

    public override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        Log.i(logTag, "onCreateLoader")
        // With no projection, selection or sort order, the query asks for every column of every
        // profile row in the provider's default order.
        return CursorLoader(this, AlertDatabase.profileTableUri, null, null,
                null, null)
    }

    public override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor) {
        swapCursor(loader, data)
    }

    public override fun onLoaderReset(loader: Loader<Cursor>) {
        Log.d(logTag, "onLoaderReset")
        // The adapter has to let go of the cursor here because the loader is about to close it.
        if (adapter != null) {
            adapter!!.swapCursor(null)
        }
    }

    fun swapCursor(loader: Loader<Cursor>, cursor: Cursor) {
        Log.i(logTag, "onCreateLoader")
        this.cursor = cursor
        // The first load builds the adapter and attaches it to the list. Later loads only swap the
        // cursor, so the list keeps the same adapter.
        if (adapter == null) {
            adapter = TextCursorAdapter(this, cursor)
            listView!!.adapter = adapter
        } else {
            adapter!!.swapCursor(cursor)
        }
    }

    companion object {
        /**
         * The loader id is this class's hash code; it only has to stay the same within this
         * activity's loader manager.
         */
        private val loaderId = ProfileActivity::class.java.hashCode()

        /**
         * Callback method to be invoked when an item in this AdapterView has
         * been clicked
         */
        private fun onItemClicked(parent: ProfileActivity, adapter: AdapterView<*>, view: View, position: Int, rowId: Long) {
            // The list position matches the cursor row because the adapter is built on this same
            // cursor; tapping the third item moves to row 2.
            parent.cursor!!.moveToPosition(position)
            val activeProfile = parent.cursor!!.getInt(parent.cursor!!.getColumnIndex("_id"))
            parent.profileHelper!!.setActiveProfileId(activeProfile)
            // Closing right after saving the choice returns the user to the screen that opened the
            // list.
            parent.finish()
        }
    }
}
