/*
 * Drives the PIN screens, the session lock and biometric unlock through Robolectric activity
 * controllers, against the stub server that is started once for the class. Each test signs in
 * through SignedIn and then walks the activity stack by hand. open builds the screen a parent last
 * started and sends the parent to the background. close hands the child's result back and brings
 * the parent to the front again. tap presses digit keys and drains the main looper, and idleFor
 * runs the delayed status changes behind the 700 ms and 2000 ms waits. ShadowSystemClock moves
 * time past the session length, and DevicePrompt lets a test decide when the biometric prompt
 * passes.
 */
package com.galneto.healthcare.milo.auth

import android.app.Activity
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.descendants
import com.galneto.healthcare.milo.auth.activities.AuthUserCodeActivity
import com.galneto.healthcare.milo.auth.activities.ExplainPinActivity
import com.galneto.healthcare.milo.auth.activities.SetPinActivity
import com.galneto.healthcare.milo.auth.activities.VerifyPinActivity
import com.galneto.healthcare.milo.auth.helpers.AuthUtil
import com.galneto.healthcare.milo.auth.helpers.pin.PinUtil
import com.galneto.healthcare.milo.auth.receivers.BootBroadcastReceiver
import com.galneto.healthcare.testing.SignedIn
import com.galneto.healthcare.testing.Stub
import com.galneto.healthcare.testing.idleUntil
import com.galneto.healthcare.toegangscode.activities.MainActivity
import com.galneto.healthcare.toegangscode.activities.ToegangscodeWelcomeActivity
import com.squareup.picasso.PicassoProvider
import java.security.KeyStore
import java.time.Duration
import java.util.concurrent.Executor
import org.jboss.aerogear.security.otp.Totp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

/** Issue 6: the PIN, the session lock and biometric unlock. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PinLockTest.DevicePrompt::class])
class PinLockTest {
    /**
     * A getter, so each use reads the application Robolectric created for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The shadow of the BiometricManager system service; tests use it to set whether the device
     * can authenticate.
     */
    private val biometrics get() = Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java))

    @Before
    fun setUp() {
        // Creates and attaches Picasso's provider, which Picasso relies on for its context.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        biometrics.setCanAuthenticate(false) // Robolectric's device has biometrics enrolled; most tests' devices have none
        // The captured prompt callback lives in a companion object and outlives a test. Without
        // this reset, idleUntil { pass != null } could succeed at once on an earlier test's
        // callback.
        DevicePrompt.pass = null
    }

    @Test
    fun newUserSetsPinSeesCodeAndUnlocksAfterExpiry() {
        // Signing in without a PIN is what makes the welcome screen start SetPinActivity rather
        // than MainActivity.
        SignedIn.signIn(pin = null)
        val welcome = Robolectric.buildActivity(ToegangscodeWelcomeActivity::class.java).setup()
        val setPin = open(welcome, SetPinActivity::class.java)
        val explain = open(setPin.controller, ExplainPinActivity::class.java)
        // Dismissing the explanation finishes ExplainPinActivity, which close then asserts before
        // returning to SetPinActivity.
        explain.activity.requireViewById<android.view.View>(R.id.OK).performClick()
        close(setPin.controller, explain)
        setPin.activity.tap("1357")
        // The first entry is taken only after a delay; the next test sees the status turn to
        // enter_confirmation_pin after 700 ms.
        idleFor(700)
        setPin.activity.tap("1357")
        close(welcome, setPin)
        assertTrue(idleUntil { welcome.get().isFinishing })
        // The welcome screen has already finished after starting MainActivity, so open pauses and
        // stops a finishing controller.
        val main = open(welcome, MainActivity::class.java).controller

        // The last device the stub registered holds the TOTP secret the app fetched. code() gives
        // "null" until the code view is shown, so verify fails and idleUntil keeps polling.
        val secret = Stub.server.devices.last().totpSecret
        assertTrue(idleUntil { Totp(secret).verify(main.get().code()) })

        // Away for the session's 15 minutes: the PIN screen comes back, and 1357 opens the code again.
        main.pause().stop()
        // Pausing and stopping before the clock moves, then restarting and resuming, mimics
        // leaving the app and coming back. open then asserts that MainActivity started
        // VerifyPinActivity.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(15))
        main.restart().resume()
        val verify = open(main, VerifyPinActivity::class.java)
        verify.activity.tap("1357")
        close(main, verify)
        assertTrue(PinUtil(app).hasValidSession())
        assertTrue(Totp(secret).verify(main.get().code()))
    }

    /**
     * Covers the unsafe-PIN alert, a mismatched confirmation that restarts entry, and a PIN stored
     * only after two matching entries.
     */
    @Test
    fun mistypedConfirmationStartsOverAndUnsafePinIsWarned() {
        SignedIn.signIn(pin = null)
        val setPin = Robolectric.buildActivity(SetPinActivity::class.java).setup().get()

        // A PIN of one repeated digit brings up the unsafe-PIN alert instead of moving on to
        // confirmation.
        setPin.tap("1111")
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(alert.isShowing)
        assertTrue(setPin.getString(R.string.unsafe_pin_alert_title) in alert.texts())
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick() // "yes", choose another
        idleFor(700)
        assertEquals(setPin.getString(R.string.choose_safer_pin), setPin.status())

        setPin.tap("1357")
        idleFor(700)
        assertEquals(setPin.getString(R.string.enter_confirmation_pin), setPin.status())
        setPin.tap("2468")
        // The mismatch is reported by a toast. The 2000 ms idle lets the screen go back to asking
        // for a new PIN, with nothing stored.
        assertEquals(setPin.getString(R.string.confirmation_did_not_match), ShadowToast.getTextOfLatestToast())
        idleFor(2000)
        assertEquals(setPin.getString(R.string.enter_new_pin), setPin.status())
        assertFalse(PinUtil(app).isPinSet)

        // Starting over, the first entry counts again: 2468 then 2468 is the PIN.
        setPin.tap("2468")
        idleFor(700)
        setPin.tap("2468")
        assertTrue(setPin.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(setPin).resultCode)
        val pin = PinUtil(app)
        // Only a salt and a hash are kept; verifyPin hashes the typed digits with the salt and
        // compares the result to the stored hash.
        assertTrue(PinUtil.verifyPin("2468".toCharArray(), pin.pinSalt, pin.pinHash))
    }

    @Test
    fun threeWrongPinsRevokeAccessAndReturnToSignIn() {
        val main = signedInMain()

        // Two wrong PINs tell how many attempts are left; the right one resets the count.
        var verify = open(main, VerifyPinActivity::class.java)
        verify.activity.tap("2468")
        // After one wrong PIN the count says 2 left and after two it says one, so the limit is
        // three.
        assertEquals(verify.activity.getString(R.string.incorrect_pin_n_attempts, 2), verify.activity.status())
        // The wait lets the error status run its course; tap asserts that each key is clickable,
        // so entry must be possible again.
        idleFor(2000)
        verify.activity.tap("8642")
        assertEquals(verify.activity.getString(R.string.incorrect_pin_one_attempt), verify.activity.status())
        idleFor(2000)
        verify.activity.tap("1357")
        close(main, verify)

        main.pause().stop()
        ShadowSystemClock.advanceBy(Duration.ofMinutes(15))
        main.restart().resume()
        verify = open(main, VerifyPinActivity::class.java)
        // isFinishing is checked before each tap, so the screen can only close after the third
        // wrong PIN.
        for (wrong in listOf("2468", "8642", "0000")) {
            assertFalse(verify.activity.isFinishing)
            verify.activity.tap(wrong)
            idleFor(2000)
        }
        assertEquals(verify.activity.getString(R.string.incorrect_pin_too_many_failed_attempts), ShadowToast.getTextOfLatestToast())
        // Three failures revoke access: credentials and PIN are both gone.
        assertFalse(AuthUtil().hasCredentials)
        assertFalse(PinUtil(app).isPinSet)

        close(main, verify)
        // MainActivity finishes too, and the app's next started activity must be the welcome
        // screen.
        assertTrue(main.get().isFinishing)
        // The app starts over at its welcome screen, which asks to sign in again.
        val next = shadowOf(app).nextStartedActivity
        assertEquals(ToegangscodeWelcomeActivity::class.java.name, next.component!!.className)
        val welcome = Robolectric.buildActivity(ToegangscodeWelcomeActivity::class.java, next).setup().get()
        // With no credentials left, the welcome screen goes straight to AuthUserCodeActivity.
        assertEquals(AuthUserCodeActivity::class.java.name, shadowOf(welcome).nextStartedActivity.component!!.className)
    }

    @Test
    fun sessionRules() {
        SignedIn.signIn()
        val pinUtil = PinUtil(app)
        assertFalse("a PIN alone opens no session", pinUtil.hasValidSession())

        // Both steps are needed: the PIN must be activated for the app and the session refreshed
        // before hasValidSession is true.
        pinUtil.setPrefsPinActivatedForApp()
        pinUtil.updateSession()
        assertTrue(pinUtil.hasValidSession())
        // Unlocked before, but not since this boot (within boot_session_invalid_seconds): locked.
        BootBroadcastReceiver.isPinSessionEverUpdated = false
        assertFalse(pinUtil.hasValidSession())

        // With a valid session the code shows at once; the screen going to the background (AuthFragment.onPause)
        // extends the session.
        pinUtil.updateSession()
        val main = signedInMain(pin = SignedIn.PIN, signIn = false)
        // No VerifyPinActivity (no activity at all) is started while the session is valid.
        assertEquals(null, shadowOf(main.get()).nextStartedActivity?.component?.className)
        // Worked timing: the session is refreshed at 0, still valid at 14 min, and refreshed again
        // by pause at 14. It is valid at 28, which is 14 after the pause, and invalid at 29, which
        // is 15 after.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(14))
        assertTrue(pinUtil.hasValidSession())
        main.pause()
        ShadowSystemClock.advanceBy(Duration.ofMinutes(14))
        assertTrue(pinUtil.hasValidSession())
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        assertFalse(pinUtil.hasValidSession())
    }

    @Test
    fun biometricSwitchCreatesKeyAndPromptUnlocks() {
        // This test's device can authenticate, so after a confirmed PIN the screen offers
        // biometric unlock in an alert.
        biometrics.setCanAuthenticate(true)
        SignedIn.signIn(pin = null)
        val setPin = Robolectric.buildActivity(SetPinActivity::class.java).setup().get()
        setPin.tap("1357")
        idleFor(700)
        setPin.tap("1357")

        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(setPin.getString(R.string.enable_biometric_unlock_title) in ask.texts())
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(setPin.isFinishing)
        assertTrue(AuthUtil().useBiometric)

        // The key service the switch asked for runs, and creates the key.
        val keyService = shadowOf(app).nextStartedService
        Robolectric.buildService(Class.forName(keyService.component!!.className) as Class<android.app.Service>, keyService)
            .create().startCommand(0, 1)
        // The AndroidKeyStore is loaded with no parameters. idleUntil waits for the service to
        // create the key under the alias BiometricKey.
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        assertTrue(idleUntil { keyStore.containsAlias("BiometricKey") })

        // With the session cleared, the verify screen needs an unlock to finish.
        PinUtil(app).clearPinSession()
        // The extra makes VerifyPinActivity show the prompt at once. DevicePrompt captures its
        // callback instead of answering.
        val intent = Intent(app, VerifyPinActivity::class.java).putExtra(VerifyPinActivity.EXTRAS_PROMPT_BIOMETRIC_IMMEDIATELY, true)
        val verify = Robolectric.buildActivity(VerifyPinActivity::class.java, intent).setup().get()
        assertTrue(idleUntil { DevicePrompt.pass != null })
        // Calling the captured pass delivers onAuthenticationSucceeded on the executor the app
        // supplied, with the CryptoObject it passed in.
        DevicePrompt.pass!!()
        assertTrue(idleUntil { verify.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(verify).resultCode)
        assertTrue(PinUtil(app).hasValidSession())
    }

    /** Signs in at the stub and starts the app (its welcome screen fetches the TOTP secret), up to MainActivity. */
    private fun signedInMain(pin: String? = SignedIn.PIN, signIn: Boolean = true): ActivityController<MainActivity> {
        // signIn = false keeps a sign-in and session the caller has already set up, as
        // sessionRules does.
        if (signIn) SignedIn.signIn(pin)
        val welcome = Robolectric.buildActivity(ToegangscodeWelcomeActivity::class.java).setup()
        // The welcome screen fetches the secret and then finishes; its started intent is used to
        // build MainActivity.
        assertTrue(idleUntil { welcome.get().isFinishing })
        val intent = shadowOf(welcome.get()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** A screen started for a result, with the intent that started it. */
    private class Opened(val controller: ActivityController<Activity>, val intent: Intent) {
        /**
         * Read through the controller each time, so it is the current instance.
         */
        val activity: Activity get() = controller.get()
    }

    /** Opens the screen [parent] started last (of [type]) as Android does: [parent] goes to the background. */
    private fun open(parent: ActivityController<*>, type: Class<*>): Opened {
        // Idling first makes sure that starts posted to the looper are recorded before one is
        // taken.
        shadowOf(Looper.getMainLooper()).idle()
        // nextStartedActivity removes the intent it returns, so each call takes the next one in
        // order.
        val intent = shadowOf(parent.get()).nextStartedActivity
        assertEquals(type.name, intent?.component?.className)
        // The parent is paused and stopped before the child is set up, the order Android uses when
        // a new screen covers another.
        parent.pause().stop()
        @Suppress("UNCHECKED_CAST")
        return Opened(Robolectric.buildActivity(type as Class<Activity>, intent).setup(), intent)
    }

    /** [child] has finished: its result goes to [parent], which comes to the front again. */
    private fun close(parent: ActivityController<*>, child: Opened) {
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("${child.activity.javaClass.simpleName} finished", child.activity.isFinishing)
        child.controller.pause()
        parent.restart()
        // The result is delivered between restart and resume, as Android calls onActivityResult
        // before onResume.
        shadowOf(parent.get()).receiveResult(child.intent, shadowOf(child.activity).resultCode, shadowOf(child.activity).resultIntent)
        parent.resume()
        // The child is destroyed only after the parent is in front again.
        child.controller.stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Runs the main-looper tasks that come due within the given time, so delayed callbacks fire.
     */
    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Taps the digit keys of a PIN screen, as long as they take taps. */
    private fun Activity.tap(pin: String) {
        val keys = listOf(R.id.pinButton0, R.id.pinButton1, R.id.pinButton2, R.id.pinButton3, R.id.pinButton4,
            R.id.pinButton5, R.id.pinButton6, R.id.pinButton7, R.id.pinButton8, R.id.pinButton9)
        for (digit in pin) {
            // digit - '0' turns the characters '0' to '9' into indexes 0 to 9; for example '7'
            // gives 7, which is pinButton7.
            val key = requireViewById<android.view.View>(keys[digit - '0'])
            // A key that is not clickable fails the test, because performClick would otherwise
            // drop the tap silently.
            assertTrue("key $digit takes taps", key.isClickable)
            key.performClick()
        }
        // Drains the looper once after the last digit, so the screen's handling of a full PIN
        // runs.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Collects the shown TextViews under the dialog's window, for checking an alert's title.
     */
    private fun android.app.Dialog.texts() = (window!!.decorView as android.view.ViewGroup).descendants
        .filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }.toList()

    private fun Activity.status() = requireViewById<TextView>(R.id.statusText).text.toString()

    /**
     * When totpCode is missing or hidden, text.toString() on null gives the string "null", which
     * no TOTP check accepts.
     */
    private fun Activity.code() =
        findViewById<TextView>(com.galneto.healthcare.toegangscode.R.id.totpCode)?.takeIf { it.isShown }?.text.toString()

    /**
     * The device's biometric prompt: the user passes it, and it hands back the CryptoObject it was given (Robolectric's
     * own prompt shadow hands back none).
     */
    @Implements(BiometricPrompt::class)
    class DevicePrompt {
        // Replaces BiometricPrompt.authenticate, taking the four-argument signature the app calls.
        @Implementation
        fun authenticate(crypto: BiometricPrompt.CryptoObject, cancel: CancellationSignal, executor: Executor,
                         callback: BiometricPrompt.AuthenticationCallback) {
            // AuthenticationResult has no public constructor, so reflection builds one from the
            // given CryptoObject and an int of 0.
            val result = ReflectionHelpers.callConstructor(BiometricPrompt.AuthenticationResult::class.java,
                from(BiometricPrompt.CryptoObject::class.java, crypto), from(Int::class.javaPrimitiveType, 0))
            // Stores the success call in pass rather than making it, so the test chooses when the
            // user passes.
            pass = { executor.execute { callback.onAuthenticationSucceeded(result) } }
        }

        companion object {
            /**
             * Static so the test can reach it; setUp clears it before each test.
             */
            var pass: (() -> Unit)? = null
        }
    }

    companion object {
        /**
         * Runs once before the class's tests, so every test talks to the same stub.
         */
        @JvmStatic
        @BeforeClass
        fun startStub() {
            Stub.start()
        }
    }
}
