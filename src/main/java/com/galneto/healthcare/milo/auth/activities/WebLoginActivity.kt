/*
 * Hosts the web login fragment under a toolbar, drawing edge to edge and padding views by hand so
 * the system bars do not cover them. The fragment is added only on first creation. The toolbar's
 * navigation button closes the activity.
 */
package com.galneto.healthcare.milo.auth.activities

import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.commit
import com.galneto.healthcare.milo.auth.databinding.LoginWebActivityBinding
import com.galneto.healthcare.milo.auth.fragments.WebLoginFragment

class WebLoginActivity : AppCompatActivity(), SkipPinVerification {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        val binding = LoginWebActivityBinding.inflate(layoutInflater)
        setContentView(binding.webLoginLayout)
        // On recreation the fragment manager restores the fragment, so adding it again would stack
        // a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.commit {
                add(
                    binding.webViewFragment.id,
                    WebLoginFragment(),
                    "FRAGMENT_TAG",
                )
            }
        }
        binding.webViewToolbar.setNavigationOnClickListener { finish() }
        // Only the top status bar inset is applied here, so the toolbar sits below the status bar.
        ViewCompat.setOnApplyWindowInsetsListener(binding.appBarLayout) { v, insets ->
            val statusBarsInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            v.updatePadding(top = statusBarsInsets.top)
            insets
        }
        // The combined insets take the largest value per side. For example, a 48 px navigation bar
        // and a 300 px keyboard give 300 px bottom padding, which keeps the web form above the
        // keyboard. The top is left to the app bar.
        ViewCompat.setOnApplyWindowInsetsListener(binding.webViewFragment) { v, insets ->
            val systemBarsInsets =
                insets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                        or WindowInsetsCompat.Type.ime()
                        or WindowInsetsCompat.Type.displayCutout(),
                )
            v.updatePadding(
                left = systemBarsInsets.left,
                right = systemBarsInsets.right,
                bottom = systemBarsInsets.bottom,
            )
            insets
        }
    }
}
