/*
 * Builds the settings screen from an auth preferences handler plus the app's own handler, and pads
 * the list's bottom by the system-bar inset so the last rows are not covered by the navigation
 * bar.
 */
package com.galneto.healthcare.toegangscode.fragments

import android.os.Bundle
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import com.galneto.healthcare.milo.auth.preferences.AuthPreferencesHandler
import com.galneto.healthcare.preferences.PreferencesHandler

class PreferencesFragment : com.galneto.healthcare.preferences.PreferencesFragment() {
    override fun createHandlers(): List<PreferencesHandler> = listOf(
        AuthPreferencesHandler(this.requireContext(), this.parentFragmentManager),
        ToegangscodePreferencesHandler(this.requireContext())
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Lets rows scroll through the padded area instead of being cut off at its edge.
        listView.clipToPadding = false
        ViewCompat.setOnApplyWindowInsetsListener(listView) { v, insets ->
            val bottomInset = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
            v.updatePadding(bottom = bottomInset)
            insets
        }
    }
}
