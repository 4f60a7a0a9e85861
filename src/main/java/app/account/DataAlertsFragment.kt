/*
 * Shows a list screen that pairs the stored data alerts with editable usage settings, all kept in
 * default shared preferences. A CursorLoader feeds the alert table into TriggerAdapter, which is
 * placed ahead of the preview rows in one ConcatAdapter, so alert rows come first. Clicking the
 * limit or reset-day rows opens a numeric TextDialog whose listener writes the preference. Each
 * preference change then comes back through onSharedPreferenceChanged to refresh the matching
 * preview row. Long clicks start an action mode in which alerts are selected by database id and
 * deleted through the content resolver.
 */
package app.account

import app.adapter.ConcatAdapter
import app.util.ToastHelper
import app.format.Files
import app.alerts.AlertDatabase
import app.backup.ViewFactory
import app.backup.R
import app.dialog.TextDialog
import app.dialog.TextDialog.TextDialogCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.loader.app.LoaderManager
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.ListFragment
import com.pelvofen.mailapplib.activity.DataEditActivity
import com.pelvofen.mailapplib.customviews.CheckedTextRow
import com.pelvofen.mailapplib.service.NetworkUsageMonitor
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.database.Cursor
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.InputType
import android.text.TextUtils
import android.util.Log
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CursorAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import java.util.Hashtable

class DataAlertsFragment : ListFragment(),
	LoaderManager.LoaderCallbacks<Cursor>, SharedPreferences.OnSharedPreferenceChangeListener {

	companion object {

		private val TAG: String = DataAlertsFragment::class.java.name
		/**
		 * Derived from the class so that initLoader in onActivityCreated gets the same id each
		 * time this screen is set up.
		 */
		private val LOADER_ID = DataAlertsFragment::class.java.hashCode()
	}

	/**
	 * Handles the cellular-limit dialog. Empty or non-digit input only shows a toast and leaves
	 * the dialog open.
	 */
	private inner class CellularLimitListener : TextDialogCallback {

		override fun onCancel(dialog: DialogFragment?) {
			dialog?.dismiss()
			dialogFragment = null
		}

		override fun onConfirm(
			dialog: DialogFragment?,
			text: String?) {

			if (TextUtils.isEmpty(text) || !TextUtils.isDigitsOnly(text)) {

				ToastHelper.show(activity,
					getString(R.string.bad_input), Toast.LENGTH_SHORT)
			}
			else {

				// The value is stored in MB, as updateCellularPercent and the preview multiply it
				// by 1024 * 1024.
				val value = text?.toInt()

				value?.let {

					prefs!!.edit().putInt(
						"cellular_data_limit",
						value).apply()
				}

				// After a new limit, only rows of triggerType 2 are re-armed; bindView shows every
				// type other than 1 as a percent-of-plan alert.
				resetTriggers(false)
				dialog?.dismiss()
				dialogFragment = null
			}
		}
	}

	// Lists the data alerts and tracks which rows are selected.
	inner class TriggerAdapter(context: Context?) : CursorAdapter(
		context, null, 0) {

		/**
		 * Keys are alert _id values, and every value is 1. The map is cleared when the action mode
		 * is destroyed.
		 */
		fun getSelected(): Hashtable<Int, Int> {

			return selectedIds
		}

		@SuppressLint("UseSparseArrays")
		private val selectedIds = Hashtable<Int, Int>()

		private val inflater: LayoutInflater = LayoutInflater.from(context)

		/**
		 * Adds the id if absent and removes it if present, so a second click on a row unselects
		 * it. The notify redraws the check marks from the map.
		 */
		fun toggleId(id: Int) {

			if (!selectedIds.containsKey(id)) {
				selectedIds[id] = 1
			}
			else {

				selectedIds.remove(id)
			}

			super.notifyDataSetChanged()
		}

		override fun bindView(
			row: View,
			context: Context,
			cursor: Cursor) {

			val columnLevel = cursor.getColumnIndexOrThrow(
				"triggerLevel")
			val level = cursor.getInt(columnLevel)
			val columnName = cursor.getColumnIndexOrThrow(
				"displayName")
			val name = cursor.getString(columnName)
			val columnType = cursor.getColumnIndexOrThrow(
				"triggerType")

			// triggerType 1 is shown as an MB-used alert; every other type uses the percent
			// format, with a literal "%" passed as the second argument.
			val isDownload = 1 == cursor.getInt(
				columnType)
			val text: String

			if (isDownload) {
				val format =
					this@DataAlertsFragment.getString(
						R.string.format_mb_used_list)
				text = String.format(format, level, name)
			}
			else {

				val format =
					this@DataAlertsFragment.getString(
						R.string.format_percent_plan_used_list)
				text = String.format(format, level, "%", name)
			}

			val textField = row.findViewById<TextView>(
				R.id.txt)

			textField.text = text

			val rowId = cursor.getInt(
				cursor.getColumnIndexOrThrow("_id"))

			// The checked state comes from the _id map, not from the row position, so selection
			// follows the alert when the list reloads.
			val checked: Boolean = selectedIds.containsKey(
				rowId)

			val checkRow = row as CheckedTextRow
			checkRow.setChecked(
				checked)

			checkRow.refreshDrawableState()
			// The cursor position is stored as the tag, and toggleSelection reads it back to find
			// the row's _id.
			row.setTag(cursor.position)
		}

		override fun newView(
			context: Context,
			cursor: Cursor,
			parent: ViewGroup): View {

			return inflater.inflate(
				R.layout.row_text_layout, parent, false)
		}
	}

	private class UsageHandler(context: Context?) : Handler() {

		private val prefs: SharedPreferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(
			context!!)

		/**
		 * For message 32 it adds 2 * 1024 * 1024 bytes to cellular_usage and 5 * 1024 * 1024 to
		 * wifi_usage. Both are written in one apply, and the listener then sees each key.
		 */
		override fun handleMessage(message: Message) {

			if (message.what == 32) {

				val oldCellular = prefs.getLong("cellular_usage", 0)
				val oldWifi = prefs.getLong("wifi_usage", 0)

				val newCellular = oldCellular + 1024 * 1024 * 2
				val newWifi = oldWifi + 1024 * 1024 * 5

				val editor = prefs.edit()
				editor.putLong("wifi_usage", newWifi)
				editor.putLong("cellular_usage", newCellular)
				editor.apply()
			}
		}
	}

	/**
	 * Handles the reset-day dialog. Only days 1 to 31 are stored, and only then is the dialog
	 * dismissed; 0 or 32 shows a toast and keeps it open.
	 */
	private inner class ResetDayListener : TextDialogCallback {

		override fun onCancel(dialog: DialogFragment?) {
			dialog?.dismiss()
			dialogFragment = null
		}

		override fun onConfirm(
			dialog: DialogFragment?,
			text: String?) {

			if (!TextUtils.isDigitsOnly(text)) {

				ToastHelper.show(activity,
					getString(R.string.digits_only),
					Toast.LENGTH_SHORT)

				return
			}

			// A digit string too long for Int makes toInt throw; that is caught here and reported
			// as an invalid number.
			try {
				if (!TextUtils.isDigitsOnly(text)) {

					ToastHelper.show(activity,
						getString(R.string.data_reset_day_invalid_input),
						Toast.LENGTH_SHORT)
				}
				else {

					val resetDay = text?.toInt()

					resetDay?.let {

						if (resetDay < 1 || resetDay > 31) {

							val format =
								getString(R.string.data_reset_day_invalid_input)
							ToastHelper.show(activity,
								format, Toast.LENGTH_SHORT)
						}
						else {

							prefs!!.edit().putInt(
								"plan_rests_on_day",
								resetDay).apply()

							dialog?.dismiss()
							dialogFragment = null
						}
					}
				}
			}
			catch (e: Exception) {

				ToastHelper.show(activity,
					getString(R.string.invalid_number), Toast.LENGTH_SHORT)
			}
		}
	}

	/**
	 * Holds the one input dialog currently tracked. showInputDialog replaces it, and both
	 * listeners null it when they dismiss.
	 */
	private var dialogFragment:
		DialogFragment? = null
	private var alertDialog: AlertDialog? = null
	private var actionMode: ActionMode? = null
	private var adapter: TriggerAdapter? = null

	private var prefs: SharedPreferences? = null
	private var wifiUsageView: View? = null
	private var cellularUsageView: View? = null
	private var planUseView: View? = null
	private var cellularDataLimitView: View? = null
	private var planResetsOnDayView: View? = null

	private val concatAdapter = ConcatAdapter()
	private val dataLimitListener = CellularLimitListener()
	private val resetDayListener = ResetDayListener()

	private val actionModeCallback = object : ActionMode.Callback {

		// Delete returns true and keeps the mode open until deleteSelected finishes it. Any other
		// item ends the mode and reports the click as unhandled.
		override fun onActionItemClicked(
			mode: ActionMode,
			item: MenuItem): Boolean {

			var result = true

			if (item.itemId == R.id.menu_delete) {

				Log.i(TAG, "delete")

				deleteSelected()
			}
			else {

				mode.finish()
				result = false
			}

			return result
		}

		override fun onCreateActionMode(
			mode: ActionMode, menu: Menu): Boolean {

			val inflater = mode.menuInflater
			inflater.inflate(R.menu.context_history, menu)
			return true
		}

		// Only nulls actionMode if it is still this mode, so a newer mode is not lost. Clearing
		// the selection here also covers deleteSelected and a back press.
		override fun onDestroyActionMode(mode: ActionMode) {

			if (actionMode === mode) {
				actionMode = null
			}

			adapter!!.getSelected().clear()
			adapter!!.notifyDataSetChanged()

			Log.i(TAG, "destroyed")
		}

		override fun onPrepareActionMode(
			mode: ActionMode,
			menu: Menu): Boolean {

			concatAdapter.notifyDataSetChanged()
			// Returning false tells the framework the menu was not changed.
			return false
		}

		// Deletes one row per selected _id. Failures are logged and skipped, and the toast appears
		// only if at least one row went. Finishing the mode then clears the selection through
		// onDestroyActionMode.
		private fun deleteSelected() {

			val selected =
				adapter!!.getSelected()

			if (selected.isEmpty()) {
				// no items selected
				Log.i(TAG, "nothing selected to delete")
			}
			else {

				var deleteCount = 0
				for (id in selected.keys) {

					val contentResolver = requireActivity().contentResolver
					val count = contentResolver.delete(
						AlertDatabase.getDataAlertTableUri(),
						"_id=?",
						arrayOf(id.toString()))

					if (count <= 0) {
						Log.e(TAG, "delete failed: $id")
					}
					else {
						deleteCount += count
					}
				}

				if (deleteCount > 0) {

					ToastHelper.show(activity, getString(R.string.deleted),
						Toast.LENGTH_SHORT)
				}

				actionMode!!.finish()
			}
		}
	}

	private fun showCellularDataLimit() {

		val limit = prefs!!.getInt(
			"cellular_data_limit", 0)

		val format = getString(R.string.mb)

		val text = String.format(format, limit)
		val row = ViewFactory.createUsageRow(requireActivity(), R.string.cellular_data_limit,
			text, R.string.hint_data_alert_cellular_data_limit)
		cellularDataLimitView = row
		row.id = R.id.cellular_data_limit

		// The three rows added with true are exactly the ones onItemClicked opens dialogs for.
		concatAdapter.addView(row, true)
	}

	private fun showCellularUsage() {

		val value = prefs!!.getLong(
			"cellular_usage", 0) // bytes
		val text = Files.formatSize(value)
		val row = ViewFactory.createValueRow(requireActivity(), R.string.cellular_usage, text)
		cellularUsageView = row
		row.id = R.id.cellular_usage
		concatAdapter.addView(row)
	}

	private fun showPlanResetsOnDay() {

		val value = prefs!!.getInt(
			"plan_rests_on_day", 0)
		val row = ViewFactory.createUsageRow(requireActivity(),
			R.string.plan_rests_on_day, value.toString(), R.string.hint_data_alert_plan_reset_day)
		planResetsOnDayView = row
		row.id = R.id.plan_resets_on_day
		concatAdapter.addView(row, true)
	}

	private fun showPlanUse() {

		// Starts empty; updateCellularPercent fills in the percent right after the row is added.
		val text = ""
		val row = ViewFactory.createValueRow(requireActivity(), R.string.plan_use, text)
		planUseView = row

		row.id = R.id.plan_use
		concatAdapter.addView(row)

		updateCellularPercent(row)
	}

	private fun showResetDataUsage() {

		val row = ViewFactory.createActionRow(requireActivity(),
			R.string.reset_data_usage, R.string.hint_data_alert_reset_data_usage)

		row.id = R.id.reset_data_usage
		concatAdapter.addView(row, true)
	}

	private fun showWifiUsage() {

		val usageValue = prefs!!.getLong("wifi_usage", 0) // bytes
		val text = Files.formatSize(usageValue)
		val prefView = ViewFactory.createValueRow(requireActivity(), R.string.wifi_usage, text)
		wifiUsageView = prefView

		prefView.id = R.id.wifi_usage
		concatAdapter.addView(prefView)
	}

	/**
	 * Order here sets the screen layout: instructions, usage values, reset action, editable
	 * settings and footer, separated by spacers. The field views must be set before any preference
	 * change reaches updatePreview.
	 */
	private fun buildPreviewViews() {

		concatAdapter.addView(ViewFactory.createSpacer(requireActivity()))
		concatAdapter.addView(ViewFactory.createTextRow(requireActivity(),
			R.string.data_instructions))

		concatAdapter.addView(ViewFactory.createSpacer(requireActivity()))
		showWifiUsage()
		showCellularUsage()
		showPlanUse()

		concatAdapter.addView(ViewFactory.createSpacer(requireActivity()))
		showResetDataUsage()

		concatAdapter.addView(ViewFactory.createSpacer(requireActivity()))
		showCellularDataLimit()
		showPlanResetsOnDay()

		concatAdapter.addView(ViewFactory.createSpacer(requireActivity()))
		concatAdapter.addView(ViewFactory.createTextRow(requireActivity(),
			R.string.data_footer))
		concatAdapter.addView(ViewFactory.createSpacer(requireActivity()))
	}

	/**
	 * With all set, every alert is re-armed by writing triggered = 0; otherwise only rows of
	 * triggerType 2 are re-armed.
	 */
	private fun resetTriggers(all: Boolean) {

		val resolver = requireActivity().contentResolver
		val values = ContentValues()

		if (all) {
			// reset all to not-triggered state
			values.put("triggered", "0")
			val count = resolver.update(
				AlertDatabase.getDataAlertTableUri(),
				values, null, null)

			Log.i(TAG, "reset triggers: $count")
		}
		else {

			values.put("triggered", "0")
			val count = resolver.update(
				AlertDatabase.getDataAlertTableUri(),
				values,
				"triggerType=2", null)

			Log.i(TAG, "reset triggers: $count")
		}
	}

	/**
	 * Each dismiss is wrapped separately, so a failure on one dialog still lets the other close.
	 */
	private fun dismissDialogs() {

		dialogFragment?.let {

			try {
				it.dismiss()
			}
			catch (e: Exception) {

				e.printStackTrace()
			}
		}

		alertDialog?.let {

			try {
				it.dismiss()
			}
			catch (e: Exception) {

				e.printStackTrace()
			}
		}
	}

	private fun openAddActivity() {

		val intent = DataEditActivity::class.java
		ToastHelper.startActivity(requireActivity(), intent)
	}

	private fun closeActivity() {

		requireActivity().finish()
	}

	/**
	 * Only these four keys update a row. Changes to the limit or cellular usage also recompute the
	 * plan-use percent, since both feed it.
	 */
	private fun updatePreview(
		preferences: SharedPreferences, key: String) {

		if ("cellular_data_limit" == key) {

			cellularDataLimitView!!.let {
				val text = it.findViewById<TextView>(
					R.id.txt_preview)
				text?.let {

					val value = preferences.getInt(key,
						0)
					val format = getString(R.string.mb)
					val previewText = String.format(
						format, value)

					it.text = previewText

					updateCellularPercent(planUseView!!)
				}
			}
		}
		else if ("wifi_usage" == key) {

			wifiUsageView?.let {

				it.findViewById<TextView>(
					R.id.txt_preview).text = Files.formatSize(preferences.getLong(
					key, 0))
			}
		}
		else if ("plan_rests_on_day" == key) {

			planResetsOnDayView!!.let {
				val text = it.findViewById<TextView>(
					R.id.txt_preview)
				text?.let {

					val value = preferences.getInt(key,
						0)
					// The reset day is shown through the R.string.x format, not the MB format used
					// for the limit.
					val format = getString(R.string.x)
					val previewText = String.format(
						format, value)

					it.text = previewText
				}
			}
		}
		else if ("cellular_usage" == key) {

			cellularUsageView?.let {

				it.findViewById<TextView>(
					R.id.txt_preview).text = Files.formatSize(preferences.getLong(
					key, 0))

				updateCellularPercent(planUseView!!)
			}
		}
	}

	private fun pingServer() {

		Log.i(TAG, "pinging server")
		ViewFactory.checkForUpdates(requireActivity().applicationContext)
		ToastHelper.show(
			activity,
			getString(R.string.refreshing_dots),
			Toast.LENGTH_SHORT)
	}

	private fun onItemLongClickStatic(
		dialog: AdapterView<*>?,
		view: View?,
		position: Int,
		id: Long): Boolean {

		// Returning true consumes the long click, so no normal click follows it.
		toggleSelection(view!!, position)

		return true
	}

	/**
	 * The position passed in must already be relative to TriggerAdapter, with header rows removed
	 * by the caller.
	 */
	private fun openEditActivity(position: Int) {

		val cursor = adapter!!.getItem(
			position) as Cursor
		cursor.moveToPosition(position)
		val index = cursor.getColumnIndexOrThrow(
			"_id")

		val value = cursor.getInt(index)

		val bundle = Bundle()
		bundle.putInt("id", value)

		val intent = DataEditActivity::class.java
		ToastHelper.startActivity(requireActivity(), intent, bundle)
	}

	private fun showCellularDataLimitDialog() {

		val title = getString(R.string.cellular_data_limit)
		val instructions = getString(R.string.dialog_cellular_data_limit_message)
		showInputDialog("cellularDataLimit",
			title, instructions,
			dataLimitListener)
	}

	private fun onLoadFinishedCursor(
		arg0: androidx.loader.content.Loader<Cursor>, cursor: Cursor) {

		Log.i(TAG, "onCreateLoader")
		adapter!!.swapCursor(cursor)
	}

	private fun showPlanResetDialog() {

		val title = getString(R.string.plan_rests_on_day)
		val instructions = getString(R.string.dialog_plan_resets_on_day_message)
		// The tag must match the one restoreDialogs looks up, or a recreated dialog loses its
		// listener.
		showInputDialog("playResetsOnDay",
			title, instructions,
			resetDayListener)
	}

	private fun showResetConfirm() {

		// Kept in alertDialog so dismissDialogs can close it in onDestroy.
		val dialog = AlertDialog.Builder(
			activity).create()

		dialog.setTitle(R.string.are_you_sure)
		dialog.setMessage(getString(R.string.dialog_data_rest_message))

		dialog.setButton(AlertDialog.BUTTON_POSITIVE,
			getString(android.R.string.yes)) { di, which ->

			onResetConfirmed(di, which)
		}

		dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
			getString(android.R.string.no)) { di, which ->

			onResetCancelled(di, which)
		}

		dialog.show()
		alertDialog = dialog
	}

	private fun onPrefChangedOnUi(key: String?,
		preferences: SharedPreferences) {

		key?.let {

			updatePreview(preferences, key)
		}
	}

	private fun onItemClicked(view: View, position: Int) {

		// Removes the single spacer header added in onActivityCreated, so list position 3 becomes
		// adapter position 2.
		val correctedPosition = position - listView.headerViewsCount

		when (view.id) {

			R.id.reset_data_usage -> {

				showResetConfirm()
			}

			R.id.cellular_data_limit -> {

				showCellularDataLimitDialog()
			}

			R.id.plan_resets_on_day -> {

				showPlanResetDialog()
			}

			else -> {
				openEditActivity(correctedPosition)
			}
		}
	}

	/**
	 * After recreation, finds any input dialog by its tag. It attaches this instance's listener to
	 * that dialog and tracks it again in dialogFragment.
	 */
	private fun restoreDialogs() {

		val manager = requireActivity().supportFragmentManager

		val limitDialog = manager.findFragmentByTag("cellularDataLimit")

		limitDialog?.let {

			dialogFragment = limitDialog as DialogFragment
			val textFragment = limitDialog as TextDialog

			textFragment.setCallback(
				dataLimitListener)
		}

		val resetDayDialog = manager.findFragmentByTag("playResetsOnDay")
		resetDayDialog?.let {

			dialogFragment = resetDayDialog as DialogFragment
			val fragment = resetDayDialog as TextDialog

			fragment.setCallback(
				resetDayListener)
		}
	}

	private fun toggleSelection(view: View, position: Int) {

		// A view without an Int tag is ignored. The tag is the cursor position set in bindView.
		val tag = view.tag as? Int ?: return
		val baseCursor = concatAdapter.getItem(
			tag) as Cursor

		// Positions at or past the cursor count are not alerts, so they cannot be selected.
		if (tag >= baseCursor.count) {
			// there are extra rows at the end
			return
		}

		if (baseCursor.count == 0) {

			return
		}

		baseCursor.moveToPosition(tag)

		val index = baseCursor.getColumnIndexOrThrow(
			"_id")

		val id = baseCursor.getInt(index) // database id
		adapter!!.toggleId(id)

		// The first selection starts the action mode, and later ones only update its title with
		// the count.
		if (actionMode == null) {

			actionMode = requireActivity().startActionMode(
				actionModeCallback)
		}

		val selectedCount = adapter!!.getSelected().keys.size
		val format = resources.getQuantityString(R.plurals.num_selected, selectedCount, selectedCount)
		actionMode!!.title = format
	}

	/**
	 * Re-arms every alert and zeroes plan_rests_on_day_time. The usage reset and traffic-stats
	 * update are started in the background.
	 */
	private fun onResetConfirmed(dialog: DialogInterface, which: Int) {

		NetworkUsageMonitor.resetUsageInBackground(requireActivity().applicationContext)

		ToastHelper.show(activity, getString(R.string.reset),
			Toast.LENGTH_SHORT)

		updateCellularPercent(planUseView!!)
		resetTriggers(true)
		androidx.preference.PreferenceManager.getDefaultSharedPreferences(
			requireActivity())

			.edit().putLong("plan_rests_on_day_time",
				0).apply()
		NetworkUsageMonitor.updateTrafficStatsAsync(requireActivity().applicationContext)
	}

	private fun onResetCancelled(dialog: DialogInterface, which: Int) {
	}

	/**
	 * Any open dialog is dismissed first, so only one is tracked. The input type limits typing to
	 * numbers, and the listeners check the text again.
	 */
	private fun showInputDialog(tag: String, title: String,
		instructions: String, callback: TextDialogCallback) {

		dismissDialogs()

		val fragmentManager = requireActivity().supportFragmentManager
		val transaction = fragmentManager.beginTransaction()

		dialogFragment = TextDialog.newInstance(
			callback)

		val args = Bundle()
		args.putString("title", title)
		args.putString("instructions", instructions)
		args.putString("text", "")
		args.putString("hint", "")
		args.putInt("type", InputType.TYPE_CLASS_NUMBER)

		dialogFragment?.let {

			it.arguments = args
		}

		dialogFragment?.let {

			it.show(transaction, tag)
		}
	}

	/**
	 * Example: a limit of 500 MB is 524,288,000 bytes, and 262,144,000 bytes used gives 50. A
	 * limit of 0 shows 0 percent instead of dividing by zero. The Int cast drops the fraction, so
	 * 49.9 becomes 49.
	 */
	private fun updateCellularPercent(row: View) {

		val cellularValue = prefs!!.getLong(
			"cellular_usage", 0)

		// limit is stored in MB; computed as Long so large limits do not overflow
		val cellularBytes = 1024L * 1024 * prefs!!.getInt(
			"cellular_data_limit", 0)

		val percent = if (cellularBytes != 0L) {
			(cellularValue.toDouble() / cellularBytes * 100).toInt()
		}
		else {

			0
		}

		val prefView = row.findViewById<TextView>(
			R.id.txt_preview)

		val text = String.format(getString(R.string.x_percent), percent)
		prefView.text = text
	}

	@Suppress("UNUSED_ANONYMOUS_PARAMETER")
	override fun onLoadFinished(
		arg0: androidx.loader.content.Loader<Cursor>, cursor: Cursor) {

		onLoadFinishedCursor(arg0, cursor)
	}

	@Suppress("UNUSED_ANONYMOUS_PARAMETER")
	override fun onLoaderReset(arg0: androidx.loader.content.Loader<Cursor>) {

		Log.d(TAG, "onLoaderReset")
		adapter?.swapCursor(null)
	}

	override fun onCreateLoader(
		arg0: Int, arg1: Bundle?): androidx.loader.content.Loader<Cursor> {

		Log.i(TAG, "onCreateLoader")
		// Loads every column and row of the alert table, with no filter or sort order.
		return androidx.loader.content.CursorLoader(requireActivity(),
			AlertDatabase.getDataAlertTableUri(), null,
			null, null, null)
	}

	/**
	 * The TriggerAdapter must be added to concatAdapter before buildPreviewViews, so alert rows
	 * come first. toggleSelection depends on that order.
	 */
	override fun onActivityCreated(
		savedInstanceState: Bundle?) {

		super.onActivityCreated(savedInstanceState)

		adapter = TriggerAdapter(activity)
		adapter?.let {

			concatAdapter.addAdapter(adapter!!)
		}

		val actionBar = (activity
			as AppCompatActivity?)!!.supportActionBar!!
		actionBar.setTitle(
			R.string.cellular_data_alerts)

		listView.addHeaderView(
			ViewFactory.createSpacer(requireActivity()),
			null, false)

		listView.setOnItemLongClickListener { dialog, view, position, id ->

			onItemLongClickStatic(dialog, view, position, id)
		}

		buildPreviewViews()
		setListAdapter(concatAdapter)

		UsageHandler(requireActivity().applicationContext)

		val loaderManager = requireActivity().supportLoaderManager
		loaderManager.initLoader(
			LOADER_ID, null, this)

		// Dialogs can only exist after recreation, so lookup is done only when state was saved.
		if (savedInstanceState != null) {

			restoreDialogs()
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// Registered here and unregistered in onDestroy. The listener updates views that are built
		// later in onActivityCreated.
		prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(
			requireActivity())

		prefs?.let {

			it.registerOnSharedPreferenceChangeListener(
				this)
		}

		setHasOptionsMenu(true)
	}

	override fun onCreateOptionsMenu(menu: Menu,
		inflater: MenuInflater) {

		inflater.inflate(R.menu.fragment_data, menu)
	}

	override fun onCreateView(inflater: LayoutInflater,
		container: ViewGroup?, savedInstanceState: Bundle?): View {

		Log.i(TAG, "onCreateView()")

		return inflater.inflate(R.layout.list,
			null)
	}

	override fun onDestroy() {

		// Dialogs are closed and the listener removed before super, so no preference change
		// reaches a destroyed fragment.
		dismissDialogs()
		prefs!!.unregisterOnSharedPreferenceChangeListener(
			this)

		super.onDestroy()
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {

		val itemId = item.itemId

		if (itemId == android.R.id.home) {

			closeActivity()
			return true
		}

		// The add screen is opened without an "id" bundle, unlike openEditActivity.
		if (itemId == R.id.menu_add) {

			openAddActivity()
			return true
		}

		if (itemId == R.id.menu_refresh) {

			Log.i(TAG, "refresh")
			pingServer()
			return true
		}

		return super.onOptionsItemSelected(item)
	}

	override fun onPrepareOptionsMenu(menu: Menu) {
	}

	override fun onResume() {
		// A traffic-stats refresh starts on each resume. Any resulting preference writes come back
		// through the change listener.
		NetworkUsageMonitor.updateTrafficStatsAsync(requireActivity().applicationContext)
		super.onResume()
	}

	/**
	 * With no activity the change is only logged. Otherwise updatePreview runs on the UI thread
	 * because it changes views.
	 */
	override fun onSharedPreferenceChanged(
		preferences: SharedPreferences,
		key: String?) {

		val priorActivity = activity

		if (priorActivity == null) {

			Log.e(TAG, "activity null")
		}
		else {

			requireActivity().runOnUiThread {

				onPrefChangedOnUi(
					key, preferences)
			}
		}
	}

	override fun onListItemClick(list: ListView,
		view: View, position: Int, id: Long) {

		super.onListItemClick(list, view, position, id)

		// While the action mode is open, a plain click toggles selection instead of opening
		// dialogs or editors.
		if (actionMode == null) {

			onItemClicked(view, position)
		}
		else {

			toggleSelection(view, position)
		}
	}
}
