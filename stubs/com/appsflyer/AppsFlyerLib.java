/*
 * Stand-in for AppsFlyer's attribution library (an ad service, not served here). There is no
 * attribution server here, so a registered listener is told so through its failure callback.
 */
package com.appsflyer;

import android.content.Context;

public class AppsFlyerLib {

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
        listener.onInstallConversionFailure("no attribution server here");
    }
}
