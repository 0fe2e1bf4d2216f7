/*
 * Base adapter that serves items from a fixed list and inflates one layout resource per row,
 * leaving the binding of each row to subclasses through onEntry. getView reuses a recycled view
 * when the widget passes one, otherwise inflates the layout, then hands the item, view and
 * position to onEntry. The companion helpers measure every child the attached adapter produces and
 * set a ListView or GridView height to fit them all, so they must run after the adapter is set.
 */
package com.jallavia.adlessbrowser.utils

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ListView

import java.util.ArrayList

abstract class ListAdapter(context: Context, resourceId: Int, items: ArrayList<*>) : BaseAdapter() {

    companion object {

        /**
         * Returns without change when no adapter is attached; each row is built fresh and measured
         * unconstrained, since a measure spec of 0 means UNSPECIFIED.
         */
        fun setListViewHeightBasedOnChildren(listView: ListView) {
            val listAdapter = listView.adapter ?: return

            var totalHeight = 0
            for (i in 0 until listAdapter.count) {
                val listItem = listAdapter.getView(i, null, listView)
                listItem.measure(0, 0)
                totalHeight += listItem.measuredHeight
            }

            val params = listView.layoutParams
            // Dividers sit only between rows: three 50 px rows with a 2 px divider give 150 + 2 *
            // 2 = 154, and an empty adapter gives 0.
            params.height = totalHeight + (listView.dividerHeight * maxOf(listAdapter.count - 1, 0))
            listView.layoutParams = params
            listView.requestLayout()
        }

        fun setGridViewHeightBasedOnChildren(gridView: GridView, numCols: Int = 1) {
            val listAdapter = gridView.adapter ?: return
            var totalHeight = 0
            for (i in 0 until listAdapter.count) {
                val listItem = listAdapter.getView(i, null, gridView)
                listItem.measure(0, 0)
                totalHeight += listItem.measuredHeight
            }
            // With 6 items in 3 columns the summed height is divided by 3; with 7 items the row
            // count is (7 + 2) / 3 = 3 and the height is the truncated average item height times
            // 3.
            if (listAdapter.count % numCols == 0) {
                totalHeight /= numCols
            } else {
                val numColsFix = (listAdapter.count + numCols - 1) / numCols
                totalHeight = (totalHeight / listAdapter.count) * (numColsFix)
            }

            val params = gridView.layoutParams
            params.height = totalHeight
            gridView.layoutParams = params
            gridView.requestLayout()
        }
    }

    private val nContext: Context = context
    private val nRLayoutIdView: Int = resourceId
    private val nItems: ArrayList<*> = items

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItem(position: Int): Any? {
        return nItems[position]
    }

    override fun getCount(): Int {
        return nItems.size
    }

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        var viewRoot = view
        if (viewRoot == null) {
            val inflator = nContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            viewRoot = inflator.inflate(nRLayoutIdView, null)
        }
        onEntry(nItems[position], viewRoot!!, position)
        return viewRoot
    }

    /**
     * Se llama cuando es seteado el contenido de cada vista.
     *
     * @param entry Elemento en esa posición.
     * @param view View al que se le esta cargando el contenido.
     * @param position Numero de la posicion de la vista dentro del adapter.
     */
    abstract fun onEntry(entry: Any?, view: View, position: Int)
}
