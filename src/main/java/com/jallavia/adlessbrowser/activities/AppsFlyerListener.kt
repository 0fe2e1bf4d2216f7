/*
 * Receives AppsFlyer conversion and attribution callbacks and only logs them: install conversion
 * data and both failure messages go to the debug log, while app-open attribution data is ignored.
 */
package com.jallavia.adlessbrowser.activities

import android.util.Log
import com.appsflyer.AppsFlyerConversionListener

/**
 * App Flyer Listener
 */
class AppsFlyerListener : AppsFlyerConversionListener {

    override fun onInstallConversionDataLoaded(conversionData: Map<String, String>) {
        // Only the map's values are logged, comma-joined, so the keys are lost.
        Log.d("AppsFlyer_4.8.5", conversionData.values.joinToString(","))

    }

    override fun onInstallConversionFailure(errorMessage: String) {
        Log.d("AppsFlyer_4.8.5", "error getting conversion data: $errorMessage")
    }

    override fun onAppOpenAttribution(conversionData: Map<String, String>) {
        //no used
    }

    override fun onAttributionFailure(errorMessage: String) {
        Log.d("AppsFlyer_4.8.5", "error onAttributionFailure : $errorMessage")
    }
}
