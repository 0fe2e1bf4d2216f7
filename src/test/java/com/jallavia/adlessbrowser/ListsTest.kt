/*
 * Checks the list screens reached from the popup menu (history, bookmarks, white list and black
 * list), plus the white-list switch and the dialog about blocked ads. Pages are visited by typing
 * into the address bar and then playing the engine's start and finish callbacks. Screen rows are
 * read back through the list adapter as title|url strings. Opening a row is checked through the
 * tab count and the URL the WebView was asked to load.
 */
package com.jallavia.adlessbrowser

import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import com.jallavia.adlessbrowser.Host.finishLoad
import com.jallavia.adlessbrowser.Host.go
import com.jallavia.adlessbrowser.Host.idle
import com.jallavia.adlessbrowser.Host.loaded
import com.jallavia.adlessbrowser.Host.menu
import com.jallavia.adlessbrowser.Host.prefs
import com.jallavia.adlessbrowser.Host.start
import com.jallavia.adlessbrowser.Host.webView
import com.jallavia.adlessbrowser.activities.MainActivity
import com.jallavia.adlessbrowser.browser.WebClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ListsTest {

    /**
     * A URL matching doubleclick.net, an entry of the built-in ad list.
     */
    private val AD = "https://ad.doubleclick.net/ad.js"

    /**
     * Typing alone only asks the WebView to load; finishLoad then supplies the engine callbacks
     * for that page.
     */
    private fun visit(activity: MainActivity, address: String) {
        go(activity, address)
        finishLoad(activity.currentTabWebView)
    }

    /** Rows of the list screen, as "title|url". */
    private fun rows(activity: MainActivity): List<String> {
        val list = activity.findViewById<ListView>(R.id.listview_items)
        // getView builds a fresh row for each position, and the result is sorted so that the
        // adapter's order does not matter.
        return (0 until list.adapter.count).map {
            val row = list.adapter.getView(it, null, list)
            row.findViewById<TextView>(R.id.item_title).text.toString() + "|" + row.findViewById<TextView>(R.id.item_url).text
        }.sorted()
    }

    private fun emptyMessage(activity: MainActivity) = activity.findViewById<TextView>(R.id.textview_list_empty).text.toString()

    private fun openRow(activity: MainActivity, url: String) {
        val list = activity.findViewById<ListView>(R.id.listview_items)
        // Clicks the first row whose URL text starts with the prefix, then waits up to five
        // seconds for the current tab to have a URL to load.
        val position = (0 until list.adapter.count).first {
            list.adapter.getView(it, null, list).findViewById<TextView>(R.id.item_url).text.startsWith(url)
        }
        list.performItemClick(null, position, 0)
        idle(5000) { loaded(activity.currentTabWebView) != null }
    }

    private fun removeRow(activity: MainActivity, position: Int) {
        val list = activity.findViewById<ListView>(R.id.listview_items)
        // The remove control is clicked on a freshly built row view, and idle(700) gives the
        // screen time to refresh.
        list.adapter.getView(position, null, list).findViewById<View>(R.id.item_remove).performClick()
        idle(700)
    }

    /** A page during whose load an ad request was blocked. */
    private fun visitWithAd(activity: MainActivity, address: String) {
        go(activity, address)
        val tab = activity.currentTabWebView
        val url = loaded(tab)
        // The WebClient callbacks are called directly, so the ad request falls between page start
        // and page finish, as it would during a load.
        tab.webClient.onPageStarted(webView(tab), url, null)
        tab.webClient.shouldInterceptRequest(webView(tab), AD)
        idle(700)
        tab.webClient.onPageFinished(webView(tab), url)
        idle()
    }

    @Test
    fun historyListsPagesOpensThemAndClears() {
        val activity = start().get()
        // Menu row 4 is history, and choosing it closes the popup.
        menu(activity, 4)
        assertFalse(activity.popupWindow.isShowing)
        assertEquals(activity.getString(R.string.message_empty_history), emptyMessage(activity))
        activity.onBackPressed()
        visit(activity, "example.com")
        visit(activity, "example.org")
        menu(activity, 4)
        // Each history row shows the page URL in both the title field and the url field.
        assertEquals(listOf("http://example.com|http://example.com", "http://example.org|http://example.org"), rows(activity))

        openRow(activity, "http://example.com")
        // Opening a history row adds a second tab instead of loading into the current one.
        assertEquals(2, activity.listTabWebView.size)
        assertEquals("http://example.com", loaded(activity.currentTabWebView))
        finishLoad(activity.currentTabWebView)

        menu(activity, 4)
        // The clear-all button empties the list and brings back the empty message.
        activity.findViewById<View>(R.id.fab_clear_all).performClick()
        assertEquals(emptyList<String>(), rows(activity))
        assertEquals(activity.getString(R.string.message_empty_history), emptyMessage(activity))

        // After the clear, a page adds only itself, not the tab's earlier pages
        activity.onBackPressed()
        visit(activity, "example.net")
        menu(activity, 4)
        assertEquals(listOf("http://example.net|http://example.net"), rows(activity))
    }

    @Test
    fun bookmarksAreAddedListedOpenedAndRemoved() {
        val activity = start().get()
        visit(activity, "example.com")
        // Menu row 2 bookmarks the current page; row 3 below lists the bookmarks.
        menu(activity, 2)
        visit(activity, "example.org")
        menu(activity, 2)
        menu(activity, 3)
        assertEquals(listOf("http://example.com|http://example.com", "http://example.org|http://example.org"), rows(activity))

        // Removing one of two rows leaves one, and opening that row opens a second tab.
        removeRow(activity, 0)
        assertEquals(1, rows(activity).size)
        openRow(activity, "http://example")
        assertEquals(2, activity.listTabWebView.size)
    }

    @Test
    fun whiteListSwitchAllowsAdsOnTheSiteAndItsScreenListsIt() {
        val activity = start().get()
        visit(activity, "news.example")
        activity.findViewById<View>(R.id.button_menu).performClick()
        val switch = activity.popupWindow.contentView.findViewById<Switch>(R.id.switch_white_list)
        assertFalse(switch.isChecked)
        // Turning the switch on closes the popup and reloads the page once.
        switch.isChecked = true
        idle(700)
        assertFalse(activity.popupWindow.isShowing)
        assertEquals(1, shadowOf(webView(activity.currentTabWebView)).reloadInvocations)

        val tab = activity.currentTabWebView
        tab.webClient.onPageStarted(webView(tab), "http://news.example", null)
        // Ad requests on the white-listed host pass through with null.
        assertNull(tab.webClient.shouldInterceptRequest(webView(tab), AD))
        webView(tab).evaluateJavascript("mark", null)
        // After the white-listed page loads again, the last script evaluated is still mark, so the
        // popup script was not injected there.
        visit(activity, "news.example")
        assertEquals("mark", shadowOf(webView(tab)).lastEvaluatedJavascript)

        visit(activity, "example.org")
        menu(activity, 0)
        visit(activity, "example.org")
        activity.findViewById<View>(R.id.button_menu).performClick()
        // This is the same switch object as before, since the popup is built once; opening the
        // menu set it to example.org's state in the new tab.
        switch.isChecked = true
        idle(700)
        menu(activity, 5)
        // The title field holds the page URL and the url field holds the host.
        assertEquals(listOf("http://example.org|example.org", "http://news.example|news.example"), rows(activity))
        openRow(activity, "news.example")
        assertEquals("http://news.example", loaded(activity.currentTabWebView))
        finishLoad(activity.currentTabWebView)

        activity.findViewById<View>(R.id.button_menu).performClick()
        // When the menu opens again, the switch shows the stored white-list state for the page.
        assertTrue(switch.isChecked)
        switch.isChecked = false
        idle(700)
        menu(activity, 5)
        assertEquals(listOf("http://example.org|example.org"), rows(activity))
        removeRow(activity, 0)
        assertEquals(activity.getString(R.string.message_empty_whitelist), emptyMessage(activity))
    }

    @Test
    fun blockedAdsAskToAllowTheSiteOrBlackListIt() {
        val activity = start().get()
        visitWithAd(activity, "news.example")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.message_ads_blocked, 1, "news.example"),
                dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        // Keep blocking adds the host to the black list.
        assertEquals(listOf("news.example"), activity.currentTabWebView.webClient.getBlackList().map { it.getString("host") })

        visitWithAd(activity, "news.example")
        // A second blocked ad on a black-listed host brings no new dialog.
        assertEquals(dialog, ShadowDialog.getLatestDialog())

        visitWithAd(activity, "shop.example")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf("shop.example"), activity.currentTabWebView.webClient.getWhiteList().map { it.getString("host") })
        // Allow ads puts the host on the white list and reloads the page once.
        assertEquals(1, shadowOf(webView(activity.currentTabWebView)).reloadInvocations)
    }

    @Test
    fun blackListScreenListsAndOpensButDoesNotDelete() {
        prefs().setPreferenceArrayList(WebClient.PREFS_BLACK_LIST, arrayListOf(
                JSONObject().put("title", "News").put("host", "news.example").toString(),
                JSONObject().put("title", "Shop").put("host", "shop.example").toString()))
        val activity = start().get()
        menu(activity, 6)
        assertEquals(listOf("News|news.example", "Shop|shop.example"), rows(activity))
        removeRow(activity, 0)
        // The remove control on the black-list screen deletes nothing.
        assertEquals(2, rows(activity).size)
        openRow(activity, "shop.example")
        assertEquals("http://shop.example", loaded(activity.currentTabWebView))
    }
}
