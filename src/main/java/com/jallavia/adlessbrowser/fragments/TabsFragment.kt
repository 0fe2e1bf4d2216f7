/*
 * Shows the browser's open tabs as a grid with one extra "new tab" cell, using the tab list held
 * by MainActivity. onCreateView builds the grid and an adapter over arrayList. onResume and each
 * long-press removal call loadTabs, which copies the activity's tabs into that list and appends a
 * null. Tapping a tab asks the activity to show it, tapping the null cell opens a new tab, and
 * long-pressing a tab removes it.
 */
package com.jallavia.adlessbrowser.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import com.jallavia.adlessbrowser.R
import com.jallavia.adlessbrowser.activities.MainActivity
import com.jallavia.adlessbrowser.browser.TabWebView
import com.jallavia.adlessbrowser.utils.ListAdapter

class TabsFragment : Fragment() {
    private val TAG = javaClass.simpleName

    private var gridView: GridView? = null
    private lateinit var mainActivity: MainActivity
    private lateinit var adapterGridView: ListAdapter
    /**
     * Nullable because after loadTabs the last entry is the null placeholder for the add cell.
     */
    private lateinit var arrayList: ArrayList<TabWebView?>

    companion object {
        fun getInstance(): TabsFragment {
            return TabsFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater!!.inflate(R.layout.fragment_tabs, container, false)
        mainActivity = activity as MainActivity

        gridView = root.findViewById(R.id.gridview_tabs) as GridView
        gridView?.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
                // With 3 open tabs, positions 0–2 hold tabs and position 3 holds the null add
                // cell.
                val itemTab = adapterView.getItemAtPosition(position)
                if (itemTab != null) mainActivity.showFragmentTab(itemTab as TabWebView, false)
                else mainActivity.newTab()
            }
        }

        gridView?.onItemLongClickListener = object : AdapterView.OnItemLongClickListener{
            override fun onItemLongClick(adapterView: AdapterView<*>, view: View?, position: Int, id: Long): Boolean {
                val item = adapterView.getItemAtPosition(position)
                // Long-pressing the add cell does nothing, but returning true still consumes the
                // press.
                if (item != null){
                    mainActivity.removeTab(item as TabWebView)
                    loadTabs()
                }

                return true
            }

        }

        arrayList = ArrayList()
        adapterGridView = object : ListAdapter(mainActivity, R.layout.item_list_tab, arrayList) {
            override fun onEntry(entry: Any?,  view: View, position: Int) {
                val itemCapture = view.findViewById(R.id.item_capture) as ImageView
                val itemTitle = view.findViewById(R.id.item_title) as TextView
                if (entry != null) {
                    val tab = entry as TabWebView
                    if (tab.getBitmapCapture() != null) {
                        // The bitmap is set in a posted runnable, so it appears on a later pass of
                        // the view's queue and the capture is read again at that point.
                        itemCapture.post { itemCapture.setImageBitmap(tab.getBitmapCapture()) }
                    } else {
                        itemCapture.setImageResource(R.mipmap.ic_launcher)
                    }

                    itemTitle.text = tab.getTitlePage()
                } else {
                    itemCapture.setImageResource(R.drawable.ic_action_add)
                    itemTitle.text = ""
                }
            }
        }
        gridView?.adapter = adapterGridView

        return root
    }

    override fun onResume() {
        super.onResume()
        loadTabs()
    }

    private fun loadTabs() {
        arrayList.clear()
        arrayList.addAll(mainActivity.listTabWebView)
        // trailing null entry is shown as the "new tab" item
        arrayList.add(null)

        adapterGridView.notifyDataSetChanged()
        // Called after the adapter is notified, passing 2 as its second argument; gridView must
        // already exist from onCreateView.
        ListAdapter.setGridViewHeightBasedOnChildren(gridView!!, 2)
    }
}
