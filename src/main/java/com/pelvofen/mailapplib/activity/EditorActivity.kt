/*
 * A rich-text editor screen. It starts with the "text" extra decoded by
 * AppInfoHelper.decodeRichText. Save returns RESULT_OK with the re-encoded text and the unchanged
 * "id" extra. Home only finishes, so the caller gets the default cancelled result.
 */
package com.pelvofen.mailapplib.activity

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import com.commonsware.cwac.richedit.RichEditText
import app.backup.ViewFactory.AppInfoHelper
import core.R

class EditorActivity: AppCompatActivity() {
    private var editText: RichEditText? = null
    /**
     * Echoed back unchanged in the result, so the caller can tell which item was edited.
     */
    private var id: String? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A window feature must be requested before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR)

        setContentView(R.layout.editor)

        editText = findViewById(R.id.editor)
        editText?.enableActionModes(true)
        val args = intent.extras

        if (args != null) {
            // Without a "text" key, an empty string is decoded into the editor. A key that maps to
            // null leaves the editor untouched.
            var txt: String? = ""

            if (args.containsKey("text")) {
                txt = args.getString("text")
            }

            if (txt != null) {
                editText?.setText(AppInfoHelper.decodeRichText(txt))
            }

            if (args.containsKey("id")) {
                id = args.getString("id")
            }
        }

        val actionBar: ActionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.title = getString(R.string.editor)
        // Asks for the soft keyboard to be shown when the editor opens.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    }

    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater: MenuInflater = getMenuInflater()

        super.onCreateOptionsMenu(menu)
        inflater.inflate(R.menu.activity_editor, menu)

        // Returning true makes the inflated menu visible.
        return true
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onCancel()

            return true
        }

        if (item.getItemId() == R.id.menu_save) {
            onSave()

            return true
        }

        return super.onOptionsItemSelected(item)
    }

    private fun onCancel() {
        finish()
    }

    private fun onSave() {
        val data = Intent()

        // Assumes onCreate found the editor view.
        data.putExtra("text", AppInfoHelper.encodeRichText(editText!!.text))
        data.putExtra("id", id)

        setResult(RESULT_OK, data)
        finish()
    }
}
