package com.jallavia.adlessbrowser

import android.widget.EditText
import android.widget.TextView
import com.jallavia.adlessbrowser.Host.go
import com.jallavia.adlessbrowser.Host.idle
import com.jallavia.adlessbrowser.Host.loaded
import com.jallavia.adlessbrowser.Host.prefs
import com.jallavia.adlessbrowser.activities.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The host's part of a start of the app, under Robolectric: it builds and starts MainActivity,
 * types the address given as -Daddress into the address bar, presses go and prints what the
 * screen then shows. -Dsettings points the remote settings at another URL (stubs/TrackingServer).
 *
 *   mvn -q test -Dtest=Launcher -Daddress="example.com" [-Dsettings=http://127.0.0.1:8089/settings]
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    fun start() {
        System.getProperty("settings")?.let {
            prefs().setPreferenceString(MainActivity.PREFS_URL_SETTINGS, it)
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The first page loads once the tab's ad list is read; the settings answer comes meanwhile
        idle(10000) { loaded(activity.currentTabWebView) != null }
        idle(1000)
        println("Started: home page ${loaded(activity.currentTabWebView)}")

        go(activity, System.getProperty("address", ""))
        idle(500)

        println("Address bar: ${activity.findViewById<EditText>(R.id.edit_url).text}")
        activity.listTabWebView.forEachIndexed { i, tab ->
            val mark = if (tab == activity.currentTabWebView) "*" else " "
            println("Tab $mark${i + 1}: title '${tab.getTitlePage()}', WebView asked to load ${loaded(tab)}")
        }
        println("Current tab's WebView asked to load: ${loaded(activity.currentTabWebView)}")
        ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }
        ShadowDialog.getLatestDialog()?.let { dialog ->
            println("Dialog: ${dialog.findViewById<TextView>(android.R.id.message)?.text}")
        }
        shadowOf(activity).nextStartedActivity?.let { println("Started on top: ${it.component?.shortClassName}") }
    }
}
