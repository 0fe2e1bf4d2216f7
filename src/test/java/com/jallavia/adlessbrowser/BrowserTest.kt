/*
 * Checks the first start, where the ad list comes from, the address bar rules, ad request
 * interception and the popup script with its JavaScript bridge, all under Robolectric. Host starts
 * the app with an empty remote ad list, runs the main looper and plays the WebView engine's page
 * callbacks. The tests call the tab's WebClient methods directly.
 */
package com.jallavia.adlessbrowser

import android.webkit.WebSettings
import android.widget.EditText
import android.widget.TextView
import com.jallavia.adlessbrowser.Host.finishLoad
import com.jallavia.adlessbrowser.Host.go
import com.jallavia.adlessbrowser.Host.idle
import com.jallavia.adlessbrowser.Host.loaded
import com.jallavia.adlessbrowser.Host.start
import com.jallavia.adlessbrowser.Host.webView
import com.jallavia.adlessbrowser.browser.JSInterface
import com.jallavia.adlessbrowser.browser.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BrowserTest {

    @Test
    fun startShowsTheFirstTabAtTheHomePage() {
        val activity = start().get()
        val tab = activity.currentTabWebView
        assertEquals(listOf(tab), activity.listTabWebView)
        assertTrue(tab.getFragment().isVisible)
        assertEquals("https://home.example/home.html", loaded(tab))
        assertEquals(WebSettings.LOAD_DEFAULT, webView(tab).settings.cacheMode)
    }

    @Test
    fun adListFallsBackToTheRawListWhenTheRemoteOneIsEmpty() {
        val activity = start().get()
        // With the default empty remote file, the five built-in entries from res/raw/ads are used.
        assertEquals(listOf("doubleclick.net", "googlesyndication.com", "adservice.", "/pagead/", "adnxs.com"),
                activity.currentTabWebView.webClient.getListAds())
        // A blank line of the list would match every URL, so it is not kept
        val remote = File.createTempFile("ads", ".txt").apply { deleteOnExit(); writeText("ads.example\n\n") }
        // A remote file holding one host and a blank line yields just that host, replacing the
        // built-in list entirely.
        assertEquals(listOf("ads.example"), start(remote.toURI().toString()).get().currentTabWebView.webClient.getListAds())
    }

    @Test
    fun addressBarLoadsAddressesSearchesAndFullUrls() {
        val activity = start().get()
        val tab = activity.currentTabWebView
        // A first page whose URL java.net.URL can't parse is not reported, and nothing fails
        tab.webClient.onPageStarted(webView(tab), "content://com.example.files/page.html", null)
        go(activity, "example.com")
        assertEquals("http://example.com", loaded(tab))
        go(activity, "red shoes")
        assertEquals("https://www.google.com.co/search?q=red shoes", loaded(tab))
        go(activity, "https://example.org/page")
        assertEquals("https://example.org/page", loaded(tab))
        go(activity, "")
        assertEquals("https://example.org/page", loaded(tab))

        // After the engine's start and finish callbacks, the address bar shows the loaded URL.
        finishLoad(tab)
        assertEquals("https://example.org/page", activity.findViewById<EditText>(R.id.edit_url).text.toString())
        tab.webClient.onReceivedError(webView(tab), -2, "net::ERR_NAME_NOT_RESOLVED", "https://example.org/page")
        assertEquals("net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun adRequestsGetAnEmptyResponseExceptOnTheHomePage() {
        val activity = start().get()
        val tab = activity.currentTabWebView
        val webView = webView(tab)
        tab.webClient.onPageStarted(webView, "https://home.example/home.html", null)
        // On the home page even an ad request returns null, so the WebView loads it normally.
        assertNull(tab.webClient.shouldInterceptRequest(webView, "https://ad.doubleclick.net/ad.js"))

        go(activity, "news.example")
        tab.webClient.onPageStarted(webView, "http://news.example", null)
        // On any other page, a listed ad gets a response with null data, while a request not on
        // the list gets null.
        val blocked = tab.webClient.shouldInterceptRequest(webView, "https://ad.doubleclick.net/ad.js")
        assertNotNull(blocked)
        assertNull(blocked!!.data)
        assertNull(tab.webClient.shouldInterceptRequest(webView, "http://news.example/app.js"))
        // The blocked list is read only after the looper has run.
        idle(700)
        assertEquals(listOf("https://ad.doubleclick.net/ad.js"), tab.webClient.getBlockedUrls())
    }

    @Test
    fun popupScriptIsInjectedAfterAPageWithItsBridge() {
        val activity = start().get()
        val tab = activity.currentTabWebView
        go(activity, "news.example")
        finishLoad(tab)
        // The injected script calls the bridge and has no {{ placeholder left in it.
        val script = shadowOf(webView(tab)).lastEvaluatedJavascript
        assertTrue(script.contains("jsBridge.popupBlocked("))
        assertFalse(script.contains("{{"))
        val bridge = shadowOf(webView(tab)).getJavascriptInterface(Utils.BRIDGE) as JSInterface
        // The bridge registered under Utils.BRIDGE is the tab's own JSInterface, so calls from the
        // page reach the tab.
        assertEquals(tab.getJSInterface(), bridge)
        bridge.popupBlocked("http://popup.example")
        assertEquals("Se han bloqueado bloqueado popups en esta página", ShadowToast.getTextOfLatestToast())
        bridge.showDialog("Hola")
        assertEquals("Hola", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
    }
}
