/*
 * Robolectric tests of PreferencesActivity and FeedbackActivity against the stub server; each test
 * signs in first. webViewVersion sets the WebView package that the shadow reports, which decides
 * whether the feedback row shows and which page the widget loads. Helpers tap preference rows by
 * their visible title and post JSON messages into the page's appInterface bridge, as the page's
 * script would. The tests then read what the app evaluated back into the WebView and what the stub
 * recorded in Stub.server.feedback.
 */
package com.galneto.healthcare.toegangscode

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.hardware.biometrics.BiometricManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.RecyclerView
import com.galneto.healthcare.milo.auth.activities.RevokeAccessActivity
import com.galneto.healthcare.milo.auth.activities.SetPinActivity
import com.galneto.healthcare.milo.auth.helpers.AuthUtil
import com.galneto.healthcare.testing.SignedIn
import com.galneto.healthcare.testing.Stub
import com.galneto.healthcare.testing.idleUntil
import com.galneto.healthcare.toegangscode.activities.FeedbackActivity
import com.galneto.healthcare.toegangscode.activities.PreferencesActivity
import com.galneto.healthcare.unify.UnifyWidgetFragment
import com.google.gson.JsonParser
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class PreferencesFeedbackTest {

    @Before
    fun signIn() {
        SignedIn.signIn()
    }

    /** The job: from the preferences to the feedback widget, whose request goes through the gateway, and back. */
    @Test
    fun feedbackIsSentThroughTheWidgetBridge() {
        // With version 66.0.3359.158 the feedback row is shown; with 65.0.3325.109 below it is
        // hidden and the widget loads the unsupported-version page.
        webViewVersion("66.0.3359.158")
        val preferences = Robolectric.buildActivity(PreferencesActivity::class.java).setup().get()
        // Clears earlier starts, so that nextStartedActivity is the intent from the tap.
        shadowOf(preferences).clearNextStartedActivities()
        preferences.tapRow("Feedback geven")
        val opened = shadowOf(preferences).nextStartedActivity
        assertEquals(FeedbackActivity::class.java.name, opened.component?.className)
        // Built with the intent that the preferences screen started, so the activity sees the same
        // extras.
        val controller = Robolectric.buildActivity(FeedbackActivity::class.java, opened).setup()
        val feedback = controller.get()

        val webView = feedback.widget()
        val page = shadowOf(webView).lastLoadDataWithBaseURL
        // The page is loaded as data with the asset folder as its base, which lets the script src
        // point at the bundled file.
        assertEquals("file:///android_asset", page.baseUrl)
        // The employee id and submitter name come from the signed-in user's data, and the message
        // shows the page when the check fails.
        assertTrue(page.data, page.data.contains("""<uw-submit-product-feedback project-uuid="YOUR_UNIFY_WIDGET_ID" employee-id="1001" submitter-name="Ann de Vries" />"""))
        assertTrue(page.data.contains("""src="file:///android_asset/uw-submit-product-feedback.js""""))

        // Only feedback recorded after this count belongs to this test.
        val before = Stub.server.feedback.size
        webView.post("""{"type":"SEND_HTTP_REQUEST","callbackId":7,"url":"file:///gateway/api/v0/product_feedback/feedback","body":"{\"message\":\"Fijne app\"}","method":"POST","headers":{"Accept":"application/json"}}""")
        // The app answers by evaluating JavaScript in the WebView, so a non-null value means that
        // the answer has arrived.
        assertTrue(idleUntil { shadowOf(webView).lastEvaluatedJavascript != null })
        val sent = Stub.server.feedback.drop(before).single()
        assertEquals("/gateway/product_feedback/feedback" to """{"message":"Fijne app"}""", sent.path to sent.body)
        // The employee id reaches the stub with the request as well as in the page.
        assertEquals(1001L, sent.employeeId)
        // The answer has the form window.onMessageReceive(<json>); stripping the wrapper leaves
        // the JSON.
        val answer = JsonParser.parseString(shadowOf(webView).lastEvaluatedJavascript.removePrefix("window.onMessageReceive(").removeSuffix(")")).asJsonObject
        // The callbackId of the request, 7, comes back so the page can match the answer.
        assertEquals(7, answer["callbackId"].asInt)
        // The stub's 201 status and its body are passed through to the page.
        assertEquals(201, answer["data"].asJsonObject["status"].asInt)
        assertTrue(answer["data"].asJsonObject["body"].asString.contains("received"))

        // The feedbackSent event finishes the activity and shows the toast.
        webView.post("""{"type":"EVENT_HANDLER","event":"feedbackSent","json":null}""")
        assertTrue(idleUntil { feedback.isFinishing })
        assertEquals("Feedback verzonden", ShadowToast.getTextOfLatestToast())
        controller.pause().stop().destroy()
    }

    @Test
    fun eachPreferenceDoesWhatItSays() {
        // The shadow of the system BiometricManager; setCanAuthenticate(true) makes biometric
        // unlock available.
        val biometrics = Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java))
        biometrics.setCanAuthenticate(true)
        val controller = Robolectric.buildActivity(PreferencesActivity::class.java).setup()
        val activity = controller.get()
        val started = shadowOf(activity)
        started.clearNextStartedActivities()

        // The titles come from the auth module's resources, so the rows are found by the exact
        // texts the screen shows.
        activity.tapRow(app.getString(com.galneto.healthcare.milo.auth.R.string.pin_set))
        assertEquals(SetPinActivity::class.java.name, started.nextStartedActivity.component?.className)
        activity.tapRow(app.getString(com.galneto.healthcare.milo.auth.R.string.sign_out))
        assertEquals(RevokeAccessActivity::class.java.name, started.nextStartedActivity.component?.className)
        activity.tapRow("Instructies")
        started.nextStartedActivity.let { assertEquals(Intent.ACTION_VIEW to "https://support.example/support/solutions/folders/103000619297", it.action to it.dataString) }
        // Robolectric has no WebView package: the feedback entry is hidden.
        assertFalse(activity.preference("pref_feedback").isVisible)

        val biometric = app.getString(com.galneto.healthcare.milo.auth.R.string.unlock_with_biometric)
        activity.tapRow(biometric)
        // A new AuthUtil reads the same flag, so each tap is stored and not kept only in the
        // screen; the taps give on, off, on.
        assertTrue(AuthUtil().useBiometric)
        activity.tapRow(biometric)
        assertFalse(AuthUtil().useBiometric)
        activity.tapRow(biometric)
        assertTrue(AuthUtil().useBiometric)

        // The biometric is removed in the system settings meanwhile: the switch goes off and offers enrolment.
        biometrics.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED)
        // The pause and resume let the screen see the changed biometric state before the next tap.
        controller.pause().resume()
        // With the switch on but no biometric enrolled, the tap turns the switch off and opens a
        // dialog.
        activity.tapRow(biometric)
        assertFalse(AuthUtil().useBiometric)
        idleUntil(1) { false }
        // Exactly one DialogFragment must be showing, and its dialog is an AppCompat AlertDialog.
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single().dialog as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil(1) { true }
        // The positive button opens the system's security settings.
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, started.nextStartedActivity.action)
    }

    @Test
    fun oldWebViewAndOtherHosts() {
        webViewVersion("65.0.3325.109")
        val preferences = Robolectric.buildActivity(PreferencesActivity::class.java).setup().get()
        assertFalse(preferences.preference("pref_feedback").isVisible)
        val old = Robolectric.buildActivity(FeedbackActivity::class.java).setup()
        // With the old version the widget loads the unsupported-version page by URL instead of the
        // widget data.
        assertEquals("file:///android_asset/unsupportedVersion.html", shadowOf(old.get().widget()).lastLoadedUrl)
        old.pause().stop().destroy()

        webViewVersion("120.0.6099.43")
        // A name in quotes stays inside its attribute.
        AuthUtil.setUserData(app, AuthUtil.KEY_EMPLOYEE_NAME, "Ann \"Annie\" de Vries")
        val controller = Robolectric.buildActivity(FeedbackActivity::class.java).setup()
        val webView = controller.get().widget()
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("""submitter-name="Ann &quot;Annie&quot; de Vries""""))
        val before = Stub.server.feedback.size
        // Uncaught exceptions are collected instead of ending the test, so that a crash from a
        // dropped request shows up as a failed assertion.
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.currentThread().uncaughtExceptionHandler
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        // The stub answers on 127.0.0.2 too, but that is not the gateway's host: refused. A request without a body and
        // a header that OkHttp refuses are dropped, with no crash. The next request passes, without the widget's
        // credentials.
        webView.post("""{"type":"SEND_HTTP_REQUEST","callbackId":1,"url":"http://127.0.0.2:${Stub.server.port}/gateway/steal","body":"{}","method":"POST","headers":{}}""")
        // Callbacks 1, 3 and 4 are posted before 2. Only callback 2 should reach the stub, as the
        // check that follows shows.
        webView.post("""{"type":"SEND_HTTP_REQUEST","callbackId":3,"url":"/product_feedback/feedback","method":"POST","headers":{}}""")
        webView.post("""{"type":"SEND_HTTP_REQUEST","callbackId":4,"url":"/product_feedback/feedback","body":"","method":"GET","headers":{"X-Name":"Zoë"}}""")
        webView.post("""{"type":"SEND_HTTP_REQUEST","callbackId":2,"url":"/product_feedback/feedback","body":"{}","method":"PUT","headers":{"Authorization":"Bearer widget","cookie":"session=widget"}}""")
        // Waits for the one request that passes.
        assertTrue(idleUntil { Stub.server.feedback.size > before })
        // Waits longer, so that any dropped request that did go out would also have been recorded.
        idleUntil(1) { false }
        Thread.currentThread().uncaughtExceptionHandler = handler
        assertEquals(emptyList<Throwable>(), crashes)
        // Only the PUT arrives, with its path under /gateway, and its cookie is null: the widget's
        // cookie header was not forwarded.
        assertEquals(listOf("PUT /gateway/product_feedback/feedback" to null), Stub.server.feedback.drop(before).map { "${it.method} ${it.path}" to it.cookie })
        // The stub's request log shows that nothing was sent to 127.0.0.2.
        assertTrue(Stub.server.requests.none { it.contains("127.0.0.2") })
        // The last answer evaluated in the page is the one for callback 2.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("\"callbackId\":2"))
        controller.pause().stop().destroy()
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The shadow reports this package as the current WebView provider, and its versionName drives
     * the version checks.
     */
    private fun webViewVersion(version: String) =
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = version })

    private fun FeedbackActivity.widget() =
        supportFragmentManager.fragments.filterIsInstance<UnifyWidgetFragment>().single().view as WebView

    /** What the page's script does: appInterface.postMessage(JSON.stringify(message)). */
    private fun WebView.post(message: String) {
        // The object that the app registered under the name "appInterface"; postMessage is called
        // through reflection because its class is not referenced here.
        val bridge = shadowOf(this).getJavascriptInterface("appInterface")
        bridge.javaClass.getMethod("postMessage", String::class.java).invoke(bridge, message)
    }

    private fun Activity.preferencesFragment() =
        (this as PreferencesActivity).supportFragmentManager.fragments.filterIsInstance<PreferenceFragmentCompat>().single()

    /**
     * Throws when no preference has the key.
     */
    private fun Activity.preference(key: String): Preference = preferencesFragment().findPreference(key)!!

    /** Taps the row of the preference list that shows [title]. */
    private fun Activity.tapRow(title: String) {
        // Idles first, so that the list has laid out its rows before they are searched.
        idleUntil(1) { true }
        val list: RecyclerView = preferencesFragment().listView
        // Only rows that are attached children are searched. single() fails if no row, or more
        // than one row, shows the title.
        val row = (0 until list.childCount).map { list.getChildAt(it) }.single { it.shows(title) }
        row.performClick()
        // Idles after the click, so that the work started by the click has run before the caller
        // checks it.
        idleUntil(1) { true }
    }

    /**
     * Searches the view tree recursively for a TextView whose text equals the given text exactly.
     */
    private fun View.shows(text: String): Boolean = when (this) {
        is TextView -> this.text.toString() == text
        is ViewGroup -> (0 until childCount).any { getChildAt(it).shows(text) }
        else -> false
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startStub() {
            // Once per class, before any test talks to Stub.server.
            Stub.start()
        }
    }
}
