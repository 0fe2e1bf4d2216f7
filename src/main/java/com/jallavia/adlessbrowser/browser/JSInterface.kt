/*
 * Exposes two methods that page JavaScript can call through the WebView bridge: one shows a short
 * toast and logs the reported URL, the other opens an alert dialog with the given text.
 */
package com.jallavia.adlessbrowser.browser

import android.content.Context
import android.support.v7.app.AlertDialog
import android.util.Log
import android.webkit.JavascriptInterface
import android.widget.Toast

class JSInterface(context: Context) {

    private val TAG = this::class.java.simpleName
    private val nContext: Context = context

    @JavascriptInterface
    fun popupBlocked(url: String) {
        Toast.makeText(nContext, "Se han bloqueado bloqueado popups en esta página", Toast.LENGTH_SHORT).show()
        Log.d("PopupBlocked", url)
    }

    @JavascriptInterface
    fun showDialog(message: String) {
        AlertDialog.Builder(nContext)
            .setMessage(message)
            .show()
    }

}
