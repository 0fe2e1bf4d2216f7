/*
 * Pager adapter whose pages are the layouts listed in sliderId; each page is inflated when the
 * pager asks for it and removed on destroy, with the inflated view itself serving as the page key.
 * The last page wires its close button to the action passed to setOnClickClose, which must be set
 * before that button is tapped or the lateinit access throws.
 */
package com.jallavia.adlessbrowser.utils

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.jallavia.adlessbrowser.R

class ViewPagerAdapter(context: Context) : PagerAdapter() {

    private val nContext: Context = context
    private val sliderId = mutableListOf(R.layout.page_tuto_one, R.layout.page_tuto_two)
    private lateinit var actionClickClose: () -> Unit

    override fun getCount(): Int = sliderId.size

    override fun isViewFromObject(view: View?, obj: Any?): Boolean {
        return view == obj as View
    }

    override fun instantiateItem(container: ViewGroup?, position: Int): Any {
        val inflater = nContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(sliderId[position], null)
        (container as ViewPager).addView(view, 0)

        // With two layouts only the second page gets the listener.
        if (position == count - 1) {
            val buttonClose = view.findViewById<View>(R.id.button_close)
            buttonClose.setOnClickListener{ actionClickClose() }
        }
        return view
    }

    override fun destroyItem(container: ViewGroup?, position: Int, obj: Any?) {
        (container as ViewPager).removeView(obj as View)
    }

    fun setOnClickClose(action: () -> Unit) {
        actionClickClose = action
    }
}
