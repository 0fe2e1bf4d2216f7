/*
 * Reacts to the popup's whitelist toggle. Checking it adds the current page's title and host, and
 * unchecking it removes the host. The popup then closes and the tab reloads half a second later.
 */
package com.jallavia.adlessbrowser.activities

import android.os.Handler
import android.widget.CompoundButton
import java.net.URL

/**
 * Listener for add/remove website to white list
 */
class PopupWhitelistListener(private val activity: MainActivity) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {

        try{
            // A current URL that URL() cannot parse throws here and is caught below, so the toggle
            // changes nothing.
            val nURL = URL(activity.currentTabWebView.webClient.getCurrentUrl())
            if (isChecked)
                activity.addWhiteList(activity.currentTabWebView.getTitlePage(), nURL.host)
            else
                activity.removeWhitelist(nURL.host)

            activity.popupWindow.dismiss()

            Handler().postDelayed({
                val fragment = activity.currentTabWebView.getFragment()
                fragment.browser?.reload()

            }, 500)
        }
        catch (e:Exception){
            e.printStackTrace()
        }



    }
}
