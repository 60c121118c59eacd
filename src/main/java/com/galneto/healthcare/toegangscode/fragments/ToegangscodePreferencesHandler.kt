/*
 * Drives the app-specific settings entries declared in R.xml.preferences. It hides the feedback
 * entry when the WebView version check fails. Clicking the instructions entry opens the support
 * page in an external viewer, and clicking the feedback entry starts FeedbackActivity. Clicks on
 * any other key do nothing in this handler.
 */
package com.galneto.healthcare.toegangscode.fragments

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import com.galneto.healthcare.preferences.PreferencesHandler
import com.galneto.healthcare.toegangscode.R
import com.galneto.healthcare.toegangscode.ToegangscodeApplication
import com.galneto.healthcare.toegangscode.activities.FeedbackActivity
import com.galneto.healthcare.unify.UnifyWidgetLibrary

class ToegangscodePreferencesHandler(private val context: Context) : PreferencesHandler {
    override val preferences: Int = R.xml.preferences

    override fun onPause(screen: PreferenceScreen) {
        super.onPause(screen)
    }

    override fun onResume(screen: PreferenceScreen) {
        super.onResume(screen)
    }

    override fun onPreferencesCreated(preferenceScreen: PreferenceScreen) {
        // The null-safe call skips this when the layout has no entry with this key; visibility is
        // set before the base call runs.
        preferenceScreen.findPreference<Preference>(FEEDBACK_PREF_KEY)?.isVisible =
            UnifyWidgetLibrary.isWebViewVersionSupported()

        super.onPreferencesCreated(preferenceScreen)
    }

    override fun onClick(preference: Preference): Boolean {
        if (preference.key == INSTRUCTIONS_PREF_KEY) {
            try {
                val instructionsIntent = Intent(Intent.ACTION_VIEW, Uri.parse(SUPPORT_URL))
                context.startActivity(instructionsIntent)
            } catch (e: ActivityNotFoundException) {
                ToegangscodeApplication.instance.analyticsHelper
                    .saveException(e)
            }
        }
        if (preference.key == FEEDBACK_PREF_KEY) {
            context.startActivity(Intent(context, FeedbackActivity::class.java))
        }
        // False is returned for every key, including the two handled above.
        return false
    }

    companion object {
        private const val INSTRUCTIONS_PREF_KEY = "pref_instructions"
        private const val FEEDBACK_PREF_KEY = "pref_feedback"
        private const val SUPPORT_URL =
            "https://support.example/support/solutions/folders/103000619297"
    }
}
