package com.galneto.healthcare.preferences

import androidx.annotation.XmlRes
import androidx.preference.Preference
import androidx.preference.PreferenceScreen

/**
 * One group of preferences inside a [PreferencesFragment]: its xml, and what it does on clicks and
 * lifecycle calls. The fragment passes every call to each of its handlers.
 */
interface PreferencesHandler {
    /**
     * The preferences xml that the fragment inflates into its screen.
     */
    @get:XmlRes
    val preferences: Int

    fun onPreferencesCreated(preferenceScreen: PreferenceScreen) {}

    fun onResume(preferenceScreen: PreferenceScreen) {}

    fun onPause(preferenceScreen: PreferenceScreen) {}

    /**
     * True when the click was handled.
     */
    fun onClick(preference: Preference): Boolean
}
