/*
 * Hosts one browser tab's WebView and keeps the settings, clients and saved state it needs.
 * WebClient and WebChromeClient can be handed over through setWebClients before or after the view
 * is inflated, so they are stored and applied both there and in initWebView. onCreateView
 * configures the WebView, and onActivityCreated then tells the tab listener the view is ready
 * unless notReloadPage was called first. getWebBundle saves the WebView state into a fresh bundle,
 * passes it to MainActivity and keeps it, so the next onActivityCreated restores it.
 */
package com.jallavia.adlessbrowser.browser

import android.Manifest
import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView

import com.jallavia.adlessbrowser.R
import com.jallavia.adlessbrowser.activities.MainActivity
import com.jallavia.adlessbrowser.utils.Permissions

import java.util.Date

class TabFragment : Fragment() {

    private val TAG = this::class.java.simpleName

    private lateinit var mainActivity: MainActivity
    var browser: WebView? = null
        private set
    private var webClient: WebClient? = null
    private var webChromeClient: WebChromeClient? = null
    private var listenerView: TabWebView.TabWebViewListener? = null
    private var goUrl: String = ""
    private var reloadPage: Boolean = true
    private var webBundle: Bundle? = null

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView(view: View?) {
        browser = view?.findViewById(R.id.browser)
        // The non-null assertions throw if the inflater was null or the layout has no R.id.browser
        // view.
        browser!!.settings.javaScriptEnabled = true
        browser!!.settings.allowContentAccess = true
        browser!!.settings.domStorageEnabled = true
        browser!!.settings.databaseEnabled = true
        browser!!.settings.useWideViewPort = true
        browser!!.settings.loadWithOverviewMode = true
        browser!!.settings.builtInZoomControls = true
        browser!!.settings.displayZoomControls = false
        browser!!.settings.mediaPlaybackRequiresUserGesture = true
        browser!!.settings.setAppCacheEnabled(true)
        browser!!.settings.cacheMode = WebSettings.LOAD_DEFAULT
        // With multiple windows enabled, window.open requests go to the chrome client's window
        // callbacks instead of replacing the current page.
        browser!!.settings.setSupportMultipleWindows(true)
        browser!!.settings.loadsImagesAutomatically = true

        // Downloads are queued only when the storage permission is already granted. Otherwise the
        // user only sees a toast, and nothing is retried.
        browser?.setDownloadListener { url,userAgent,contentDisposition,mimetype,contentLength ->
            if (Permissions.checkPermission(mainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                val source: Uri = Uri.parse(url)
                val request = DownloadManager.Request(source)
                request.allowScanningByMediaScanner()
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // The name uses only the current epoch milliseconds and ignores contentDisposition
                // and mimetype, so a download at time 1000 is saved as
                // "adless-browser-download-1000".
                val filename = "adless-browser-download-" + Date().time
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
                val dm: DownloadManager = mainActivity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                dm.enqueue(request)
                mainActivity.showMessageToast(mainActivity.getString(R.string.message_downloading))
            } else
                mainActivity.showMessageToast(mainActivity.getString(R.string.message_cannot_download))
        }

        browser?.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        // Applies any clients stored by an earlier setWebClients call made before the view
        // existed.
        webClient?.let {
            browser?.webViewClient = it
        }
        webChromeClient?.let {
            browser?.webChromeClient = it
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View? = inflater?.inflate(R.layout.fragment_tab, container, false)
        // Throws ClassCastException if the fragment is attached to any activity other than
        // MainActivity.
        mainActivity = activity as MainActivity
        initWebView(view)
        Log.d(TAG, "onCreateView")
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        listenerView?.let {
            // notReloadPage skips exactly one onCreatedView notification, and the flag resets to
            // true here for later recreations.
            if (reloadPage)
                listenerView?.onCreatedView()
            else
                reloadPage = true
        }
        // Restores whatever bundle was last given by setWebBundle or saved by getWebBundle, if any.
        webBundle?.let { browser?.restoreState(it) }
        Log.d(TAG, "onActivityCreated")
    }

    fun setWebBundle(bundle: Bundle?) {
        webBundle = bundle
        // When the view does not exist yet, only the bundle is stored, and onActivityCreated
        // restores it later.
        browser?.requestFocus()
    }

    /**
     * Returns nothing. It saves the state, registers the bundle with MainActivity and keeps it for
     * onActivityCreated.
     */
    fun getWebBundle() {
        val bundle = Bundle()
        webBundle = bundle
        browser?.saveState(bundle)
        mainActivity.addBundleState(bundle)
        Log.d(TAG, "Savings Web Bundle")
    }

    fun notReloadPage() {
        reloadPage = false
    }

    /**
     * A null callback or listenerView leaves the earlier value in place instead of clearing it.
     */
    fun setWebClients(webClient: WebClient, webChromeClient: WebChromeClient, callback: Utils.ResourcesListener? = null, listenerView: TabWebView.TabWebViewListener? = null) {
        this.webClient = webClient
        this.webChromeClient = webChromeClient

        callback?.let {
            this.webClient?.setCallbackSuccess(callback)
        }

        listenerView?.let {
            this.listenerView = listenerView
        }

        // When the view already exists, the new clients take effect at once. Otherwise initWebView
        // applies them.
        if (browser != null) {
            browser?.webViewClient = webClient
            browser?.webChromeClient = webChromeClient
        }
    }

    fun loadUrl(url: String) {
        goUrl = url
        // The page loads only once the WebView exists. Before onCreateView the URL is only
        // recorded.
        if (browser != null)
            browser?.loadUrl(goUrl)
    }

    companion object {
        /**
         * Each access builds a new, separate fragment.
         */
        val instance: TabFragment
            get() = TabFragment()
    }
}
