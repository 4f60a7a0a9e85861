/*
 * STAND-IN for CommonsWare's cwac-richedit RichEditText (not served by Maven Central). Written from
 * the app's only user, com.pelvofen.mailapplib.activity.EditorActivity (layout editor.xml): an
 * EditText whose text selection offers bold, italic and underline.
 */
package com.commonsware.cwac.richedit

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.text.Spanned
import android.text.style.CharacterStyle
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.util.AttributeSet
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText

/**
 * An EditText that styles the selected text.
 */
@SuppressLint("AppCompatCustomView")
class RichEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    EditText(context, attrs) {

    /**
     * Adds Bold, Italic and Underline to the action mode of a text selection; each toggles that
     * style on the selection. [forceActionMode] asks for the action mode on every selection, which
     * this stand-in always shows.
     */
    fun enableActionModes(forceActionMode: Boolean) {
        customSelectionActionModeCallback = object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                menu.add(Menu.NONE, BOLD, Menu.NONE, "Bold")
                menu.add(Menu.NONE, ITALIC, Menu.NONE, "Italic")
                menu.add(Menu.NONE, UNDERLINE, Menu.NONE, "Underline")
                return true
            }

            override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false

            override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                when (item.itemId) {
                    BOLD -> toggle({ StyleSpan(Typeface.BOLD) }) { it is StyleSpan && it.style == Typeface.BOLD }
                    ITALIC -> toggle({ StyleSpan(Typeface.ITALIC) }) { it is StyleSpan && it.style == Typeface.ITALIC }
                    UNDERLINE -> toggle({ UnderlineSpan() }) { it is UnderlineSpan }
                    else -> return false
                }
                return true
            }

            override fun onDestroyActionMode(mode: ActionMode) {}
        }
    }

    /**
     * Removes the style from the selection where it has it (spans reaching outside the selection
     * keep their outer parts), or applies it to the whole selection where it has none.
     */
    private fun toggle(create: () -> CharacterStyle, isStyle: (CharacterStyle) -> Boolean) {
        val text = text
        val start = selectionStart
        val end = selectionEnd
        if (start >= end) return
        val found = text.getSpans(start, end, CharacterStyle::class.java).filter(isStyle)
        if (found.isEmpty()) {
            text.setSpan(create(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            return
        }
        for (span in found) {
            val spanStart = text.getSpanStart(span)
            val spanEnd = text.getSpanEnd(span)
            text.removeSpan(span)
            if (spanStart < start) text.setSpan(create(), spanStart, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (spanEnd > end) text.setSpan(create(), end, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    private companion object {
        const val BOLD = 1
        const val ITALIC = 2
        const val UNDERLINE = 3
    }
}
