/*
 * Robolectric tests of the app's push handling, driven by calling the messaging service's
 * callbacks directly with hand-built RemoteMessage data. Outcomes are read from the shadowed
 * NotificationManager, the unique work queued in WorkManager, Crashlytics' recorded exceptions,
 * analytics events, AuthUtil, and the stub server's device and employee records. Stub.start runs
 * once for the class, before either test.
 */
package com.galneto.healthcare.firebaseutil

import android.Manifest
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.galneto.healthcare.milo.auth.connectValidatedNetwork
import com.galneto.healthcare.milo.auth.helpers.AuthUtil
import com.galneto.healthcare.testing.SignedIn
import com.galneto.healthcare.testing.Stub
import com.galneto.healthcare.testing.idleUntil
import com.galneto.healthcare.toegangscode.ToegangscodeApplication
import com.galneto.healthcare.toegangscode.activities.MainActivity
import com.galneto.healthcare.toegangscode.activities.ToegangscodeWelcomeActivity
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

private val app get() = ToegangscodeApplication.instance

/** The app's messaging service, as FCM starts it (the class is internal to firebaseutil). */
private fun messagingService(): FirebaseMessagingService {
    // Class.forName yields Class<*>; the unchecked cast gives buildService the Service type it
    // needs.
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName("com.galneto.healthcare.firebaseutil.fcm.internal.FirebaseUtilFirebaseMessagingService") as Class<Service>
    // create runs the service's onCreate. The final cast fails with ClassCastException if the
    // class is not a FirebaseMessagingService.
    return Robolectric.buildService(type).create().get() as FirebaseMessagingService
}

/**
 * The pairs become the message's data map, and for a repeated key mapOf keeps the last value.
 */
private fun message(vararg data: Pair<String, String>) =
    RemoteMessage.Builder("test@fcm.googleapis.com").setData(mapOf(*data)).build()

private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

/**
 * Push messages (issue 11). A sandbox of its own (the extra instrumented package holds no classes): the app's
 * messaging callbacks are objects that keep the first application of a sandbox.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the job first: WorkManager keeps the first application
@Config(instrumentedPackages = ["com.google.android.gms.common", "com.galneto.healthcare.testing.push"])
class PushTest {
    @Test
    fun job_pushMessagesNotifyRegisterRefreshAndSignOut() {
        // The platform creates the manifest's providers at a start (Robolectric does not): Firebase starts from the
        // app's google-services values.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        assertEquals(FirebaseOptions.fromResource(app), FirebaseApp.getInstance().options)
        val deviceToken = SignedIn.signIn()
        val device = Stub.server.getDeviceByToken(deviceToken)
        // The permission is granted before any message is sent, so the notification assertions
        // depend on the app's logic and not on the runtime permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

        // The start registers the push token; Firebase refuses the placeholder API key here, without a token.
        Robolectric.buildActivity(ToegangscodeWelcomeActivity::class.java).setup()
        // Re-queries on every call. single throws unless exactly one work entry exists under that
        // unique name.
        val register = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("milo_auth_fcm_register_work").get().single().state }
        // The network is connected again each round before the state is read. FAILED is the end
        // state awaited, because no push token can be obtained here.
        assertTrue(idleUntil { connectValidatedNetwork(); register() == WorkInfo.State.FAILED })
        assertTrue(FirebaseCrashlytics.getInstance().recordedExceptions.any {
            it.message == "Cannot register FCM token with milo server" && it.cause is IllegalArgumentException
        })
        val service = messagingService()

        // single requires exactly one posted notification, and its channel must also be registered
        // with the manager.
        service.onMessageReceived(message("type" to "open_app"))
        val notification = notifications.allNotifications.single()
        assertEquals("totp-v1", notification.channelId)
        assertTrue(notifications.notificationChannels.any { it.id == "totp-v1" })
        // savedIntent is the intent a tap would fire. getBooleanExtra defaults to false, so a
        // missing extra fails the assertion.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertTrue(tap.getBooleanExtra(MainActivity.OPENED_FROM_NOTIFICATION_EXTRA, false))
        // The same service both posts and clears: totp_accepted removes the open_app notification
        // posted above.
        service.onMessageReceived(message("type" to "totp_accepted"))
        assertEquals(0, notifications.activeNotifications.size)

        service.onNewToken("fcm-token-1")
        // The stub's device record is read again each round until the new token arrives over the
        // network.
        assertTrue(idleUntil { connectValidatedNetwork(); device.fcmToken == "fcm-token-1" })

        val employee = Stub.server.getEmployee(device.employeeId).apply { addProperty("name", "Ann Updated") }
        Stub.server.putEmployee(employee)
        // This employee_updated message carries a klass field and is acted on. The rules test
        // sends a revoke without klass, and the credentials stay.
        service.onMessageReceived(message("klass" to "MiloSignal", "type" to "employee_updated"))
        assertTrue(idleUntil { connectValidatedNetwork(); AuthUtil().employeeOrNull()?.name == "Ann Updated" })

        service.onMessageReceived(message("klass" to "MiloSignal", "type" to "revoke"))
        // The credentials are checked without waiting, so the revoke must drop them inside
        // onMessageReceived. Only the clearing of the token on the server is awaited.
        assertFalse(AuthUtil().hasCredentials)
        assertEquals("from_employee_portal", AuthUtil().lastRevokeReasonIdentifier)
        assertTrue(idleUntil { connectValidatedNetwork(); device.fcmToken == null })
    }

    @Test
    fun rules_signedOutOrNotAMiloSignalChangesNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val service = messagingService()
        // Counts notification_token events now and again after the message, so events logged
        // earlier cannot affect the comparison.
        val shown = { FirebaseAnalytics.getInstance(app).loggedEvents.count { it.name == "notification_token" } }
        val before = shown()
        service.onMessageReceived(message("type" to "open_app"))
        assertEquals(0, notifications.allNotifications.size)
        assertEquals(before, shown())

        SignedIn.signIn()
        service.onMessageReceived(message("type" to "revoke"))
        assertTrue(AuthUtil().hasCredentials)
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startStub() {
            Stub.start()
        }
    }
}
