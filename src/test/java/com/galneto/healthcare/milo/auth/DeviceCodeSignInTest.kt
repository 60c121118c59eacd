/*
 * Robolectric tests of device-code sign-in and of the hidden staging switch, run against the stub
 * server. Each step that needs the server goes through runAuthService. The sign-in test repeats
 * pollOnce to step the polling one request at a time, so the server is asked only when the test
 * chooses. The screen under test is started either from the welcome activity's request for a
 * result or directly, and unlockCodeCard drives it with raw touch events.
 */
package com.galneto.healthcare.milo.auth

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import com.galneto.healthcare.milo.auth.account.MiloAccountStore
import com.galneto.healthcare.milo.auth.activities.AuthUserCodeActivity
import com.galneto.healthcare.milo.auth.activities.SetPinActivity
import com.galneto.healthcare.milo.auth.helpers.AuthUtil
import com.galneto.healthcare.milo.auth.services.AuthService
import com.galneto.healthcare.testing.Stub
import com.galneto.healthcare.testing.idleUntil
import com.galneto.healthcare.toegangscode.activities.ToegangscodeWelcomeActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Issue 4: app start and sign-in with the device code, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class DeviceCodeSignInTest {
    private val app get() = MiloAuthBaseApplication.instance

    @Test
    fun theApprovedUserCodeSignsTheAppInAndItAsksForAPin() {
        // The intent the welcome screen started for a result is reused, so the code screen starts
        // as the app would start it, and its result can be fed back later.
        val welcome = Robolectric.buildActivity(ToegangscodeWelcomeActivity::class.java).setup().get()
        val forResult = shadowOf(welcome).nextStartedActivityForResult
        val codeScreen = Robolectric.buildActivity(AuthUserCodeActivity::class.java, forResult.intent).setup().get()
        // True only if the screen had started a service and that AuthService stopped itself. This
        // first run obtains the user code.
        assertTrue(codeScreen.runAuthService())
        val userCode = codeScreen.requireViewById<TextView>(R.id.userCode)
        assertTrue(idleUntil { userCode.text.isNotEmpty() })
        codeScreen.unlockCodeCard()
        // isShown also requires every ancestor to be visible, so this proves the unlock revealed
        // the card.
        assertTrue(userCode.isShown)
        val device = Stub.server.devices.single { it.userCode == userCode.text.toString() }

        codeScreen.pollOnce() // answered authorization_pending: polling goes on
        assertFalse(AuthUtil().hasCredentials)
        // Once the stub approves the code, the next poll completes sign-in and the screen finishes
        // with RESULT_OK.
        Stub.server.approve(device.userCode, null)
        codeScreen.pollOnce()
        assertTrue(idleUntil { codeScreen.isFinishing })

        assertEquals(Activity.RESULT_OK, shadowOf(codeScreen).resultCode)
        assertEquals(device.deviceToken, AuthUtil.getUserData(app, "auth_access_token"))
        assertEquals(device.employeeId, AuthUtil().employeeOrNull()?.externalId)
        // The employee was fetched with an app token the stub issued for the device token, stored where it is read.
        assertTrue(MiloAccountStore(app).getAppToken()!!.accessToken in Stub.server.appTokens)
        // Handing RESULT_OK back to the welcome screen is what makes it go on to PIN setup.
        shadowOf(welcome).receiveResult(forResult.intent, Activity.RESULT_OK, null)
        assertEquals(SetPinActivity::class.java.name, shadowOf(welcome).nextStartedActivity.component?.className)
    }

    @Test
    fun theHiddenSettingsCardSwitchesToStagingAndBack() {
        val codeScreen = Robolectric.buildActivity(AuthUserCodeActivity::class.java).setup().get()
        codeScreen.runAuthService()
        val userCode = codeScreen.requireViewById<TextView>(R.id.userCode)
        assertTrue(idleUntil { userCode.text.isNotEmpty() })
        // Kept to prove that the staging server hands out a different code.
        val productionCode = userCode.text.toString()

        codeScreen.requireViewById<View>(R.id.settings_button).performClick()
        val stagingSwitch = codeScreen.requireViewById<Switch>(R.id.staging_switch)
        // The switch starts unchecked, so one click turns staging on and a second click turns it
        // off.
        assertTrue(stagingSwitch.isShown && stagingSwitch.isEnabled && !stagingSwitch.isChecked)
        stagingSwitch.performClick()
        val staging = "http://localhost:${Stub.server.port}"
        assertTrue(app.isStaging)
        assertEquals(staging, app.baseUrl.urlString)
        assertEquals(staging, codeScreen.requireViewById<EditText>(R.id.base_url_edit_text).text.toString())
        // The old code is dropped and a new one is asked of the staging server.
        assertTrue(codeScreen.runAuthService())
        assertTrue(idleUntil { userCode.text.isNotEmpty() && userCode.text.toString() != productionCode })
        // The request log shows the new code was requested from the staging host.
        assertTrue(Stub.server.requests.any { it.startsWith("POST localhost:${Stub.server.port} /oauth2/device/code") })

        stagingSwitch.performClick()
        assertFalse(app.isStaging)
        assertEquals(Stub.server.url, app.baseUrl.urlString)
        assertEquals(Stub.server.url, codeScreen.requireViewById<EditText>(R.id.base_url_edit_text).text.toString())
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startStub() {
            Stub.start()
        }
    }
}

/** Runs the AuthService the activity started last to its end (Robolectric records started services but runs none). */
internal fun Activity.runAuthService(): Boolean {
    // nextStartedService removes the intent, so each recorded start is run at most once. Returns
    // false when no start was recorded.
    val intent = shadowOf(this).nextStartedService ?: return false
    assertEquals(AuthService::class.java.name, intent.component?.className)
    val service = Robolectric.buildService(AuthService::class.java, intent).create().startCommand(0, 1).get()
    return idleUntil { shadowOf(service).isStoppedBySelf }
}

/** Lets the poll interval pass (clock of the main looper) until the screen asks again, and runs that request. */
internal fun Activity.pollOnce() {
    // Each round advances the looper clock by one second and only peeks at the started services,
    // leaving the intent for runAuthService to take.
    assertTrue(idleUntil {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        shadowOf(this).peekNextStartedService() != null
    })
    assertTrue(runAuthService())
}

/** Three taps and a long press on the hidden corner reveal the card with the user code. */
private fun Activity.unlockCodeCard() {
    val target = requireViewById<View>(R.id.hidden_code_unlock_touch_target)
    // Each event is stamped with the current uptime as both its down time and its event time, at
    // (1, 1) inside the target.
    fun touch(action: Int) = SystemClock.uptimeMillis().let { target.dispatchTouchEvent(MotionEvent.obtain(it, it, action, 1f, 1f, 0)) }
    repeat(3) {
        touch(MotionEvent.ACTION_DOWN)
        touch(MotionEvent.ACTION_UP)
    }
    touch(MotionEvent.ACTION_DOWN)
    // In Robolectric, idling the looper moves SystemClock forward, so the final up comes a second
    // after its down and the last press lasts a second.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    touch(MotionEvent.ACTION_UP)
}
