package com.jallavia.adlessbrowser.browser

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.util.Log

import com.jallavia.adlessbrowser.R
import com.jallavia.adlessbrowser.utils.Preferences

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URL
import java.util.Collections

/**
 * This class gets JAvascript resources and url`s ads
 */
class Utils(
    context: Context,
    ads: List<String>? = null,
    callback: Utils.ResourcesListener? = null
) {
    private val TAG = javaClass.simpleName
    private val nContext = context
    private val nCallback = callback
    // Filled by the "DownloadResource" thread while the WebView's request thread runs matches
    private val mutableListAds: MutableList<String> = Collections.synchronizedList(mutableListOf())
    // When false, the debug lines of the injected scripts are commented out
    private var debugMode = true
    val listAds: List<String> = mutableListAds
    private val RESOURCE_ADS: String

    init {
        val prefs = Preferences(nContext, WebClient.PREFS_NAME)
        RESOURCE_ADS = prefs.getPreferenceString(WebClient.PREFS_RESOURCE_ADS, "https://ads-list.example/ads.txt")
        ads?.let { mutableListAds.addAll(ads) }
        // The list is only downloaded when a callback is given and no list was passed in. A passed
        // list is used as it is.
        if (nCallback != null && ads == null) {
            updateAdsFromRemoteOrLocal(nCallback)
        }
    }

    /**
     * When false, readScriptFile replaces the debug token with "//", which comments out the rest
     * of that line in the script.
     */
    fun setDebugMode(debugMode: Boolean) {
        this.debugMode = debugMode
    }

    /**
     * Get ads resource url
     */
    fun updateAdsFromRemoteOrLocal(callback: Utils.ResourcesListener) {
        // The list is emptied before the background read starts. Until the worker thread refills
        // it, matches() finds nothing. The worker then appends entries one by one from its own
        // thread.
        mutableListAds.clear()
        val handlerThread = HandlerThread("DownloadResource")
        handlerThread.start()

        val runnable = Runnable {
            try {
                val urlResource = URL(RESOURCE_ADS)
                var rd: BufferedReader? = try { BufferedReader(InputStreamReader(urlResource.openStream())) } catch (ex: IOException) { null }
                var line = rd?.readLine()
                var fraw: InputStream? = null

                //Load local resource if the remote resource is empty or can't be reached
                if (line == null) {
                    rd?.close()
                    fraw = nContext.resources.openRawResource(R.raw.ads)
                    rd = BufferedReader(InputStreamReader(fraw))
                    line = rd.readLine()
                    Log.d(TAG, "Using resource local")
                } else {
                    Log.d(TAG, "Using resource remote")
                }

                //Keep every line except blank ones, which would match every URL, and those
                //containing both "||" and "@@"
                while (line != null) {
                    // For example, a line holding both "||" and "@@" is dropped, while a line with
                    // only "||" is kept.
                    if (line.isBlank() || line.contains("||") && line.contains("@@")) {
                        //do nothing
                    } else {
                        mutableListAds.add(line)
                    }
                    line = rd?.readLine()

                }
                Log.d(TAG, "AdUrl loaded")
                rd?.close()
                fraw?.close()
                // The callback runs on the "DownloadResource" thread, not the main thread. true
                // means some list was read; false means an exception was thrown.
                callback.onSuccess(true)
            } catch (ex: Exception) {
                ex.printStackTrace()
                Log.e(TAG, "error to read resource raw")
                callback.onSuccess(false)
            }
            handlerThread.quitSafely()
        }

        val handler = Handler(handlerThread.looper)
        handler.post(runnable)
    }

    /**
     * compare if is matches for avoid ads in browser
     */
    fun matches(url: String): Boolean {
        synchronized(listAds) { listAds.forEach {
            // This is a substring test, so an empty entry in the list would match every URL.
            if (url.contains(it)) {
                return true
            }
        } }
        return false
    }

    /** Convert file to String*/
    @Throws(IOException::class)
    private fun readAssetAsString(context: Context, filename: String): String {

        @Throws(IOException::class)
        fun readLines(reader: BufferedReader): String {
            val buf = StringBuilder()
            var isFirst = true

            // Lines are joined with "\n" and no newline is added at the end. For example, lines
            // "a" and "b" give "a\nb".
            reader.forEachLine {
                if (isFirst)
                    isFirst = false
                else
                    buf.append("\n")
                buf.append(it)
            }

            return buf.toString()
        }

        val s: String
        var dis: BufferedReader? = null

        try {
            dis = BufferedReader(InputStreamReader(context.assets.open(filename)))
            s = readLines(dis)
        } finally {
            try {
                dis?.close()
            } catch (ignored: IOException) {
            }
        }

        return s
    }

    /**
     * This function gets script from resources
     */
    @Throws(IOException::class)
    fun readScriptFile(filename: String): String {
        // Every bridge token becomes "jsBridge". Every debug token becomes either nothing or "//",
        // depending on debugMode.
        return readAssetAsString(nContext, filename)
            .replace(BRIDGE_TOKEN, BRIDGE)

            .replace(DEBUG_TOKEN, if (debugMode) "" else "//")
    }

    /** Callback to listen to result*/
    interface ResourcesListener {
        fun onSuccess(loadRemote: Boolean)
    }

    companion object {
        val BRIDGE = "jsBridge"
        val BRIDGE_TOKEN = "{{BRIDGE}}"

        val DEBUG_TOKEN = "{{DEBUG}}"
        val HIDE_TOKEN = "{{HIDE}}"
        val HOST_WHITE_TOKEN = "{{WHITE}}"
        val HOST_BLACK_TOKEN = "{{BLACK}}"
    }

}
