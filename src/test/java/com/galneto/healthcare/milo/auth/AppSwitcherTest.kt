/*
 * Robolectric tests of the app switchers, which open another app at a given screen or send the
 * user to its store page. Packages are faked in the shadow PackageManager through install. The
 * switchers are called on a plain Activity built fresh in setUp, and results are read from that
 * activity's started intents. When a switcher declines to start an app it shows an AlertDialog;
 * storePage checks the dialog's text, answers yes and returns the store intent's data.
 */
package com.galneto.healthcare.milo.auth

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import com.galneto.healthcare.milo.auth.helpers.appintegration.AppSwitcher
import com.galneto.healthcare.milo.auth.helpers.appintegration.DossierAppSwitcher
import com.galneto.healthcare.milo.auth.helpers.appintegration.MiloAppSwitcher
import com.galneto.healthcare.milo.auth.helpers.appintegration.OnsBerichtenAppSwitcher
import com.galneto.healthcare.milo.auth.helpers.appintegration.OnsVandaagAppSwitcher
import com.galneto.healthcare.milo.auth.helpers.appintegration.WoundcareAppSwitcher
import com.galneto.healthcare.testing.SignedIn
import com.galneto.healthcare.testing.Stub
import com.galneto.healthcare.testing.idleUntil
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class AppSwitcherTest {
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /** The job: the installed, new enough app is opened at the screen asked for; else its store page. */
    @Test
    fun switchersOpenTheAppOrItsStorePage() {
        SignedIn.signIn(pin = null)
        // The version codes sit on either side of the switchers' limits. The next test shows 77 as
        // too old and 78 as accepted for the first package, and 33 counts as too old for the
        // second.
        install("com.galneto.healthcare.milo", 78)
        install("com.galneto.healthcare.onsdossier", 33)
        install("com.galneto.healthcare.onsberichten", 1)

        MiloAppSwitcher.openClient(activity, 5L)
        started().let {
            assertEquals("com.galneto.healthcare.milo.activities.clients.ClientPagerActivity", it.component?.className)
            // getLongExtra defaults to 0, so a missing extra fails the assertion instead of
            // matching.
            assertEquals(5L, it.getLongExtra(MiloAppSwitcher.EXTRA_EXTERNAL_CLIENT_ID, 0))
        }
        DossierAppSwitcher().openClient(activity, 7L)
        assertEquals("market://details?id=com.galneto.healthcare.onsdossier", storePage("This version of Ons Dossier is too old. Update it from the Play Store?"))
        OnsVandaagAppSwitcher().openOnsVandaag(activity)
        assertEquals("market://details?id=com.galneto.healthcare.today", storePage("Ons Vandaag is not installed. Download it from the Play Store?"))

        // The call returns true when the stub knows the employee. The app is then opened with a
        // data link that holds the id the stub returns for employee 1002.
        assertTrue(OnsBerichtenAppSwitcher().composeMessageToEmployee(activity, 1002L))
        assertEquals("https://ons-berichten.example/#/user/@employee-1002:matrix.stub", started().dataString)
        // The stub answers 403 for an employee it does not know: Ons Berichten opens at its start.
        assertFalse(OnsBerichtenAppSwitcher().composeMessageToEmployee(activity, 4242L))
        // On the 403 the call returns false but still starts the launcher activity that install
        // registered.
        assertEquals("com.galneto.healthcare.onsberichten.MainActivity", started().component?.className)
        assertTrue(Stub.server.requests.any { it.contains("/gateway/berichten/authorized/employees/4242/matrix_id") })
    }

    @Test
    fun versionsAndPackagesDecide() {
        install("com.galneto.healthcare.milo", 77)
        assertEquals(AppSwitcher.Supported.TOO_OLD, MiloAppSwitcher.isSupported(activity))
        // With version 77 and client 12 the call returns true, although only the update dialog
        // appears. With client 0 it returns false.
        assertTrue(MiloAppSwitcher.composeMessageToEmployee(activity, "Bram", 12L, 1002L, null, "Hoi"))
        assertEquals("market://details?id=com.galneto.healthcare.milo", storePage("This version of Galneto Ons is too old. Update it from the Play Store?"))
        assertFalse(MiloAppSwitcher.composeMessageToEmployee(activity, "Bram", 0L, 1002L, null, "Hoi"))
        // Installing the same package again replaces its version, which turns TOO_OLD into OK.
        install("com.galneto.healthcare.milo", 78)
        assertEquals(AppSwitcher.Supported.OK, MiloAppSwitcher.isSupported(activity))

        // Both dossier apps: the rebranded one is opened, and its version decides.
        install("com.galneto.healthcare.dossier", 40)
        // With only the first dossier package at 40 the answer is OK. Adding the second package at
        // 33 makes it TOO_OLD, so that package's version decides.
        assertEquals(AppSwitcher.Supported.OK, DossierAppSwitcher().isSupported(activity))
        install("com.galneto.healthcare.onsdossier", 33)
        assertEquals(AppSwitcher.Supported.TOO_OLD, DossierAppSwitcher().isSupported(activity))
        DossierAppSwitcher().openClient(activity, 0L)
        // openClient with client 0 starts nothing here. openDossier below still starts the welcome
        // screen in the package at version 33, despite TOO_OLD.
        assertNull(shadowOf(activity).nextStartedActivity)
        DossierAppSwitcher().openDossier(activity)
        started().let {
            assertEquals(ComponentName("com.galneto.healthcare.onsdossier", "com.galneto.healthcare.dossier.activities.DossierWelcomeActivity"), it.component)
        }

        // Wound care has no launcher entry to ask for; its own screen is started with the client.
        install("com.galneto.healthcare.woundcare", 1, launcher = false)
        WoundcareAppSwitcher(activity).selectWounds(3L, "Client")
        started().let {
            assertEquals("com.galneto.healthcare.woundcare.MainActivity", it.component?.className)
            assertEquals(3L to "Client", it.getLongExtra("clientId", 0) to it.getStringExtra("clientName"))
        }
    }

    private fun install(packageName: String, versionCode: Int, launcher: Boolean = true) {
        val packages = shadowOf(activity.packageManager)
        packages.installPackage(PackageInfo().also { it.packageName = packageName; @Suppress("DEPRECATION") it.versionCode = versionCode })
        // The launcher activity is named after the package plus .MainActivity, the class that the
        // 403 fallback above expects.
        if (launcher) {
            val main = ComponentName(packageName, "$packageName.MainActivity")
            // addActivityIfNotPresent lets a package be installed twice, as the version changes
            // do, without a second activity entry.
            packages.addActivityIfNotPresent(main)
            packages.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    /**
     * nextStartedActivity removes the intent it returns, so each call reads the next start. If
     * nothing was started, the test fails.
     */
    private fun started(): Intent = shadowOf(activity).nextStartedActivity ?: error("nothing started")

    /** The switcher's dialog shows [message]; its yes opens the store page (returned). */
    private fun storePage(message: String): String? {
        // The switcher must start nothing until the dialog is answered.
        assertNull(shadowOf(activity).nextStartedActivity)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(message, shadowOf(dialog).message.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil(1) { true }
        // Clears the recorded dialogs so the next storePage cannot read this one again.
        ShadowAlertDialog.reset()
        return started().dataString
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startStub() {
            Stub.start()
        }
    }
}
