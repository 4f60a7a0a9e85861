/*
 * Sets the action bar title, adds a header row and fills the list with the strings from
 * SettingIds.legal, one per row. A tap is mapped, after removing the header offset, to a fixed
 * asset file name. That name is passed as the "url" extra to WebActivity, and the home button
 * finishes the host activity.
 */
package com.pelvofen.mailapplib.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.ListFragment

import app.backup.LayoutIds
import app.backup.ResourceIds
import app.backup.SettingIds
import app.backup.StringIds
import app.backup.ViewFactory
import app.util.ToastHelper

import com.pelvofen.mailapplib.activity.WebActivity

/**
 * Lists the legal documents named in SettingIds.legal. Tapping one opens a bundled HTML asset in
 * WebActivity.
 */
class LegalFragment : ListFragment() {
    private fun finishActivity() {
        requireActivity().finish()
    }

    private fun openWebPage(url: String) {
        val b = Bundle().apply {
            putString("url", url)
        }
        requireActivity().let {
            ToastHelper.launchActivity(it, WebActivity::class.java, b)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        run {
            // Needs an AppCompatActivity host with an action bar, since the bar is read with !!.
            val bar = (activity as AppCompatActivity).supportActionBar!!
            bar.setTitle(StringIds.legal)
            listView.setSelector(android.R.color.transparent)
        }

        // Add header
        listView.addHeaderView(ViewFactory.ListRows.createHeader(requireActivity()), null, false)

        // Set the list adapter
        val values = resources.getStringArray(SettingIds.legal)
        // The header is added before the adapter is set, which older ListView versions require.
        listAdapter = LegalAdapter(requireActivity(), values)

        // Enables the options menu so the home button reaches onOptionsItemSelected; the menu
        // callbacks below add no items.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, b: Bundle?): View {
        Log.i(TAG, "onCreateView()")
        return inflater.inflate(LayoutIds.list, null)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finishActivity()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {}

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {}

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        val pos = position - l.headerViewsCount
        val resourcePrefix: String = "file:///android_asset/"
        // The order of SettingIds.legal must match these indexes. Any other index does nothing.
        when (pos) {
            0 -> openWebPage(resourcePrefix + "copyright.html")
            1 -> openWebPage(resourcePrefix + "terms_of_service.html")
            2 -> openWebPage(resourcePrefix + "privacy_policy.html")
        }
    }

    /**
     * Shows each string as plain text in a row_text layout and recycles convertView. values must
     * not be null, because of the !!.
     */
    private class LegalAdapter internal constructor(private val activityContext: Context, values: Array<String>?) : ArrayAdapter<String?>(
        activityContext, 0, values!!
    ) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Construct a view for each position

            @SuppressLint("InflateParams") val v = convertView ?: let {
                val inflater = activityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                inflater.inflate(LayoutIds.row_text, null)
            }

            v.findViewById<TextView>(ResourceIds.txt).text = getItem(position)

            return v
        }
    }

    companion object {
        private val TAG = LegalFragment::class.java.name
    }
}
