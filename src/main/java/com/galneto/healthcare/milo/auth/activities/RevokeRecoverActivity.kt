/*
 * Shows the screen for revoked access, with two choices. Recover wipes the app's data. OK reports
 * the revoke to the application as made by the user. Either button hides both buttons and replaces
 * the explanation text, so only one choice can start.
 */
package com.galneto.healthcare.milo.auth.activities

import android.app.ActivityManager
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.galneto.healthcare.milo.auth.MiloAuthApplication
import com.galneto.healthcare.milo.auth.R
import com.galneto.healthcare.milo.auth.databinding.RevokeRecoverBinding
import com.galneto.healthcare.milo.auth.revoke.RevokeIdentifier
import com.galneto.healthcare.util.enableWithDefaults

/**
 * Activity for showing the revoke recover message. Recover clears the app data, OK revokes access.
 */
class RevokeRecoverActivity : AppCompatActivity(), SkipPinVerification {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableWithDefaults()
        super.onCreate(savedInstanceState)
        val binding = RevokeRecoverBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.recover.setOnClickListener {
            // Both buttons are hidden first so a second tap cannot start a revoke or another wipe
            // while the data is cleared.
            binding.OK.visibility = View.INVISIBLE
            binding.recover.visibility = View.INVISIBLE
            binding.explanation.setText(R.string.recovering)
            val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
            // Android kills the app process once its user data is cleared, so this is in effect
            // the last step of the recover path.
            am.clearApplicationUserData()
        }
        binding.OK.setOnClickListener {
            (applicationContext as MiloAuthApplication).accessRevoked(RevokeIdentifier.BY_USER)
            // Both buttons stay hidden and the text shows the busy message while the revoke runs.
            binding.OK.visibility = View.INVISIBLE
            binding.recover.visibility = View.INVISIBLE
            binding.explanation.setText(R.string.revoking_busy)
        }
    }
}
