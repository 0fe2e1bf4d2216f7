/*
 * Binds JSON menu entries to list rows by putting each entry's "name" string into the row's
 * standard text1 view.
 */
package com.jallavia.adlessbrowser.activities

import android.content.Context
import android.view.View
import android.widget.TextView
import com.jallavia.adlessbrowser.utils.ListAdapter
import org.json.JSONObject

/**
 * Popup Menu Adapter
 */
class PopupMenuAdapter(private val layout:View,
                       private val listMenuItem: ArrayList<JSONObject>,
                       context: Context, resource: Int, objects: ArrayList<JSONObject>) : ListAdapter(context, resource, objects) {

    override fun onEntry(entry: Any?, view: View, position: Int) {
        val text: TextView = view.findViewById(android.R.id.text1)
        // Every entry must be a JSONObject with a "name" key, or the cast or getString throws.
        val jobj = entry as JSONObject
        text.text = jobj.getString("name")
    }

}
