/*
 * Wraps one private SharedPreferences file chosen by name, giving typed getters and setters per
 * key. Each write opens its own editor and calls apply, which updates memory at once and writes to
 * disk in the background, so consecutive writes are not batched.
 */
package com.jallavia.adlessbrowser.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

import java.util.ArrayList
import java.util.HashSet

class Preferences(context: Context, name: String) {

    private var sharedPreferences: SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    @SuppressLint("CommitPrefEdits")
    fun removeAll() = sharedPreferences.edit().clear().apply()

    fun remove(key: String) = sharedPreferences.edit().remove(key).apply()

    fun setPreferenceString(key: String, value: String?) = sharedPreferences.edit().putString(key, value).apply()

    /**
     * When the key is missing and defValue is null, the result is an empty string rather than
     * null.
     */
    fun getPreferenceString(key: String, defValue: String?): String = sharedPreferences.getString(key, defValue) ?: ""

    fun setPreferenceBoolean(key: String, value: Boolean?) {
        // A null value throws here through the non-null assertion, as it does in setPreferenceInt.
        sharedPreferences.edit().putBoolean(key, value!!).apply()
    }

    fun getPreferenceBoolean(key: String, defValue: Boolean): Boolean = sharedPreferences.getBoolean(key, defValue)

    fun setPreferenceInt(key: String, value: Int?) {
        sharedPreferences.edit().putInt(key, value!!).apply()
    }

    fun getPreferenceInt(key: String, defValue: Int): Int = sharedPreferences.getInt(key, defValue)

    fun setPreferenceLong(key: String, value: Long) {
        sharedPreferences.edit().putLong(key, value).apply()
    }

    fun getPreferenceLong(key: String, defValue: Long): Long {
        return sharedPreferences.getLong(key, defValue)
    }

    fun setPreferenceDouble(key: String, value: Double) {
        // Stored as a Float, so reading it back returns the value at float precision, for example
        // 0.1 comes back as about 0.10000000149.
        sharedPreferences.edit().putFloat(key, value.toFloat()).apply()
    }

    fun getPreferenceDouble(key: String, defValue: Double): Double {
        return sharedPreferences.getFloat(key, defValue.toFloat()).toDouble()
    }

    /**
     * Saved as a string set, so duplicates collapse and order is not kept when read back.
     */
    fun setPreferenceArrayList(key: String, value: ArrayList<String>) {
        val set = HashSet<String>()
        set.addAll(value)
        sharedPreferences.edit().putStringSet(key, set).apply()
    }

    fun getPreferenceArrayList(key: String): ArrayList<String> {
        // A missing key yields an empty list.
        val set = sharedPreferences.getStringSet(key, null)
        return if (set != null) {
            val list = ArrayList<String>()
            list.addAll(set)
            list
        } else {
            ArrayList()
        }
    }
}
