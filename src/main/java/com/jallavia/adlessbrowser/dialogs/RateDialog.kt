/*
 * Shows a dialog asking the user to rate the app in the store, and decides when to show it from a
 * launch count and a prompt time kept in private shared preferences. show() is meant to run on
 * each launch: it counts the launch and displays the dialog only after more than three launches
 * and more than three days since the stored prompt time, then resets both. The accept and never
 * buttons set a disabled flag that stops further counting and prompting, while remind-later only
 * closes the dialog.
 */
package com.jallavia.adlessbrowser.dialogs

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.support.v7.app.AlertDialog

import com.jallavia.adlessbrowser.R

class RateDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(R.string.message_rate)
                .setPositiveButton(R.string.confirmation_rate_accept) { _, _ ->
                    try {
                        // The activity is forced non-null here, so a click after the fragment is
                        // detached would throw.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${activity!!.getPackageName()}") ))
                    } catch (ex: ActivityNotFoundException) {
                        // No app opens the store link; the prompt is still turned off below.
                    }
                    getSharedPreferences(activity).edit().putBoolean(DISABLED, true).apply()
                    dismiss()
                }
                .setNeutralButton(R.string.confirmation_rate_remind_later) { _, _ ->
                    dismiss()
                }
                .setNegativeButton(R.string.confirmation_rate_never) { _, _ ->
                    getSharedPreferences(activity).edit().putBoolean(DISABLED, true).apply()
                    dismiss()
                }
                .create()
    }

    companion object {

        private val LAUNCHES_UNTIL_PROMPT = 3
        private val DAYS_UNTIL_PROMPT = 3
        /**
         * 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms, which still fits in an Int.
         */
        private val MILLIS_UNTIL_PROMPT = DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000

        private val PREF_NAME = "adlessbrowser"
        private val LAST_PROMPT = "last_prompt"
        private val LAUNCHES = "launches"
        private val DISABLED = "disabled"

        // Call this as often as you want! Prompt will only display when necessary
        fun show(context: Context?, fragmentManager: FragmentManager?) {
            var shouldShow: Boolean = false
            val sharedPreferences = getSharedPreferences(context)
            val editor = sharedPreferences.edit()

            val currentTime = System.currentTimeMillis()

            // On the first call no time is stored, so now is saved as the start, and the first
            // prompt comes no sooner than three days after it.
            var lastPromptTime = sharedPreferences.getLong(LAST_PROMPT, 0)
            if (lastPromptTime == 0L) {
                lastPromptTime = currentTime
                editor.putLong(LAST_PROMPT, lastPromptTime)
            }

            // Once disabled, the launch count stays as it is, though a first prompt time may still
            // be written.
            if (sharedPreferences.getBoolean(DISABLED, false)) {
                // Do nothing as not to be annoying
            } else {
                // Get new count of launches
                val launches = sharedPreferences.getInt(LAUNCHES, 0) + 1

                // Only show if we've launched enough times already
                if (launches > LAUNCHES_UNTIL_PROMPT) {
                    // Also, only show if a sufficient amount of time has passed since the last prompt
                    if (currentTime > lastPromptTime + MILLIS_UNTIL_PROMPT) {
                        shouldShow = true
                    }
                }
                editor.putInt(LAUNCHES, launches)
            }

            if (shouldShow) {
                // The count goes back to 0 and the time to now, so the next prompt needs four more
                // launches and three more days.
                editor.putInt(LAUNCHES, 0)
                    .putLong(LAST_PROMPT, System.currentTimeMillis()).apply()
                // The dialog is shown only after the reset is applied, so dismissing it with
                // remind-later starts a new wait.
                RateDialog().show(fragmentManager, "rate_dialog");
            } else {
                // Otherwise, don't prompt and increment the number launches
                editor.commit();
            }
        }


        /**
         * A null context throws here, so both show() and the button handlers need an attached
         * context.
         */
        private fun getSharedPreferences(context: Context?): SharedPreferences {
            return context!!.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        }

    }
}
