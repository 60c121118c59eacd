package com.galneto.healthcare.toegangscode

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.widget.Button
import android.widget.TextView
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.galneto.healthcare.milo.auth.activities.RevokeAccessActivity
import com.galneto.healthcare.milo.auth.helpers.AuthUtil
import com.galneto.healthcare.milo.auth.helpers.pin.PinUtil
import com.galneto.healthcare.testing.SignedIn
import com.galneto.healthcare.testing.Stub
import com.galneto.healthcare.testing.followStartedActivity
import com.galneto.healthcare.testing.idleUntil
import com.galneto.healthcare.toegangscode.activities.MainActivity
import com.galneto.healthcare.toegangscode.activities.ToegangscodeWelcomeActivity
import com.galneto.healthcare.toegangscode.workers.RetrieveKeyWorker
import com.squareup.picasso.PicassoProvider
import java.nio.ByteBuffer
import java.time.LocalTime
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Issue 7: the TOTP secret fetched from the stub, the code shown from it, and the paths that fetch it again. A sandbox
 * of its own (the extra instrumented package holds no classes), whose Retrofit sees the VM the app runs on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.google.android.gms.common", "com.galneto.healthcare.testing.accesscode"])
class AccessCodeTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        System.setProperty("java.vm.name", vmName)
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    @Test
    fun signedInUserGetsSecretAndSeesItsCode() {
        val device = Stub.server.getDeviceByToken(SignedIn.signIn())
        unlockPinSession()

        // Offline: the error with Retry, and nothing asked of the server.
        val connectivityManager = app.getSystemService(ConnectivityManager::class.java)!!
        val connectivity = shadowOf(connectivityManager)
        val network = connectivityManager.activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        val welcome = Robolectric.buildActivity(ToegangscodeWelcomeActivity::class.java).setup().get()
        idleUntil(1) { false }
        assertEquals(app.getString(R.string.error_shared_secret), welcome.requireViewById<TextView>(R.id.message).text.toString())
        assertEquals(0, device.totpRequests)

        // Online again, Retry fetches the secret and opens the main screen.
        connectivity.setActiveNetworkInfo(network)
        welcome.requireViewById<Button>(R.id.retry).apply { assertTrue(isShown) }.performClick()
        assertTrue(idleUntil { shadowOf(welcome).peekNextStartedActivity() != null })
        val secret = device.totpSecret
        assertEquals(secret, AuthUtil.getUserData(app, "totp_shared_secret"))
        val main = welcome.followStartedActivity()
        assertTrue(main is MainActivity)

        // The code is the TOTP of the secret for the current 30 s interval, greeted by time of day and first name.
        val code = main.requireViewById<TextView>(R.id.totpCode)
        // Robolectric's clock stands still while real time runs on: the interval may have ended since the code was made.
        assertTrue("code ${code.text}", idleUntil { code.text.toString() in listOf(totp(secret), totp(secret, -1)) })
        val prefix = when (LocalTime.now().hour) {
            in 4..11 -> R.string.greeting_morning
            in 12..17 -> R.string.greeting_afternoon
            else -> R.string.greeting_evening
        }
        assertEquals("${app.getString(prefix)}, Ann", main.requireViewById<TextView>(R.id.greeting).text.toString())

        // Copied on first show, and again on a tap.
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(code.text.toString(), clipboard.primaryClip!!.getItemAt(0).text.toString())
        clipboard.clearPrimaryClip()
        code.performClick()
        idleUntil(1) { clipboard.hasPrimaryClip() }
        assertEquals(code.text.toString(), clipboard.primaryClip!!.getItemAt(0).text.toString())

        // A second fetch for this device (secret lost from the account and its backup) offers Revoke instead of Retry.
        AuthUtil.setUserData(app, "totp_shared_secret", null)
        AuthUtil().backupTotp()
        val again = Robolectric.buildActivity(ToegangscodeWelcomeActivity::class.java).setup().get()
        val message = again.requireViewById<TextView>(R.id.message)
        val alreadyRetrieved = app.getString(R.string.error_shared_secret_already_retrieved)
        assertTrue("message ${message.text}", idleUntil { message.text.toString() == alreadyRetrieved })
        assertEquals(2, device.totpRequests)
        val revoke = again.requireViewById<Button>(R.id.revoke)
        assertTrue(revoke.isShown)
        assertFalse(again.requireViewById<Button>(R.id.retry).isShown)
        revoke.performClick()
        assertEquals(RevokeAccessActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)

        // After an update from version 10012 the receiver (from the manifest) fetches the secret again.
        versionPreferences().edit().putInt("VERSION_CODE", 10012).commit()
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertTrue(idleUntil { device.totpRequests == 3 })
        assertEquals(11000, versionPreferences().getInt("VERSION_CODE", 0))
    }

    @Test
    fun updateReceiverLeavesLaterVersionsAndSignedOutUsersAlone() {
        fun secretRequests() = Stub.server.requests.count { "/api/totp/secret" in it }
        val before = secretRequests()
        versionPreferences().edit().putInt("VERSION_CODE", 10012).commit()
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        idleUntil(1) { false }
        assertEquals(11000, versionPreferences().getInt("VERSION_CODE", 0))

        SignedIn.signIn()
        versionPreferences().edit().putInt("VERSION_CODE", 10013).commit()
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        idleUntil(2) { false }
        assertEquals(before, secretRequests())
        assertEquals(11000, versionPreferences().getInt("VERSION_CODE", 0))
    }

    @Test
    fun codeScreenWithoutSecretRestartsTheApp() {
        SignedIn.signIn()
        unlockPinSession()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil(1) { false }
        assertTrue(main.isFinishing)
        val restart = shadowOf(app).nextStartedActivity
        assertEquals(ToegangscodeWelcomeActivity::class.java.name, restart.component!!.className)
    }

    private fun versionPreferences() = app.getSharedPreferences("PREFERENCES_VERSION_CODE", Activity.MODE_PRIVATE)

    /** The PIN session as SetPinActivity leaves it once the PIN is entered. */
    private fun unlockPinSession() = PinUtil(app).run {
        updateSession()
        setPrefsPinActivatedForApp()
    }

    /** RFC 6238 TOTP (HMAC-SHA1, 30 s, 6 digits) of a base32 secret, written here apart from the app's classes. */
    private fun totp(secret: String, step: Long = 0): String {
        val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
        val bits = secret.trimEnd('=').uppercase().map { alphabet.indexOf(it).toString(2).padStart(5, '0') }.joinToString("")
        val key = bits.chunked(8).filter { it.length == 8 }.map { it.toInt(2).toByte() }.toByteArray()
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }
        val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 1000 / 30 + step).array())
        val binary = ByteBuffer.wrap(hash, hash.last().toInt() and 0xf, 4).int and 0x7fffffff
        return (binary % 1_000_000).toString().padStart(6, '0')
    }

    companion object {
        private val vmName = System.getProperty("java.vm.name")

        /**
         * On the device Retrofit sees the Dalvik VM and calls back on the main thread (TotpClientKt relies on it); it
         * decides once, when the app's start builds the first client. OkHttp keeps the JVM's platform.
         */
        @JvmStatic
        @BeforeClass
        fun startStub() {
            Stub.start()
            okhttp3.internal.platform.Platform.get()
            System.setProperty("java.vm.name", "Dalvik")
        }
    }
}

/**
 * RetrieveKeyWorker, enqueued by the app's start. A sandbox of its own (the extra instrumented package holds no
 * classes), since WorkManager keeps the first application of a sandbox.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.google.android.gms.common", "com.galneto.healthcare.testing.retrievekey"])
class RetrieveKeyWorkerTest {
    @Test
    fun retrieveKeyWorkerFetchesAMissingSecretOnce() {
        val app = RuntimeEnvironment.getApplication()
        val workManager = WorkManager.getInstance(app)
        assertFalse(workManager.getWorkInfosForUniqueWork("retrieve_key").get().isEmpty())

        val device = Stub.server.getDeviceByToken(SignedIn.signIn())
        fun runWorker(): WorkInfo.State {
            val request = OneTimeWorkRequestBuilder<RetrieveKeyWorker>().build()
            workManager.enqueue(request)
            idleUntil { workManager.getWorkInfoById(request.id).get()?.state?.isFinished == true }
            return workManager.getWorkInfoById(request.id).get()!!.state
        }
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker())
        assertEquals(device.totpSecret, AuthUtil.getUserData(app, "totp_shared_secret"))

        // With a secret stored nothing is fetched; without one a refused fetch still ends the work once.
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker())
        assertEquals(1, device.totpRequests)
        AuthUtil.setUserData(app, "totp_shared_secret", null)
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker())
        assertEquals(2, device.totpRequests)
        assertNull(AuthUtil.getUserData(app, "totp_shared_secret"))
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startStub() {
            Stub.start()
        }
    }
}
