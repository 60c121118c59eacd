/*
 * Drives the web sign-in end to end under Robolectric. A tap on the code screen's web login button
 * opens WebLoginActivity, and the test reads the authorize URL its web view was asked to load,
 * then checks the PKCE parameters against the verifier the app stored. It then calls the stub's
 * authorize endpoint directly to get the redirect a browser would receive. That redirect is fed
 * back either through the web view client or straight into OAuthRedirectUriReceiverActivity, which
 * ends by starting the code screen again. The helpers run in the order openWebLogin, authorizeUrl,
 * signInAt, receive. The stub must be started in @BeforeClass, before the application is created.
 */
package com.galneto.healthcare.milo.auth

import android.app.Activity
import android.content.Intent
import android.content.RestrictionsManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.galneto.healthcare.milo.auth.activities.AuthUserCodeActivity
import com.galneto.healthcare.milo.auth.activities.OAuthRedirectUriReceiverActivity
import com.galneto.healthcare.milo.auth.activities.WebLoginActivity
import com.galneto.healthcare.milo.auth.fragments.WebLoginFragment
import com.galneto.healthcare.milo.auth.helpers.AuthUtil
import com.galneto.healthcare.testing.Stub
import com.galneto.healthcare.testing.idleUntil
import java.security.MessageDigest
import java.util.Base64
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowRestrictionsManager
import org.robolectric.shadows.ShadowToast

/** Issue 5: sign-in through the web login (authorization code with PKCE), against the stub server. */
@RunWith(RobolectricTestRunner::class)
class WebLoginTest {
    /**
     * A getter, so each read returns the instance of whichever application the current sandbox
     * created.
     */
    private val app get() = MiloAuthBaseApplication.instance

    @Test
    fun theWebLoginRedirectSignsTheAppIn() {
        val codeScreen = Robolectric.buildActivity(AuthUserCodeActivity::class.java).setup().get()
        val webLogin = codeScreen.openWebLogin() // no Custom Tabs browser here: the in-app web login
        // Robolectric's web view fetches nothing; this is only the URL it was last told to load.
        val authorize = webLogin.webView.authorizeUrl()
        // Resolving the redirect later through the package manager checks that this custom-scheme
        // URI reaches the receiver activity's intent filter.
        assertEquals("${app.oAuthAppId}:/callback", authorize.queryParameter("redirect_uri"))
        assertEquals("S256", authorize.queryParameter("code_challenge_method"))
        // The challenge is recomputed from the verifier saved under "codeVerifier". This ties the
        // URL to the verifier that the later token exchange sends.
        assertEquals(s256(app.sharedPreferences.getString("codeVerifier", null)!!), authorize.queryParameter("code_challenge"))

        // The person signs in on the stub's page; the web view hands the redirect with the code to the app.
        val redirect = signInAt(authorize)
        // A true result means the web view does not load the redirect itself, and the app starts
        // an activity with it instead, which is read next.
        assertTrue(webLogin.webView.webViewClient.shouldOverrideUrlLoading(webLogin.webView, navigation(redirect)))
        val view = shadowOf(webLogin).nextStartedActivity
        // Resolving through the package manager checks the manifest's intent filter, not just a
        // component name set in code.
        assertEquals(OAuthRedirectUriReceiverActivity::class.java.name, app.packageManager.resolveActivity(view, 0)?.activityInfo?.name)
        val receiver = Robolectric.buildActivity(OAuthRedirectUriReceiverActivity::class.java, view).setup().get()
        // The receiver finishes only after its exchange answers on another thread, so the looper
        // is pumped until then; idleUntil gives up after 10 seconds and returns false.
        assertTrue(idleUntil { receiver.isFinishing })

        assertEquals(AuthUserCodeActivity::class.java.name, shadowOf(receiver).nextStartedActivity.component?.className)
        // The stub's device record is found by the access token the app stored. Both it and the
        // employee the app fetched must carry the same id.
        val device = Stub.server.getDeviceByToken(AuthUtil.getUserData(app, "auth_access_token"))
        assertEquals(1001L, device?.employeeId)
        assertEquals(1001L, AuthUtil().employeeOrNull()?.externalId)
    }

    @Test
    fun aStaleVerifierOrAnUnknownClientEndsInTheErrorState() {
        val codeScreen = Robolectric.buildActivity(AuthUserCodeActivity::class.java).setup().get()
        val first = codeScreen.openWebLogin().webView.authorizeUrl()
        // The first code is obtained before the second tap, so it belongs to the first challenge.
        // The second tap overwrites the stored verifier, which makes the exchange of this code
        // fail.
        val redirect = signInAt(first)
        // A second tap makes a fresh challenge; its verifier does not match the first code.
        val second = codeScreen.openWebLogin().webView.authorizeUrl()
        assertNotEquals(first.queryParameter("code_challenge"), second.queryParameter("code_challenge"))
        // receive returns the latest toast text, so the outcome is checked through the message the
        // person sees.
        assertEquals(app.getString(R.string.auth_token_response_error), receive(redirect))
        assertFalse(AuthUtil().hasCredentials)

        // The stub's page refuses an unknown client with an unauthorized_client redirect.
        val unknownClient = signInAt(second.newBuilder().setQueryParameter("client_id", "unknown_app").build())
        assertEquals("unauthorized_client", Uri.parse(unknownClient).getQueryParameter("error"))
        assertEquals(app.getString(R.string.auth_unauthorized_client_error), receive(unknownClient))
        assertFalse(AuthUtil().hasCredentials)
    }

    @Test
    fun mdmRestrictionsChooseTheBrowserAndTheCustomer() {
        // The shadow's application restrictions play the part of what a device management policy
        // would push to the app.
        val restrictions = Shadow.extract<ShadowRestrictionsManager>(app.getSystemService(RestrictionsManager::class.java))
        // A bundle without signInMethod: the in-app login, with the customer of productionUrl.
        restrictions.setApplicationRestrictions(Bundle().apply { putString("productionUrl", "https://acme.portal.example") })
        val codeScreen = Robolectric.buildActivity(AuthUserCodeActivity::class.java).setup().get()
        // The customer is the first label of the productionUrl host, when that host lies under the
        // expected domain: acme.portal.example gives "acme".
        assertEquals("acme", codeScreen.openWebLogin().webView.authorizeUrl().queryParameter("customer"))
        // A host of another domain that ends in the same letters is no customer.
        restrictions.setApplicationRestrictions(Bundle().apply { putString("productionUrl", "https://acme.myportal.example") })
        // The same codeScreen is reused. Because the result changes, each tap reads the
        // restrictions afresh without recreating the activity.
        assertNull(codeScreen.openWebLogin().webView.authorizeUrl().queryParameter("customer"))

        // external-browser: a plain browser view of the authorize URL.
        restrictions.setApplicationRestrictions(Bundle().apply { putString("signInMethod", "external-browser") })
        // Because the method is external-browser, the tap starts no WebLoginActivity.
        codeScreen.requireViewById<View>(R.id.web_login_button).performClick()
        val browser = shadowOf(codeScreen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        val authorize = browser.data.toString().toHttpUrl()
        assertEquals("/oauth2/authorize", authorize.encodedPath)
        // Setting a new bundle replaces the earlier one, so productionUrl is gone and no customer
        // is added.
        assertNull(authorize.queryParameter("customer"))
    }

    /**
     * Each call consumes the next started intent. The activity returned has been through setup, so
     * its fragment has already made the web view.
     */
    private fun Activity.openWebLogin(): WebLoginActivity {
        requireViewById<View>(R.id.web_login_button).performClick()
        val intent = shadowOf(this).nextStartedActivity
        assertEquals(WebLoginActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(WebLoginActivity::class.java, intent).setup().get()
    }

    /**
     * The cast and !! throw if no fragment has the tag or its web view is not created yet.
     */
    private val WebLoginActivity.webView: WebView
        get() = (supportFragmentManager.findFragmentByTag("FRAGMENT_TAG") as WebLoginFragment).webView!!

    private fun WebView.authorizeUrl(): HttpUrl = shadowOf(this).lastLoadedUrl.toHttpUrl()

    /** The redirect the app receives after the stub's page signed in [authorize] as Ann. */
    private fun signInAt(authorize: HttpUrl): String {
        val url = authorize.newBuilder().addQueryParameter("username", "ann").build()
        // With redirects off, the Location header of the stub's redirect response is returned
        // unfollowed; use closes the response.
        OkHttpClient.Builder().followRedirects(false).build().newCall(Request.Builder().url(url).build()).execute().use {
            return it.header("Location")!!
        }
    }

    /** Delivers [redirect] to the receiver activity; returns the message it shows on its way back to the code screen. */
    private fun receive(redirect: String): String {
        // The reset ensures the toast read at the end is the one this receiver showed, not one
        // left over from an earlier call.
        ShadowToast.reset()
        val receiver = Robolectric.buildActivity(
            OAuthRedirectUriReceiverActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(redirect)),
        ).setup().get()
        assertTrue(idleUntil { receiver.isFinishing })
        assertEquals(AuthUserCodeActivity::class.java.name, shadowOf(receiver).nextStartedActivity.component?.className)
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * A main-frame GET redirect with no headers, which is enough for shouldOverrideUrlLoading to
     * act on the URL.
     */
    private fun navigation(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = true
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * PKCE S256 takes the SHA-256 of the verifier's bytes and encodes it as URL-safe base64
     * without '=' padding, so the 32-byte hash becomes 43 characters.
     */
    private fun s256(verifier: String): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))

    companion object {
        @JvmStatic
        @BeforeClass
        fun startStub() {
            // The stub runs once per class, before the application exists, so the app reads its
            // settings at creation.
            Stub.start()
        }
    }
}
