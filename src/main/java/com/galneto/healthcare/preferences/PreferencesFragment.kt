package com.galneto.healthcare.preferences

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

/**
 * Shows the preferences of all handlers that [createHandlers] returns in one screen, in that order,
 * and passes the lifecycle calls and clicks on to them.
 */
abstract class PreferencesFragment : PreferenceFragmentCompat() {
    private lateinit var handlers: List<PreferencesHandler>

    abstract fun createHandlers(): List<PreferencesHandler>

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        handlers = createHandlers()
        // The first xml creates the screen; each later one is added to it.
        handlers.forEach { addPreferencesFromResource(it.preferences) }
        handlers.forEach { it.onPreferencesCreated(preferenceScreen) }
    }

    override fun onResume() {
        super.onResume()
        handlers.forEach { it.onResume(preferenceScreen) }
    }

    override fun onPause() {
        super.onPause()
        handlers.forEach { it.onPause(preferenceScreen) }
    }

    /**
     * The first handler that handles the click ends the search.
     */
    override fun onPreferenceTreeClick(preference: Preference): Boolean =
        handlers.any { it.onClick(preference) } || super.onPreferenceTreeClick(preference)
}
