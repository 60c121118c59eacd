/*
 * Shows the preferences screen by setting the layout and a toolbar with an up button, then logging
 * a view event. On first creation only, it adds an AuthFragment with no PIN protection.
 */
package com.galneto.healthcare.toegangscode.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.galneto.healthcare.milo.auth.fragments.AuthFragment
import com.galneto.healthcare.toegangscode.R
import com.galneto.healthcare.toegangscode.ToegangscodeApplication
import com.galneto.healthcare.util.enableWithDefaults

class PreferencesActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableWithDefaults()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preferences)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        ToegangscodeApplication.instance.analytics.logPreferencesView()

        // After recreation the fragment manager restores the fragment itself, and adding it again
        // would duplicate it.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().apply {
                // Added with a tag and no container id, so it is found by FRAGMENT_TAG rather than
                // placed in a layout slot.
                add(AuthFragment.newInstance(AuthFragment.PinProtection.NONE), AuthFragment.FRAGMENT_TAG)
            }.commit()
        }
    }
}
