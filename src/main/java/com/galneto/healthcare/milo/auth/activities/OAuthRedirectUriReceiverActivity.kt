/*
 * Takes the intent's data URI and asks a view model to fetch a device code. While the activity is
 * started it collects the view model's state. Either result, success or error, sends the user to
 * the user code screen and finishes this activity. Success first grants access through the
 * application instance. Error first shows a long toast chosen by error type.
 */
package com.galneto.healthcare.milo.auth.activities

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.galneto.healthcare.milo.auth.MiloAuthBaseApplication
import com.galneto.healthcare.milo.auth.R
import com.galneto.healthcare.util.enableWithDefaults
import com.galneto.healthcare.util.toast
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * This activity receives the device code based on the redirect URI. After receiving the
 * device code, or failing to, the user code page is displayed.
 */
class OAuthRedirectUriReceiverActivity : AppCompatActivity(), SkipPinVerification {

    /**
     * Created lazily through the companion factory on first access, scoped to this activity.
     */
    private val viewModel: OAuthRedirectUriReceiverViewModel by viewModels { OAuthRedirectUriReceiverViewModel.factory }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableWithDefaults()

        super.onCreate(savedInstanceState)
        setContentView(R.layout.oauth_connection)

        lifecycleScope.launch {
            // Collection stops when the activity drops below STARTED and restarts on return.
            // collectLatest cancels a running handler when a newer state arrives.
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.state.collectLatest { state ->
                    when (state) {
                        is OAuthRedirectUriReceiverViewModel.State.InProgress -> {
                            // no-op
                        }
                        is OAuthRedirectUriReceiverViewModel.State.Success -> {
                            // Access is granted before navigation starts.
                            MiloAuthBaseApplication.instance.grantAccess()
                            navigateToAuthUserCodeActivity()
                        }
                        is OAuthRedirectUriReceiverViewModel.State.Error -> {
                            toast(getErrorString(state.oAuthError), Toast.LENGTH_LONG)
                            navigateToAuthUserCodeActivity()
                        }
                    }
                }
            }
        }

        // Fetch the device code with the redirect URI
        viewModel.fetchDeviceCode(intent.data)
    }

    private fun navigateToAuthUserCodeActivity() {
        // With CLEAR_TOP plus SINGLE_TOP, an existing AuthUserCodeActivity in the task is reused
        // and the activities above it are removed, rather than a new copy being stacked.
        startActivity(
            // Add FLAG_ACTIVITY_SINGLE_TOP and FLAG_ACTIVITY_CLEAR_TOP
            Intent(this, AuthUserCodeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
        )
        finish()
    }

    /**
     * The when is an expression, so it must cover every OAuthError case. Adding a case breaks
     * compilation until it gets a string resource here.
     */
    private fun getErrorString(oAuthError: OAuthRedirectUriReceiverViewModel.OAuthError): Int {
        return when (oAuthError) {
            OAuthRedirectUriReceiverViewModel.OAuthError.General -> R.string.auth_token_response_error
            OAuthRedirectUriReceiverViewModel.OAuthError.ConnectionError -> R.string.auth_connection_error
            OAuthRedirectUriReceiverViewModel.OAuthError.UnauthorizedClient -> R.string.auth_unauthorized_client_error
        }
    }
}
