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

class VideoFragment : ListFragment() {
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val actionBar = (activity as AppCompatActivity).supportActionBar
        actionBar!!.setTitle(StringIds.videos)
        // A transparent selector hides the press highlight on the rows.
        listView.setSelector(android.R.color.transparent)
        // The false argument makes the header unselectable, so only the name rows act as items.
        listView.addHeaderView(ViewFactory.HeaderViews.create(requireActivity()), null, false)
        val names = resources.getStringArray(SettingIds.videos)
        val activity = activity
        // If the fragment is no longer attached, activity is null and the list keeps no adapter.
        listAdapter = activity?.let { TextAdapter(it, names) }
        setHasOptionsMenu(true)
    }



    @SuppressLint("InflateParams")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        Log.i(TAG, "onCreateView()")
        // With a null root, the layout_* attributes on the layout's root are ignored, which is why
        // InflateParams is suppressed.
        return inflater.inflate(LayoutIds.list, null)
    }

    override fun onCreateOptionsMenu(menu: Menu, inf: MenuInflater) {}
    override fun onPrepareOptionsMenu(menu: Menu) {}
    private fun finishActivity() {
        requireActivity().finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finishActivity()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    public override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        // The header added in onActivityCreated takes list position 0, so subtracting
        // headerViewsCount turns position into an index into names. With one header, tapping the
        // first name gives position 1 and p = 0.
        val p = position - l.headerViewsCount
        // Any p without a branch, such as a fifth entry in the names array, does nothing.
        when (p) {
            0 -> ToastHelper.openUrl(requireActivity(), "http://www.youtube.com/watch?v=K15DAh618n4")
            1 -> ToastHelper.openUrl(requireActivity(), "http://www.youtube.com/watch?v=F9mn6fVdwhQ")
            2 -> ToastHelper.openUrl(requireActivity(), "http://www.youtube.com/watch?v=MoUx4AgGjM0")
            3 -> ToastHelper.openUrl(requireActivity(), "http://www.youtube.com/watch?v=yP6TkmdkHD0")
            else -> {
            }
        }
    }

    private inner class TextAdapter(private val mContext: Context, items: Array<String>) :
        ArrayAdapter<String?>(mContext, 0, items) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            if (convertView == null) {
                val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                convertView = inflater.inflate(LayoutIds.row_text, null)
            }
            // convertView is non-null here because the branch above fills it.
            val textView = convertView!!.findViewById<View>(ResourceIds.txt) as TextView
            textView.text = getItem(position)
            return convertView
        }
    }

    companion object {
        private val TAG = VideoFragment::class.java.name
    }
}
