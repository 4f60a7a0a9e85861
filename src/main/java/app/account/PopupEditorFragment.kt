/*
 * Lets the user edit one stored pop-up style row and write it back through the content resolver.
 * The row id comes from the fragment arguments; a CursorLoader fetches that row, loadFromCursor
 * copies its columns into the shared PopupStyle, and buildViews turns each setting into a list row
 * whose view id drives onListItemClick. Each click opens a colour picker, a size, slider or style
 * dialog, or flips the corner checkbox, and the dialog's callback writes the new value into style
 * and refreshes that row. Only the latest dialog is tracked, in dialogFragment or
 * colorPickerDialog, and every dialog opener closes the previous one first. On recreation style
 * comes back from the saved Bundle instead of the database, restored dialogs get this instance's
 * listeners, and the save menu item writes style to the table and finishes the activity.
 */
package app.account

import app.adapter.ConcatAdapter
import app.util.ToastHelper
import android.content.ContentValues
import android.database.Cursor
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.ListFragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import app.alerts.AlertDatabase
import app.alerts.AlertDatabase.Popup.ButtonRowStyles
import app.alerts.AlertDatabase.Popup.ButtonStyles
import app.alerts.AlertDatabase.Popup.FontSizes
import app.backup.ViewFactory.AppInfoHelper
import app.backup.ViewFactory
import app.backup.LayoutIds
import app.backup.LoggerConfig
import app.backup.ResourceIds
import app.backup.StringIds
import app.backup.ViewIds
import app.dialog.ButtonStyleDialog
import app.dialog.CommandStyleDialog
import app.dialog.FontSizeDialog
import app.dialog.SliderDialog
import net.margaritov.preference.colorpicker.ColorPickerDialog

/**
 * Allows to modify the look and feel of the incoming message pop-up.
 * Uses [ListFragment] to present the different rows:
 * background transparency, rounded corners, colors, text sizes, among others.
 */
class PopupEditorFragment : ListFragment(), LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Holds every row view in display order; it becomes the list adapter only after buildViews has
     * filled it.
     */
    private val rows = ConcatAdapter()
    /**
     * The single in-memory copy of the style being edited: filled from the cursor or the saved
     * Bundle, changed by each listener, and read by preview and save.
     */
    private val style = PopupStyle()
    /**
     * Set only between onCursorLoaded and onLoaderReset; loadFromCursor needs it non-null.
     */
    private var cursor: Cursor? = null
    /**
     * The colour picker last opened, kept so dismissDialogs can close it before another dialog
     * opens.
     */
    private var colorPickerDialog: ColorPickerDialog? = null
    /**
     * The fragment dialog last opened or reattached; the listeners set it back to null after
     * closing their dialog.
     */
    private var dialogFragment: DialogFragment? = null
    /**
     * Value of the _id column that both the loader query and the update select on.
     */
    private var popupId: String? = null
    /**
     * Listener objects are created once per fragment, so the same instance can be handed to a new
     * dialog or to one restored after recreation.
     */
    private val transparencyListener = TransparencyListener()
    private val titleSizeListener = TitleSizeListener()
    private val subjectSizeListener = SubjectSizeListener()
    private val messageSizeListener = MessageSizeListener()
    private val buttonRowStyleListener = ButtonRowStyleListener()
    private val buttonStyleListener = ButtonStyleListener()
    /**
     * Row views stay in fields so listeners can update their preview text or colour after a
     * choice; they are assigned only in buildViews, so touching them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var transparencyView: View
    private lateinit var roundedCornersView: View
    private lateinit var dividerColorView: View
    private lateinit var titleTextColorView: View
    private lateinit var titleTextSizeView: View
    private lateinit var subjectTextColorView: View
    private lateinit var subjectTextSizeView: View
    private lateinit var messageTextColorView: View
    private lateinit var messageTextSizeView: View
    private lateinit var buttonColorView: View
    private lateinit var buttonTextColorView: View
    private lateinit var buttonRowStyleView: View
    private lateinit var buttonStyleView: View

    /**
     * Hands the delivered cursor to onCursorLoaded, which does all the work.
     */
    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor) {
        onCursorLoaded(loader, data)
    }

    /**
     * First-load path: keep the cursor, move to its first row, copy the columns into style, then
     * build the rows and attach the adapter. The result of moveToFirst is not checked, so a query
     * that matched no row makes the column reads in loadFromCursor throw.
     */
    fun onCursorLoaded(loader: Loader<Cursor>, cursor: Cursor) {
        Log.i(TAG, "onLoadFinished(): Finishing")
        this.cursor = cursor
        cursor.moveToFirst()
        loadFromCursor()
        buildViews()
        setListAdapter(rows)
    }

    /**
     * Forgets the cursor; style keeps the values already copied out of it, so the editor keeps
     * working.
     */
    override fun onLoaderReset(loader: Loader<Cursor>) {
        Log.i(TAG, "onLoadFinished(): reset")
        this.cursor = null
    }

    /**
     * Appends one row per editable setting, framed by separators and a footer, and gives each row
     * the ResourceIds value that onListItemClick matches on; changing an id here changes which
     * handler a click reaches. Each row is initialised from style, so this must run after
     * loadFromCursor or restoreState.
     */
    private fun buildViews() {
        rows.addView(ViewFactory.createSeparator(requireActivity()))
        run {
            // The label shows the inverse of bgTransparency as a percentage with integer division:
            // 0 gives 100%, 255 gives 0%, and 128 gives 127*100/255 = 49%.
            val progress = (255 - style.bgTransparency) * 100 / 255
            transparencyView =
                ViewFactory.createTextRow(requireActivity(), StringIds.transparency, "$progress%")
            transparencyView.id = ResourceIds.transparency
            rows.addView(transparencyView, true)
        }
        run {
            roundedCornersView =
                ViewFactory.createCheckBoxRow(requireActivity(), StringIds.rounded_corners)
            roundedCornersView.id = ResourceIds.rounded_corners
            // The checkbox only reflects style here; clicks go through toggleRoundedCorners, which
            // keeps checkbox and style in step.
            val checkBox = roundedCornersView.findViewById<CompoundButton>(ResourceIds.chk)
            checkBox.isChecked = style.roundedCorners
            rows.addView(roundedCornersView, true)
        }
        run {
            dividerColorView =
                ViewFactory.createColorRow(requireActivity(), StringIds.divider_color)
            dividerColorView.id = ResourceIds.divider_color
            // Colour rows show the stored colour as the background of their preview view; the
            // matching colour listener repaints the same view after a pick.
            val preview = dividerColorView.findViewById<TextView>(ResourceIds.lyt_preview)
            preview.setBackgroundColor(style.dividerColor)
            rows.addView(dividerColorView, true)
        }
        run {
            titleTextColorView =
                ViewFactory.createColorRow(requireActivity(), StringIds.title_text_color)
            titleTextColorView.id = ResourceIds.title_text_color
            val preview = titleTextColorView.findViewById<TextView>(ResourceIds.lyt_preview)
            preview.setBackgroundColor(style.titleTextColor)
            rows.addView(titleTextColorView, true)
        }
        run {
            // Size rows show the label resource that FontSizes maps the stored size to; the size
            // listeners rewrite this text with the same mapping.
            titleTextSizeView =
                ViewFactory.createTextRow(requireActivity(), StringIds.title_text_size ,
                    getString(FontSizes.labelOf(style.titleTextSize)))
            titleTextSizeView.id = ResourceIds.title_text_size
            rows.addView(titleTextSizeView, true)
        }
        run {
            subjectTextColorView =
                ViewFactory.createColorRow(requireActivity(), StringIds.subject_text_color)
            subjectTextColorView.id = ResourceIds.subject_text_color
            rows.addView(subjectTextColorView, true)
            val preview = subjectTextColorView.findViewById<TextView>(ResourceIds.lyt_preview)
            preview.setBackgroundColor(style.subjectTextColor)
        }
        run {
            subjectTextSizeView = ViewFactory.createTextRow(
                requireActivity(),
                StringIds.subject_text_size,
                getString(FontSizes.labelOf(style.subjectTextSize))
            )
            subjectTextSizeView.id = ResourceIds.subject_text_size
            rows.addView(subjectTextSizeView, true)
        }
        run {
            messageTextColorView =
                ViewFactory.createColorRow(requireActivity(), StringIds.message_text_color)
            messageTextColorView.id = ResourceIds.message_text_color
            rows.addView(messageTextColorView, true)
            val preview = messageTextColorView.findViewById<TextView>(ResourceIds.lyt_preview)
            preview.setBackgroundColor(style.messageTextColor)
        }
        run {
            messageTextSizeView = ViewFactory.createTextRow(
                requireActivity(),
                StringIds.message_text_size,
                getString(FontSizes.labelOf(style.messageTextSize))
            )
            messageTextSizeView.id = ResourceIds.message_text_size
            rows.addView(messageTextSizeView, true)
        }
        // The button row style label comes from ButtonRowStyles; ButtonRowStyleListener updates it
        // after a choice.
        run {
            // button
            buttonRowStyleView = ViewFactory.createTextRow(
                requireActivity(),
                StringIds.button_row_style,
                getString(ButtonRowStyles.labelOf(style.buttonRowStyle)))
            buttonRowStyleView.id = ResourceIds.button_row_style
            rows.addView(buttonRowStyleView, true)
        }
        // The command style row also carries a hint string; ButtonStyleListener keeps its value
        // text current after a choice.
        run {
            // button
            buttonStyleView = ViewFactory.createTextRowWithHint(
                requireActivity(),
                StringIds.button_style,
                getString(ButtonStyles.labelOf(style.buttonStyle)),
                StringIds.hint_popup_command_style)
            buttonStyleView.id = ResourceIds.button_style
            rows.addView(buttonStyleView, true)
        }
        run {
            buttonColorView =
                ViewFactory.createColorRow(requireActivity(), StringIds.button_color)
            buttonColorView.id = ResourceIds.button_color
            rows.addView(buttonColorView, true)
            val preview = buttonColorView.findViewById<TextView>(ResourceIds.lyt_preview)
            preview.setBackgroundColor(style.buttonColor)
        }
        run {
            buttonTextColorView =
                ViewFactory.createColorRow(requireActivity(), StringIds.button_text_color)
            buttonTextColorView.id = ResourceIds.button_text_color
            rows.addView(buttonTextColorView, true)
            val preview = buttonTextColorView.findViewById<TextView>(ResourceIds.lyt_preview)
            preview.setBackgroundColor(style.buttonTextColor)
        }
        // The trailing separator, footer and padding rows get no ResourceIds value here.
        rows.addView(ViewFactory.createSeparator(requireActivity()))
        rows.addView(ViewFactory.createFooter(requireActivity(), StringIds.popup_editor_footer))
        rows.addView(ViewFactory.createBottomPadding(requireActivity()))
    }

    /**
     * Copies the current cursor row into style, one column per field. Column names must match the
     * keys in buildContentValues so a load followed by a save round-trips; getColumnIndexOrThrow
     * throws IllegalArgumentException for a missing column. The corners column is an int and only
     * 1 counts as rounded.
     */
    private fun loadFromCursor() {
        // Requires onCursorLoaded to have set the cursor first; otherwise this throws
        // NullPointerException.
        val cursor = cursor!!
        style.description = cursor.getString(cursor.getColumnIndexOrThrow("desc"))
        style.bgTransparency =
            cursor.getInt(cursor.getColumnIndexOrThrow("bg_transparency"))
        style.bgFile = cursor.getString(cursor.getColumnIndexOrThrow("bg_file"))
        style.bgFileType =
            cursor.getInt(cursor.getColumnIndexOrThrow("bg_file_type"))
        style.roundedCorners =
            cursor.getInt(cursor.getColumnIndexOrThrow("corners")) == 1
        style.dividerColor =
            cursor.getInt(cursor.getColumnIndexOrThrow("separator_color"))
        style.titleTextColor =
            cursor.getInt(cursor.getColumnIndexOrThrow("sender_text_color"))
        style.titleTextSize =
            cursor.getInt(cursor.getColumnIndexOrThrow("sender_text_size"))
        style.subjectTextColor =
            cursor.getInt(cursor.getColumnIndexOrThrow("subject_text_color"))
        style.subjectTextSize =
            cursor.getInt(cursor.getColumnIndexOrThrow("subject_text_size"))
        style.messageTextColor =
            cursor.getInt(cursor.getColumnIndexOrThrow("message_text_color"))
        style.messageTextSize =
            cursor.getInt(cursor.getColumnIndexOrThrow("message_text_size"))
        style.buttonTextColor =
            cursor.getInt(cursor.getColumnIndexOrThrow("button_text_color"))
        style.buttonColor =
            cursor.getInt(cursor.getColumnIndexOrThrow("button_color"))
        style.buttonRowStyle =
            cursor.getInt(cursor.getColumnIndexOrThrow("button_row_style"))
        style.buttonStyle =
            cursor.getInt(cursor.getColumnIndexOrThrow("button_style"))
    }

    /**
     * Closes whichever fragment dialog and colour picker are tracked, each in its own try, so a
     * failure to dismiss one neither stops the other nor keeps the caller from opening the next
     * dialog; the exception is only printed.
     */
    private fun dismissDialogs() {
        try {
            dialogFragment?.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            colorPickerDialog?.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Leaves the editor; used by Home and after saving.
     */
    private fun finishActivity() {
        requireActivity().finish()
    }

    /**
     * Shows a sample pop-up rendered with the current, possibly unsaved, style and fixed sample
     * texts; nothing is written to the database.
     */
    private fun showPreview() {
        Log.i(TAG, "")
        AppInfoHelper.showPopupPreview(requireActivity(),
            style,
            getString(StringIds.popup_editor_sample_sender),
            getString(StringIds.popup_editor_sample_subject),
            getString(StringIds.popup_editor_sample_message)
        )
    }

    /**
     * Writes every style field to the row whose _id equals popupId. update returns the number of
     * changed rows; any count other than 1 is only logged together with the values, and the
     * activity finishes either way.
     */
    private fun saveToDatabase() {
        Log.i(TAG, "")
        val resolver = requireActivity().contentResolver
        val values = buildContentValues()
        val res = resolver.update(
            AlertDatabase.popupTableUri,
            values,
            "_id=?", arrayOf(popupId)
        )
        if (res != 1) {
            Log.i(TAG, "error: $values")
        }
        finishActivity()
    }

    /**
     * Reverse of saveState, reading the same keys back into style. Called from onCreate before any
     * view exists, so it only touches style; a missing int key reads as 0, and mRoundedCorners
     * counts as true only for 1.
     */
    private fun restoreState(state: Bundle) {
        style.description = state.getString("mDesc")
        style.bgTransparency = state.getInt("mBgTransparency")
        style.bgFile = state.getString("mBgFile")
        style.bgFileType = state.getInt("mBgFileType")
        style.roundedCorners = state.getInt("mRoundedCorners") == 1
        style.dividerColor = state.getInt("mDividerColor")
        style.titleTextColor = state.getInt("mTitleTextColor")
        style.titleTextSize = state.getInt("mTitleTextSize")
        style.subjectTextColor = state.getInt("mSubjectTextColor")
        style.subjectTextSize = state.getInt("mSubjectTextSize")
        style.messageTextColor = state.getInt("mMessageTextColor")
        style.messageTextSize = state.getInt("mMessageTextSize")
        style.buttonTextColor = state.getInt("mButtonTextColor")
        style.buttonColor = state.getInt("mButtonColor")
        style.buttonRowStyle = state.getInt("mButtonRowStyle")
        style.buttonStyle = state.getInt("mButtonStyle")
    }

    /**
     * Maps style to the table's column names, mirroring loadFromCursor; rounded corners become 1
     * or 0 because that column is read back as an int.
     */
    private fun buildContentValues(): ContentValues {
        val values = ContentValues()
        values.put("desc", style.description)
        values.put("bg_transparency", style.bgTransparency)
        values.put("bg_file", style.bgFile)
        values.put("bg_file_type", style.bgFileType)
        values.put("corners", if (style.roundedCorners) 1 else 0)
        values.put("separator_color", style.dividerColor)
        values.put("sender_text_color", style.titleTextColor)
        values.put("sender_text_size", style.titleTextSize)
        values.put("subject_text_color", style.subjectTextColor)
        values.put("subject_text_size", style.subjectTextSize)
        values.put("message_text_color", style.messageTextColor)
        values.put("message_text_size", style.messageTextSize)
        values.put("button_text_color", style.buttonTextColor)
        values.put("button_color", style.buttonColor)
        values.put("button_row_style", style.buttonRowStyle)
        values.put("button_style", style.buttonStyle)
        return values
    }

    /**
     * Opens a colour picker seeded with the current button colour. Each reported colour is stored
     * with its alpha byte forced to 0xFF, so 0x00336699 becomes 0xFF336699 and the saved colour is
     * always opaque; the row preview is repainted at once.
     */
    private fun showButtonColorPicker() {
        dismissDialogs()
        val buttonColorDialog = ColorPickerDialog(requireActivity(), style.buttonColor)
        // Tracked so the next dialog opener can dismiss it.
        colorPickerDialog = buttonColorDialog
        buttonColorDialog.setOnColorChangedListener(object : ColorPickerDialog.OnColorChangedListener {
            override fun onColorChanged(newColor: Int) {
                style.buttonColor = newColor or -0x1000000
                val lyt = buttonColorView.findViewById<View>(ResourceIds.lyt_preview)
                lyt.setBackgroundColor(style.buttonColor)
            }
        })

        buttonColorDialog.show()
    }

    /**
     * Opens the row-style chooser as a fragment dialog wired to buttonRowStyleListener; a failure
     * to show is only logged and the editor stays as it was.
     */
    private fun showButtonRowStyleDialog() {
        dismissDialogs()
        val ft = requireActivity().supportFragmentManager.beginTransaction()
        dialogFragment = ButtonStyleDialog.newInstance(buttonRowStyleListener)
        // Must match the tag searched in reattachDialogs, or a dialog restored after recreation
        // would not be given this fragment's listener.
        val tag = "TAG_DIALOG_button_row_style"
        try {
            dialogFragment?.show(ft, tag)
        } catch (x: Exception) {
            Log.e(TAG, x.toString())
        }
    }

    /**
     * Delegates to showButtonStyleDialog with the fragment's single command style listener.
     */
    private fun showButtonStyleOptions() {
        showButtonStyleDialog(buttonStyleListener)
    }

    /**
     * Same pattern as showButtonColorPicker, applied to the button text colour and its row.
     */
    private fun showButtonTextColorPicker() {
        dismissDialogs()
        val colorDialog = ColorPickerDialog(requireActivity(), style.buttonTextColor)
        colorPickerDialog = colorDialog
        colorDialog.setOnColorChangedListener(object : ColorPickerDialog.OnColorChangedListener {
            override fun onColorChanged(newColor: Int) {
                style.buttonTextColor = newColor or -0x1000000
                val lyt = buttonTextColorView.findViewById<View>(ResourceIds.lyt_preview)
                lyt.setBackgroundColor(style.buttonTextColor)
            }
        })

        colorDialog.show()
    }

    /**
     * Same pattern for the divider colour, kept directly in colorPickerDialog rather than in a
     * local first.
     */
    private fun showDividerColorPicker() {
        dismissDialogs()
        colorPickerDialog = ColorPickerDialog(requireActivity(), style.dividerColor)
        colorPickerDialog!!.setOnColorChangedListener(object : ColorPickerDialog.OnColorChangedListener {
            override fun onColorChanged(newColor: Int) {
                style.dividerColor = newColor or -0x1000000
                val lyt = dividerColorView.findViewById<View>(ResourceIds.lyt_preview)
                lyt.setBackgroundColor(style.dividerColor)
            }
        })

        colorPickerDialog!!.show()
    }

    /**
     * Same pattern for the message text colour and its row.
     */
    private fun showMessageTextColorPicker() {
        dismissDialogs()
        val colorDialog = ColorPickerDialog(requireActivity(), style.messageTextColor)
        colorPickerDialog = colorDialog
        colorDialog.setOnColorChangedListener(object : ColorPickerDialog.OnColorChangedListener {
            override fun onColorChanged(newColor: Int) {
                style.messageTextColor = newColor or -0x1000000
                val lyt = messageTextColorView.findViewById<View>(ResourceIds.lyt_preview)
                lyt.setBackgroundColor(style.messageTextColor)
            }
        })

        colorDialog.show()
        colorDialog.show()
    }

    /**
     * Each size row uses its own tag and listener, so reattachDialogs can tell which size a
     * restored dialog edits.
     */
    private fun showMessageSizeDialog() {
        showSizeDialog("TAG_DIALOG_message_SIZE", messageSizeListener)
    }

    /**
     * Flips the checkbox first and then copies its state, so style always matches what the row
     * shows; no dialog is involved.
     */
    private fun toggleRoundedCorners() {
        val checkBox = roundedCornersView.findViewById<CompoundButton>(ResourceIds.chk)
        checkBox.isChecked = !checkBox.isChecked
        style.roundedCorners = checkBox.isChecked
    }

    /**
     * Same colour picker pattern for the subject text colour.
     */
    private fun showSubjectTextColorPicker() {
        dismissDialogs()
        val colorDialog = ColorPickerDialog(requireActivity(), style.subjectTextColor)
        colorPickerDialog = colorDialog
        colorDialog.setOnColorChangedListener(object : ColorPickerDialog.OnColorChangedListener {
            override fun onColorChanged(newColor: Int) {
                style.subjectTextColor = newColor or -0x1000000
                val lyt = subjectTextColorView.findViewById<View>(ResourceIds.lyt_preview)
                lyt.setBackgroundColor(style.subjectTextColor)
            }
        })

        colorDialog.show()
    }

    private fun showSubjectSizeDialog() {
        showSizeDialog("TAG_DIALOG_subject_SIZE", subjectSizeListener)
    }

    /**
     * Same colour picker pattern for the title text colour.
     */
    private fun showTitleTextColorPicker() {
        dismissDialogs()
        val colorDialog = ColorPickerDialog(requireActivity(), style.titleTextColor)
        colorPickerDialog = colorDialog
        colorDialog.setOnColorChangedListener(object : ColorPickerDialog.OnColorChangedListener {
            override fun onColorChanged(newColor: Int) {
                style.titleTextColor = newColor or -0x1000000
                val lyt = titleTextColorView.findViewById<View>(ResourceIds.lyt_preview)
                lyt.setBackgroundColor(style.titleTextColor)
            }
        })

        colorDialog.show()
    }

    private fun showTitleSizeDialog() {
        showSizeDialog("TAG_DIALOG_title_SIZE", titleSizeListener)
    }

    /**
     * The slider works on 255 minus bgTransparency, the same inverse the row label shows;
     * TransparencyListener converts the result back.
     */
    private fun showTransparencyDialog() {
        showTransparencySliderDialog(
            255 - style.bgTransparency,
            transparencyListener
        )
    }

    /**
     * Reattaches the listeners of the dialogs restored from the saved state.
     */
    private fun reattachDialogs() {
        val supportFragmentManager = requireActivity().supportFragmentManager
        // Each lookup uses the tag its show method used; a found dialog becomes dialogFragment and
        // gets this instance's listener, so its callbacks reach the current style and rows. If
        // several are found, the last one checked is the one left in dialogFragment.
        val dialog: app.dialog.SliderDialog? = supportFragmentManager.findFragmentByTag(SLIDER_TAG) as app.dialog.SliderDialog?
        if (dialog != null) {
            dialogFragment = dialog
            dialog.setSliderListener(transparencyListener)
        }
        var fontSizeDialog: FontSizeDialog? =
            supportFragmentManager.findFragmentByTag("TAG_DIALOG_title_SIZE") as FontSizeDialog?
        if (fontSizeDialog != null) {
            dialogFragment = fontSizeDialog
            fontSizeDialog.setListener(titleSizeListener)
        }
        fontSizeDialog = supportFragmentManager.findFragmentByTag("TAG_DIALOG_subject_SIZE") as FontSizeDialog?
        if (fontSizeDialog != null) {
            dialogFragment = fontSizeDialog
            fontSizeDialog.setListener(subjectSizeListener)
        }
        fontSizeDialog = supportFragmentManager.findFragmentByTag("TAG_DIALOG_message_SIZE") as FontSizeDialog?
        if (fontSizeDialog != null) {
            dialogFragment = fontSizeDialog
            fontSizeDialog.setListener(messageSizeListener)
        }
        val rowStyleDialog = supportFragmentManager.findFragmentByTag("TAG_DIALOG_button_row_style") as ButtonStyleDialog?
        if (rowStyleDialog != null) {
            dialogFragment = rowStyleDialog
            rowStyleDialog.setListener(buttonRowStyleListener)
        }
        val commandStyleDialog = supportFragmentManager.findFragmentByTag("TAG_DIALOG_button_style") as CommandStyleDialog?
        if (commandStyleDialog != null) {
            dialogFragment = commandStyleDialog
            commandStyleDialog.setCommandStyleListener(buttonStyleListener)
        }
    }

    /**
     * Writes each style field under the key restoreState reads, so unsaved edits survive
     * recreation without a reload from the database; rounded corners go in as 1 or 0.
     */
    private fun saveState(outState: Bundle) {
        outState.putString("mDesc", style.description)
        outState.putInt("mBgTransparency", style.bgTransparency)
        outState.putString("mBgFile", style.bgFile)
        outState.putInt("mBgFileType", style.bgFileType)
        outState.putInt("mRoundedCorners", if (style.roundedCorners) 1 else 0)
        outState.putInt("mDividerColor", style.dividerColor)
        outState.putInt("mTitleTextColor", style.titleTextColor)
        outState.putInt("mTitleTextSize", style.titleTextSize)
        outState.putInt("mSubjectTextColor", style.subjectTextColor)
        outState.putInt("mSubjectTextSize", style.subjectTextSize)
        outState.putInt("mMessageTextColor", style.messageTextColor)
        outState.putInt("mMessageTextSize", style.messageTextSize)
        outState.putInt("mButtonTextColor", style.buttonTextColor)
        outState.putInt("mButtonColor", style.buttonColor)
        outState.putInt("mButtonRowStyle", style.buttonRowStyle)
        outState.putInt("mButtonStyle", style.buttonStyle)
    }

    /**
     * Holder for one pop-up's settings, shared by the editor rows, the preview and the database
     * mapping. As a Parcelable, writeToParcel and the Parcel constructor must handle the fields in
     * exactly the same order and types, or every field after a mismatch is read wrongly.
     */
    class PopupStyle : Parcelable {
        var description: String? = null
        /**
         * Stored as 255 minus the slider value the editor shows; see TransparencyListener.
         */
        var bgTransparency = 0
        var bgFile: String? = null
        var bgFileType = 0
        var roundedCorners = false
        /**
         * Colours are ARGB ints; the editor's pickers store them with full alpha.
         */
        var dividerColor = 0
        var titleTextColor = 0
        /**
         * Sizes are the values FontSizeDialog reports and FontSizes.labelOf turns into a label.
         */
        var titleTextSize = 0
        var subjectTextColor = 0
        var subjectTextSize = 0
        var messageTextColor = 0
        var messageTextSize = 0
        var buttonColor = 0
        var buttonTextColor = 0
        var buttonRowStyle = 0
        var buttonStyle = 0

        /**
         * Empty instance with default values; the editor fills it from the cursor or the Bundle.
         */
        constructor()

        /**
         * No file descriptors are written, so no content flags are reported.
         */
        override fun describeContents(): Int {
            return 0
        }

        /**
         * The boolean is written as 1 or 0 since only ints and strings are used; the write order
         * is the contract with the Parcel constructor.
         */
        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeString(description)
            out.writeInt(bgTransparency)
            out.writeString(bgFile)
            out.writeInt(bgFileType)
            out.writeInt(if (roundedCorners) 1 else 0)
            out.writeInt(dividerColor)
            out.writeInt(titleTextColor)
            out.writeInt(titleTextSize)
            out.writeInt(subjectTextColor)
            out.writeInt(subjectTextSize)
            out.writeInt(messageTextColor)
            out.writeInt(messageTextSize)
            out.writeInt(buttonColor)
            out.writeInt(buttonTextColor)
            out.writeInt(buttonRowStyle)
            out.writeInt(buttonStyle)
        }

        /**
         * Reads fields in the order writeToParcel wrote them; roundedCorners is true only for 1.
         */
        constructor(`in`: Parcel) {
            description = `in`.readString()
            bgTransparency = `in`.readInt()
            bgFile = `in`.readString()
            bgFileType = `in`.readInt()
            roundedCorners = `in`.readInt() == 1
            dividerColor = `in`.readInt()
            titleTextColor = `in`.readInt()
            titleTextSize = `in`.readInt()
            subjectTextColor = `in`.readInt()
            subjectTextSize = `in`.readInt()
            messageTextColor = `in`.readInt()
            messageTextSize = `in`.readInt()
            buttonColor = `in`.readInt()
            buttonTextColor = `in`.readInt()
            buttonRowStyle = `in`.readInt()
            buttonStyle = `in`.readInt()
        }

        companion object {
            /**
             * JvmField exposes CREATOR as a static field, which is where Android looks for a
             * Parcelable's factory.
             */
            @JvmField
            val CREATOR: Parcelable.Creator<PopupStyle> = object : Parcelable.Creator<PopupStyle> {
                override fun createFromParcel(parcel: Parcel): PopupStyle {
                    return PopupStyle(parcel)
                }

                // Returns an array of the requested size filled with nulls, as Parcelable.Creator
                // requires.
                override fun newArray(i: Int): Array<PopupStyle?> {
                    return arrayOfNulls(i)
                }
            }
        }
    }

    companion object {
        /**
         * Derived from the class object, so the id stays the same within a process for every
         * instance using the activity's loader manager.
         */
        private val LOADER_ID = PopupEditorFragment::class.java.hashCode()
        private val TAG = PopupEditorFragment::class.java.name
        /**
         * Tag for the transparency slider dialog; showTransparencySliderDialog and reattachDialogs
         * must both use it.
         */
        private val SLIDER_TAG = ListFragment::class.java.name
    }

    /**
     * Queries the popup table for the row whose _id is popupId, with all columns and no sort
     * order; popupId must already be set, which onCreate does.
     */
    override fun onCreateLoader(loaderId: Int, bundle: Bundle?): Loader<Cursor> {
        Log.i(TAG, "onCreateLoader: Loading")
        return CursorLoader(requireActivity(),
            AlertDatabase.popupTableUri, null,
            "_id=?", arrayOf(popupId), null)
    }

    /**
     * Chooses how style gets filled: on a fresh start the loader runs and onCursorLoaded builds
     * the views later; after recreation style already came from the Bundle in onCreate, so views
     * are built at once and the database is not read again, keeping unsaved edits.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (requireActivity() as AppCompatActivity).run {
            // The !! assumes the hosting activity has a support action bar; without one this
            // throws.
            supportActionBar!!.setTitle(StringIds.popup_editor)
        }
        if (savedInstanceState == null) {
            val lm = requireActivity().supportLoaderManager
            // initLoader reuses an existing loader with this id on the activity's manager, or
            // starts the query through onCreateLoader.
            lm.initLoader(LOADER_ID, null, this)
        } else {
            buildViews()
            setListAdapter(rows)
        }
    }

    /**
     * Restores style and reattaches dialogs before any view exists, then reads the popup id;
     * requireArguments throws if the fragment was created without arguments.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            restoreState(savedInstanceState)
            reattachDialogs()
        }
        popupId = requireArguments().getString(LoggerConfig.className)
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called.
        setHasOptionsMenu(true)
    }

    /**
     * Adds the menu whose save and preview items onOptionsItemSelected handles.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(ViewIds.fragment_popup_editor, menu)
    }

    /**
     * The returned layout is where ListFragment binds its list; rows are attached later through
     * setListAdapter.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.i(TAG, "onCreateView()")
        return inflater.inflate(LayoutIds.list, container, false)
    }

    /**
     * Home leaves without saving, so edits since the last save are dropped; save writes and
     * leaves; preview shows the style and stays. Other items go to the superclass.
     */
    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        val itemId = menuItem.itemId
        when {
            itemId == android.R.id.home -> {
                finishActivity()
                return true
            }
            itemId == ResourceIds.menu_save -> {
                saveToDatabase()
                return true
            }
            itemId == ResourceIds.menu_preview -> {
                showPreview()
                return true
            }
            else -> return super.onOptionsItemSelected(menuItem)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {}

    /**
     * Saves style after the superclass state, so recreation restores both.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveState(outState)
    }

    /**
     * Dispatches on the clicked row's view id, the ResourceIds value buildViews gave it; each
     * setting has exactly one branch, and any other id only logs.
     */
    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        val i = v.id
        if (i == ResourceIds.transparency) showTransparencyDialog()
        else if (i == ResourceIds.divider_color) showDividerColorPicker()
        else if (i == ResourceIds.rounded_corners) toggleRoundedCorners()
        else if (i == ResourceIds.title_text_color) showTitleTextColorPicker()
        else if (i == ResourceIds.title_text_size) showTitleSizeDialog()
        else if (i == ResourceIds.subject_text_color) showSubjectTextColorPicker()
        else if (i == ResourceIds.subject_text_size) showSubjectSizeDialog()
        else if (i == ResourceIds.message_text_color) showMessageTextColorPicker()
        else if (i == ResourceIds.message_text_size) showMessageSizeDialog()
        else if (i == ResourceIds.button_color) showButtonColorPicker()
        else if (i == ResourceIds.button_text_color) showButtonTextColorPicker()
        else if (i == ResourceIds.button_row_style) showButtonRowStyleDialog()
        else if (i == ResourceIds.button_style) showButtonStyleOptions()
        else Log.e(TAG, "error")
        super.onListItemClick(l, v, position, i.toLong())
    }

    /**
     * Shared by the three size rows: closes any open dialog, then shows a new FontSizeDialog under
     * the given tag with the given listener; show failures are only logged.
     */
    private fun showSizeDialog(tag: String, fontSizeListener: FontSizeDialog.FontSizeListener) {
        dismissDialogs()
        val ft = requireActivity().supportFragmentManager.beginTransaction()
        dialogFragment = FontSizeDialog.newInstance(fontSizeListener)
        try {
            dialogFragment?.show(ft, tag)
        } catch (x: Exception) {
            Log.e(TAG, x.toString())
        }
    }

    /**
     * The start value, the maximum of 255 and a title go into the dialog arguments before show, so
     * they are in place when the dialog is created.
     */
    private fun showTransparencySliderDialog(progress: Int, listener: app.dialog.SliderDialog.Listener) {
        dismissDialogs()
        val ft = requireActivity().supportFragmentManager.beginTransaction()
        dialogFragment = app.dialog.SliderDialog.newInstance(listener)
        try {
            val bundle = Bundle()
            bundle.putInt("Slider", progress)
            bundle.putInt("totalProgress", 255)
            bundle.putString("title", getString(StringIds.background_transparency))
            dialogFragment?.arguments = bundle
            dialogFragment?.show(ft, SLIDER_TAG)
        } catch (x: Exception) {
            Log.e(TAG, x.toString())
        }
    }

    /**
     * Shows the command style chooser under the tag reattachDialogs searches, wired to the given
     * listener.
     */
    private fun showButtonStyleDialog(buttonStyleListener: CommandStyleDialog.CommandStyleListener) {
        dismissDialogs()
        val ft = requireActivity().supportFragmentManager.beginTransaction()
        dialogFragment =
            CommandStyleDialog.newInstance(buttonStyleListener)

        val tag = "TAG_DIALOG_button_style"
        try {
            dialogFragment?.show(ft, tag)
        } catch (x: Exception) {
            Log.e(TAG, x.toString())
        }
    }

    /**
     * Converts the slider value back with bgTransparency = 255 - progress, and relabels the row
     * with progress as an integer percentage: progress 200 gives bgTransparency 55 and 200*100/255
     * = 78%.
     */
    private inner class TransparencyListener : app.dialog.SliderDialog.Listener {
        override fun onProgressSelected(dialog: DialogFragment?, progress: Int) {
            style.bgTransparency = 255 - progress
            run {
                val tp = transparencyView.findViewById<TextView>(ResourceIds.txt_preview)
                val p = progress * 100 / 255
                val s = String.format(getString(StringIds.x_percent), p)
                tp.text = s
            }
            // Each listener closes its dialog and clears dialogFragment on both choice and cancel,
            // so dismissDialogs later finds nothing stale to close.
            dialog?.dismiss()
            dialogFragment = null
        }

        override fun onCancel(dialog: DialogFragment?) {
            dialog?.dismiss()
            dialogFragment = null
        }
    }

    /**
     * Stores the chosen title size and rewrites the row's value text with the same label mapping
     * buildViews used.
     */
    inner class TitleSizeListener : FontSizeDialog.FontSizeListener {
        override fun onSizeSelected(dialog: DialogFragment?, fontSize: Int) {
            style.titleTextSize = fontSize
            val tp = titleTextSizeView.findViewById<TextView>(ResourceIds.txt_preview)
            tp.setText(FontSizes.labelOf(fontSize))
            dialog?.dismiss()
            dialogFragment = null
        }

        override fun onCancel(dialog: DialogFragment?) {
            dialog?.dismiss()
            dialogFragment = null
        }
    }

    /**
     * Same as TitleSizeListener, for the subject size and its row.
     */
    inner class SubjectSizeListener : FontSizeDialog.FontSizeListener {
        override fun onSizeSelected(dialog: DialogFragment?, fontSize: Int) {
            style.subjectTextSize = fontSize
            run {
                val tp = subjectTextSizeView.findViewById<TextView>(ResourceIds.txt_preview)
                tp.setText(FontSizes.labelOf(fontSize))
            }
            dialog?.dismiss()
            dialogFragment = null
        }

        override fun onCancel(dialog: DialogFragment?) {
            dialog?.dismiss()
            dialogFragment = null
        }
    }

    /**
     * Same as TitleSizeListener, for the message size and its row.
     */
    inner class MessageSizeListener : FontSizeDialog.FontSizeListener {
        override fun onSizeSelected(dialog: DialogFragment?, fontSize: Int) {
            style.messageTextSize = fontSize
            run {
                val tp = messageTextSizeView.findViewById<TextView>(ResourceIds.txt_preview)
                tp.setText(FontSizes.labelOf(fontSize))
            }
            dialog?.dismiss()
            dialogFragment = null
        }

        override fun onCancel(dialog: DialogFragment?) {
            dialog?.dismiss()
            dialogFragment = null
        }
    }

    /**
     * Stores the chosen command style index; index 2 also shows a notice before the row label is
     * updated through ButtonStyles.
     */
    inner class ButtonStyleListener : CommandStyleDialog.CommandStyleListener {
        override fun onOptionSelected(dialog: DialogFragment?, optionIndex: Int) {
            style.buttonStyle = optionIndex
            if (optionIndex == 2) ToastHelper.show(
                activity, "Removing left command", 1
            )

            run {
                buttonStyleView.findViewById<TextView>(ResourceIds.txt_preview)
                    .setText(ButtonStyles.labelOf(optionIndex))
            }
            dialog?.dismiss()
            dialogFragment = null
        }

        override fun onCancel(dialog: DialogFragment?) {
            dialog?.dismiss()
            dialogFragment = null
        }
    }

    /**
     * Stores the chosen button row style and relabels its row through ButtonRowStyles.
     */
    inner class ButtonRowStyleListener : ButtonStyleDialog.ButtonStyleListener {
        override fun onStyleSelected(dialog: DialogFragment?, buttonRowStyle: Int) {
            style.buttonRowStyle = buttonRowStyle
            run {
                buttonRowStyleView.findViewById<TextView>(ResourceIds.txt_preview)
                    .setText(ButtonRowStyles.labelOf(buttonRowStyle))
            }
            dialog?.dismiss()
            dialogFragment = null
        }

        override fun onCancel(dialog: DialogFragment?) {
            dialog?.dismiss()
            dialogFragment = null
        }
    }
}
