package com.jallavia.adlessbrowser

import android.os.Looper
import com.jallavia.adlessbrowser.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrowserTest {

    @Test
    fun startShowsFirstTabAtHomePage() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for (i in 0 until 50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
        val browser = activity.currentTabWebView.getFragment().browser!!
        assertEquals("https://home.example/home.html", shadowOf(browser).lastLoadedUrl)
    }
}
