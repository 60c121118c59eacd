package com.galneto.healthcare.audits

import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.galneto.healthcare.milo.auth.activities.RevokeAccessActivity
import com.galneto.healthcare.milo.auth.connectValidatedNetwork
import com.galneto.healthcare.milo.auth.helpers.AuthUtil
import com.galneto.healthcare.milo.auth.helpers.pin.PinUtil
import com.galneto.healthcare.milo.auth.syncDeviceClock
import com.galneto.healthcare.testing.SignedIn
import com.galneto.healthcare.testing.Stub
import com.galneto.healthcare.testing.idleUntil
import com.galneto.healthcare.toegangscode.ToegangscodeApplication
import com.galneto.healthcare.toegangscode.activities.MainActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.squareup.picasso.PicassoProvider
import java.time.Duration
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
import timber.log.Timber

private val app get() = ToegangscodeApplication.instance
private val keyStorage get() = app.getSharedPreferences("audits_key_storage", 0)

/** Waits for the audit key that the tracker of the app's start fetches. */
private fun awaitAuditKey() = assertTrue(idleUntil { keyStorage.getString("${app.baseUrl.urlString}|key", null) != null })

/** The next start of the app: Audits.init with the app's config. */
private fun restartAudits() = Audits.init(app, Config(app.userAgent, app.baseUrl.urlString, 10, 10))

private fun storedAudits(): Long = SQLiteDatabase.openDatabase(app.getDatabasePath("audits_database").path, null, SQLiteDatabase.OPEN_READONLY)
    .use { db -> db.compileStatement("SELECT COUNT(*) FROM audit_table").simpleQueryForLong() }

/** UploaderWorker runs once the report interval (10 s) has passed on the clock and a network is up. */
private fun runUploads() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    connectValidatedNetwork()
}

/**
 * Audit trail, analytics and crash logging (issue 12). A sandbox of its own (the extra instrumented package holds no
 * classes), so that WorkManager and the audits database, kept per sandbox, belong to this test's application.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the job first: WorkManager keeps the first application
@Config(instrumentedPackages = ["com.google.android.gms.common", "com.galneto.healthcare.testing.audits"])
class AuditTrailTest {
    @Test
    fun job_codeScreenViewIsAuditedUploadedAndLogged() {
        syncDeviceClock()
        SignedIn.signIn()
        AuthUtil.setUserData(app, AuthUtil.SHARED_SECRET_KEY, "JBSWY3DPEHPK3PXP")
        PinUtil(app).run { setPrefsPinActivatedForApp(); updateSession() }
        awaitAuditKey()
        Robolectric.setupContentProvider(PicassoProvider::class.java)

        Robolectric.buildActivity(MainActivity::class.java).setup()

        val uploaded = idleUntil(30) { runUploads(); Stub.server.audits.any { it["name"]?.asString == "token_view" } }
        assertTrue(Stub.server.requests.toString(), uploaded)
        val audit = Stub.server.audits.first { it["name"].asString == "token_view" }
        assertEquals("READ", audit["action"].asString.uppercase())
        assertEquals("Bekijkt scherm met code", audit["title"].asString)
        assertTrue(idleUntil { storedAudits() == 0L })
        assertTrue(FirebaseAnalytics.getInstance(app).loggedEvents.any { it.name == "token_view" })

        // A page that the server rejects (it lost its keys) ends the upload as failed, stays stored and arrives with
        // the next upload. Here, as WorkManager runs work only for the first application of the sandbox.
        val auditKeys = Stub.server.forgetAuditKeys()
        app.analytics.logPreferencesView()
        val uploads = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("upload_audits").get() }
        assertTrue(idleUntil(30) { runUploads(); uploads().any { it.state == WorkInfo.State.FAILED } })
        assertEquals(1L, storedAudits())
        Stub.server.restoreAuditKeys(auditKeys)
        app.analytics.logCodeScreenView()
        Robolectric.buildActivity(RevokeAccessActivity::class.java).setup()
        assertTrue(idleUntil(30) { runUploads(); storedAudits() == 0L })
        assertTrue(Stub.server.audits.any { it["name"].asString == "settings_view" })
        // The sign-out confirmation is audited as a screen view, apart from the tap that opened it.
        assertEquals("READ", Stub.server.audits.single { it["name"].asString == "passcode_enter_logout_view" }["action"].asString.uppercase())

        // A day later the next start fetches a new key.
        val keys = Stub.server.auditKeyIds.size
        syncDeviceClock(86_400_000L)
        restartAudits()
        assertTrue(idleUntil { Stub.server.auditKeyIds.size == keys + 1 })

        val error = IllegalStateException("test error")
        Timber.e(error, "failed")
        assertTrue(error in FirebaseCrashlytics.getInstance().recordedExceptions)
    }

    @Test
    fun rules_aKeyOfTodayIsKeptAndWarningsStayOutOfCrashReporting() {
        syncDeviceClock()
        awaitAuditKey()
        val keys = Stub.server.auditKeyIds.size
        restartAudits()
        idleUntil(2) { false }
        assertEquals(keys, Stub.server.auditKeyIds.size)

        val warning = IllegalStateException("test warning")
        Timber.w(warning, "odd")
        assertFalse(warning in FirebaseCrashlytics.getInstance().recordedExceptions)
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startStub() {
            Stub.start()
        }
    }
}
