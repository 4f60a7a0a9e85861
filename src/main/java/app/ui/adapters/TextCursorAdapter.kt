/*
 * Cursor adapter that shows each row's "name" column in a single text view. newView inflates
 * row_text, and bindView fills it using the one inflater built in init.
 */
package app.ui.adapters

import app.backup.LayoutIds
import app.backup.ResourceIds
import android.content.Context
import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CursorAdapter
import android.widget.TextView

class TextCursorAdapter(context: Context?, cursor: Cursor?) : CursorAdapter(context, cursor, 0) {
    // get the inflater
    private val inflater: LayoutInflater


    /**
     * Reads "name" through getColumnIndexOrThrow, so a cursor without that column throws
     * IllegalArgumentException instead of reading index -1.
     */
    override fun bindView(row: View, context: Context, cursor: Cursor) {
        // get the text view
        val view = row.findViewById<TextView>(ResourceIds.txt)

        // set the text
        val text = cursor.getString(cursor.getColumnIndexOrThrow("name"))
        view.setText(text)
    }

    override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
        // inflate the view
        val row = inflater.inflate(LayoutIds.row_text, parent, false)

        // hand back the new row
        return row
    }

    init {
        inflater = LayoutInflater.from(context)
    }
}
