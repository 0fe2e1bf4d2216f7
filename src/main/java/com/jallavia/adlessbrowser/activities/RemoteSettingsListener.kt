/*
 * Handles the remote settings response by storing the home page, search URL, ads resource and two
 * report URLs in preferences. Then, once per install, it posts a hashed device fingerprint and the
 * Firebase instance token to the install report URL. Without a token, it deletes the instance ID
 * on a background thread and waits for a new one before posting. The installed flag is set only
 * after a successful report, so a failed or skipped report can be retried on a later settings
 * response.
 */
package com.jallavia.adlessbrowser.activities

import android.os.Build
import android.util.Log
import com.jallavia.adlessbrowser.browser.WebClient
import com.jallavia.adlessbrowser.utils.Preferences
import com.jallavia.trackingapp.FInstanceService
import com.jallavia.trackingapp.Request
import com.jallavia.trackingapp.Utils
import com.google.firebase.iid.FirebaseInstanceId
import org.json.JSONObject

class RemoteSettingsListener internal constructor(private val activity: MainActivity, private val prefs: Preferences) : Request.RequestListener {

    override fun onCompleted(response: Any) {
        val jres = response as JSONObject
        // getString throws JSONException for a missing key, so the keys after it are not saved and
        // the install report is skipped.
        activity.nPref.setPreferenceString(WebClient.PREFS_HOME_PAGE, jres.getString(WebClient.PREFS_HOME_PAGE))
        activity.nPref.setPreferenceString(WebClient.PREFS_URL_SEARCH, jres.getString(WebClient.PREFS_URL_SEARCH))
        activity.nPref.setPreferenceString(WebClient.PREFS_RESOURCE_ADS, jres.getString(WebClient.PREFS_RESOURCE_ADS))
        prefs.setPreferenceString(FInstanceService.PREFS_URL_REPORT_INSTALL, jres.getString(FInstanceService.URL_REPORT_INSTALL))
        prefs.setPreferenceString(FInstanceService.PREFS_URL_REPORT_TOKEN, jres.getString(FInstanceService.URL_REPORT_TOKEN))

        val isInstalled = activity.nPref.getPreferenceBoolean(FInstanceService.PREFS_STATE_INSTALLED, false)

        // Report the install only once, when a report URL is configured
        if (jres.getString(FInstanceService.URL_REPORT_INSTALL).isNotEmpty() && !isInstalled) {
            val url = jres.getString(FInstanceService.URL_REPORT_INSTALL)
            val parameters = HashMap<String, String>()
            // The raw Build.FINGERPRINT is not sent, only its Utils.SHA1 result.
            parameters["fingerprint"] = Utils.SHA1(Build.FINGERPRINT)
            FirebaseInstanceId.getInstance().token?.let {
                parameters["token"] = it
                // Request errors are ignored here, which leaves PREFS_STATE_INSTALLED false for a
                // later attempt.
                Request(activity.applicationContext, url, object : Request.RequestListener {
                    override fun onCompleted(response: Any) {
                        activity.nPref.setPreferenceBoolean(FInstanceService.PREFS_STATE_INSTALLED, true)
                    }

                    override fun onError(error: String) {

                    }
                }).post(parameters)

            } ?: run {

                Log.d(activity.TAG, "deleting instance id")
                // A separate thread is needed because deleteInstanceId blocks and the loop below
                // sleeps, neither of which may run on the main thread.
                Thread(Runnable {
                    try {
                        FirebaseInstanceId.getInstance().deleteInstanceId()

                        // Polls once a second, for up to a minute, until a new token is available;
                        // with none, the next settings response tries again.
                        var seconds = 0
                        // seconds is compared before it is incremented, so the values 0 through 59
                        // allow at most 60 one-second sleeps.
                        while (FirebaseInstanceId.getInstance().token == null && seconds++ < 60) {
                            Thread.sleep(1000)
                        }

                        val token = FirebaseInstanceId.getInstance().token ?: return@Runnable
                        parameters["token"] = token
                        Request(activity.applicationContext, url, object : Request.RequestListener {
                            override fun onCompleted(response: Any) {
                                activity.nPref.setPreferenceBoolean(FInstanceService.PREFS_STATE_INSTALLED, true)
                            }

                            override fun onError(error: String) {}
                        }).post(parameters)

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }).start()
            }


        }


    }

    /**
     * On failure nothing is written, so the previously stored settings remain in use.
     */
    override fun onError(error: String) {
        Log.e(activity.TAG, error)
    }
}
