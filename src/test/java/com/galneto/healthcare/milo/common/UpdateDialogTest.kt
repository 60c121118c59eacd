/*
 * Checks the update prompts MainActivity shows from Remote Config values. Each test sets values at
 * the stub and fetches and activates them through remote(), signs in, builds MainActivity, and
 * reads the shown dialogs through ShadowDialog. Versions are set relative to the installed
 * versionCode, so required and available updates hold for any build. Buttons are driven by
 * click(), and reevaluation by pause().resume(), while views() drains the VIEW intents started
 * toward the store. The stub server lives across tests, so restoreRemoteConfig resets its values
 * after each one.
 */
package com.galneto.healthcare.milo.common

import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.descendants
import com.galneto.healthcare.milo.auth.MiloAuthBaseApplication
import com.galneto.healthcare.milo.auth.R
import com.galneto.healthcare.milo.config.MiloAuthConfigKeys
import com.galneto.healthcare.testing.SignedIn
import com.galneto.healthcare.testing.Stub
import com.galneto.healthcare.testing.idleUntil
import com.galneto.healthcare.toegangscode.activities.MainActivity
import com.galneto.healthcare.toegangscode.common.ToegangscodeConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.squareup.picasso.PicassoProvider
import java.util.concurrent.TimeUnit
import org.joda.time.LocalDate
import org.junit.After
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
import org.robolectric.shadows.ShadowDialog

/** Issue 13: remote configuration and the update prompts that AuthFragment shows on MainActivity. */
@RunWith(RobolectricTestRunner::class)
class UpdateDialogTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The installed versionCode; remote values of version + 1 make the published version newer
     * than this build.
     */
    private val version get() = app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode
    private val config get() = MiloAuthBaseApplication.instance.config
    private val market = "market://details?id=com.galneto.healthcare.toegangscode"

    @Before
    fun setUp() {
        // Picasso's provider is set up before MainActivity is built, in each test.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    @After
    fun restoreRemoteConfig() {
        // The stub outlives each test, so values set by one test would otherwise leak into the
        // next.
        Stub.server.clearRemoteConfig()
        // Together with the truetime.ntp.port property that Stub sets, this points NTP queries at
        // the stub.
        Stub.server.setRemoteConfig(mapOf("ntp_pool" to "127.0.0.1"))
    }

    @Test
    fun requiredUpdateCannotBeDismissedAndOpensTheStore() {
        // A minimum supported version above the installed one is what makes the update required.
        remote(MiloAuthConfigKeys.MIN_SUPPORTED_VERSION to "${version + 1}", MiloAuthConfigKeys.LATEST_VERSION to "${version + 1}")
        SignedIn.signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(app.getString(R.string.title_update_required) in dialog.texts())
        dialog.onBackPressed()
        // Idling runs anything back posted, so a dismissal would have taken effect before
        // isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("back leaves the required dialog", dialog.isShowing)

        click(dialog, AlertDialog.BUTTON_POSITIVE)
        // views returns every VIEW intent started, so comparing it with a one-item list also
        // checks that nothing else was opened.
        assertEquals(listOf(market), views(main.get()))
        // Back from the store, it asks again.
        main.pause().resume()
        // On resume a new dialog instance (!==) must be showing; the old one is not merely still
        // up.
        assertTrue((ShadowDialog.getLatestDialog() as AlertDialog).let { it !== dialog && it.isShowing })
    }

    @Test
    fun updateNowFallsBackToTheWebStore() {
        val browser = ComponentName("com.example.browser", "com.example.browser.Browser")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
        })
        remote(MiloAuthConfigKeys.MIN_SUPPORTED_VERSION to "${version + 1}", MiloAuthConfigKeys.LATEST_VERSION to "${version + 1}")
        SignedIn.signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()

        // With checkActivities on, starting an intent that no activity resolves throws, which
        // forces the app's fallback to https.
        shadowOf(app).checkActivities(true) // no store app answers market://
        click(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf("https://play.google.com/store/apps/details?id=com.galneto.healthcare.toegangscode"), views(main.get()))
    }

    @Test
    fun availableUpdateWaitsForItsDelayAndInterval() {
        SignedIn.signIn()
        // Released today: the available dialog waits for its delay (14 days by default) after the release.
        remote(MiloAuthConfigKeys.LATEST_VERSION to "${version + 1}", MiloAuthConfigKeys.LATEST_VERSION_RELEASE_DATE to LocalDate.now().toString())
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Right after setup no dialog was shown, because the release is within its delay.
        assertEquals(0, ShadowDialog.getShownDialogs().size)

        // Only the release date changes here; the latest version set above is still active, and
        // the resume reevaluates it.
        remote(MiloAuthConfigKeys.LATEST_VERSION_RELEASE_DATE to "2020-01-01")
        main.pause().resume()
        val dialogs = ShadowDialog.getShownDialogs()
        assertEquals(1, dialogs.size)
        assertTrue(app.getString(R.string.title_update_available) in dialogs[0].texts())
        click(dialogs[0], AlertDialog.BUTTON_NEGATIVE) // later
        assertFalse(dialogs[0].isShowing)

        // Not again within its interval (a week by default), and again once it has passed.
        main.pause().resume()
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        val prefs = MiloAuthBaseApplication.instance.sharedPreferences
        // The stored popup_timestamp is set back 8 days, past the 7-day interval, so the next
        // resume shows the prompt again. getShownDialogs keeps every dialog shown, so the count
        // rises to 2.
        prefs.edit().putLong("popup_timestamp", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8)).commit()
        main.pause().resume()
        assertEquals(2, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun withoutRemoteValuesDefaultsHoldAndOnlyTheFirstRunShowsItsNotesOnce() {
        Stub.server.clearRemoteConfig()
        // remote() with no values activates an empty set, so every key falls back to its default.
        remote()
        assertEquals(0L, config.requireLong(MiloAuthConfigKeys.MIN_SUPPORTED_VERSION))
        assertEquals(0L, config.requireLong(MiloAuthConfigKeys.LATEST_VERSION))
        // The interval default is in seconds: 7 × 86400 = 604800.
        assertEquals(7 * 86400L, config.requireLong(MiloAuthConfigKeys.UPDATE_AVAILABLE_POPUP_INTERVAL))
        assertEquals("time.google.com", ToegangscodeConfig.ntpPool)

        SignedIn.signIn()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val firstRun = ShadowDialog.getShownDialogs()
        assertEquals(1, firstRun.size)
        assertTrue(app.getString(R.string.title_new_in_this_version) in firstRun[0].texts())
        click(firstRun[0], AlertDialog.BUTTON_POSITIVE) // continue
        assertFalse(firstRun[0].isShowing)

        Robolectric.buildActivity(MainActivity::class.java).setup().pause().resume()
        // A fresh activity shows nothing new: the notes appear only once, and no update dialog
        // appears because both versions default to 0.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    /** Sets [values] at the stub's Remote Config and has the app's Remote Config fetch and activate them. */
    private fun remote(vararg values: Pair<String, String>) {
        Stub.server.setRemoteConfig(values.toMap())
        val fetch = FirebaseRemoteConfig.getInstance().fetchAndActivate()
        // The fetch completes on another thread, so the looper is pumped until the task ends.
        assertTrue(idleUntil { fetch.isComplete })
        assertTrue(fetch.isSuccessful)
    }

    private fun click(dialog: Dialog, button: Int) {
        (dialog as AlertDialog).getButton(button).performClick()
        // Idling runs the work the click handler posted, before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The addresses of the VIEW intents [activity] started. */
    private fun views(activity: android.app.Activity): List<String> =
        generateSequence { shadowOf(activity).nextStartedActivity }.filter { it.action == Intent.ACTION_VIEW }
            .map { it.dataString!! }.toList()

    /**
     * Only shown TextViews count, so hidden buttons and titles are left out.
     */
    private fun Dialog.texts() = (window!!.decorView as ViewGroup).descendants
        .filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }.toList()

    companion object {
        @JvmStatic
        @BeforeClass
        fun startStub() {
            Stub.start()
        }
    }
}
