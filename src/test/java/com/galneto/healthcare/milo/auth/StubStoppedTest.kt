package com.galneto.healthcare.milo.auth

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.galneto.healthcare.milo.auth.activities.AuthUserCodeActivity
import com.galneto.healthcare.milo.auth.activities.OAuthRedirectUriReceiverActivity
import com.galneto.healthcare.milo.auth.helpers.AuthUtil
import com.galneto.healthcare.milo.auth.helpers.VerificationCodeRepository
import com.galneto.healthcare.testing.Stub
import com.galneto.healthcare.testing.idleUntil
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

/**
 * Issues 4 and 5: the network failures the sign-in screens handle. The app's production URL points at a stub server
 * of this class alone, which the test stops.
 */
@RunWith(RobolectricTestRunner::class)
class StubStoppedTest {
    @Test
    fun networkFailuresKeepTheCodeScreenPollingAndAreReported() {
        val app = MiloAuthBaseApplication.instance
        assertEquals(server.url, app.baseUrl.urlString)
        val codeScreen = Robolectric.buildActivity(AuthUserCodeActivity::class.java).setup().get()
        codeScreen.runAuthService()
        val userCode = codeScreen.requireViewById<TextView>(R.id.userCode)
        assertTrue(idleUntil { userCode.text.isNotEmpty() })
        val code = userCode.text.toString()

        server.stop()
        // The poll fails on the network: the code stays and the screen asks again after the interval.
        codeScreen.pollOnce()
        codeScreen.pollOnce()
        assertEquals(code, userCode.text.toString())
        assertFalse(AuthUtil().hasCredentials)

        // A web-login redirect cannot be exchanged: the connection error is shown.
        VerificationCodeRepository(app.sharedPreferences).saveCodeVerifier("verifier")
        val redirect = Intent(Intent.ACTION_VIEW, Uri.parse("${app.oAuthAppId}:/callback?code=abc"))
        val receiver = Robolectric.buildActivity(OAuthRedirectUriReceiverActivity::class.java, redirect).setup().get()
        assertTrue(idleUntil { receiver.isFinishing })
        assertEquals(AuthUserCodeActivity::class.java.name, shadowOf(receiver).nextStartedActivity.component?.className)
        assertEquals(app.getString(R.string.auth_connection_error), ShadowToast.getTextOfLatestToast())

        // Without a network the "login with username" button says so instead of opening the login.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        ShadowToast.reset()
        codeScreen.requireViewById<View>(R.id.web_login_button).performClick()
        assertEquals(app.getString(R.string.auth_connection_error), ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(codeScreen).nextStartedActivity)
    }

    companion object {
        private const val PRODUCTION = "com.galneto.healthcare.milo.baseUrl.production"
        private lateinit var server: StubServer
        private var stubProduction: String? = null

        @JvmStatic
        @BeforeClass
        fun startOwnServer() {
            Stub.start()
            server = StubServer(0).start()
            stubProduction = System.getProperty(PRODUCTION)
            System.setProperty(PRODUCTION, server.url)
        }

        @JvmStatic
        @AfterClass
        fun restore() {
            System.setProperty(PRODUCTION, stubProduction!!)
            server.stop()
        }
    }
}
