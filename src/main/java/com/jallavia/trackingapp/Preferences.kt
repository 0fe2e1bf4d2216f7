/*
 * Wraps one app-private SharedPreferences file, named by the caller, with typed getters and
 * setters. Each setter opens its own editor and saves with apply, so reads see the new value at
 * once while the disk write finishes in the background. Getters return the caller's default when a
 * key is absent.
 */
package com.jallavia.trackingapp

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

class Preferences(context: Context, name:String) {

    protected var sharedPreferences: SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    @SuppressLint("CommitPrefEdits")
    fun removeAll(){
        sharedPreferences.edit().clear().apply()
    }

    fun remove(key:String){
        sharedPreferences.edit().remove(key).apply()
    }

    fun setPreferenceString(key: String, value: String?) {
        sharedPreferences.edit().putString(key, value).apply()
    }

    /**
     * A missing key with a null default comes back as an empty string, never null, so callers such
     * as the token report test isNotEmpty instead of null.
     */
    fun getPreferenceString(key: String, defValue: String?): String {
        return sharedPreferences.getString(key, defValue) ?: ""
    }

    fun setPreferenceBoolean(key: String, value: Boolean?) {
        val editor = sharedPreferences.edit()
        // A null value throws NullPointerException here before anything is written;
        // setPreferenceInt behaves the same way.
        editor.putBoolean(key, value!!).apply()
    }

    fun getPreferenceBoolean(key: String, defValue: Boolean): Boolean {
        return sharedPreferences.getBoolean(key, defValue)
    }

    fun setPreferenceInt(key: String, value: Int?) {
        val editor = sharedPreferences.edit()
        editor.putInt(key, value!!).apply()
    }

    fun getPreferenceInt(key: String, defValue: Int): Int {
        return sharedPreferences.getInt(key, defValue)
    }

    fun setPreferenceLong(key: String, value: Long) {
        sharedPreferences.edit().putLong(key,value).apply()
    }

    fun getPreferenceLong(key: String, defValue: Long): Long {
        return sharedPreferences.getLong(key, defValue)
    }

    fun setPreferenceDouble(key: String, value: Double) {
        // Stored as a float, so 0.1 reads back from getPreferenceDouble as 0.10000000149011612.
        sharedPreferences.edit().putFloat(key, (value.toFloat())).apply()
    }

    fun getPreferenceDouble(key: String, defValue: Double): Double {
        return sharedPreferences.getFloat(key, defValue.toFloat()).toDouble()
    }

    fun setPreferenceArrayList(key: String, value: ArrayList<String>) {

        // Copying into a HashSet drops duplicates and order: [b, a, b] reads back as two elements
        // in no fixed order.
        val set: MutableSet<String> = HashSet()
        set.addAll(value)

        sharedPreferences.edit().putStringSet(key,set).apply()

    }

    fun getPreferenceArrayList(key: String):ArrayList<String>{

        var arrayList: ArrayList<String>
        // An absent key yields an empty list.
        val set: MutableSet<String>? = sharedPreferences.getStringSet(key, null)

        if (set != null) {
            arrayList = ArrayList()
            arrayList.addAll(set)
        } else arrayList = ArrayList()

        return arrayList
    }

}
