package com.galneto.healthcare.toegangscode

import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.galneto.healthcare.analytics.Analytics
import com.galneto.healthcare.audits.Audits
import com.galneto.healthcare.audits.Config
import com.galneto.healthcare.firebaseutil.crashlytics.CrashlyticsTree
import com.galneto.healthcare.firebaseutil.fcm.FirebaseUtil
import com.galneto.healthcare.milo.auth.MiloAuthBaseApplication
import com.galneto.healthcare.milo.auth.helpers.AuthUtil
import com.galneto.healthcare.milo.auth.interceptors.GatewayHeadersInterceptor
import com.galneto.healthcare.toegangscode.analytics.ToegangscodeAnalytics
import com.galneto.healthcare.toegangscode.api.TotpClient
import com.galneto.healthcare.toegangscode.common.NotificationChannelManager
import com.galneto.healthcare.toegangscode.common.ToegangscodeConfig
import com.galneto.healthcare.toegangscode.fcm.ToegangscodeFirebaseUtilMessagingCallbacks
import com.galneto.healthcare.toegangscode.model.Art
import com.galneto.healthcare.toegangscode.workers.RetrieveKeyWorker
import com.galneto.healthcare.unify.UnifyWidgetLibrary
import timber.log.Timber

class ToegangscodeApplication : MiloAuthBaseApplication(), Configuration.Provider {
    override val oAuthAppId = "com.galneto.healthcare.toegangscode"
    override val miloClientId = "toegangscode_android"
    override val miloClientSecret = "toegangscode_android_secret"
    override val enableMiloAuthAudits = true
    override val defaultConfigMap: Map<String, Any> = ToegangscodeConfig.defaultConfigMap

    /**
     * Lazy, because AuthUtil reads the application instance, which is set in onCreate.
     */
    val analytics: ToegangscodeAnalytics by lazy { ToegangscodeAnalytics(AuthUtil()) }

    lateinit var totpClient: TotpClient
        private set

    /**
     * The art shown now; MainActivity sets it before it draws the background.
     */
    var currentArt: Art = DEFAULT_ART

    /**
     * WorkManager initialises on demand from this configuration (the manifest leaves out its startup
     * initializer), so the first getInstance works wherever it runs.
     */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    override fun isProductionFlavor() = true

    override fun isDevelopmentFlavor() = false

    /**
     * Builds the clients that depend on the base URL: the TOTP client and the unify widgets'
     * gateway client.
     */
    override fun onBaseUrlChanged() {
        totpClient = TotpClient(baseUrl.urlString, this)
        UnifyWidgetLibrary.setOptions(
            totpClient.okHttpClient.newBuilder().addInterceptor(GatewayHeadersInterceptor()).build(),
            gatewayBaseUrl.urlString,
            this,
        )
    }

    override fun onCreate() {
        instance = this
        super.onCreate()
        onBaseUrlChanged()

        Timber.plant(CrashlyticsTree())
        // init throws when called again in the same process, as for each new application of a test run.
        if (!Analytics.isInitialized()) Analytics.init(this)
        Audits.init(
            this,
            Config(
                userInterface = userAgent,
                baseUrl = baseUrl.urlString,
                batchSize = config.requireLong(ToegangscodeConfig.AUDIT_BATCH_SIZE).toInt(),
                reportIntervalInSeconds = config.requireLong(ToegangscodeConfig.REPORT_INTERVAL_SECONDS).toInt(),
            )
        )

        NotificationChannelManager(this).createNotificationChannels()
        FirebaseUtil.addFirebaseUtilMessagingCallbacks(ToegangscodeFirebaseUtilMessagingCallbacks)

        // Fetches a missing secret in the background once a network is there; the worker does
        // nothing when the app is signed out or already holds a secret.
        WorkManager.getInstance(this).enqueueUniqueWork(
            RETRIEVE_KEY_WORK_NAME,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<RetrieveKeyWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build(),
        )
    }

    companion object {
        private const val RETRIEVE_KEY_WORK_NAME = "retrieve_key"

        lateinit var instance: ToegangscodeApplication
            private set

        /**
         * Shown until the collection gives the piece of the day, and when it cannot be read. Its
         * image is never in the cache, so the background falls back to DEFAULT_BACKGROUND.
         */
        val DEFAULT_ART = Art()

        val DEFAULT_BACKGROUND = R.drawable.default_background
    }
}
