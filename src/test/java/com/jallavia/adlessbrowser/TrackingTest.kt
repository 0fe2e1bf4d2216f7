/*
 * Robolectric tests of remote settings, install and token reports, push messages and attribution.
 * A TrackingServer on a free loopback port serves settings whose URLs point back to itself and
 * prints each report it receives into printed. The tests point the app's settings URL or the
 * stored token URL at it, start the activity or a service, and read the reports back from that
 * text. The server is stopped after each test.
 */
package com.jallavia.adlessbrowser

import android.app.NotificationManager
import android.content.Context
import com.android.volley.NetworkDispatcher
import com.google.firebase.messaging.RemoteMessage
import com.jallavia.adlessbrowser.Host.idle
import com.jallavia.adlessbrowser.Host.loaded
import com.jallavia.adlessbrowser.Host.prefs
import com.jallavia.adlessbrowser.Host.start
import com.jallavia.adlessbrowser.activities.MainActivity
import com.jallavia.adlessbrowser.browser.WebClient
import com.jallavia.trackingapp.FInstanceService
import com.jallavia.trackingapp.FMessagingService
import com.jallavia.trackingapp.Preferences
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog
import stubs.TrackingServer
import java.io.ByteArrayOutputStream
import java.io.PrintStream

@RunWith(RobolectricTestRunner::class)
class TrackingTest {

    /**
     * serve wraps this buffer in an autoflushing PrintStream, so each report line is here as soon
     * as the server has handled the post.
     */
    private val printed = ByteArrayOutputStream()
    private var server: HttpServer? = null

    /**
     * Port 0 lets the system pick a free port; the base URL is built from the port actually bound,
     * so served settings and expected values agree.
     */
    private fun serve(reportInstall: Boolean = true): String {
        server = TrackingServer.start(0, reportInstall, PrintStream(printed, true))
        return "http://127.0.0.1:${server!!.address.port}"
    }

    /**
     * Keeps lines with the prefix TrackingServer.report writes, e.g. "install report:
     * fingerprint=...&token=...&".
     */
    private fun reports(kind: String) = printed.toString().lines().filter { it.startsWith("$kind report: ") }

    /**
     * Counts live threads that are Volley network dispatchers, so a second request queue with its
     * own workers would raise the count.
     */
    private fun networkDispatchers() = Thread.getAllStackTraces().keys.count { it is NetworkDispatcher }

    /**
     * A Preferences store under FInstanceService.PREFS_TRACKING_APP, apart from the one prefs()
     * reads; the report URLs are kept here.
     */
    private fun tracking() = Preferences(RuntimeEnvironment.getApplication(), FInstanceService.PREFS_TRACKING_APP)

    @After
    fun stop() {
        // server is null when a test served nothing; stop(0) closes it with no delay.
        server?.stop(0)
    }

    @Test
    fun settingsAreStoredAndTheInstallIsReportedOnce() {
        val base = serve()
        prefs().setPreferenceString(MainActivity.PREFS_URL_SETTINGS, "$base/settings")
        start()
        // Idles until an install report has arrived and the installed flag is stored as well.
        idle(5000) { reports("install").isNotEmpty() && prefs().getPreferenceBoolean(FInstanceService.PREFS_STATE_INSTALLED, false) }
        assertEquals("$base/home.html", prefs().getPreferenceString(WebClient.PREFS_HOME_PAGE, null))
        assertEquals("$base/search?q=", prefs().getPreferenceString(WebClient.PREFS_URL_SEARCH, null))
        assertEquals("$base/ads.txt", prefs().getPreferenceString(WebClient.PREFS_RESOURCE_ADS, null))
        assertEquals("$base/installed", tracking().getPreferenceString(FInstanceService.PREFS_URL_REPORT_INSTALL, null))
        assertEquals("$base/token", tracking().getPreferenceString(FInstanceService.PREFS_URL_REPORT_TOKEN, null))
        // The server URL-decodes the form; the token is a random UUID from FirebaseInstanceId,
        // hence hex digits and dashes, and each pair ends with &.
        assertTrue(reports("install").single().matches(Regex("install report: fingerprint=[0-9a-f]+&token=[0-9a-f-]+&")))

        // The next start opens the served home page with the served ad list, and reports nothing
        val dispatchers = networkDispatchers()
        val activity = start(adsUrl = null).get()
        idle(1000)
        // Its settings request uses the queue already started, with no new worker threads
        assertEquals(dispatchers, networkDispatchers())
        assertEquals("$base/home.html", loaded(activity.currentTabWebView))
        // These four fragments are the lines of stubs/ads.txt that the server returns for
        // /ads.txt.
        assertEquals(listOf("doubleclick.net", "googlesyndication.com", "adservice.", "/banners/"),
                activity.currentTabWebView.webClient.getListAds())
        assertEquals(1, reports("install").size)
    }

    @Test
    fun noInstallReportWithoutAnInstallUrl() {
        // With reportInstall false the served installed URL is empty; it is stored as an empty
        // string and no install report is sent.
        val base = serve(reportInstall = false)
        prefs().setPreferenceString(MainActivity.PREFS_URL_SETTINGS, "$base/settings")
        start()
        // A stored token URL shows the settings have arrived; the extra idle gives a late install
        // report time to be printed before checking there is none.
        idle(3000) { tracking().getPreferenceString(FInstanceService.PREFS_URL_REPORT_TOKEN, "").isNotEmpty() }
        idle(1000)
        assertEquals("", tracking().getPreferenceString(FInstanceService.PREFS_URL_REPORT_INSTALL, null))
        assertEquals(emptyList<String>(), reports("install"))
    }

    @Test
    fun tokenRefreshReportsTheToken() {
        // The build fingerprint is set so the fingerprint field can be matched exactly; the token
        // is random, so only its shape is matched.
        ShadowBuild.setFingerprint("generic/test/device:15/1/1:user/release-keys")
        tracking().setPreferenceString(FInstanceService.PREFS_URL_REPORT_TOKEN, serve() + "/token")
        // The token report URL is stored before the service starts, since that is where the report
        // is posted.
        Robolectric.buildService(FInstanceService::class.java).create().startCommand(0, 1)
        idle(5000) { reports("token").isNotEmpty() }
        assertTrue(reports("token").single().matches(Regex("token report: fingerprint=057ae2d0f3e084269595606513b73285be434710&token=[0-9a-f-]+&")))
    }

    @Test
    fun notificationPayloadIsShownAndDataIsOnlyLogged() {
        val service = Robolectric.buildService(FMessagingService::class.java).create().get()
        val manager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notifications = shadowOf(manager)
        // A message with data only posts nothing; one with a body posts a notification showing
        // that body on the default channel. Both log their data payload, hence the count of 2.
        service.onMessageReceived(RemoteMessage(mapOf("offer" to "1"), null))
        assertEquals(0, notifications.allNotifications.size)
        service.onMessageReceived(RemoteMessage(mapOf("offer" to "2"), "Nueva versión"))
        assertEquals("Nueva versión", shadowOf(notifications.allNotifications.single()).contentText)
        assertNotNull(manager.getNotificationChannel(service.getString(R.string.default_notification_channel_id)))
        assertEquals(2, ShadowLog.getLogsForTag("FMessagingService").count { it.msg.startsWith("Message data payload") })
    }

    @Test
    fun attributionListenerIsRegisteredAtStart() {
        // AppsFlyerLib here calls the listener's failure callback during registration, so starting
        // the activity leaves exactly that one error in the log.
        start()
        assertEquals(listOf("error getting conversion data: no attribution server here"),
                ShadowLog.getLogsForTag("AppsFlyer_4.8.5").map { it.msg })
    }
}
