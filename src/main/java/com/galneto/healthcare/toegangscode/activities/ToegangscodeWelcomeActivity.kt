/*
 * Welcome screen that makes sure the account's shared secret is present before opening
 * MainActivity. After base initialization, updateSharedSecret first tries a restore from backup.
 * If credentials exist and the secret is still missing, it fetches the secret through the TOTP
 * client when online and shows an error otherwise. A failure shows a message with either a retry
 * button, which runs updateSharedSecret again, or a revoke button. When no fetch is needed or the
 * fetch succeeds, MainActivity starts and this activity finishes.
 */
package com.galneto.healthcare.toegangscode.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.annotation.StringRes
import com.galneto.healthcare.milo.auth.activities.RevokeAccessActivity
import com.galneto.healthcare.milo.auth.activities.WelcomeActivity
import com.galneto.healthcare.milo.auth.helpers.AuthUtil
import com.galneto.healthcare.milo.client.model.ErrorResponse
import com.galneto.healthcare.milo.common.NetworkHelper
import com.galneto.healthcare.toegangscode.R
import com.galneto.healthcare.toegangscode.ToegangscodeApplication
import com.galneto.healthcare.toegangscode.api.ErrorCode
import com.galneto.healthcare.toegangscode.api.retrieveAndStoreSecretKey
import com.galneto.healthcare.toegangscode.common.VersionCodeStore
import com.galneto.healthcare.toegangscode.databinding.ActivityWelcomeBinding
import timber.log.Timber

class ToegangscodeWelcomeActivity : WelcomeActivity() {

    override fun getContentViewResource(): Int {
        return R.layout.activity_welcome
    }

    private lateinit var binding: ActivityWelcomeBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        VersionCodeStore(this).saveVersionCodeIfNotSet()
        // Throws IllegalStateException with this message if the content view lacks
        // activity_welcome_root.
        val root = requireNotNull(findViewById<View>(R.id.activity_welcome_root)) {
            "ID does not reference a View inside this Activity"
        }
        binding = ActivityWelcomeBinding.bind(root).apply {
            // The method reference passes the clicked button along, so onRetry can disable it.
            retry.setOnClickListener(::onRetry)
            revoke.setOnClickListener { onRevoke() }
        }
    }

    override fun finishAfterInitialization() = false

    override fun onInitialized(launchingIntent: Intent?) {
        updateSharedSecret()
    }

    private fun updateSharedSecret() {
        restoreSecretFromBackup()

        // Checked after the restore attempt, so a secret recovered from backup skips the network
        // fetch. Without credentials the flow goes straight to MainActivity.
        if (AuthUtil().hasCredentials && getSecretFromAccount() == null) {
            // When offline, the error offers retry rather than revoke.
            if (NetworkHelper.isConnected(this))
                retrieveSharedSecret()
            else
                onError(R.string.error_shared_secret, false)
        } else
            startMainActivity()
    }

    /**
     * Tries to restore the shared secret from a backup when the account has credentials but no secret yet.
     */
    private fun restoreSecretFromBackup() {
        val authUtil = AuthUtil()

        if (authUtil.hasCredentials && getSecretFromAccount() == null)
            authUtil.restoreTotp()
    }

    private fun getSecretFromAccount() = AuthUtil.getUserData(this, AuthUtil.SHARED_SECRET_KEY)

    private fun retrieveSharedSecret() {
        val totpClient = ToegangscodeApplication.instance.totpClient

        retrieveAndStoreSecretKey(
            totpClient = totpClient,
            context = this,
            onFailedWithException = { throwable ->
                Timber.e(throwable, "Failed to retrieve the shared secret")
                onError(R.string.error_shared_secret, false)
            },
            onFailedWithErrorBody = { body ->
                var userMessage = getString(R.string.error_shared_secret)
                var allowRevoke = false
                var logMessage = "Failed to retrieve the shared secret: "

                body?.let {
                    // The raw error body is parsed with the client's own Retrofit converter. Any
                    // failure is logged and the generic message is kept with retry offered.
                    try {
                        val errorBody: ErrorResponse? = totpClient
                            .retrofit
                            .responseBodyConverter<ErrorResponse>(ErrorResponse::class.java, arrayOf())
                            .convert(it)
                        if (errorBody != null) {
                            logMessage += errorBody.message
                            // An already-retrieved code offers revoke instead of retry. Other
                            // errors keep retry and append the server text under the generic
                            // message, for example "generic\n\nserver message".
                            if (ErrorCode.CODE_ALREADY_RETRIEVED == errorBody.error) {
                                userMessage = getString(R.string.error_shared_secret_already_retrieved)
                                allowRevoke = true
                            } else {
                                userMessage += "\n\n${errorBody.message}"
                            }
                        }
                    } catch (e: Throwable) {
                        Timber.e(e, "Unknown error")
                    }
                }

                Timber.e(logMessage)
                onError(userMessage, allowRevoke)
            },
            onSuccess = {
                startMainActivity()
            },
        )
    }

    private fun startMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes the welcome screen, so Back from MainActivity does not return here.
        finish()
    }

    private fun onRetry(view: View) {
        // Disabled so repeated taps cannot start overlapping attempts. onError enables it again
        // when the next failure offers a retry, and hides it otherwise.
        view.isEnabled = false
        updateSharedSecret()
    }

    private fun onRevoke() {
        // This activity is not finished here, so it stays beneath the revoke screen.
        startActivity(Intent(this, RevokeAccessActivity::class.java))
    }

    private fun onError(
        @StringRes message: Int,
        showRevoke: Boolean,
    ) {
        // Resolves the resource to text and delegates to the String overload.
        onError(getString(message), showRevoke)
    }

    private fun onError(
        message: String,
        showRevoke: Boolean,
    ) {
        // Only the chosen button is shown; the other is hidden.
        findViewById<Button>(if (showRevoke) R.id.retry else R.id.revoke).visibility = View.GONE
        findViewById<Button>(if (showRevoke) R.id.revoke else R.id.retry).apply {
            visibility = View.VISIBLE
            isEnabled = true
        }
        // The message view is replaced on each error, so only the latest failure is shown.
        findViewById<TextView>(R.id.message).apply {
            text = message
        }
    }
}
