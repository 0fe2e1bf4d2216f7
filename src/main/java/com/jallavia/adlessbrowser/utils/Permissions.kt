package com.jallavia.adlessbrowser.utils

import android.app.Activity
import android.content.pm.PackageManager
import android.support.v4.content.ContextCompat

object Permissions {

    /**
     * Whether the permission is granted to the app.
     */
    fun checkPermission(activity: Activity, permission: String): Boolean {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
    }
}
