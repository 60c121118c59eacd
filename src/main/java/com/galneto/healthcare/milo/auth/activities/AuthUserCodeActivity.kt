/*
 * Runs the sign-in screen that shows a user code from AuthService and closes with RESULT_OK once
 * sign-in succeeds. onResume registers this activity on the result receiver and calls
 * requestUserCode, which starts AuthService with that receiver in its extras. AuthService answers
 * through onReceiveResult with a new code, a wait interval (which schedules another request on
 * userCodeHandler) or success. onPause unregisters the receiver and cancels the scheduled retry,
 * so requests repeat only while the activity is resumed. The username login button opens the
 * authorization URL in a Custom Tab, or in WebLoginActivity when that is not possible.
 */
package com.galneto.healthcare.milo.auth.activities

import android.app.Activity
import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.RestrictionsManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.getSystemService
import androidx.core.os.bundleOf
import androidx.fragment.app.commit
import com.galneto.healthcare.milo.auth.MiloAuthBaseApplication
import com.galneto.healthcare.milo.auth.R
import com.galneto.healthcare.milo.auth.databinding.AuthUserCodeActivityBinding
import com.galneto.healthcare.milo.auth.fragments.ShowUserCodeFragment
import com.galneto.healthcare.milo.auth.helpers.AuthUtil
import com.galneto.healthcare.milo.auth.helpers.BuildAuthorizationUrlUseCase
import com.galneto.healthcare.milo.auth.helpers.MdmConfig
import com.galneto.healthcare.milo.auth.helpers.pin.PinUtil
import com.galneto.healthcare.milo.auth.mdm.MdmSignInMethod
import com.galneto.healthcare.milo.auth.receivers.AuthServiceResultReceiver
import com.galneto.healthcare.milo.auth.services.AuthService
import com.galneto.healthcare.milo.common.NetworkHelper
import com.galneto.healthcare.util.enableWithDefaults
import com.galneto.healthcare.util.toast
import kotlin.LazyThreadSafetyMode

class AuthUserCodeActivity : AppCompatActivity(),
    ShowUserCodeFragment.OnLoginWithUsername,
    AuthServiceResultReceiver.AuthResultCallback, SkipPinVerification {
    companion object {
        private const val FRAGMENT_TAG = "current_fragment"
    }
    /**
     * Holds the last code from RESULT_USER_CODE_UPDATED and is written only through
     * updateUserCode.
     */
    var currentUserCode: String? = null
        private set
    /**
     * Holds the retry scheduled for RESULT_AUTH_PENDING so that onPause can cancel it.
     */
    private var userCodeRunnable: Runnable? = null
    /**
     * Results are posted on the main looper, so onReceiveResult can update fragments directly.
     */
    private val receiver = AuthServiceResultReceiver(Handler(Looper.getMainLooper()))
    private val userCodeHandler = Handler(Looper.getMainLooper())
    /**
     * NONE skips locking, so this must be read from one thread only; it is first read in onCreate.
     */
    private val viewBinding by lazy(LazyThreadSafetyMode.NONE) {
        AuthUserCodeActivityBinding.inflate(layoutInflater)
    }

    private val currentFragment
        get() = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG)

    private fun isShowingUserCode() = currentFragment is ShowUserCodeFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        enableWithDefaults()
        super.onCreate(savedInstanceState)
        AuthUtil().checkForUnexpectedAccountRemoval()
        setContentView(viewBinding.root)

        // After recreation the fragment manager restores the tagged fragment, so adding it again
        // would create a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.commit {
                add(
                    viewBinding.authFrame.id,
                    ShowUserCodeFragment(),
                    FRAGMENT_TAG
                )
            }
        }

        // The receiver is registered here and again in every onResume, because onPause clears it.
        receiver.setReceiver(this)
    }

    private fun updateUserCode(userCode: String) {
        // The code is stored even when the fragment is not attached yet, so the value is not lost.
        currentUserCode = userCode
        (currentFragment as? ShowUserCodeFragment)?.updateUserCode(userCode)
    }

    override fun onResume() {
        super.onResume()
        receiver.setReceiver(this)
        // Every resume starts a new request, since onPause cancelled any pending retry.
        requestUserCode()
    }

    override fun onPause() {
        super.onPause()
        receiver.setReceiver(null)
        userCodeRunnable?.let {
            userCodeHandler.removeCallbacks(it)
        }
    }

    fun requestUserCode() {
        // If ActivityManager or the process list is unavailable, no request is made.
        val am = getSystemService<ActivityManager>() ?: return
        val appProcesses = am.runningAppProcesses ?: return
        val myProcess = appProcesses.find { it.pid == Process.myPid() }
        // Only ask for a user code while this process is in the foreground
        if (myProcess == null || myProcess.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            return
        }
        val service = Intent(this, AuthService::class.java).apply {
            // AuthService reports back through this receiver, which is stored under the key
            // "result_receiver".
            val bundle = bundleOf("result_receiver" to receiver)
            putExtras(bundle)
        }
        startService(service)
    }

    override fun onLoginWithUsernameClicked() {
        val analyticsHelper = MiloAuthBaseApplication.instance.analyticsHelper
        analyticsHelper.logEvent("authent_web_login_button_tap", null)
        if (!NetworkHelper.isConnected(this)) {
            val message = getString(R.string.auth_connection_error)
            this.toast(message, Toast.LENGTH_LONG)
            return
        }
        // Pending retries are cleared before the browser opens, so no new code is requested while
        // the user signs in there.
        if (isShowingUserCode()) {
            userCodeHandler.removeCallbacksAndMessages(null)
            launchCustomTabs(useEphemeralBrowsing())
        }
    }

    private fun startWebViewLogin() {
        Intent(this, WebLoginActivity::class.java).also {
            startActivity(it)
        }
    }

    private fun launchCustomTabs(useEphemeral: Boolean) {
        val app = MiloAuthBaseApplication.instance
        // The URL is built from the base URL, the stored "auth_device_code" and the staging flag;
        // a missing code becomes an empty string.
        val uri = BuildAuthorizationUrlUseCase.create(app).invoke(
            app.baseUrl.urlString,
            app.sharedPreferences.getString("auth_device_code", "") ?: "",
            app.isStaging
        )

        if (useEphemeral && !isEphemeralBrowsingSupported()) {
            // Ephemeral browsing was requested but isn't available in a Custom Tab,
            // so fall back to the in-app web view login.
            startWebViewLogin()
            return
        }

        // The ephemeral flag is set only when requested; otherwise the Custom Tab uses normal
        // browsing.
        val customTabs =
            CustomTabsIntent.Builder().apply {
                if (useEphemeral) {
                    setEphemeralBrowsingEnabled(true)
                }
            }.build()

        try {
            customTabs.launchUrl(this, Uri.parse(uri))
        } catch (e: ActivityNotFoundException) {
            this.toast(R.string.no_web_browser_installed)
            startWebViewLogin()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val authUtil = AuthUtil()
        // Without credentials the activity stays open and keeps showing the code.
        if (authUtil.hasCredentials) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    /**
     * Ephemeral browsing is used unless the managed configuration sets the
     * sign-in method to "External Browser".
     */
    private fun useEphemeralBrowsing() =
        this.getSystemService<RestrictionsManager>().let { systemService ->
            MdmConfig(systemService).getSignInMethod() != MdmSignInMethod.ExternalBrowser
        }

    /**
     * Returns false when no Custom Tabs provider package is found.
     */
    private fun isEphemeralBrowsingSupported(): Boolean =
        CustomTabsClient.getPackageName(this, null)?.let { packageName ->
            CustomTabsClient.isEphemeralBrowsingSupported(this, packageName)
        } ?: false

    override fun onReceiveResult(
        resultCode: Int,
        data: Bundle?,
    ) {
        when (resultCode) {
            // User code ready
            AuthService.RESULT_USER_CODE_UPDATED -> {
                // When a new code arrives and there are no credentials, any stored PIN is cleared.
                if (!AuthUtil().hasCredentials) {
                    val pinUtil = PinUtil(this)
                    if (pinUtil.isPinSet()) {
                        pinUtil.clearPin()
                    }
                }
                // A result without "user_code" throws IllegalArgumentException instead of showing
                // an empty code.
                val code =
                    data?.getString("user_code")
                        ?: throw IllegalArgumentException("User code is not set")
                updateUserCode(code)
            }

            // Wait the given interval (seconds) before requesting again
            AuthService.RESULT_AUTH_PENDING -> {
                // Missing data gives 0, which makes the retry run immediately; for example, an
                // interval of 5 schedules it after 5000 ms.
                val interval = data?.getInt("interval") ?: 0
                // Earlier retries are removed so that only one is pending at a time.
                userCodeHandler.removeCallbacksAndMessages(null)
                val runnable =
                    Runnable {
                        requestUserCode()
                    }
                userCodeRunnable = runnable
                // Multiplying by 1000L does the math in Long, so a large interval cannot overflow
                // Int.
                userCodeHandler.postDelayed(runnable, interval * 1000L)
            }

            // Signed in
            AuthService.RESULT_AUTH_SUCCEEDED -> {
                val app = application as MiloAuthBaseApplication
                // Access is granted before the result is set and the activity finishes.
                app.grantAccess()
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }
}
