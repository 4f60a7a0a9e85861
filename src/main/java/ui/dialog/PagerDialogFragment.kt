/*
 * Shows a bottom-anchored dialog holding a swipeable series of pages, each with a title, a
 * message, an optional button and a close control, plus one indicator light per page. Pages are
 * queued with addPage into a list that the adapter reads directly. onCreateView inflates the
 * layout, notifies the listener, then attaches the adapter and adds the lights. Page changes move
 * the light, page buttons are forwarded to the listener, and a flag keeps onDismiss from reaching
 * the listener more than once.
 */
package ui.dialog

import app.backup.LayoutIds
import app.backup.StyleIds
import app.backup.ViewIds
import android.app.Dialog
import android.app.DialogFragment
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.obtetra.customviews.RadioLight

class PagerDialogFragment : DialogFragment() {
    private var dismissed = false
    private var listener: DialogListener? = null
    private var pagerAdapter: PagerAdapter? = null
    private var viewPager: ViewPager? = null
    private var radioLight: RadioLight? = null
    private val pageItems = ArrayList<PageItem>()

    /**
     * A fresh adapter is built on every call over the same shared list; before onCreateView the
     * pager is null, so the adapter is only stored and gets attached later.
     */
    fun addPage(titleRes: Int, msgTxtRes: Int, btnTxtRes: Int) {
        val pageItem = PageItem()
        pageItem.titleRes = titleRes
        pageItem.messageRes = msgTxtRes
        pageItem.buttonTextRes = btnTxtRes
        pageItems.add(pageItem)
        pagerAdapter = PageAdapter(getActivity(), pageItems)
        viewPager?.adapter = pagerAdapter
    }

    fun setListener(listener: DialogListener?) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses a frameless style with a custom theme, so the layout supplies the whole look.
        setStyle(DialogFragment.STYLE_NO_FRAME, StyleIds.HermesDialog)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        val window = dialog.window
        val wlp = window!!.attributes
        // The slide animation is set on the window attributes before the dialog is returned, so
        // both showing and hiding animate.
        wlp.windowAnimations = StyleIds.SlideUpDownDialogAnimation
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(LayoutIds.dialog_pager, container, false)
        viewPager = rootView.findViewById<View>(ViewIds.pgr) as ViewPager
        radioLight = rootView.findViewById<View>(ViewIds.rdl) as RadioLight
        // The listener is notified before the adapter is attached and the lights are counted, so
        // pages added from onDialogCreated are still shown and get lights.
        if (listener == null) Log.e(
            logTag,
            "error listener not set"
        ) else listener!!.onDialogCreated(this@PagerDialogFragment)
        // The adapter stays null if no page was added before this point.
        viewPager!!.adapter = pagerAdapter
        // One light is added per queued page, e.g. three pages give lights 0 to 2, matching the
        // page indices passed to onPageSelected.
        for (page: PageItem in pageItems) radioLight!!.addLight()//add light
        viewPager!!.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(i: Int, v: Float, i1: Int) {}

            // moves the indicator light to page i
            override fun onPageSelected(i: Int) {
                radioLight!!.selectLight(i)
            }

            override fun onPageScrollStateChanged(i: Int) {}
        })
        dialog.window!!.setGravity(Gravity.BOTTOM)
        return rootView
    }

    override fun onDestroy() {
        // The adapter holds this same list, so clearing it drops the adapter count to zero too.
        pageItems.clear()
        super.onDestroy()
    }

    override fun onDismiss(dialog: DialogInterface) {
        try {
            // The dismissed flag means the listener hears onDismiss at most once, even if this
            // method runs again; any exception here is printed and not rethrown.
            if (listener != null && !dismissed) {
                listener!!.onDismiss()
            }
            dismissed = true
            super.onDismiss(dialog)
        } //defensive coding
        catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Each page information
     */
    internal inner class PageItem {
        var titleRes = 0
        var messageRes = 0
        var buttonTextRes = 0
    }

    internal inner class PageAdapter(
        context: Context?,
        private val pageItems: ArrayList<PageItem>) :
        PagerAdapter() {
        // removes the page view from the pager
        override fun destroyItem(container: View, position: Int, `object`: Any) {
            viewPager!!.removeView(`object` as View)
        }

        override fun getCount(): Int {
            return pageItems.size
        }

        override fun instantiateItem(
            pageView: View,
            i: Int
        ): Any {
            // Guards against a position past the current list size.
            if (i >= pageItems.size) throw RuntimeException("out of pageLists size")
            val item = pageItems[i]
            //get content from layout
            val inflater = pageView.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val v = inflater.inflate(LayoutIds.dialog_pager_page, null)
            val imbutton = v.findViewById<View>(ViewIds.imb_x) as ImageButton
            imbutton.setOnClickListener {
                try {
                    // The close control dismisses the whole dialog, not just this page.
                    dialog.dismiss()
                } catch (nes: Exception) {
                }
            }
            val titleText = v.findViewById<View>(ViewIds.txt_title) as TextView
            titleText.text = activity.getString(item.titleRes)
            val msgBodyText = v.findViewById<View>(ViewIds.txt_msg) as TextView
            msgBodyText.text = getString(item.messageRes)
            val button = v.findViewById<View>(ViewIds.btn_okay) as Button
            // A button text resource of 0 or less hides the button, e.g. addPage(t, m, 0) gives a
            // page with no button.
            if (item.buttonTextRes > 0) {
                button.visibility = View.VISIBLE
                button.text = getString(item.buttonTextRes)
            } else button.visibility = View.GONE
            button.setOnClickListener { view -> listener?.onButtonClick(this@PagerDialogFragment, view) }
            // The inflated view is added to the pager and returned as the page key, which
            // isViewFromObject and destroyItem then work with.
            viewPager!!.addView(v, 0)
            return v
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }

    }

    /**
     * Dialog list listener
     */
    interface DialogListener {
        /**
         * Event on dialog created
         *
         * @param fragment dialog
         */
        fun onDialogCreated(fragment: PagerDialogFragment)
        fun onButtonClick(fragment: PagerDialogFragment, view: View)
        fun onDismiss()
    }

    companion object PagerDialogCompanion {
        private  val logTag = PagerDialogFragment::class.java.name
        /**
         * Factory to create a new instance,
         * this is where the listener is initialized as well
         * @return Instance
         */
        fun create(listener: DialogListener?): PagerDialogFragment {
            // The listener is set here, before any lifecycle call, so onCreateView can call
            // onDialogCreated on it.
            val fragment = PagerDialogFragment()
            fragment.listener = listener
            return fragment
        }
    }
}
