package com.jallavia.adlessbrowser

import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.view.View
import android.widget.EditText
import android.widget.ListView
import com.jallavia.adlessbrowser.activities.MainActivity
import com.jallavia.adlessbrowser.browser.TabWebView
import com.jallavia.adlessbrowser.browser.WebClient
import com.jallavia.adlessbrowser.utils.Preferences
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration

/**
 * What the host does around the app in the tests: starts it, runs its main looper while its
 * threads work, and plays the WebView engine's part of a page load.
 */
object Host {

    /** Runs the main looper for millis of both real and looper time, or until the condition holds. */
    fun idle(millis: Long = 0, until: () -> Boolean = { false }) {
        for (step in 0..millis / 20) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    fun prefs() = Preferences(RuntimeEnvironment.getApplication(), WebClient.PREFS_NAME)

    /** An ads URL that answers empty, so the list comes from res/raw/ads. */
    fun emptyAdsUrl(): String = File.createTempFile("ads", ".txt").apply { deleteOnExit() }.toURI().toString()

    /** Starts the app, with its first tab's page asked for. */
    fun start(adsUrl: String? = emptyAdsUrl()): ActivityController<MainActivity> {
        adsUrl?.let { prefs().setPreferenceString(WebClient.PREFS_RESOURCE_ADS, it) }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle(5000) { loaded(controller.get().currentTabWebView) != null }
        return controller
    }

    fun webView(tab: TabWebView): WebView = tab.getFragment().browser!!

    fun loaded(tab: TabWebView): String? = tab.getFragment().browser?.let { shadowOf(it).lastLoadedUrl }

    /** The engine's part of loading the page the tab was last asked for. */
    fun finishLoad(tab: TabWebView) {
        val webView = shadowOf(webView(tab))
        webView.pushEntryToHistory(webView.lastLoadedUrl)
        webView.webViewClient.onPageStarted(webView(tab), webView.lastLoadedUrl, null)
        webView.webViewClient.onPageFinished(webView(tab), webView.lastLoadedUrl)
        idle(700)
    }

    fun go(activity: MainActivity, address: String) {
        val editUrl = activity.findViewById<EditText>(R.id.edit_url)
        editUrl.setText(address)
        editUrl.onEditorAction(EditorInfo.IME_ACTION_GO)
        idle()
    }

    /** Taps the menu button, then the menu's item at that position. */
    fun menu(activity: MainActivity, item: Int) {
        activity.findViewById<View>(R.id.button_menu).performClick()
        activity.popupWindow.contentView.findViewById<ListView>(R.id.listview_menu).performItemClick(null, item, 0)
        idle(5000) { loaded(activity.currentTabWebView) != null }
    }
}
