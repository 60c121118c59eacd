package com.galneto.healthcare.milo.auth.activities

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.galneto.healthcare.milo.auth.MiloAuthBaseApplication
import com.galneto.healthcare.milo.auth.R
import com.galneto.healthcare.milo.auth.databinding.RevokeAccessBinding
import com.galneto.healthcare.milo.auth.revoke.RevokeIdentifier
import com.galneto.healthcare.util.enableWithDefaults

/**
 * Asks the user to confirm signing out. OK revokes access on this device; back leaves it as is.
 */
class RevokeAccessActivity : AppCompatActivity(), SkipPinVerification {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableWithDefaults()
        super.onCreate(savedInstanceState)
        val binding = RevokeAccessBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val app = MiloAuthBaseApplication.instance
        app.miloAuthAnalytics.trackLogOffConfirmationScreen()
        binding.OK.setOnClickListener {
            // Tracked before the revoke, which clears the app token the audit is sent with.
            app.miloAuthAnalytics.trackLogOff()
            // Hidden so the revoke cannot be started twice while it is in progress.
            binding.OK.visibility = View.INVISIBLE
            binding.explanation.setText(R.string.revoking_busy)
            app.accessRevoked(RevokeIdentifier.BY_USER)
        }
    }
}
