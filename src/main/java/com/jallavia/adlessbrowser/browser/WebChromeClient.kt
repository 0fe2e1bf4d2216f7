/*
 * Forwards a WebView's load progress to a progress bar and a listener, turns requests to open a
 * new window into new-tab requests, and moves fullscreen custom views such as video into the
 * activity's fullscreen container. The context must be MainActivity, since it is cast at
 * construction; if it also implements WebChromeClientListener it receives the progress, fullscreen
 * and new-tab events. onShowCustomView and onHideCustomView share customView, which holds at most
 * one shown view at a time.
 */
package com.jallavia.adlessbrowser.browser

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Message
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar

import com.jallavia.adlessbrowser.activities.MainActivity

import java.net.URL

/**
 *
 * Reports load progress, opens new windows as tabs and shows fullscreen custom views
 *
 */

class WebChromeClient(context: Context,  progressBar: ProgressBar) : android.webkit.WebChromeClient() {
    private val TAG = javaClass.simpleName
    private val nContext = context
    /**
     * The cast throws ClassCastException for any other context, so this client can only be built
     * from MainActivity.
     */
    private val mainActivity = nContext as MainActivity
    private val viewFullScreen: FrameLayout = mainActivity.viewFullScreen
    private val nProgressBar = progressBar
    private var customView: View? = null

    interface WebChromeClientListener {
        fun onProgressLoad(progress: Int)
        fun onShowCustomView(show: Boolean)
        fun onCreateNewTab(url: String)
    }

    private var listener: WebChromeClientListener? = null

    init {
        if (nContext is WebChromeClientListener) {
            listener = nContext
        }
    }

    /**
     * Monitor progress webview load
     */
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        nProgressBar.progress = newProgress
        listener?.onProgressLoad(newProgress)
    }

    override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
        // The URL of the focused link is read from the message's data under "url", with an empty
        // string when it is absent.
        val href: Message = view!!.handler.obtainMessage()
        view.requestFocusNodeHref(href)
        val url: String = href.getData().getString("url","")
        if(url.isNotEmpty()){
            try {
                val nUrl = URL(url)
                // Returning true reports the window as handled after asking the listener for a
                // tab; an empty or unparsable URL returns false.
                if(nUrl.host!=null){
                    listener?.onCreateNewTab(url)
                    return true
                }
            }catch (ex: Exception){
                ex.printStackTrace()
            }
        }
        return false
    }

    /**
     * show custom view in web view, is used for existet in play video in fullscreen
     */
    override fun onShowCustomView(view: View?, callback: android.webkit.WebChromeClient.CustomViewCallback?) {
        listener?.onShowCustomView(true)
        // A view is already shown, so the new one is refused through its callback.
        if (customView != null) {
            callback?.onCustomViewHidden()
        } else {
            mainActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            viewFullScreen.visibility = View.VISIBLE
            viewFullScreen.addView(view)
            customView = view
        }
    }

    /**
     * Hide view fullscreen and custom view webView see play video in full screen
     */
    override fun onHideCustomView() {
        if (customView != null) {
            // The system UI flags are reset so the bars come back when fullscreen ends.
            mainActivity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            customView?.visibility = View.GONE
            viewFullScreen.removeView(customView)
            viewFullScreen.visibility = View.GONE
            customView = null

            listener?.onShowCustomView(false)
        }
    }

}
