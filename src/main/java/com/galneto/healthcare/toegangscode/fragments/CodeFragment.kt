/*
 * Shows a time-based one-time code screen. On view creation it reads a stored shared secret,
 * builds a Totp driven by a TrueTimeClock with a 30-second step, and hands it to a CodeViewModel
 * whose state stream is collected while the view is started. updateUI renders each emitted state,
 * rewriting the greeting and code only when their text differs and logging clock drift when a new
 * code is shown. Tapping the code asks the view model to copy it. Without a secret or context, the
 * activity finishes and the app restarts.
 */
package com.galneto.healthcare.toegangscode.fragments

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.galneto.healthcare.milo.auth.MiloAuthBaseApplication
import com.galneto.healthcare.milo.auth.helpers.AuthUtil
import com.galneto.healthcare.toegangscode.R
import com.galneto.healthcare.toegangscode.ToegangscodeApplication
import com.galneto.healthcare.toegangscode.common.TrueTimeClock
import com.galneto.healthcare.toegangscode.common.html
import com.galneto.healthcare.toegangscode.databinding.FragmentCodeBinding
import com.galneto.healthcare.util.toast
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import kotlinx.coroutines.launch
import org.jboss.aerogear.security.otp.Totp

class CodeFragment : Fragment(R.layout.fragment_code) {

    companion object {
        const val TOTP_INTERVAL_SEC = 30

        fun newInstance() = CodeFragment()
    }

    private val analytics = ToegangscodeApplication.instance.analytics
    private val binding: FragmentCodeBinding by viewBinding(FragmentCodeBinding::bind)
    /**
     * The same clock instance is passed to Totp and later read for timeDriftSeconds, so both see
     * one drift value.
     */
    private val trueTimeClock = TrueTimeClock(TOTP_INTERVAL_SEC)
    /**
     * Stays null when no secret was found, so the code click handler does nothing in that case.
     */
    private var viewModel: CodeViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        analytics.logCodeScreenView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val secret = AuthUtil.getUserData(context, AuthUtil.SHARED_SECRET_KEY)

        if (secret != null && context != null) {
            val totp = Totp(secret, trueTimeClock)

            // make sure there is an up-to-date backup of the totp
            AuthUtil().backupTotp()

            // The factory runs only when a view model is first created; a retained view model
            // keeps the totp it was built with.
            val codeViewModel: CodeViewModel by viewModels {
                CodeViewModel.Factory(
                    totp,
                    requireContext().applicationContext
                )
            }
            viewModel = codeViewModel

            viewLifecycleOwner.lifecycleScope.launch {
                // Collection stops when the view drops below STARTED and restarts on return, so
                // updateUI never runs while the view is stopped.
                repeatOnLifecycle(Lifecycle.State.STARTED) {
                    codeViewModel.state.collect { state -> updateUI(state) }
                }
            }
        } else {
            // no shared secret available or the fragment is detached
            requireActivity().finish()
            MiloAuthBaseApplication.instance.restartApp()
        }

        binding.codeCard.setOnClickListener {
            // Click events are catched to prevent propagating the click further to activities below
        }

        binding.totpCode.setOnClickListener {
            viewModel?.copyCode()
        }
    }

    private fun updateUI(state: CodeState) {
        val employeeName = if (!state.employeeName.isNullOrEmpty()) {
            getString(R.string.greeting_employee_format, state.employeeName)
        } else {
            ""
        }
        val greetingText = getString(
            R.string.greeting_format,
            getString(state.greetingPrefix),
            employeeName
        )

        // Only changed text is written back, so states that differ only in remainingSeconds leave
        // the greeting untouched.
        if (binding.greeting.text.toString() != greetingText) {
            binding.greeting.text = greetingText
        }

        if (binding.totpCode.text.toString() != state.code) {
            binding.totpCode.text = state.code
            // Drift is logged only when the displayed code changes and the clock has a drift
            // value.
            trueTimeClock.timeDriftSeconds?.let { analytics.logTimeDrift(it) }
        }

        binding.timer.html = getString(R.string.progress_timer_text, state.remainingSeconds)

        binding.timeSyncErrorCard.visibility =
            if (state.showTimeNotCorrectWarning) View.VISIBLE else View.GONE

        // After the toast, the view model is told the message was shown.
        if (state.showCodeHasBeenCopied) {
            context?.toast(R.string.code_added_to_clipboard, Toast.LENGTH_LONG)
            viewModel?.codeCopiedMessageShown()
        }
    }
}
