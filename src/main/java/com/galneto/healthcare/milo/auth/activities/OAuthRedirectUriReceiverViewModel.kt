/*
 * Drives the screen that receives the OAuth redirect. fetchDeviceCode starts one coroutine, which
 * turns the redirect URI into a State on the IO dispatcher and puts the result in place of the
 * InProgress value of the flow the screen observes. exchangeCode checks the URI for an error or a
 * code, takes the stored code verifier and calls the token endpoint with the client credentials.
 * For a usable token, storeDeviceToken then clears earlier credentials, drops the pending device
 * code values and stores the token and the employee. An IOException becomes ConnectionError; other
 * failures become General or UnauthorizedClient.
 */
package com.galneto.healthcare.milo.auth.activities

import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.galneto.healthcare.milo.auth.MiloAuthBaseApplication
import com.galneto.healthcare.milo.auth.account.DeviceToken
import com.galneto.healthcare.milo.auth.helpers.AuthUtil
import com.galneto.healthcare.milo.auth.helpers.ErrorResponseHelper
import com.galneto.healthcare.milo.auth.helpers.GetAndClearCodeVerifierUseCase
import com.galneto.healthcare.milo.auth.helpers.VerificationCodeRepository
import com.galneto.healthcare.milo.auth.services.AuthService
import com.galneto.healthcare.milo.client.model.ErrorResponse
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Credentials
import timber.log.Timber

/**
 * Exchanges the authorization code of the OAuth redirect (with the stored PKCE code verifier) for
 * a device token, then stores it and the employee as the device code sign-in does.
 */
class OAuthRedirectUriReceiverViewModel internal constructor(
    private val app: MiloAuthBaseApplication,
    private val authUtil: AuthUtil,
    private val getAndClearCodeVerifierUseCase: GetAndClearCodeVerifierUseCase,
) : ViewModel() {

    sealed interface State {
        data object InProgress : State
        data object Success : State
        data class Error(val oAuthError: OAuthError) : State
    }

    enum class OAuthError {
        General,
        ConnectionError,
        UnauthorizedClient,
    }

    /**
     * Starts as InProgress, so a collector that subscribes before the job ends sees progress;
     * after that, at most one Success or Error follows.
     */
    private val mutableState = MutableStateFlow<State>(State.InProgress)
    val state: Flow<State> = mutableState

    /**
     * Set on the first call and never cleared, which is what limits the exchange to one run.
     */
    private var job: Job? = null

    /**
     * Runs once per view model: the activity calls this again after recreation, when the code
     * verifier has already been used.
     */
    fun fetchDeviceCode(uri: Uri?) {
        if (job != null) return
        job = viewModelScope.launch {
            // withContext returns to viewModelScope's main dispatcher, so the state is assigned
            // there.
            mutableState.value = withContext(Dispatchers.IO) { exchangeCode(uri) }
        }
    }

    private suspend fun exchangeCode(uri: Uri?): State {
        if (uri == null) return State.Error(OAuthError.General)
        // An error parameter is checked before the code, so a redirect that carries both ends in
        // Error and leaves the stored verifier untouched.
        uri.getQueryParameter("error")?.let { error ->
            return State.Error(toOAuthError(error))
        }
        // A redirect with neither an error nor a code gives General, and the verifier also stays
        // stored.
        val code = uri.getQueryParameter("code") ?: return State.Error(OAuthError.General)
        // Read once: the verifier is cleared, so a replayed redirect cannot use it again.
        val codeVerifier: String? = getAndClearCodeVerifierUseCase()

        // Only IOException is caught; an HTTP error status does not throw here but comes back as a
        // response, which is checked below.
        return try {
            val response = app.miloAPIClient.miloAuthAPI.getTokenResponse(
                authorization = Credentials.basic(app.miloClientId, app.miloClientSecret),
                grantType = "authorization_code",
                code = code,
                redirectUri = app.getOAuthRedirectUri(),
                codeVerifier = codeVerifier,
            )
            // The status code is tracked before it is judged, so failed answers are counted as
            // well.
            app.miloAuthAnalytics.trackWebLoginFinished(response.code())
            val tokenResponse = response.body()
            // A 2xx answer still fails if the body is missing or its token type or access token is
            // empty, so DeviceToken is built only from non-empty values.
            if (!response.isSuccessful || tokenResponse == null ||
                tokenResponse.tokenType.isNullOrEmpty() || tokenResponse.accessToken.isNullOrEmpty()
            ) {
                val errorResponse = ErrorResponse.from(response)
                Timber.e("Failed to retrieve device token with authorization code: %s", errorResponse)
                // An unreadable error body gives a null error and so maps to General.
                return State.Error(toOAuthError(errorResponse?.error))
            }
            storeDeviceToken(DeviceToken(tokenResponse.tokenType, tokenResponse.accessToken))
            State.Success
        } catch (e: IOException) {
            Timber.e(e, "Exception while exchanging the authorization code")
            State.Error(OAuthError.ConnectionError)
        }
    }

    /**
     * As AuthService does for the device code: earlier credentials are cleared, the token is
     * stored with the device code, and the employee is fetched.
     */
    private suspend fun storeDeviceToken(deviceToken: DeviceToken) {
        // Clearing must come before storing; in the other order it would wipe the token that was
        // just stored.
        authUtil.clearCredentialsWithReason(null)
        app.analyticsHelper.logEvent("auth_service_clear_credentials", Bundle())

        // The device code is read and kept, because it is stored with the token; only the user
        // code, interval and expiry are removed. An empty device code is passed on as null.
        val deviceCode = app.sharedPreferences.getString(AuthService.PREFS_DEVICE_CODE, null)
        app.sharedPreferences.edit()
            .remove(AuthService.PREFS_USER_CODE)
            .remove(AuthService.PREFS_INTERVAL)
            .remove(AuthService.PREFS_EXPIRES_AT)
            .apply()

        authUtil.storeDeviceToken(deviceToken, deviceCode?.takeIf { it.isNotEmpty() }, null)
        // A failed fetch keeps the sign-in; WelcomeActivity queues the fetch again when no
        // employee is stored.
        authUtil.fetchAndStoreEmployee().onFailure { Timber.e(it, "Failed to fetch the employee") }
        app.miloAuthAnalytics.trackSuccessfulWebLogin()
    }

    /**
     * Only the value equal to ErrorResponseHelper's unauthorized-client constant maps to
     * UnauthorizedClient; any other value, including null, maps to General.
     */
    private fun toOAuthError(error: String?): OAuthError =
        if (error == ErrorResponseHelper.OAUTH_ERROR_UNAUTHORIZED_CLIENT) {
            OAuthError.UnauthorizedClient
        } else {
            OAuthError.General
        }

    companion object {
        /**
         * Ignores modelClass and builds this view model for any requested class, wiring the
         * verifier use case to the application's shared preferences.
         */
        val factory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                val app = MiloAuthBaseApplication.instance
                return OAuthRedirectUriReceiverViewModel(
                    app = app,
                    authUtil = AuthUtil(),
                    getAndClearCodeVerifierUseCase = GetAndClearCodeVerifierUseCase(
                        VerificationCodeRepository(app.sharedPreferences),
                    ),
                ) as T
            }
        }
    }
}
