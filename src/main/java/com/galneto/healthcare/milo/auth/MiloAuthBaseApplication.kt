/*
 * Sets up the app's shared services when the process starts: Firebase and its messaging callbacks,
 * the config, the API client, a notification channel, and observers for the process and for
 * activities. It stores the base URL through AuthUtil and rebuilds it from the build flavor when
 * the stored one is missing or invalid. setStaging and grantAccess call checkBaseUrlChanged, which
 * replaces miloAPIClient when its URL no longer matches BaseUrlProvider. Access grants are
 * announced after a cancellable 5-second wait. Revokes clear credentials, PIN and shared secret
 * under the same lock. onCleanData wipes preferences, finishes the task, and then restarts or
 * exits depending on whether the app is in the foreground.
 */
package com.galneto.healthcare.milo.auth

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Process
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.galneto.healthcare.firebaseutil.config.Config
import com.galneto.healthcare.firebaseutil.config.FirebaseRemoteConfigValues
import com.galneto.healthcare.firebaseutil.fcm.FirebaseUtil
import com.galneto.healthcare.milo.auth.helpers.AuthUtil
import com.galneto.healthcare.milo.auth.helpers.MiloFcmWorker
import com.galneto.healthcare.milo.auth.helpers.RevokeAccessWorker
import com.galneto.healthcare.milo.auth.helpers.analytics.AnalyticsHelper
import com.galneto.healthcare.milo.auth.helpers.analytics.MiloAuthAnalytics
import com.galneto.healthcare.milo.auth.helpers.pin.PinUtil
import com.galneto.healthcare.milo.auth.helpers.revokesDebugEnabled
import com.galneto.healthcare.milo.auth.revoke.RevokeIdentifier
import com.galneto.healthcare.milo.auth.revoke.announceRevokeToApps
import com.galneto.healthcare.milo.auth.services.fcm.MiloAuthFirebaseUtilMessagingCallbacks
import com.galneto.healthcare.milo.client.api.BaseUrlProvider
import com.galneto.healthcare.milo.client.api.MiloAPIClient
import com.galneto.healthcare.milo.client.http.baseurl.BaseUrl
import com.galneto.healthcare.milo.client.http.baseurl.BaseUrlFactory
import com.galneto.healthcare.milo.client.http.baseurl.BaseUrlFactoryImpl
import com.galneto.healthcare.milo.client.http.baseurl.GatewayBaseUrlStringFactory
import com.galneto.healthcare.milo.client.http.baseurl.MiloBaseUrlStringFactory
import com.galneto.healthcare.milo.common.AuthFragmentInstaller
import com.galneto.healthcare.milo.config.miloAuthDefaultConfigMap
import com.galneto.healthcare.milo.util.getUserAgent
import com.galneto.healthcare.util.unsafeLazy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Registered in onCreate as an observer of ProcessLifecycleOwner, so its onStart and onStop follow
 * the whole app entering and leaving the foreground, not any single activity.
 */
abstract class MiloAuthBaseApplication : Application(), MiloAuthApplication, DefaultLifecycleObserver {
    private val authUtil by unsafeLazy { AuthUtil() }

    /**
     * True only between the process onStart and onStop. killOrRestartProcess reads it to choose
     * between relaunching the app and exiting quietly.
     */
    private var shouldRestartOnRevoke = false

    /**
     * Assigned only in onCreate, so reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var config: Config
        private set
    /**
     * Replaced by checkBaseUrlChanged whenever the provider's URL differs, so callers should read
     * it again rather than keep a reference.
     */
    internal lateinit var miloAPIClient: MiloAPIClient

    override val analyticsHelper: AnalyticsHelper by unsafeLazy { AnalyticsHelper(this) }

    val miloAuthAnalytics: MiloAuthAnalytics by unsafeLazy { MiloAuthAnalytics(authUtil, enableMiloAuthAudits) }

    /**
     * Subclass hooks read once in onCreate. Entries in defaultConfigMap override
     * miloAuthDefaultConfigMap on the same key, because the right-hand map wins in the map plus
     * operator.
     */
    protected open val useFirebaseRemoteConfig = true
    protected open val requireValidFirebaseRemoteConfigValues = false
    protected open val defaultConfigMap: Map<String, Any> = mapOf()

    /**
     * Holds the pending grant announcement. It is null until the first checkAccessGranted, and
     * cancelled by a new grant or by another app's grant.
     */
    private var waitForAccessGrantedFromOtherApp: Job? = null

    internal val baseUrlFactory: BaseUrlFactory = BaseUrlFactoryImpl(MiloBaseUrlStringFactory())
    /**
     * Builds the gateway URL from the flavor of the main URL, so both URLs always share one
     * flavor.
     */
    private val gatewayBaseUrlFactory: BaseUrlFactory = BaseUrlFactoryImpl(GatewayBaseUrlStringFactory())

    override val smallIcon = R.drawable.logo_ons

    /**
     * This function is only called when a user starts the app for the first time
     * As soon as a valid base url is saved, this function is no longer called.
     */
    final override fun getInitialBaseUrlFlavor(): BaseUrl.Flavor {
        // A stored URL whose flavor the factory recognises wins even if the URL itself fails
        // validation. In that case the baseUrl getter rebuilds a valid URL of the same flavor
        // instead of falling back to the build flavor.
        authUtil.baseUrl?.let { url ->
            val flavor = baseUrlFactory.getBaseUrlFlavor(url)

            if (flavor != null) {
                return flavor
            }
        }

        // Production is checked first and starts as non-staging. Development has no staging
        // variant.
        if (this.isProductionFlavor()) {
            return BaseUrl.Flavor.Production(false)
        }

        if (this.isDevelopmentFlavor()) {
            return BaseUrl.Flavor.Development
        }

        // Throws IllegalStateException when the subclass reports neither flavor.
        error("isProductionFlavor == false && isDevelopmentFlavor == false. have you overridden them correctly in your MiloAuthApplication impl?")
    }

    final override val baseUrl: BaseUrl get() {
        // Reading this property can write: an absent or invalid stored URL is replaced by the
        // initial one and persisted, so later reads return the stored value.
        return authUtil.baseUrl?.takeIf { baseUrlFactory.isValidBaseUrl(it) } ?: createInitialBaseUrl().also {
            authUtil.baseUrl = it
        }
    }

    final override val gatewayBaseUrl: BaseUrl get() {
        // Throws when the current base URL maps to no flavor, because the gateway URL cannot be
        // derived without one.
        val currentFlavor = baseUrlFactory.getBaseUrlFlavor(baseUrl)
            ?: error("Empty BaseUrlFlavor")

        return gatewayBaseUrlFactory.createBaseUrl(currentFlavor)
    }

    final override val isStaging: Boolean get() {
        // An unrecognised URL counts as not staging.
        return baseUrlFactory.getBaseUrlFlavor(baseUrl)?.isStaging ?: false
    }

    internal fun setStaging(isStaging: Boolean) {
        // Does nothing when the state already matches, which avoids rewriting the URL and
        // rebuilding the client. On a development build either value produces the Development
        // flavor.
        if (this.isStaging != isStaging) {
            authUtil.baseUrl = baseUrlFactory.createBaseUrl(getBaseUrlFlavor(isStaging))
            checkBaseUrlChanged()
        }
    }

    private fun getBaseUrlFlavor(isStaging: Boolean): BaseUrl.Flavor {
        return if (this.isProductionFlavor()) {
            BaseUrl.Flavor.Production(isStaging)
        } else {
            BaseUrl.Flavor.Development
        }
    }

    /**
     * For example, an oAuthAppId of "abc" gives "abc:/callback".
     */
    internal fun getOAuthRedirectUri(): String = "$oAuthAppId:/callback"

    final override fun checkBaseUrlChanged(): Boolean {
        // Needs miloAPIClient to be initialised by onCreate first. Returns true only when a new
        // client was built and onBaseUrlChanged was called.
        if (miloAPIClient.baseUrl != BaseUrlProvider.baseUrl) {
            miloAPIClient = MiloAPIClient(BaseUrlProvider.baseUrl, userAgent)
            onBaseUrlChanged()
            return true
        }
        return false
    }

    override fun onCreate() {
        super<Application>.onCreate()

        // Assigned before anything else, so code reached through the companion instance during the
        // following setup finds it set.
        instance = this
        FirebaseUtil.init(this)
        FirebaseUtil.addFirebaseUtilMessagingCallbacks(MiloAuthFirebaseUtilMessagingCallbacks(this))
        this.config = Config(
            configValues = if (useFirebaseRemoteConfig) {
                FirebaseRemoteConfigValues(
                    requireValidValueTypes = requireValidFirebaseRemoteConfigValues,
                    debugMode = false
                )
            } else null,
            defaultConfigMap = miloAuthDefaultConfigMap + defaultConfigMap
        )

        miloAPIClient = MiloAPIClient(BaseUrlProvider.baseUrl, userAgent)

        createMiloAuthNotificationChannel()

        // From here on, onStart and onStop fire as the whole app gains and loses the foreground.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        MiloAuthActivityMonitor.initialize(this)

        SecureActivityLifecycleCallbacks.initialize(this)

        // Schedules a grant announcement at every process start. It only fires if credentials
        // exist once the 5-second wait ends.
        checkAccessGranted()
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        shouldRestartOnRevoke = true
        // Runs on each return to the foreground, so an external data wipe is detected even without
        // a process restart.
        checkIfAppDataWasCleared()
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        shouldRestartOnRevoke = false
    }

    internal fun grantAccess() {
        // The client is refreshed and the revoke reason and data marker are reset before the
        // announcement is scheduled.
        checkBaseUrlChanged()
        authUtil.clearLastRevokeReason()
        sharedPreferences.edit().putBoolean(IS_DATA_CLEARED, false).apply()
        accessGranted()
    }

    private fun checkIfAppDataWasCleared() {
        if (revokesDebugEnabled && authUtil.hasCredentials) {
            // A missing key reads as true. Credentials present while the marker is absent is
            // therefore reported as an external wipe.
            val isDataCleared = sharedPreferences.getBoolean(IS_DATA_CLEARED, true)

            if (isDataCleared) {
                Timber.e(Throwable("App data cleared externally"))
            }
        }

        // store the marker so a later external wipe of the app data can be detected
        sharedPreferences.edit().putBoolean(IS_DATA_CLEARED, false).apply()
    }

    /**
     * Sent to analytics every time. In revoke debug mode it is also logged as an error with a
     * throwable, so a stack trace is recorded.
     */
    private fun logRevokeEvent(revokeIdentifier: String) {
        Timber.d("Ons Account revoked with identifier %s", revokeIdentifier)
        instance.analyticsHelper.logEvent(
            "access_revoked_event",
            bundleOf("revoke_identifier" to revokeIdentifier)
        )

        if (revokesDebugEnabled) {
            Timber.e(Throwable("Ons Account revoked with identifier $revokeIdentifier"))
        }
    }

    override fun onCleanData() {
        if (revokesDebugEnabled) {
            Timber.e(Throwable("App data cleared after revoke"))
        }
        // commit writes synchronously, so the wipe reaches disk before the process is killed or
        // exited below, which apply would not guarantee.
        sharedPreferences.edit().clear().commit()

        MiloAuthActivityMonitor.currentActivity?.let { activity ->
            activity.setResult(Activity.RESULT_CANCELED)
            // finish all activities of this task
            ActivityCompat.finishAffinity(activity)
        }

        // Below Android 12 the process ends at once. On 12 and later it waits until
        // RevokeAccessWorker reports success.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            killOrRestartProcess()
            return
        }

        RevokeAccessWorker.observeRevokeAccessSuccess(this) {
            killOrRestartProcess()
        }
    }

    private fun killOrRestartProcess() {
        // In the foreground, a fresh task is started before killing this process so the user sees
        // a relaunch. In the background the process simply exits.
        if (shouldRestartOnRevoke) {
            restartApp()
            Process.killProcess(Process.myPid())
        } else {
            Runtime.getRuntime().exit(0)
        }
    }

    fun restartApp() {
        // Throws when the package has no launcher activity.
        val intent = packageManager.getLaunchIntentForPackage(packageName)
            ?: error("No launch intent found for package $packageName")

        // makeRestartActivityTask clears the existing task and starts the launcher activity as its
        // new root.
        startActivity(Intent.makeRestartActivityTask(intent.component))
    }

    override fun accessGranted() {
        checkAccessGranted()
    }

    private fun checkAccessGranted() {
        // Waits 5 seconds so another app can report its own grant first; otherAppGrantedAccess
        // cancels this job, and a later grant replaces it. After that, only if credentials exist,
        // this app announces the grant. Holding lock keeps this check from interleaving with
        // accessRevoked.
        waitForAccessGrantedFromOtherApp?.cancel()
        // This scope is not tied to any lifecycle, so the job outlives activities and is only
        // stopped by cancel.
        waitForAccessGrantedFromOtherApp = CoroutineScope(Dispatchers.Default)
            .launch {
                delay(5000)
                // The lock is shared with accessRevoked.
                synchronized(lock) {
                    if (authUtil.hasCredentials) {
                        this@MiloAuthBaseApplication.announceAccessGranted()
                    }
                }
            }
    }

    override fun otherAppGrantedAccess() {
        // Has no effect if no announcement is pending or it already ran.
        waitForAccessGrantedFromOtherApp?.cancel()
    }

    override fun accessRevoked(revokeIdentifier: RevokeIdentifier) {
        // Holding the same lock as the delayed grant check means a revoke and a grant announcement
        // never run at the same time.
        synchronized(lock) {
            // We should only announce a revoke if the user actually has credentials (basically they are logged in).
            if (authUtil.hasCredentials) {
                logRevokeEvent(revokeIdentifier.value)
                // Queued while the credentials still exist, so the DELETE can carry an app token.
                MiloFcmWorker().unregister(this)
                // The revoke reason is stored with the cleared credentials. PIN and shared secret
                // follow, and other apps are told only after local state is gone.
                authUtil.clearCredentialsWithReason(revokeIdentifier.value)
                PinUtil(this).clearPin()
                AuthUtil.setUserData(this, AuthUtil.SHARED_SECRET_KEY, null as String?)
                announceRevokeToApps()
            }
        }
    }

    override val sharedPreferences: SharedPreferences get() {
        // Android caches preferences by name within a process, so each read returns the same
        // "preferences" instance.
        return getSharedPreferences("preferences", Context.MODE_PRIVATE)
    }

    override val userAgent: String get() {
        return getUserAgent()
    }

    companion object {
        const val DEVICE_ACCESS_GRANTED_ACTION = "com.galneto.healthcare.milo.DEVICE_ACCESS_GRANTED"
        const val DEVICE_ACCESS_REVOKED_ACTION = "com.galneto.healthcare.milo.DEVICE_ACCESS_REVOKED"

        /**
         * Set in onCreate. Reading it before the Application is created throws.
         */
        lateinit var instance: MiloAuthBaseApplication
            internal set

        /**
         * A single object in the companion, so all grant checks and revokes in the process
         * serialise on it.
         */
        private val lock = Any()

        private const val IS_DATA_CLEARED = "is_data_cleared"
    }

    private fun createInitialBaseUrl() = baseUrlFactory.createBaseUrl(getInitialBaseUrlFlavor())

    /**
     * Low importance, with no badge, lights or vibration, and hidden on the lock screen.
     * Recreating an existing channel ID only updates its name and description.
     */
    private fun createMiloAuthNotificationChannel() {
        val notificationManager = ContextCompat.getSystemService(this, NotificationManager::class.java)
        if (notificationManager != null) {
            val channelId = getString(R.string.default_milo_auth_notification_channel)
            val name: CharSequence = getString(R.string.notification_channel_milo_auth_description)
            val notificationChannel = NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW)
            notificationChannel.description = getString(R.string.notification_channel_milo_auth_description)
            notificationChannel.setShowBadge(false)
            notificationChannel.enableLights(false)
            notificationChannel.enableVibration(false)
            notificationChannel.setBypassDnd(false)
            notificationChannel.lockscreenVisibility = Notification.VISIBILITY_SECRET
            notificationManager.createNotificationChannel(notificationChannel)
        }
    }

    fun overlayPincodeOnActivities() {
        // Only affects activities created after this call. Activities that already exist are not
        // covered.
        registerActivityLifecycleCallbacks(AuthFragmentInstaller())
    }
}
