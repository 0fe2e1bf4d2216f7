/*
 * Checks downloads against the storage permission, the one-time tutorial and its page dots, and
 * the rate prompt's timing and buttons. The rate prompt is driven by writing launches, last_prompt
 * and disabled straight into the adlessbrowser preferences. Every start() builds a new
 * MainActivity, whose fresh onCreate calls RateDialog.show again.
 */
package com.jallavia.adlessbrowser

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.widget.LinearLayout
import com.jallavia.adlessbrowser.Host.idle
import com.jallavia.adlessbrowser.Host.start
import com.jallavia.adlessbrowser.Host.webView
import com.jallavia.adlessbrowser.activities.TutoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ExtrasTest {

    /**
     * Drains the started-activity queue: each nextStartedActivity call takes one entry, so the
     * sequence ends at null and lists every class started, in order.
     */
    private fun started(activity: Activity) =
            generateSequence { shadowOf(activity).nextStartedActivity }.map { it.component?.className }.toList()

    /**
     * The latest dialog, or null when none has been shown yet.
     */
    private fun rateDialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    private fun ratePrefs() = RuntimeEnvironment.getApplication().getSharedPreferences("adlessbrowser", Context.MODE_PRIVATE)

    @Test
    fun downloadsAreQueuedOnlyWithTheStoragePermission() {
        val activity = start().get()
        // The fresh start asked for the storage permission, and here it stays ungranted until the
        // grant below.
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        val download = shadowOf(webView(activity.currentTabWebView)).downloadListener
        val manager = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // Without the grant, a download only shows message_cannot_download and nothing is queued.
        download.onDownloadStart("http://example.com/a.pdf", "agent", "", "application/pdf", 10)
        assertEquals(activity.getString(R.string.message_cannot_download), ShadowToast.getTextOfLatestToast())
        assertEquals(0, manager.requestCount)

        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        download.onDownloadStart("http://example.com/a.pdf", "agent", "", "application/pdf", 10)
        download.onDownloadStart("http://example.com/b.zip", "agent", "", "application/zip", 20)
        assertEquals(activity.getString(R.string.message_downloading), ShadowToast.getTextOfLatestToast())
        // After the grant, each download is queued; request index 1 is the second one, b.zip.
        assertEquals(2, manager.requestCount)
        assertEquals(Uri.parse("http://example.com/b.zip"), shadowOf(manager.getRequest(1)).uri)
    }

    @Test
    fun tutorialShowsOnTheFirstStartOnlyAndClosesFromItsLastPage() {
        // The first start launches TutoActivity and the next one does not, because the flag stays
        // in preferences between starts.
        assertTrue(started(start().get()).contains(TutoActivity::class.java.name))
        assertFalse(started(start().get()).contains(TutoActivity::class.java.name))

        val tuto = Robolectric.buildActivity(TutoActivity::class.java).setup().get()
        val pager = tuto.findViewById<ViewPager>(R.id.view_pager_tuto)
        val dots = tuto.findViewById<LinearLayout>(R.id.linear_layout_indicators)
        assertEquals(2, pager.adapter!!.count)
        // The dot of the page on display is scaled to 1.5 and the others to 1.0; turning to page 1
        // moves the larger scale to the second dot.
        assertEquals(listOf(1.5f, 1.0f), (0 until dots.childCount).map { dots.getChildAt(it).scaleX })
        pager.currentItem = 1
        idle()
        assertEquals(listOf(1.0f, 1.5f), (0 until dots.childCount).map { dots.getChildAt(it).scaleX })
        // The close button sits on the last page and finishes the tutorial.
        pager.findViewById<android.view.View>(R.id.button_close).performClick()
        assertTrue(tuto.isFinishing)
    }

    @Test
    fun ratePromptAfterThreeLaunchesAndThreeDays() {
        // Four starts alone bring no prompt; moving last_prompt back is what makes the next start
        // show it.
        repeat(4) { start() }
        assertNull(rateDialog())
        // 4 * 24 * 3600 * 1000 is 345,600,000 ms, four days back, which is past the three days the
        // prompt waits for.
        ratePrefs().edit().putLong("last_prompt", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L).commit()
        start()
        idle()
        val later = rateDialog()!!
        // The neutral button closes the prompt without setting disabled.
        later.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idle()
        assertFalse(later.isShowing)
        assertFalse(ratePrefs().getBoolean("disabled", false))

        // launches at 3 with last_prompt at 1, one millisecond after the epoch, meets both
        // conditions at once.
        ratePrefs().edit().putInt("launches", 3).putLong("last_prompt", 1).commit()
        val activity = start().get()
        idle()
        rateDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        // Accepting opens the store page for the package with ACTION_VIEW and sets disabled.
        assertEquals("market://details?id=com.jallavia.adlessbrowser", store.dataString)
        assertTrue(ratePrefs().getBoolean("disabled", false))

        // With no app to open the store link, accepting still stops the prompt
        ratePrefs().edit().putBoolean("disabled", false).putInt("launches", 3).putLong("last_prompt", 1).commit()
        start()
        idle()
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        rateDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(ratePrefs().getBoolean("disabled", false))
    }

    @Test
    fun rateNeverStopsThePrompt() {
        ratePrefs().edit().putInt("launches", 3).putLong("last_prompt", 1).commit()
        start()
        idle()
        // The negative button sets disabled as well.
        rateDialog()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(ratePrefs().getBoolean("disabled", false))
        // Even with nine launches and an old last_prompt, a disabled prompt is not shown: the
        // latest dialog is still the one shown before.
        ratePrefs().edit().putLong("last_prompt", 1).putInt("launches", 9).commit()
        val shown = rateDialog()
        start()
        idle()
        assertEquals(shown, rateDialog())
    }
}
