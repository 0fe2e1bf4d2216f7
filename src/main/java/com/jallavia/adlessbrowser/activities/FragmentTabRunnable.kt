/*
 * A Runnable that shows a tab's fragment in the given transaction and commits it, even if the
 * activity has already saved its state.
 */
package com.jallavia.adlessbrowser.activities

import android.support.v4.app.FragmentTransaction
import com.jallavia.adlessbrowser.browser.TabWebView

class FragmentTabRunnable internal constructor(private val transaction: FragmentTransaction, private val tabWebView: TabWebView) : Runnable {

    override fun run() {
        transaction.show(tabWebView.getFragment()).commitAllowingStateLoss()
    }
}
