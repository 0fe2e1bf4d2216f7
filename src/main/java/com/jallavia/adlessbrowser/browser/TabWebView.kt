/*
 * Represents one browser tab by pairing a new TabFragment with its own WebClient, WebChromeClient
 * and JS bridge. The constructor hands both clients to the fragment and registers this object as
 * the WebClient's resource callback when autoLoad is true. loadUrl normalizes and records the
 * target URL. The actual load is posted to the main thread at once when the WebClient reports its
 * resources loaded, and otherwise later from onSuccess. The view-created event from the fragment
 * is forwarded to the context when the context implements TabWebViewListener.
 */
package com.jallavia.adlessbrowser.browser

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebBackForwardList
import android.widget.EditText
import android.widget.ProgressBar

import java.util.UUID

class TabWebView(context: Context, editUrl: EditText, progress: ProgressBar, autoLoad: Boolean = true) : Utils.ResourcesListener {

    companion object {
        fun getInstance(context: Context, editUrl: EditText, progress: ProgressBar, autoLoad: Boolean = true): TabWebView {
            return TabWebView(context, editUrl, progress, autoLoad)
        }
    }

    private val TAG = this::class.java.simpleName

    private val nContext = context
    /**
     * A random UUID per instance gives each tab a distinct identifier through getUUID.
     */
    private val uuidValue = UUID.randomUUID()
    private val tabFragment: TabFragment = TabFragment.instance
    private val webChromeClient: WebChromeClient = WebChromeClient(context, progress)
    val webClient: WebClient = WebClient(context, progress)
    private val jsInterface: JSInterface = JSInterface(context)
    private var currentUrl: String
    /**
     * Set while a requested URL still has to be loaded, so that onSuccess performs the deferred
     * load only once.
     */
    private var loadingUrl: Boolean
    private var listener: TabWebViewListener? = null
    var history: WebBackForwardList? = null
        private set
    var prevTab: String = ""

    init {
        currentUrl = webClient.getHomePage()
        loadingUrl = true
        webClient.setEditUrl(editUrl)
        if (nContext is TabWebViewListener) {
            listener = nContext
        }
        // The wrapper gives the fragment a listener even when the context is not one. In that case
        // the forwarded call does nothing.
        val interceptListener = object : TabWebViewListener {
            override fun onCreatedView() {
                listener?.onCreatedView()
            }
        }
        if (autoLoad)
            tabFragment.setWebClients(webClient, webChromeClient, this, interceptListener)
        else
            tabFragment.setWebClients(webClient, webChromeClient, listenerView = interceptListener)
    }

    fun getUUID(): String = uuidValue.toString()

    fun getJSInterface(): JSInterface = jsInterface

    fun setHistory() {
        // Takes a snapshot of the current back/forward list. It stays null if the fragment's view
        // has not been created.
        history = tabFragment.browser?.copyBackForwardList()
    }

    fun injectTextElementName(textInject: String, elementName: String) {
        val script: String = webClient.getWebClientUtils().readScriptFile("injectext.js")
                .replace("{{ELEMENT_NAME}}", elementName)
                .replace("{{TEXT_INJECT}}", textInject)
        injectScripJS(script)
    }

    private fun injectScripJS(scriptString: String) {
        tabFragment.browser?.evaluateJavascript(scriptString, null)
    }

    fun loadWebClients() {
        webClient.start()
        // The bridge is registered under the name Utils.BRIDGE; WebView exposes it to
        // pages loaded after this call.
        tabFragment.browser?.addJavascriptInterface(jsInterface, Utils.BRIDGE)
    }

    fun loadHomePage() {
        loadUrl(webClient.getHomePage())
    }

    fun loadUrl(url: String = "", loadCurrentUrl: Boolean = false) {
        var newUrl = loadCurrentUrl
        var goUrl: String = if (currentUrlFromWebClient.isEmpty()) {
            currentUrl
        } else {
            currentUrlFromWebClient
        }
        if (!loadCurrentUrl && url.isNotEmpty()) {
            goUrl = url
            newUrl = true
        }
        setCurrentUrl(goUrl)
        if (newUrl) {
            loadingUrl = true
            // If resources are not ready yet, loadingUrl stays true and onSuccess loads the page
            // later.
            if (webClient.getResourceLoaded())
                loadCurrentPage()
        }
    }

    private fun loadCurrentPage() {
        // Posting to the main looper keeps the WebView call on the UI thread regardless of the
        // caller's thread.
        Handler(Looper.getMainLooper()).post {
            tabFragment.loadUrl(currentUrl)
        }
    }

    private fun parseUrlFormat(url: String): String {
        val urlSearch: String = webClient.getUrlSearch()
        var resultUrl: String = url
        if (!url.contains("http://") && !url.contains("https://")) {
            resultUrl = if (url.contains(".")) {
                "http://$url"
            } else {
                urlSearch + url
            }
        }
        return resultUrl
    }

    fun setCurrentUrl(url: String) {
        currentUrl = parseUrlFormat(url)
        Log.d(TAG, "Setting Current Url: $currentUrl")
    }

    private val currentUrlFromWebClient: String
        get() = webClient.getCurrentUrl()

    override fun onSuccess(loadRemote: Boolean) {
        // The loadRemote argument is not consulted. Only a pending request triggers a load.
        if (loadingUrl) {
            loadCurrentPage()
            loadingUrl = false
        }
    }

    fun getFragment(): TabFragment {
        return tabFragment
    }

    fun hideCustomView() {
        webChromeClient.onHideCustomView()
    }

    fun getBitmapCapture(): Bitmap? {
        return webClient.getBitmapCapture()
    }

    fun getTitlePage(): String {
        // Falls back to the WebClient's title when the fragment has no view or the WebView has no
        // title.
        return tabFragment.browser?.title ?: webClient.getTitlePage()
    }

    interface TabWebViewListener {
        fun onCreatedView()
    }
}
