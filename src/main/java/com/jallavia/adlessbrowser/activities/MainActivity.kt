/*
 * Runs the browser screen: a list of TabWebView tabs whose fragments are stacked in layout_tabs,
 * with currentTabWebView as the one on display, plus an overlay container, layout_screen, for the
 * tabs, bookmarks, history, white-list and black-list screens. The address bar and the popup menu
 * act on the current tab, and the WebClient and WebChromeClient callbacks arrive here as listener
 * methods. A fresh start opens one tab, then fetches the remote settings, asks for storage
 * permission and shows the tutorial and the rate prompt. A recreation instead rebuilds the tabs
 * from the bundles collected in onSaveInstanceState. The white, black and bookmark lists are kept
 * in nPref as lists of JSON strings.
 */
package com.jallavia.adlessbrowser.activities

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.Toast
import com.appsflyer.AppsFlyerLib
import com.jallavia.adlessbrowser.R
import com.jallavia.adlessbrowser.browser.TabWebView
import com.jallavia.adlessbrowser.browser.WebChromeClient
import com.jallavia.adlessbrowser.browser.WebClient
import com.jallavia.adlessbrowser.dialogs.RateDialog
import com.jallavia.adlessbrowser.fragments.ListFragment
import com.jallavia.adlessbrowser.fragments.TabsFragment
import com.jallavia.adlessbrowser.utils.Permissions
import com.jallavia.adlessbrowser.utils.Preferences
import com.jallavia.trackingapp.FInstanceService
import com.jallavia.trackingapp.Request
import org.json.JSONObject
import java.net.URL

/**
 * The browser: an address bar over the tabs, each tab a TabWebView whose fragment is shown here.
 */
class MainActivity : AppCompatActivity(), TabWebView.TabWebViewListener, WebClient.WebClientAds,
        WebClient.WebClientListener, WebChromeClient.WebChromeClientListener {

    val TAG = javaClass.simpleName

    companion object {
        /**
         * Preference key for the remote settings URL; when it is unset, onCreate falls back to the
         * built-in default, and the launcher overrides it with -Dsettings.
         */
        val PREFS_URL_SETTINGS = "settings"
        /**
         * Set to true just before TutoActivity is first started, so later creations skip the
         * tutorial even if it was never closed.
         */
        val PREFS_TUTO_SHOWN = "tuto_shown"
        /**
         * Keys of the saved instance state: the list of per-tab bundles and the position of the
         * current tab in listTabWebView.
         */
        private val STATE_TABS = "tabs"
        private val STATE_CURRENT_TAB = "current_tab"
    }

    /**
     * Preferences under WebClient.PREFS_NAME; the white, black and bookmark lists are read and
     * written back here as whole lists.
     */
    lateinit var nPref: Preferences
    lateinit var viewFullScreen: FrameLayout
    lateinit var popupWindow: PopupWindow
    /**
     * Assigned by newTab or restoreTabs inside onCreate; being lateinit, it throws if anything
     * reads it before then.
     */
    lateinit var currentTabWebView: TabWebView
    /**
     * Tabs in opening order; the position of the current tab in this list is what
     * onSaveInstanceState stores and restoreTabs reads back.
     */
    val listTabWebView = ArrayList<TabWebView>()
    /**
     * Filled only by addBundleState while onSaveInstanceState walks the tabs, then saved under
     * STATE_TABS.
     */
    private val listBundleState = ArrayList<Bundle>()
    private lateinit var editUrl: EditText
    private lateinit var progressBar: ProgressBar
    private lateinit var switchWhiteList: CompoundButton

    override fun onCreate(savedInstanceState: Bundle?) {
        // The tabs are rebuilt from their WebView state below, not by the fragment manager
        savedInstanceState?.remove("android:support:fragments")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        nPref = Preferences(this, WebClient.PREFS_NAME)
        editUrl = findViewById(R.id.edit_url)
        progressBar = findViewById(R.id.progress_load)
        viewFullScreen = findViewById(R.id.view_full_screen)

        // Handles only the go action. It returns true for that action, so the event is consumed,
        // and false for every other action, so default handling goes on.
        editUrl.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO) currentTabWebView.loadUrl(editUrl.text.toString())
            actionId == EditorInfo.IME_ACTION_GO
        }
        findViewById<View>(R.id.button_tabs).setOnClickListener { showScreen(TabsFragment.getInstance()) }
        // Built once; every showPopupMenu reuses the same PopupWindow and the same white-list
        // switch.
        popupWindow = createPopupMenu()
        findViewById<View>(R.id.button_menu).setOnClickListener { showPopupMenu(it) }

        // On recreation the tabs come back from the bundles and this returns early, so the
        // settings request, permission request, tutorial and rate prompt run only on a fresh
        // start.
        if (savedInstanceState != null) {
            restoreTabs(savedInstanceState)
            return
        }
        // Opens the home-page tab; with the list still empty, there is no ad list to copy from.
        newTab()

        // Fetches the settings JSON from the stored URL, or from the built-in default when none is
        // stored; the listener gets the preferences named FInstanceService.PREFS_TRACKING_APP.
        Request(this, nPref.getPreferenceString(PREFS_URL_SETTINGS, "https://settings.example/settings.json"),
                RemoteSettingsListener(this, Preferences(this, FInstanceService.PREFS_TRACKING_APP))).getJson()
        AppsFlyerLib.getInstance().registerConversionListener(this, AppsFlyerListener())
        // Asks for storage write access with request code 0; ExtrasTest shows that downloads are
        // refused with a toast until it is granted.
        if (!Permissions.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 0)
        // The flag is stored before startActivity, so a tutorial that is never finished is still
        // not shown again.
        if (!nPref.getPreferenceBoolean(PREFS_TUTO_SHOWN, false)) {
            nPref.setPreferenceBoolean(PREFS_TUTO_SHOWN, true)
            startActivity(Intent(this, TutoActivity::class.java))
        }
        // Called on each fresh creation; whether a dialog appears is decided inside RateDialog,
        // and ExtrasTest ties it to three launches and three days.
        RateDialog.show(this, supportFragmentManager)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Restored tabs skip onCreatedView; their views exist by now
        if (savedInstanceState != null) listTabWebView.forEach { it.loadWebClients() }
    }

    /**
     * The list is cleared first so that each save holds bundles from this save only, not from
     * earlier ones.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        listBundleState.clear()
        // The return value of getWebBundle is not used here; bundles reach listBundleState only
        // through addBundleState.
        listTabWebView.forEach { it.getFragment().getWebBundle() }
        outState.putParcelableArrayList(STATE_TABS, listBundleState)
        // The current tab is saved by position, and restoreTabs uses that position to pick it from
        // the rebuilt list.
        outState.putInt(STATE_CURRENT_TAB, listTabWebView.indexOf(currentTabWebView))
        super.onSaveInstanceState(outState)
    }

    fun addBundleState(bundle: Bundle) {
        listBundleState.add(bundle)
    }

    /**
     * Rebuilds one TabWebView per saved bundle, in saved order, and adds every fragment hidden
     * within a single transaction.
     */
    private fun restoreTabs(state: Bundle) {
        val transaction = supportFragmentManager.beginTransaction()
        state.getParcelableArrayList<Bundle>(STATE_TABS)!!.forEach {
            val tab = TabWebView(this, editUrl, progressBar, false)
            tab.getFragment().setWebBundle(it)
            tab.getFragment().notReloadPage()
            listTabWebView.add(tab)
            transaction.add(R.id.layout_tabs, tab.getFragment()).hide(tab.getFragment())
        }
        // Example: with three saved bundles and STATE_CURRENT_TAB set to 1, the second rebuilt tab
        // becomes current.
        currentTabWebView = listTabWebView[state.getInt(STATE_CURRENT_TAB)]
        // The runnable is run at once here, whereas showFragmentTab posts it to the main looper.
        FragmentTabRunnable(transaction, currentTabWebView).run()
    }

    /**
     * Opens a tab at the url, or at the home page; it takes the ad list of the current tab when
     * that one is loaded.
     */
    fun newTab(url: String = "") {
        val tab = TabWebView(this, editUrl, progressBar)
        if (listTabWebView.isNotEmpty()) {
            // The opener's UUID lets removeTab return to the opener when this tab is closed.
            tab.prevTab = currentTabWebView.getUUID()
            val webClient = currentTabWebView.webClient
            // The ad list is copied only when the current tab's list is loaded and not empty;
            // otherwise the new tab gets its own list. A tab that did take a list has its page
            // loaded by onCreatedView.
            if (webClient.getResourceLoaded() && webClient.getListAds().isNotEmpty()) tab.webClient.setListAds(webClient.getListAds())
        }
        // An empty url keeps the tab's default address, the home page.
        if (url.isNotEmpty()) tab.setCurrentUrl(url)
        listTabWebView.add(tab)
        // add is true because the new fragment is not in the fragment manager yet.
        showFragmentTab(tab, true)
    }

    /**
     * Hides the other tabs and shows this one, adding its fragment first when add is true.
     */
    fun showFragmentTab(tabWebView: TabWebView, add: Boolean) {
        // Any open overlay screen is removed first, so the tab underneath can be seen.
        closeScreen()
        val transaction = supportFragmentManager.beginTransaction()
        // Only fragments that are already added can be hidden; the fragment of a new tab is added
        // after this loop.
        listTabWebView.filter { it.getFragment().isAdded }.forEach { transaction.hide(it.getFragment()) }
        if (add) transaction.add(R.id.layout_tabs, tabWebView.getFragment())
        // currentTabWebView changes at once, but the transaction runs on a later pass of the main
        // looper through the posted runnable, so for that moment the old tab's fragment may still
        // be on display.
        currentTabWebView = tabWebView
        tabWebView.webClient.setDisplayCurrentUrl()
        Handler().post(FragmentTabRunnable(transaction, tabWebView))
    }

    /**
     * Closing the current tab shows the one that opened it, else the last one; closing the last
     * tab opens a new one.
     */
    fun removeTab(tabWebView: TabWebView) {
        // Example: with tabs A, B (opened from A) and C, closing B while it is current shows A, or
        // shows C, the last tab, if A was already closed. Closing a tab that is not current leaves
        // the current tab as it is.
        supportFragmentManager.beginTransaction().remove(tabWebView.getFragment()).commit()
        listTabWebView.remove(tabWebView)
        // Closing the only tab leaves the list empty, so a fresh home-page tab replaces it.
        if (listTabWebView.isEmpty()) newTab()
        else if (tabWebView == currentTabWebView)
            showFragmentTab(listTabWebView.find { it.getUUID() == tabWebView.prevTab } ?: listTabWebView.last(), false)
    }

    private fun showScreen(fragment: Fragment) {
        popupWindow.dismiss()
        // Using replace keeps at most one screen in layout_screen.
        supportFragmentManager.beginTransaction().replace(R.id.layout_screen, fragment).commit()
    }

    private fun closeScreen(): Boolean {
        // Returns whether a screen was open; onBackPressed uses this to consume the back press.
        val screen = supportFragmentManager.findFragmentById(R.id.layout_screen) ?: return false
        supportFragmentManager.beginTransaction().remove(screen).commit()
        return true
    }

    private fun createPopupMenu(): PopupWindow {
        val layout = layoutInflater.inflate(R.layout.popup_menu, null)
        // Each menu label is wrapped as a JSON object with a name field for PopupMenuAdapter; the
        // row positions are the cases handled in onMenuItem.
        val items = ArrayList(resources.getStringArray(R.array.menu_items).map { JSONObject().put("name", it) })
        val listMenu = layout.findViewById<ListView>(R.id.listview_menu)
        listMenu.adapter = PopupMenuAdapter(layout, items, this, android.R.layout.simple_list_item_1, items)
        listMenu.setOnItemClickListener { _, _, position, _ -> onMenuItem(position) }
        switchWhiteList = layout.findViewById(R.id.switch_white_list)
        return PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
    }

    private fun showPopupMenu(anchor: View) {
        val url = currentTabWebView.webClient.getCurrentUrl()
        // Set with no listener, so that only the user's toggle changes the white list
        switchWhiteList.setOnCheckedChangeListener(null)
        // An empty current URL leaves the switch off without being parsed; otherwise the switch is
        // on when the URL's host is on the white list.
        switchWhiteList.isChecked = url.isNotEmpty() && currentTabWebView.webClient.isWhiteList(URL(url).host)
        switchWhiteList.setOnCheckedChangeListener(PopupWhitelistListener(this))
        popupWindow.showAsDropDown(anchor)
    }

    /**
     * Menu rows by position: 0 opens a new tab, 1 the tabs screen, 2 bookmarks the current page, 3
     * opens bookmarks, 4 history, 5 the white list and 6 the black list. Any other position only
     * closes the menu.
     */
    private fun onMenuItem(position: Int) {
        popupWindow.dismiss()
        when (position) {
            0 -> newTab()
            1 -> showScreen(TabsFragment.getInstance())
            2 -> {
                currentTabWebView.webClient.addBookmarkToList()
                showMessageToast(getString(R.string.message_bookmark_added))
            }
            3 -> showScreen(ListFragment.getInstance(WebClient.PREFS_BOOKMARKS_LIST))
            4 -> showScreen(ListFragment.getInstance(WebClient.PREFS_HISTORY_LIST))
            5 -> showScreen(ListFragment.getInstance(WebClient.PREFS_WHITE_LIST))
            6 -> showScreen(ListFragment.getInstance(WebClient.PREFS_BLACK_LIST))
        }
    }

    fun showMessageToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Appends without first looking for the host, so adding the same host twice stores two
     * entries.
     */
    fun addWhiteList(title: String, host: String) {
        addHostToList(WebClient.PREFS_WHITE_LIST, title, host)
    }

    /**
     * Removes every white-list entry whose host field matches, duplicates included.
     */
    fun removeWhitelist(host: String) {
        removeFromList(WebClient.PREFS_WHITE_LIST, "host", host)
    }

    fun removeBookmark(url: String) {
        removeFromList(WebClient.PREFS_BOOKMARKS_LIST, "url", url)
    }

    fun removeAllHistory() {
        currentTabWebView.webClient.clearHistoryList()
    }

    fun getListByKey(name: String): ArrayList<String> {
        return nPref.getPreferenceArrayList(name)
    }

    /**
     * Reads the whole list, appends one JSON string holding title and host, and writes the whole
     * list back.
     */
    private fun addHostToList(key: String, title: String, host: String) {
        val list = nPref.getPreferenceArrayList(key)
        list.add(JSONObject().put("title", title).put("host", host).toString())
        nPref.setPreferenceArrayList(key, list)
    }

    private fun removeFromList(key: String, field: String, value: String) {
        val list = nPref.getPreferenceArrayList(key)
        // Each entry is parsed as JSON; an entry without the field makes getString throw
        // JSONException, and then the stored list is not rewritten.
        list.removeAll { JSONObject(it).getString(field) == value }
        nPref.setPreferenceArrayList(key, list)
    }

    override fun onCreatedView() {
        // A tab that took a loaded ad list gets no resource callback, so its page loads here
        val resourceLoaded = currentTabWebView.webClient.getResourceLoaded()
        currentTabWebView.loadWebClients()
        if (resourceLoaded) currentTabWebView.loadUrl(loadCurrentUrl = true)
    }

    /**
     * Asks whether to allow the ads of a site, unless it is black-listed already.
     */
    override fun onAdsDetected(url: String, ask: Boolean) {
        // No dialog is shown when ask is false or the host is on the black list. Example from
        // ListsTest: one blocked request on news.example gives message_ads_blocked filled with 1
        // and news.example.
        val host = URL(url).host
        val webClient = currentTabWebView.webClient
        if (!ask || webClient.isBlackList(host)) return
        // The title is taken now, so the saved list entry keeps the page title from when the ads
        // were found, not from when a button is pressed.
        val title = currentTabWebView.getTitlePage()
        AlertDialog.Builder(this)
                .setMessage(getString(R.string.message_ads_blocked, webClient.getBlockedUrls().size, host))
                .setPositiveButton(R.string.button_allow_ads) { _, _ ->
                    addWhiteList(title, host)
                    // Reloads once, so the page loads again under the new white-list entry;
                    // ListsTest counts exactly one reload.
                    currentTabWebView.getFragment().browser?.reload()
                }
                .setNegativeButton(R.string.button_keep_blocking) { _, _ -> addHostToList(WebClient.PREFS_BLACK_LIST, title, host) }
                .show()
    }

    override fun onPageStarted(url: URL) {
        Log.d(TAG, "Page started: $url")
    }

    override fun onPageFinished(url: URL) {
        Log.d(TAG, "Page finished: $url")
    }

    /**
     * Only the description is shown; the error code is not used.
     */
    override fun onReceivedError(code: Int, description: String) {
        showMessageToast(description)
    }

    override fun onProgressLoad(progress: Int) {
        Log.d(TAG, "Progress: $progress")
    }

    override fun onShowCustomView(show: Boolean) {
        // On show, the address bar and the action bar are hidden along with the system bars; on
        // hide, both bars come back and the orientation is released to unspecified.
        findViewById<View>(R.id.layout_bar).visibility = if (show) View.GONE else View.VISIBLE
        if (show) {
            supportActionBar?.hide()
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        } else {
            supportActionBar?.show()
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    override fun onCreateNewTab(url: String) {
        newTab(url)
    }

    /**
     * Checked in order: full-screen video first, then an open screen, then the tab's back history.
     * Only when none of these applies does the default back run, which finishes the activity.
     */
    override fun onBackPressed() {
        val browser = currentTabWebView.getFragment().browser
        when {
            viewFullScreen.visibility == View.VISIBLE -> currentTabWebView.hideCustomView()
            closeScreen() -> return
            browser != null && browser.canGoBack() -> browser.goBack()
            else -> super.onBackPressed()
        }
    }
}
