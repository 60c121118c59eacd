/*
 * Tests signing out and access revocation. RevokeTest follows a sign-out from the menu through the
 * confirm screen, and checks that credentials, PIN and the shared secret are cleared. It then
 * checks that ProcessExitGuard's exit count rises and that the next start announces the revoke to
 * the stub. RevokeComponentsTest checks the pieces one by one: a server-side revoke, the
 * AccessRevokedService action filter, authenticator binding with the boot flag, and the recover
 * screen. A marker written to shared preferences shows whether app data was wiped.
 */
package com.galneto.healthcare.milo.auth

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.view.View
import com.galneto.healthcare.milo.auth.activities.AuthUserCodeActivity
import com.galneto.healthcare.milo.auth.activities.RevokeAccessActivity
import com.galneto.healthcare.milo.auth.activities.RevokeRecoverActivity
import com.galneto.healthcare.milo.auth.helpers.AuthUtil
import com.galneto.healthcare.milo.auth.helpers.pin.PinUtil
import com.galneto.healthcare.milo.auth.receivers.BootBroadcastReceiver
import com.galneto.healthcare.milo.auth.services.AccessRevokedService
import com.galneto.healthcare.milo.auth.services.AuthenticatorService
import com.galneto.healthcare.testing.SignedIn
import com.galneto.healthcare.testing.Stub
import com.galneto.healthcare.testing.idleUntil
import com.galneto.healthcare.testing.visibleTexts
import com.galneto.healthcare.toegangscode.ToegangscodeApplication
import com.galneto.healthcare.toegangscode.activities.MainActivity
import com.galneto.healthcare.toegangscode.activities.ToegangscodeWelcomeActivity
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import com.galneto.healthcare.toegangscode.R as AppR

/**
 * Stored as the shared secret only so the test can see it removed.
 */
private const val SECRET = "JBFHX9CSUMMI2IFV"
/**
 * Preference key that is written before a revoke and expected to be gone after the data is
 * cleaned.
 */
private const val MARKER = "revoke_test_marker"

private val app get() = ToegangscodeApplication.instance

/** Opens the activity of type [type] that [from] started, skipping others it started before. */
private fun <T : Activity> Activity.follow(type: Class<T>): T {
    // Drains the activity's started intents until one of the wanted class turns up. Intents it
    // skips are taken off the queue and lost.
    val shadow = shadowOf(this)
    var intent: Intent? = null
    idleUntil(5) { intent = generateSequence { shadow.nextStartedActivity }.firstOrNull { it.component?.className == type.name }; intent != null }
    // Fails with the two class names when no matching intent turned up while polling.
    return Robolectric.buildActivity(type, intent ?: error("${javaClass.simpleName} did not start ${type.simpleName}")).setup().get()
}

/**
 * commit writes synchronously, so the marker is stored before the revoke runs.
 */
private fun markData() = app.sharedPreferences.edit().putString(MARKER, "x").commit()

/**
 * Sign-out from the menu (issue 10). A sandbox of its own (the extra instrumented package holds no classes), so that
 * WorkManager, which keeps the first application of a sandbox, runs its revoke workers on this test's application.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.google.android.gms.common", "com.galneto.healthcare.testing.revoke"])
class RevokeTest {
    @Test
    fun signOutFromTheMenuClearsEverythingAnnouncesAndShowsTheReason() {
        // The returned device token is used later to find this device's code at the stub.
        val deviceToken = SignedIn.signIn()
        AuthUtil.setUserData(app, AuthUtil.SHARED_SECRET_KEY, SECRET)
        // Activating the PIN and opening a session lets MainActivity show without a PIN screen.
        PinUtil(app).run { setPrefsPinActivatedForApp(); updateSession() }
        markData()
        // The counter may already be above zero, so the test only checks that it rises from here.
        val exits = ProcessExitGuard.exits
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // clickMenuItem returns true when the menu item was handled.
        assertTrue(shadowOf(main).clickMenuItem(AppR.id.menu_action_sign_out))
        val confirm = main.follow(RevokeAccessActivity::class.java)
        confirm.findViewById<View>(R.id.OK)!!.performClick()

        // The revoke itself clears credentials, PIN and the shared secret; this is checked before
        // waiting for the process exit.
        assertFalse(AuthUtil().hasCredentials)
        assertFalse(PinUtil(app).isPinSet)
        assertNull(AuthUtil.getUserData(app, AuthUtil.SHARED_SECRET_KEY))
        // The app's own AccessRevokedBroadcastReceiver gets the announcement to the Milo apps: data cleaned, process ended.
        assertTrue(idleUntil { ProcessExitGuard.exits > exits })
        // The marker is gone only after the app's data cleaning has run.
        assertNull(app.sharedPreferences.getString(MARKER, null))

        // The next start shows the user code with the reason, and announces the revoke to the server.
        val welcome = Robolectric.buildActivity(ToegangscodeWelcomeActivity::class.java).setup().get()
        val userCode = welcome.follow(AuthUserCodeActivity::class.java)
        val deviceCode = Stub.server.getDeviceByToken(deviceToken).deviceCode
        // The check passes only for an announcement with this device's code, the reason by_user
        // and accepted set to "true".
        assertTrue(idleUntil { connectValidatedNetwork(); Stub.server.revokeAnnouncements.any { it["code"] == deviceCode && it["reason"] == "by_user" && it["accepted"] == "true" } })
        // The failure message prints the screen's visible texts.
        assertTrue(userCode.visibleTexts().toString(), app.getString(R.string.revoke_by_user) in userCode.visibleTexts())
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startStub() {
            Stub.start()
        }
    }
}

/** What the revoke rests on: the server's revoke, the components other Milo apps reach, boot, the recover screen. */
@RunWith(RobolectricTestRunner::class)
class RevokeComponentsTest {
    @Test
    fun aRevokedDeviceIsSignedOutAtTheNextApiCall() {
        val deviceToken = SignedIn.signIn()
        // Asserts that the stub's revoke call returns 1 for this token.
        assertEquals(1, Stub.server.revoke(deviceToken, null, null))

        // The call's failure is ignored; only what it does to the stored state is checked.
        runCatching { AuthUtil().internalBlockingFetchAndStoreEmployee() }

        assertFalse(AuthUtil().hasCredentials)
        assertFalse(PinUtil(app).isPinSet)
        assertEquals("revoked_device", AuthUtil().lastRevokeReasonIdentifier)
    }

    @Test
    fun accessRevokedServiceCleansTheDataOnlyForTheRevokeAction() {
        markData()
        val exits = ProcessExitGuard.exits
        // An intent with any other action leaves the data as it was, so the marker stays "x".
        Robolectric.buildService(AccessRevokedService::class.java, Intent("other")).create().startCommand(0, 1)
        assertEquals("x", app.sharedPreferences.getString(MARKER, null))

        // The revoke action cleans the data and asks to end the process, which the exit counter
        // records.
        Robolectric.buildService(AccessRevokedService::class.java, Intent(MiloAuthBaseApplication.DEVICE_ACCESS_REVOKED_ACTION))
            .create().startCommand(0, 2)
        assertTrue(idleUntil { ProcessExitGuard.exits > exits })
        assertNull(app.sharedPreferences.getString(MARKER, null))
    }

    @Test
    fun authenticatorBindsAndBootResetsTheSessionFlagUnlessUpdatedSinceStart() {
        val authenticator = Robolectric.buildService(AuthenticatorService::class.java).create().get()
        // onBind must return a binder for the account authenticator action.
        assertNotNull(authenticator.onBind(Intent("android.accounts.AccountAuthenticator")))

        val flag = BootBroadcastReceiver.PREFS_IS_SESSION_EVER_UNLOCKED
        AuthUtil.setUserData(app, flag, "true")
        // A session updated in this process counts as newer than boot, so the flag stays "true".
        BootBroadcastReceiver.isPinSessionEverUpdated = true
        BootBroadcastReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals("true", AuthUtil.getUserData(app, flag))

        // A new process after boot: the receiver of the manifest resets the flag.
        BootBroadcastReceiver.isPinSessionEverUpdated = false
        // The broadcast goes to the receiver declared in the manifest. idleUntil's result is not
        // used, so the assertion after it checks again.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idleUntil(2) { AuthUtil.getUserData(app, flag) == "false" }
        assertEquals("false", AuthUtil.getUserData(app, flag))
    }

    @Test
    fun revokeRecoverButtons() {
        val recover = Robolectric.buildActivity(RevokeRecoverActivity::class.java).setup().get()
        recover.findViewById<View>(R.id.recover)!!.performClick()
        val activityManager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Recover clears the app's user data through ActivityManager and hides the OK button.
        assertTrue(shadowOf(activityManager).isApplicationUserDataCleared)
        assertEquals(View.INVISIBLE, recover.findViewById<View>(R.id.OK)!!.visibility)

        SignedIn.signIn()
        val accept = Robolectric.buildActivity(RevokeRecoverActivity::class.java).setup().get()
        // After a sign-in, OK signs out with the reason by_user and hides the recover button.
        accept.findViewById<View>(R.id.OK)!!.performClick()
        assertFalse(AuthUtil().hasCredentials)
        assertEquals("by_user", AuthUtil().lastRevokeReasonIdentifier)
        assertEquals(View.INVISIBLE, accept.findViewById<View>(R.id.recover)!!.visibility)
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startStub() {
            Stub.start()
        }
    }
}
