/*
 * Robolectric tests of tab handling in MainActivity: opening tabs from the menu, the tab grid and
 * new-window requests, switching and closing them, keeping them across recreation, full-screen
 * video and the back key. Each test starts an activity with Host.start, acts on its views or
 * methods, and checks listTabWebView, currentTabWebView and which fragments are shown. Host's idle
 * is called after clicks and removals and before the asserts read state.
 */
package com.jallavia.adlessbrowser

import android.content.pm.ActivityInfo
import android.view.View
import android.webkit.WebChromeClient
import android.widget.GridView
import android.widget.TextView
import com.jallavia.adlessbrowser.Host.finishLoad
import com.jallavia.adlessbrowser.Host.go
import com.jallavia.adlessbrowser.Host.idle
import com.jallavia.adlessbrowser.Host.loaded
import com.jallavia.adlessbrowser.Host.menu
import com.jallavia.adlessbrowser.Host.start
import com.jallavia.adlessbrowser.Host.webView
import com.jallavia.adlessbrowser.activities.MainActivity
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

@RunWith(RobolectricTestRunner::class)
class TabsTest {

    /**
     * Clicks the tabs button and idles before the lookup, so the grid that the click shows is the
     * one returned; each call looks the grid up again.
     */
    private fun openGrid(activity: MainActivity): GridView {
        activity.findViewById<View>(R.id.button_tabs).performClick()
        idle()
        return activity.findViewById(R.id.gridview_tabs)
    }

    /**
     * Builds a fresh cell for the position through the adapter, with no view to reuse, and returns
     * its title; it does not read the cell laid out on screen.
     */
    private fun cellTitle(grid: GridView, position: Int) =
            grid.adapter.getView(position, null, grid).findViewById<TextView>(R.id.item_title).text.toString()

    @Test
    fun tabsOpenFromTheMenuAndTheGridSwitchAndClose() {
        val activity = start().get()
        val first = activity.currentTabWebView
        menu(activity, 0)
        val second = activity.currentTabWebView
        finishLoad(second)
        val grid = openGrid(activity)
        // The adapter lists the tabs in opening order, then a null item for the "new tab" cell;
        // with two tabs that cell sits at position 2.
        assertEquals(listOf(first, second, null), (0 until grid.adapter.count).map { grid.adapter.getItem(it) })
        // Clicking position 2, the null item, opens a tab; the test then idles with the condition
        // that the current tab has a loaded URL.
        grid.performItemClick(null, 2, 0)
        idle(5000) { loaded(activity.currentTabWebView) != null }
        val third = activity.currentTabWebView
        assertEquals(3, activity.listTabWebView.size)
        // The new tab records the tab that was current when it opened, second, as prevTab, and
        // takes the first tab's ad list.
        assertEquals(second.getUUID(), third.prevTab)
        assertEquals(first.webClient.getListAds(), third.webClient.getListAds())
        assertEquals("https://home.example/home.html", loaded(third))

        // The third tab is sent to example.com, and the grid shows it at position 2 with the http
        // scheme added.
        go(activity, "example.com")
        val cells = openGrid(activity)
        // Three tabs and the "new tab" cell: two rows, all laid out at the height the adapter set
        assertEquals(cells.layoutParams.height, cells.height)
        // The two-row height is kept to check later that the grid scales with more tabs.
        val twoRows = cells.layoutParams.height
        assertEquals(4, cells.childCount)
        assertEquals("http://example.com", cellTitle(cells, 2))
        assertEquals("https://home.example/home.html", cellTitle(cells, 0))
        // Clicking position 1 switches to second: the URL bar takes its URL, only its fragment
        // stays visible, and the grid leaves layout_screen.
        cells.performItemClick(null, 1, 0)
        idle()
        assertEquals(second, activity.currentTabWebView)
        assertEquals("https://home.example/home.html", activity.findViewById<TextView>(R.id.edit_url).text.toString())
        assertTrue(second.getFragment().isVisible)
        assertFalse(third.getFragment().isVisible)
        assertNull(activity.supportFragmentManager.findFragmentById(R.id.layout_screen))

        // Closing the current tab goes back to the one that opened it, not to the last one
        val closing = openGrid(activity)
        // The long-click listener closes the tab at that position, here second, the current one.
        closing.onItemLongClickListener.onItemLongClick(closing, null, 1, 0)
        idle()
        assertEquals(listOf(first, third), activity.listTabWebView)
        assertEquals(first, activity.currentTabWebView)
        assertFalse(second.getFragment().isAdded)

        // Closing another tab refills the grid in place; the reused "new tab" cell keeps no title
        menu(activity, 0)
        finishLoad(activity.currentTabWebView)
        val refilled = openGrid(activity)
        // The list is first, third, then the menu's tab; closing first at position 0 leaves two
        // tabs, so child 2 is the "new tab" cell reused from a cell that had a title.
        refilled.onItemLongClickListener.onItemLongClick(refilled, null, 0, 0)
        idle()
        assertEquals("", refilled.getChildAt(2).findViewById<TextView>(R.id.item_title).text.toString())

        // Six tabs and the "new tab" cell take four rows
        repeat(4) { menu(activity, 0) }
        // Two tabs plus four make six, and seven cells with the "new tab" one; at two cells a row
        // (four cells took two rows) that is four rows, so the height doubles.
        assertEquals(2 * twoRows, openGrid(activity).layoutParams.height)
    }

    @Test
    fun closingTheLastTabOpensAHomeTabAndANewWindowOpensATab() {
        val activity = start().get()
        val first = activity.currentTabWebView
        // A new-window request with a URL opens a tab loading that URL, with the tab current at
        // the time as prevTab.
        activity.onCreateNewTab("https://example.org/popup")
        idle(5000) { loaded(activity.currentTabWebView) != null }
        val opened = activity.currentTabWebView
        assertEquals("https://example.org/popup", loaded(opened))
        assertEquals(first.getUUID(), opened.prevTab)

        // Removing a tab that is not current keeps the current one; removing the only tab left
        // ends with one new tab on the home page.
        activity.removeTab(first)
        assertEquals(opened, activity.currentTabWebView)
        activity.removeTab(opened)
        idle(5000) { loaded(activity.currentTabWebView) != null }
        assertEquals(1, activity.listTabWebView.size)
        assertEquals("https://home.example/home.html", loaded(activity.currentTabWebView))
    }

    @Test
    fun tabsAreKeptWhenTheActivityIsRecreated() {
        val controller = start()
        menu(controller.get(), 0)
        go(controller.get(), "example.com")
        finishLoad(controller.get().currentTabWebView)

        // Recreated with two tabs, the second current on example.com; afterwards its history, its
        // JavaScript bridge under Utils.BRIDGE and its client utils must be back too.
        controller.recreate()
        idle()
        val activity = controller.get()
        assertEquals(2, activity.listTabWebView.size)
        val restored = activity.currentTabWebView
        assertEquals(activity.listTabWebView[1], restored)
        assertTrue(restored.getFragment().isVisible)
        assertFalse(activity.listTabWebView[0].getFragment().isVisible)
        assertEquals("http://example.com", webView(restored).copyBackForwardList().currentItem!!.url)
        assertEquals(restored.getJSInterface(), shadowOf(webView(restored)).getJavascriptInterface(Utils.BRIDGE))
        assertNotNull(restored.webClient.getWebClientUtils())
        // A restored tab has no page title yet; the grid still shows it
        assertEquals("", cellTitle(openGrid(activity), 0))
    }

    @Test
    fun fullScreenVideoHidesTheBarsUntilBack() {
        val activity = start().get()
        val video = View(activity)
        // Shows a custom view through the chrome client set on the current tab's WebView, as a
        // page entering full-screen video does.
        shadowOf(webView(activity.currentTabWebView)).webChromeClient.onShowCustomView(video, null as WebChromeClient.CustomViewCallback?)
        assertEquals(View.VISIBLE, activity.viewFullScreen.visibility)
        assertEquals(activity.viewFullScreen, video.parent)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layout_bar).visibility)
        assertFalse(activity.supportActionBar!!.isShowing)

        // Back in full screen leaves it, restoring the bars and the orientation, and does not
        // finish the activity.
        activity.onBackPressed()
        idle()
        assertEquals(View.GONE, activity.viewFullScreen.visibility)
        assertNull(video.parent)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_bar).visibility)
        assertTrue(activity.supportActionBar!!.isShowing)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun backLeavesTheGridThenGoesBackInThePageThenLeaves() {
        val activity = start().get()
        // The first back closes the grid; the next, with history, calls goBack once; the last,
        // with none, finishes the activity.
        openGrid(activity)
        activity.onBackPressed()
        idle()
        assertNull(activity.supportFragmentManager.findFragmentById(R.id.layout_screen))

        val webView = shadowOf(webView(activity.currentTabWebView))
        webView.setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, webView.goBackInvocations)
        webView.setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
