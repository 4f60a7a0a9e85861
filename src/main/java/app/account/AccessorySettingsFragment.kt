/*
 * Builds a settings list of accessory rows inside a ListFragment and routes taps on those rows by
 * the view id each row is given. onCreate loads the shared preferences and creates the
 * ConcatAdapter. onActivityCreated fills that adapter once and attaches it to the list. onResume
 * re-reads the preferences to show or hide the master switch section and to refresh the configure
 * row's preview text. The master switch can be turned off directly, but turning it on goes through
 * a confirmation dialog that writes the "master_switch" preference.
 */
package app.account

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.ListFragment
import app.alerts.AlertDatabase
import app.backup.AppConfig
import app.backup.LayoutIds
import app.backup.ResourceIds
import app.backup.StringIds
import app.debug.Assertions
import app.prefs.PreferenceHelper
import app.adapter.ConcatAdapter
import app.ui.adapters.SlidingArrayAdapter
import app.util.ToastHelper
import app.backup.ViewFactory
import com.pelvofen.mailapplib.activity.ConfigureAccessoriesActivity

class AccessorySettingsFragment : ListFragment() {
  /**
   * Every header, spacer and row, plus the master switch adapter, is appended to this in order, so
   * the list shows them in the order they are added.
   */
  private var presenter: ConcatAdapter? = null
  private var adapter: MasterSwitchAdapter? = null
  /**
   * Created lazily by MasterSwitchAdapter.getView. The click handlers dereference it with !!, so
   * they rely on the row having been drawn at least once.
   */
  private var masterSwitchView: View? = null
  /**
   * Keeps rows from being appended a second time if onActivityCreated runs again on the same
   * instance.
   */
  private var populated = false

  private var accessoryView: View? = null
  /**
   * Holds the info dialog currently on screen so showInfoDialog can dismiss it before opening
   * another one.
   */
  private var dialog: AlertDialog? = null

  private fun addAccessoryRow() {
    val str = StringIds.hint_accessories
    accessoryView = createCheckboxRow(activity, StringIds.smartwatch_or_accessory, str)
    accessoryView!!.id = ResourceIds.accessory
    presenter!!.addRow(accessoryView, true)

    val chkTrip = accessoryView!!.findViewById<CompoundButton>(ResourceIds.chk)
    // The checkbox only mirrors "show_accessory", which defaults to false; tapping the row never
    // changes this preference.
    chkTrip.isChecked = preferences!!.getBoolean("show_accessory", false)
  }

  private fun addConfigureRow() {
    val str = StringIds.hint_configure_accessories
    // A value of -1 means no accessory is stored, so the preview text stays empty.
    val current = preferences!!.getInt("current_accessory", -1)
    var name = ""
    if (current != -1) {
      name = getString(AlertDatabase.Accessories.AccessoryNames.getNameRes(current))
    }

    val view = ViewFactory.ListRows.createPreviewRow(requireActivity(), StringIds.configure, name, str)
    view.id = ResourceIds.configure_accessories

    presenter!!.addRow(view, true)
  }

  /**
   * Any exception from dismiss is printed and swallowed, and in that case the reference is not
   * cleared.
   */
  private fun dismissDialog() {
    if (dialog != null) {
      try {
        dialog!!.dismiss()
        dialog = null
      } catch (e: Exception) {
        e.printStackTrace()
      }
    }
  }

  private fun createCheckboxRow(ctx: Context?, titleId: Int, hintId: Int): View {
    val inflater = requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    val v = inflater.inflate(LayoutIds.row_accessory_checkbox, listView, false)

    val txtView = v.findViewById<TextView>(ResourceIds.txt)
    txtView.setText(titleId)

    // Passing -1 skips the hint, so the hint view keeps whatever visibility the layout gives it.
    if (hintId != -1) {
      val hintView = v.findViewById<TextView>(ResourceIds.txt_hint)
      hintView.setText(hintId)
      hintView.visibility = View.VISIBLE
    }

    return v
  }

  /**
   * Wraps the single master switch row as its own section of the ConcatAdapter, so buildItems and
   * onResume can show or hide it through setShown.
   */
  inner class MasterSwitchAdapter
    (context: Context?, list: MutableList<Any?>?) :
    SlidingArrayAdapter(context, list, 1) {

    private fun createMasterSwitchRow() : View? {
      val hint = StringIds.hint_master_switch
      masterSwitchView = ViewFactory.ListRows.createSwitchRow(this@AccessorySettingsFragment.activity!!, StringIds.master_switch, hint)
      masterSwitchView!!.id = ResourceIds.master_switch
      val chk = masterSwitchView!!.findViewById<CompoundButton>(ResourceIds.chk)
      chk.isChecked = preferences!!.getBoolean("master_switch", false)

      return masterSwitchView
    }

    // the row is built on the first call and reused after that; the view returned by the superclass is ignored
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
      val cv = masterSwitchView ?: createMasterSwitchRow()
      super.getView(position, cv, parent)
      return cv!!
    }
  }

  private fun closeActivity() {
    requireActivity().finish()
  }

  private fun openConfigureAccessories() {
    val b = Bundle()
    b.putBoolean("show_current_accessory", true)
    ToastHelper.startActivity(requireActivity(), ConfigureAccessoriesActivity::class.java, b)
  }

  private fun onMasterSwitchClicked() {
    val chk = masterSwitchView!!.findViewById<CompoundButton>(ResourceIds.chk)
    // Turning the switch off takes effect at once; turning it on only happens if the dialog's OK
    // button is pressed.
    if (chk.isChecked) {
      preferences!!.edit().putBoolean("master_switch", false).apply()
      chk.isChecked = false
    }
    else {
      showInfoDialog(activity, getString(StringIds.information),
        getString(StringIds.master_switch_information))
    }
  }

  private fun showInfoDialog(activity: Activity?, title: String, message: String) {
    dismissDialog()

    val dialog = android.app.AlertDialog.Builder(activity).create()
    this.dialog = dialog
    dialog.setTitle(title)
    dialog.setMessage(message)

    // In the lite build, OK shows a toast and leaves both the preference and the checkbox
    // unchanged. In either case the dialog is dismissed and the fragment's reference is cleared.
    dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity!!.getString(android.R.string.ok)){ dialog, _ ->
      if (AppConfig.isLite) {
        ToastHelper.showToast(this@AccessorySettingsFragment.activity, getString(StringIds.disabled_lite), Toast.LENGTH_LONG)
      }
      else {
        preferences!!.edit().putBoolean("master_switch", true).apply()
        val chk = masterSwitchView!!.findViewById<CompoundButton>(ResourceIds.chk)
        chk.isChecked = true
      }

      dialog.dismiss()
      this@AccessorySettingsFragment.dialog = null
    }
    dialog.show()
  }

  private fun populateOnce() {
    if (populated) return
    populated = true

    buildItems()
    // A trailing spacer closes the list after every row built in buildItems.
    presenter!!.addView(ViewFactory.ListRows.createSpacer(requireActivity()))
  }

  private fun buildItems() {
    presenter!!.addView(ViewFactory.ListRows.createSpacer(requireActivity()))
    presenter!!.addView(ViewFactory.ListRows.createHeader(requireActivity(), StringIds.accessory_notifications))

    addAccessoryRow()

    // the master switch row is hidden while accessory type 7 is shown
    val disableSwitch = if (preferences!!.getBoolean("show_accessory", false)) {
      preferences!!.getInt("current_accessory", -1) == 7
    }
    else {
      false
    }

    // The list starts empty with capacity 1; the adapter's getView supplies the row itself.
    adapter = MasterSwitchAdapter(activity, ArrayList(1))
    adapter!!.setShown(!disableSwitch, false)
    presenter!!.addAdapter(adapter)

    addConfigureRow()
  }

  /**
   * populateOnce has to run before listAdapter is assigned, so the list sees every row. The
   * supportActionBar!! throws if the host activity has no action bar.
   */
  override fun onActivityCreated(bundle: Bundle?) {
    super.onActivityCreated(bundle)

    val appCompatActivity = requireActivity() as AppCompatActivity
    val supportActionBar = appCompatActivity.supportActionBar
    supportActionBar!!.setTitle(StringIds.old_smartwatches)

    listView.setSelector(android.R.color.transparent)

    populateOnce()

    listAdapter = presenter

    listView.forceLayout()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // preferences lives in the companion object, so it is shared by every instance and replaced on
    // each onCreate. The builder methods dereference it with !!, so they rely on this call having
    // run first.
    preferences = PreferenceHelper.getDefaultPreferences(requireActivity().applicationContext)

    presenter = ConcatAdapter()

    setHasOptionsMenu(true)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                            savedInstanceState: Bundle?): View {
    Log.i(TAG, "onCreateView()")
    return inflater.inflate(LayoutIds.list, container, false)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    when (item.itemId) {
      android.R.id.home -> {
        closeActivity()
        return true
      }
    }
    return super.onOptionsItemSelected(item)
  }

  override fun onResume() {
    // Repeats the buildItems check so a choice made in ConfigureAccessoriesActivity shows up when
    // the user returns. For example, show_accessory true with current_accessory 7 gives
    // setShown(false); show_accessory false always gives setShown(true).
    val disableSwitch = if (preferences!!.getBoolean("show_accessory", false)) {
      preferences!!.getInt("current_accessory", -1) == 7
    }
    else {
      false
    }
    adapter?.setShown(!disableSwitch, false)

    // show the current accessory name in the configure row
    val current = preferences!!.getInt("current_accessory", -1)
    // When the stored value is -1, the preview keeps its previous text instead of being cleared.
    if (current != -1) {
      val name = getString(AlertDatabase.Accessories.AccessoryNames.getNameRes(current))
      // The row is looked up by the id set in addConfigureRow, so the text is only updated once
      // that row exists.
      val view = presenter!!.findRowById(ResourceIds.configure_accessories)
      val txt = view?.findViewById<TextView>(ResourceIds.txt_preview)
      txt?.text = name
    }

    super.onResume()
  }

  override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
    // Routing compares the id each row was given when it was built. The accessory row only shows a
    // toast, and any other id reaches Assertions.fail.
    val viewId = v.id.toLong()
    if (viewId == ResourceIds.accessory.toLong()) {
      Toast.makeText(context, "Support for 1st Gen Smartwatches has been disabled", Toast.LENGTH_LONG).show()
    } else if (viewId == ResourceIds.master_switch.toLong()) {
      onMasterSwitchClicked()
    }
    else if (viewId == ResourceIds.configure_accessories.toLong()) {
      openConfigureAccessories()
    }
    else {
      Assertions.fail()
    }
  }

  override fun setUserVisibleHint(isVisibleToUser: Boolean) {
    super.setUserVisibleHint(isVisibleToUser)
    if (isVisibleToUser) {
      Log.i(TAG, "settings fragment visible")
    }
  }

  companion object {
    /**
     * Stored at class level rather than per instance, so all fragments of this type read through
     * the same SharedPreferences reference.
     */
    private var preferences: SharedPreferences? = null
    private val TAG = AccessorySettingsFragment::class.java.name
  }
}
