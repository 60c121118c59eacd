/*
 * Builds the OAuth authorization URL for web login, with a PKCE challenge and an optional customer
 * parameter. invoke reads the staging or production customer URL from MDM config and keeps it only
 * if the verifier accepts it. It turns that URL into a subdomain, then adds the fixed query
 * parameters to the base URL.
 */
package com.galneto.healthcare.milo.auth.helpers

import android.content.RestrictionsManager

import androidx.core.content.ContextCompat

import com.galneto.healthcare.milo.auth.MiloAuthBaseApplication

import okhttp3.HttpUrl.Companion.toHttpUrl

class BuildAuthorizationUrlUseCase internal constructor(
    private val redirectUri: String,
    private val miloClientId: String,
    private val generateCodeVerifierChallengeUseCase: GenerateCodeVerifierChallengeUseCase,
    private val mdmConfig: MdmConfig,
    private val customerUrlVerifier: CustomerUrlVerifier = CustomerUrlVerifier(),
    private val subdomainUtil: SubdomainUtil = SubdomainUtil(),
) {
    companion object {
        private const val OAUTH_PATH = "/oauth2/authorize"

        /**
         * Wires collaborators from the application; the URL verifier and subdomain helper keep
         * their constructor defaults.
         */
        internal fun create(app: MiloAuthBaseApplication): BuildAuthorizationUrlUseCase {
            return BuildAuthorizationUrlUseCase(
                redirectUri = app.getOAuthRedirectUri(),
                miloClientId = app.miloClientId,
                generateCodeVerifierChallengeUseCase =
                GenerateCodeVerifierChallengeUseCase(
                    verificationCodeRepository = VerificationCodeRepository(app.sharedPreferences),
                ),
                mdmConfig = MdmConfig(ContextCompat.getSystemService(app, RestrictionsManager::class.java)),
            )
        }
    }

    operator fun invoke(
        baseUrl: String,
        deviceCode: String,
        isStaging: Boolean,
    ): String {
        val customerUrl =
            if (isStaging) {
                mdmConfig.getStagingCustomerUrl()
            } else {
                mdmConfig.getProductionCustomerUrl()
            }?.takeIf { customerUrlVerifier.isValid(it) }
        // The https prefix is removed before resolving; when no valid customer URL exists, null is
        // passed to the resolver.
        val subdomain =
            customerUrl
                ?.removePrefix(HTTPS_SCHEME_WITH_DELIMITER)
                .let(subdomainUtil::resolveSubdomain)
        // toHttpUrl throws IllegalArgumentException when the base URL plus path is not a valid
        // http or https URL.
        val url =
            "$baseUrl$OAUTH_PATH".toHttpUrl()
        val verifierChallenge = generateCodeVerifierChallengeUseCase()
        val builder = url.newBuilder()
            .addQueryParameter("response_type", "code")
            .addQueryParameter("device_code", deviceCode)
            .addQueryParameter("client_id", miloClientId)
            .addQueryParameter("redirect_uri", redirectUri)
            .addQueryParameter("code_challenge_method", "S256")
            .addQueryParameter("code_challenge", verifierChallenge)

        subdomain
            ?.let { builder.addQueryParameter("customer", it) }

        return builder
            .build()
            .toString()
    }
}
