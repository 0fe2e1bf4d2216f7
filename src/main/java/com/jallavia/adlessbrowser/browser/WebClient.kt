/*
 * Connects a WebView to the browser: it tracks the current page, blocks ad requests and stores
 * history, bookmarks and white and black lists in preferences. The hosting Context receives page
 * and ad events if it implements WebClientListener or WebClientAds. Call setListAds (optional),
 * setCallbackSuccess, start and setEditUrl before any page loads, because the page callbacks use
 * utils and editUrl. onPageStarted resets the state for each page. shouldInterceptRequest, which
 * runs off the main thread, records blocked URLs for that page. onPageFinished reports them, adds
 * the page to history and saves a snapshot.
 */
package com.jallavia.adlessbrowser.browser

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebBackForwardList
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.ProgressBar

import com.jallavia.adlessbrowser.utils.Preferences

import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

import org.json.JSONObject

class WebClient(context: Context, progress: ProgressBar) : WebViewClient() {
    private val TAG = WebClient::class.java.simpleName

    companion object {
        /**
         * Keys into the one preference store nPref; the list keys hold JSON object strings, one
         * per entry.
         */
        val PREFS_NAME = "adlessbrowser"
        val PREFS_HOME_PAGE = "home"
        val PREFS_URL_SEARCH = "search"
        val PREFS_RESOURCE_ADS = "ads"
        val PREFS_WHITE_LIST = "white_list"
        val PREFS_BLACK_LIST = "black_list"
        val PREFS_BLACK_LIST_ITEMS = "black_list_items"
        val PREFS_HISTORY_LIST = "history_list"
        val PREFS_BOOKMARKS_LIST = "bookmarks_list"
    }

    private val nContext = context
    private val nProgress = progress
    private var currentUrl = ""
    /**
     * Starts true, so no request is blocked until onPageStarted has set this flag and nUrl.
     */
    private var notBlockerActive = true
    private val nPref = Preferences(nContext, PREFS_NAME)
    private val buildDialog = AlertDialog.Builder(nContext)
    private var adDetectListener: WebClientAds? = null
    private var webClientListener: WebClientListener? = null
    // Read on the WebView's request thread while the main thread adds and clears it.
    private val listUrlsBlocked = CopyOnWriteArrayList<String>()
    private var adsfound = 0
    private var resourceLoaded = false
    private var callback: Utils.ResourcesListener? = null
    private var nUrl: URL? = null
    private var listAds: List<String>? = null
    private lateinit var editUrl: EditText
    private var bitmapCapture: Bitmap? = null
    private var titlePage = ""
    private lateinit var utils: Utils

    init {
        // The Context is also taken as the listener when it implements an interface; otherwise
        // events are dropped.
        if (nContext is WebClientAds) {
            adDetectListener = nContext
        }

        if (nContext is WebClientListener) {
            webClientListener = nContext
        }
    }

    /**
     * Ads given here before start() mean Utils is built with no load callback and resourceLoaded
     * is already true.
     */
    fun setListAds(ads: List<String>) {
        resourceLoaded = true
        listAds = ads
    }

    fun getListAds(): List<String> {
        return utils.listAds
    }

    fun start() {
        // With no preloaded list, the callback marks resources loaded and forwards to whatever
        // setCallbackSuccess stored by then.
        val callbackUtils = if (resourceLoaded) null else object : Utils.ResourcesListener {
            override fun onSuccess(loadRemote: Boolean) {
                resourceLoaded = true
                callback?.onSuccess(loadRemote)
            }
        }
        utils = Utils(nContext, listAds, callbackUtils)
    }

    fun setCallbackSuccess(callback: Utils.ResourcesListener) {
        this.callback = callback
    }

    fun updateResourceAds(callback: Utils.ResourcesListener) {
        utils.updateAdsFromRemoteOrLocal(object : Utils.ResourcesListener {
            override fun onSuccess(loadRemote: Boolean) {
                callback.onSuccess(loadRemote)
            }
        })
    }

    fun setEditUrl(v: EditText) {
        editUrl = v
    }

    fun setDisplayCurrentUrl() {
        editUrl.setText(getCurrentUrl())
    }

    fun getBitmapCapture(): Bitmap? {
        return bitmapCapture
    }

    /**
     * This is empty until a page has started and set titlePage.
     */
    fun getTitlePage(): String {
        return titlePage
    }

    private fun hideSoftwareKeyboard() {
        val inputMethodManager = nContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(editUrl.windowToken, 0)
    }

    private fun getBitmapFromView(webView: WebView): Bitmap {
        // Caps the snapshot height at 1000 px while keeping the full width: a 1080x2400 view gives
        // a 1080x1000 bitmap, and a 1080x600 view stays 1080x600.
        val viewHeight = if (webView.measuredHeight > 1000) 1000 else webView.measuredHeight
        val bitmap = Bitmap.createBitmap(webView.measuredWidth, viewHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        webView.draw(canvas)
        return bitmap
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        // Blank pages and inline data:text/html pages leave the URL bar, progress, history and
        // blocking state as they are.
        if (url == "about:blank") return
        if (!url!!.contains("data:text/html")) {
            try {
                nUrl = URL(url)
            } catch (ex: Exception) {
                ex.printStackTrace()
                return
            }
            // Blocking is off on any URL that contains the home page string, such as the home page
            // with a query appended.
            notBlockerActive = url.contains(getHomePage())
            nProgress.visibility = View.VISIBLE
            editUrl.setText(url)
            editUrl.isEnabled = false
            adsfound = 0
            hideSoftwareKeyboard()
            // Clearing here scopes the blocked list, and so the ad report in onPageFinished, to
            // this page.
            listUrlsBlocked.clear()

            // Posted so it runs after this callback; a zero-sized view is skipped because
            // createBitmap rejects a zero width or height.
            view?.post {
                if (view.measuredWidth <= 0 || view.measuredHeight <= 0) return@post
                bitmapCapture = getBitmapFromView(view)
            }

            // A WebView with no title yet gives an empty title.
            titlePage = view?.title ?: ""

            webClientListener?.onPageStarted(nUrl!!)
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        if (url == "about:blank") return
        if (!url!!.contains("data:text/html")) {
            try {
                nUrl = URL(url)
            } catch (ex: Exception) {
                ex.printStackTrace()
                return
            }
            nProgress.visibility = View.GONE
            editUrl.isEnabled = true


            // The script is only injected into pages whose host is not in the white list.
            if (!isWhiteList(nUrl!!.host)) {
                val scriptJS = utils.readScriptFile("extension.js")
                        .replace(
                                Utils.HOST_WHITE_TOKEN,
                                if (isWhiteList(nUrl!!.host)) nUrl!!.host else ""
                        )
                        .replace(
                                Utils.HOST_BLACK_TOKEN,
                                if (isBlackList(nUrl!!.host)) nUrl!!.host else ""
                        )
                view?.evaluateJavascript(scriptJS, null)
            }


            editUrl.setText(url)
            val list = view?.copyBackForwardList()!!
            // Only the entry just finished is added; the earlier ones were added when they finished.
            updateHistory(list)
            // getCurrentUrl reports the last finished page, not one still loading.
            this.currentUrl = url

            // Reported only when this page had at least one request blocked since its start; ask
            // is true unless the host is white-listed.
            if (listUrlsBlocked.isNotEmpty()) {
                adDetectListener?.onAdsDetected(currentUrl, !isWhiteList(nUrl!!.host))
            }

            view.post {
                if (view.measuredWidth <= 0 || view.measuredHeight <= 0) return@post
                bitmapCapture = getBitmapFromView(view)
            }

            titlePage = view.title ?: ""

            webClientListener?.onPageFinished(nUrl!!)
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // Every navigation is loaded in this same WebView; returning true tells WebView the load
        // was handled here.
        view?.loadUrl(url!!)
        return true
    }

    @SuppressLint("NewApi")
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // Delegates to the String overload so both API paths share one rule.
        return shouldOverrideUrlLoading(view, request?.url.toString())
    }

    override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
        if (notBlockerActive) return null

        // The check uses the host of the page being shown, not the host of the request, so a
        // white-listed page lets all of its subresources through.
        if (isWhiteList(nUrl!!.host)) return null

        if (!utils.matches(url!!)) return null

        val alreadyBlocked = listUrlsBlocked.any { it.contains(url) }
        if (alreadyBlocked) return createNullResource()
        // Recorded on the main thread, before a page finish that comes after this request
        Handler(Looper.getMainLooper()).post {
            listUrlsBlocked.add(url)
        }
        return createNullResource()
    }

    @SuppressLint("NewApi")
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        return shouldInterceptRequest(view, request?.url.toString())
    }

    /**
     * Create a Null Resource for Android.
     */
    private fun createNullResource(): WebResourceResponse {
        // A response with no data stream, so the WebView gets an empty body instead of the
        // resource.
        return WebResourceResponse("text/plain", "utf-8", null)
    }

    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        super.onReceivedError(view, errorCode, description, failingUrl)
        // Forwards only through the legacy error callback that this class overrides.
        webClientListener?.onReceivedError(errorCode, description!!)
    }

    fun getHomePage(): String {
        // Read fresh on each call, so a changed preference applies from the next onPageStarted.
        return nPref.getPreferenceString(PREFS_HOME_PAGE, "https://home.example/home.html")
    }

    fun getUrlSearch(): String {
        return nPref.getPreferenceString(PREFS_URL_SEARCH, "https://www.google.com.co/search?q=")
    }

    fun getCurrentUrl(): String {
        return currentUrl
    }

    fun getResourceLoaded(): Boolean {
        return resourceLoaded
    }

    fun getBlockedUrls(): List<String> {
        // Returns the live list, which onPageStarted clears and later requests add to.
        return listUrlsBlocked
    }

    fun getWebClientUtils(): Utils {
        return utils
    }

    fun isWhiteList(url: String): Boolean {
        return getWhiteList().any { it["host"] == url }
    }

    fun isBlackList(url: String): Boolean {
        return getBlackList().any { it["host"] == url }
    }

    private fun isBlackListItems(url: String): Boolean {
        val list = nPref.getPreferenceArrayList(PREFS_BLACK_LIST_ITEMS)
        return list.contains(url)
    }

    fun getWhiteList(): List<JSONObject> {
        // Each stored string is parsed into a JSONObject on every call; nothing is cached.
        return nPref.getPreferenceArrayList(PREFS_WHITE_LIST).map { JSONObject(it) }
    }

    fun getBlackList(): List<JSONObject> {
        return nPref.getPreferenceArrayList(PREFS_BLACK_LIST).map { JSONObject(it) }
    }

    fun getBookmarksList(): List<JSONObject> {
        return nPref.getPreferenceArrayList(PREFS_BOOKMARKS_LIST).map { JSONObject(it) }
    }

    /**
     * With a URL the title is left empty; without one, the current page's title and URL are used.
     * Entries are appended without checking for duplicates.
     */
    fun addBookmarkToList(url: String? = null) {
        val list = nPref.getPreferenceArrayList(PREFS_BOOKMARKS_LIST)
        val itemBookmark = JSONObject()
        if (url != null) {
            itemBookmark.put("title", "")
            itemBookmark.put("url", url)
        } else {
            itemBookmark.put("title", getTitlePage())
            itemBookmark.put("url", getCurrentUrl())
        }
        list.add(itemBookmark.toString())
        nPref.setPreferenceArrayList(PREFS_BOOKMARKS_LIST, list)
    }

    fun getHistoryList(): List<JSONObject> {
        return nPref.getPreferenceArrayList(PREFS_HISTORY_LIST).map { JSONObject(it) }
    }

    private fun updateHistory(history: WebBackForwardList) {
        // Read, append, write back: the whole list is rewritten each time, even when no entry was
        // added.
        val list = nPref.getPreferenceArrayList(PREFS_HISTORY_LIST)
        val itemHistory = history.currentItem // The page that has just finished.
        if (itemHistory != null && itemHistory.url != "about:blank") {
            val item = JSONObject()
            item.put("title", itemHistory.title)
            item.put("url", itemHistory.url)
            list.add(item.toString())
        }
        nPref.setPreferenceArrayList(PREFS_HISTORY_LIST, list)
    }

    fun clearHistoryList() {
        // Removing the key makes getHistoryList read an empty list the next time.
        nPref.remove(PREFS_HISTORY_LIST)
    }

    interface WebClientAds {
        /**
         * ask is false when the current host is white-listed.
         */
        fun onAdsDetected(url: String, ask: Boolean)
    }

    interface WebClientListener {
        fun onPageStarted(url: URL)
        fun onPageFinished(url: URL)
        fun onReceivedError(code: Int, description: String)
    }
}
