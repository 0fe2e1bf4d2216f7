/*
 * Shows one stored list (history, bookmarks, whitelist or blacklist), chosen by the "nameList"
 * argument, as rows of JSON strings fetched from the host MainActivity. onCreateView wires the
 * list view, the clear-all button and an adapter over arrayList. onResume and each change then
 * call loadItems, which refills that same backing list in place and notifies the adapter. Tapping
 * a row opens a new tab with the entry's "url" or "host" field, and a row's delete icon asks the
 * activity to remove the entry before reloading. The host activity must be a MainActivity, since
 * the cast in onCreateView fails otherwise.
 */
package com.jallavia.adlessbrowser.fragments

import android.os.Bundle
import android.os.Handler
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.jallavia.adlessbrowser.R
import com.jallavia.adlessbrowser.activities.MainActivity
import com.jallavia.adlessbrowser.browser.WebClient
import com.jallavia.adlessbrowser.utils.ListAdapter
import org.json.JSONObject

class ListFragment : Fragment() {

    private val TAG = javaClass.simpleName

    companion object {
        /**
         * Stores the list key under "nameList" so onCreate can read it back; creating the fragment
         * without this factory leaves arguments unset and onCreate fails.
         */
        fun getInstance(nameList: String) : ListFragment {
            val listFragment = ListFragment()
            val args = Bundle()
            args.putString("nameList", nameList)
            listFragment.arguments = args
            return listFragment
        }
    }

    private var listView: ListView? = null
    /**
     * Set in onCreateView; loadItems and every listener rely on it, so none of them may run before
     * the view is created.
     */
    lateinit internal var mainActivity: MainActivity
    private var textView: TextView? = null
    private var fabClearAll: FloatingActionButton? = null
    private lateinit var adapterListView: ListAdapter
    /**
     * One of the WebClient list keys; it selects the data source, the field shown and opened per
     * row, and which buttons appear.
     */
    lateinit internal var name: String
    /**
     * Backing list shared with the adapter; it is cleared and refilled rather than replaced, so
     * the adapter keeps seeing the same instance.
     */
    private lateinit var arrayList: ArrayList<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        name = arguments.getString("nameList")
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater!!.inflate(R.layout.fragment_list, container, false)
        mainActivity = activity as MainActivity

        listView = root.findViewById<ListView>(R.id.listview_items)
        textView = root.findViewById<TextView>(R.id.textview_list_empty)
        fabClearAll = root.findViewById<FloatingActionButton>(R.id.fab_clear_all)

        listView?.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Each item is a JSON object string holding "title" plus "url" or "host"; an item
                // that is not valid JSON throws here.
                val itemStr = adapterView.getItemAtPosition(position) as String
                val itemList = JSONObject(itemStr)
                // History and bookmark entries open their "url", whitelist and blacklist entries
                // their "host"; any other key makes the tap do nothing.
                when (name) {
                    WebClient.PREFS_HISTORY_LIST, WebClient.PREFS_BOOKMARKS_LIST -> mainActivity.newTab(itemList.getString("url"))
                    WebClient.PREFS_WHITE_LIST, WebClient.PREFS_BLACK_LIST -> mainActivity.newTab(itemList.getString("host"))
                }
            }
        }

        // The button is visible only on the history list (see loadItems), so this clears history
        // and redraws the now empty list.
        fabClearAll?.setOnClickListener {
            mainActivity.removeAllHistory()
            loadItems()
        }

        arrayList = ArrayList()

        adapterListView = object : ListAdapter(mainActivity, R.layout.item_list, arrayList) {
            override fun onEntry(entry: Any?, view: View, position: Int) {
                val itemTitle = view.findViewById<View>(R.id.item_title) as TextView
                val itemUrl = view.findViewById<View>(R.id.item_url) as TextView
                val itemDelete = view.findViewById<View>(R.id.item_remove) as ImageView

                if (entry != null) {
                    val itemList = JSONObject(entry as String)

                    // History rows hide the delete icon; history can only be cleared as a whole
                    // through the floating button.
                    if (WebClient.PREFS_HISTORY_LIST == name) {
                        itemDelete.visibility = View.GONE
                    } else itemDelete.visibility = View.VISIBLE

                    itemTitle.text = itemList.getString("title")
                    itemUrl.text = when (name) {
                        WebClient.PREFS_HISTORY_LIST, WebClient.PREFS_BOOKMARKS_LIST -> itemList.getString("url")
                        WebClient.PREFS_WHITE_LIST, WebClient.PREFS_BLACK_LIST -> itemList.getString("host")
                        else -> ""
                    }

                    // A new listener is attached each time the row is bound, so a recycled view
                    // always acts on its current entry.
                    itemDelete.setOnClickListener {
                        when (name) {
                            WebClient.PREFS_BOOKMARKS_LIST -> mainActivity.removeBookmark(itemList.getString("url"))
                            WebClient.PREFS_WHITE_LIST -> mainActivity.removeWhitelist(itemList.getString("host"))
                            WebClient.PREFS_BLACK_LIST -> {}
                        }
                        // The reload is posted to run 500 ms later on the handler of the current
                        // thread instead of running at once.
                        Handler().postDelayed({ loadItems() },500)

                    }
                }
            }
        }

        listView?.adapter = adapterListView

        return root
    }

    override fun onResume() {
        super.onResume()
        loadItems()
    }

    internal fun loadItems() {
        arrayList.clear()
        // The activity's list for this key replaces the old contents; an empty result shows the
        // matching empty message below, and a non-empty one clears it.
        arrayList.addAll(mainActivity.getListByKey(name))

        if (arrayList.isEmpty())
            textView?.text = when (name) {
                WebClient.PREFS_HISTORY_LIST -> mainActivity.resources.getString(R.string.message_empty_history)
                WebClient.PREFS_BOOKMARKS_LIST -> mainActivity.resources.getString(R.string.message_empty_bookmarks)
                WebClient.PREFS_WHITE_LIST -> mainActivity.resources.getString(R.string.message_empty_whitelist)
                WebClient.PREFS_BLACK_LIST -> mainActivity.resources.getString(R.string.message_empty_blacklist)
                else -> ""
            }
        else
            textView?.text = ""

        if (WebClient.PREFS_HISTORY_LIST == name) fabClearAll?.visibility = View.VISIBLE
        else fabClearAll?.visibility = View.GONE

        adapterListView.notifyDataSetChanged()
        // Runs after the adapter is notified, so the resize sees the refreshed rows; listView must
        // already be set by onCreateView.
        ListAdapter.setListViewHeightBasedOnChildren(listView!!)
    }
}
