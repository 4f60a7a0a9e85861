package app.ui.adapters

import app.alerts.AlertDatabase
import app.backup.DrawableIds
import app.backup.LayoutIds
import app.backup.ResourceIds
import android.content.Context
import android.database.Cursor
import android.database.StaleDataException
import android.provider.BaseColumns
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CursorAdapter
import android.widget.ImageView
import android.widget.TextView
import com.pelvofen.mailapplib.customviews.AlertRow
import java.util.Hashtable

/**
 * Starts with no cursor, so the list shows no rows until one is supplied. Flags 0 means the
 * adapter sets up no automatic requery.
 */
class AlertRowAdapter(context: Context?, accountId: Int) : CursorAdapter(context, null, 0) {
    /**
     * Keys are row _ID values. The stored value is always 1, so only whether a key is present
     * matters. This is the live table, not a copy, so changes made by the caller show up on the
     * next bind.
     */
    val checkedIds = Hashtable<Int, Int>()

    // get inflater
    private val inflater: LayoutInflater

    private val accountId: Int

    override fun bindView(row: View, context: Context, cursor: Cursor) {
        // Reading a closed cursor throws, so the row keeps whatever it showed before.
        if (cursor.isClosed) {
            Log.w(TAG, "bindView: cursor already closed, skipping")
            return
        }
        try {
            bindRow(row, context, cursor)
        } catch (e: StaleDataException) {
            // The cursor was closed while a layout pass was running. The row is left partly bound
            // rather than crashing.
            Log.w(TAG, "bindView: StaleDataException — cursor closed during layout pass", e)
        }
    }

    // fill the row with data
    private fun bindRow(row: View, context: Context?, cursor: Cursor) {
        // get the sound type from the cursor
        val soundType: Int = cursor.getInt(
            cursor.getColumnIndex(
                "soundType"
            )
        )

        // get the sound icon
        val soundTypeIcon = row.findViewById<ImageView>(ResourceIds.img_icon)

        // check if the profile is enabled
        if (cursor.getInt(cursor.getColumnIndex("enabled")) == 0) {
            // A disabled profile always shows the disabled icon, whatever its silent or override
            // flags are.
            soundTypeIcon.setImageResource(DrawableIds.ic_list_alert_disabled)
        } else {
            // check if the profile is not silent
            if (!AlertDatabase.AlertFlags.isSilentFlag(soundType)) {
                // check if the profile has override enabled
                if (cursor.getInt(
                        cursor.getColumnIndex(
                            "overrideSilent"
                        )
                    ) == 0
                ) {
                    // The profile is audible and has override off.
                    soundTypeIcon.setImageResource(DrawableIds.ic_list_alert)
                } else {
                    // The profile is audible and has override on.
                    soundTypeIcon.setImageResource(DrawableIds.ic_list_override)
                }
            } else {
                // A silent profile shows the silent icon whatever its overrideSilent value is.
                soundTypeIcon.setImageResource(DrawableIds.ic_list_silent)
            }
        }

        // name
        val name: String = cursor.getString(
            cursor.getColumnIndex(
                "name"
            )
        )
        (row.findViewById<View>(ResourceIds.txt_profile) as TextView).setText(name)

        // sound
        val soundTag: String = cursor.getString(
            cursor.getColumnIndex(
                "displayName"
            )
        )
        (row.findViewById<View>(ResourceIds.txt_sound) as TextView).setText(soundTag)
        val rowId: Int = cursor.getInt(
            cursor.getColumnIndex(
                BaseColumns._ID
            )
        )
        // Checked state is looked up by _ID rather than by position, so it follows the record when
        // rows move or are recycled.
        val setChecked = checkedIds.containsKey(rowId)


        (row as AlertRow).setChecked(setChecked)
        // Refreshes the drawable state so the checked look appears straight away.
        row.refreshDrawableState()

        // tag data
        val rowTag = RowTag()
        rowTag.accountId = accountId
        // This is the cursor position at bind time. It is only valid while the same cursor is in
        // use.
        rowTag.position = cursor.position
        rowTag.flags = 0
        row.setTag(rowTag)
    }

    // create a new row
    override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
        // inflate the view
        val row = inflater.inflate(LayoutIds.row_alert_layout, parent, false)

        // hand back the new row
        return row
    }

    // toggle the selection
    fun toggleChecked(rowId: Int) {
        if (checkedIds.containsKey(rowId)) {
            checkedIds.remove(rowId)
        } else {
            // A second toggle removes the id, so checking is a strict on/off switch.
            checkedIds[rowId] = 1
        }

        // refresh the ui
        notifyDataSetChanged()
    }

    // class statics
    companion object {
        private val TAG: String = AlertRowAdapter::class.java.getSimpleName()
    }

    /**
     * Runs after the property initializers and sets the two vals declared without a value.
     */
    init {
        this.accountId = accountId
        this.inflater = LayoutInflater.from(context)
    }
}
