/*
 * Opens EditorActivity with HTML text and id 7, and checks that the editor shows plain text with a
 * bold span over the first word. It then selects Save through onOptionsItemSelected. The result
 * code and intent are read from the shadow activity.
 */
package com.pelvofen.mailapplib.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.text.style.StyleSpan
import app.backup.FirstRun
import com.commonsware.cwac.richedit.RichEditText
import core.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

/** A canned reply opened as CannedFragment opens it: its HTML shows styled and Save returns it with the id. */
@RunWith(RobolectricTestRunner::class)
class EditorActivityTest {
    @Test
    fun saveReturnsTheStyledTextAsHtml() {
        FirstRun.behindLicence()
        val intent = Intent().putExtra("text", "<b>Running</b> late").putExtra("id", "7")
        val activity = Robolectric.buildActivity(EditorActivity::class.java, intent).setup().get()
        val editor = activity.findViewById<RichEditText>(R.id.editor)
        // The markup is rendered, so the text is only "Running late".
        assertEquals("Running late", editor.text.toString())
        val bold = editor.text.getSpans(0, editor.length(), StyleSpan::class.java)
        // The bold tag becomes a StyleSpan ending at 7, the length of "Running". any is used
        // because other spans may be present.
        assertTrue(bold.any { it.style == Typeface.BOLD && editor.text.getSpanEnd(it) == 7 })

        // A RoboMenuItem with the save id reaches the handler without inflating a menu.
        activity.onOptionsItemSelected(RoboMenuItem(R.id.menu_save))

        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals("7", result.resultIntent.getStringExtra("id"))
        val html = result.resultIntent.getStringExtra("text")!!
        // contains rather than equals, so the check passes if extra markup surrounds the saved
        // text.
        assertTrue(html, html.contains("<b>Running</b> late"))
    }
}
