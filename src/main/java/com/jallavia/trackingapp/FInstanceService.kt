package com.jallavia.trackingapp

import android.os.Build

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService

class FInstanceService : FirebaseInstanceIdService() {

    companion object {

        private val TAG = "FInstanceService"

        val PREFS_TRACKING_APP = "com.jallavia.tracking_app"
        val PREFS_URL_REPORT_INSTALL = "ene_tracking_app.url_report_install"
        val PREFS_URL_REPORT_TOKEN = "ene_tracking_app.url_report_token"
        val PREFS_STATE_INSTALLED = "ene_tracking_app.state_installed"
        val URL_REPORT_INSTALL = "installed"
        val URL_REPORT_TOKEN = "token"

    }

    /**
     * Called if InstanceID token is updated. Note that this is called when the InstanceID token
     * is initially generated as well.
     */
    override fun onTokenRefresh() {
        // Get updated InstanceID token.
        val refreshedToken = FirebaseInstanceId.getInstance().token
        // The token can still be null at this point; nothing is reported until a later refresh
        // delivers one.
        if (refreshedToken != null) {
            sendRegistrationToServer(refreshedToken)
        }
    }
    /**
     * Posts the token together with a hash of the device fingerprint to the stored report URL.
     *
     * @param token The new token.
     */
    private fun sendRegistrationToServer(token: String) {
        val params = HashMap<String, String>()

        // The fingerprint goes out only through Utils.SHA1, never as the raw Build.FINGERPRINT.
        params["fingerprint"] = Utils.SHA1(Build.FINGERPRINT)
        params["token"] = token

        val nContext = applicationContext
        val nPrefs = Preferences(nContext, PREFS_TRACKING_APP)

        // The built-in URL is used only when the key is unset; a stored empty string turns
        // reporting off through the check below.
        val urlReportToken = nPrefs.getPreferenceString(PREFS_URL_REPORT_TOKEN, "https://tracking.example/mobile-token")

        if (urlReportToken.isNotEmpty()) Request(nContext,urlReportToken).post(params)
    }

}
