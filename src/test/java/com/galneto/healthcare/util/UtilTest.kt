/*
 * Robolectric tests of PermissionManager's reported state and of the Bundle and Intent extension
 * helpers. Values are sent through a real Parcel, so the checks cover unmarshalling and not only
 * the objects in memory.
 */
package com.galneto.healthcare.util

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.RECORD_AUDIO
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Point
import android.os.Bundle
import android.os.Parcel
import androidx.activity.ComponentActivity
import com.galneto.healthcare.testing.idleUntil
import com.galneto.healthcare.util.permissions.Permission
import com.galneto.healthcare.util.permissions.PermissionEvent
import com.galneto.healthcare.util.permissions.PermissionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UtilTest {
    /**
     * An enum is stored without a key name by putEnum and putExtra, and read back by its type
     * alone.
     */
    enum class Shift { EARLY, LATE, NIGHT }

    /** The job: what PermissionManager reports, and the Bundle and Intent helpers across a parcel. */
    @Test
    fun permissionsAndExtras() {
        val both = listOf(Permission.Storage, Permission.Record)
        val granted = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        shadowOf(granted.application).grantPermissions(READ_EXTERNAL_STORAGE, RECORD_AUDIO)
        val grantedManager = PermissionManager(both, granted.activityResultRegistry).apply { checkPermissions() }
        // state keeps its last event in the replay cache, and single() shows that exactly one
        // event was reported.
        idleUntil(2) { grantedManager.state.replayCache.isNotEmpty() }
        assertEquals(PermissionEvent.GrantedPermissions(both), grantedManager.state.replayCache.single())

        val asked = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Storage is denied, so checkPermissions asks the system, and the request is then answered
        // by hand.
        shadowOf(asked.application).denyPermissions(READ_EXTERNAL_STORAGE)
        val askedManager = PermissionManager(both, asked.activityResultRegistry).apply { checkPermissions() }
        // The person denies storage in the system's dialog.
        val request = shadowOf(asked).lastRequestedPermission
        @Suppress("DEPRECATION")
        asked.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_DENIED, PERMISSION_GRANTED))
        idleUntil(2) { askedManager.state.replayCache.isNotEmpty() }
        assertEquals(PermissionEvent.RationaleDialog, askedManager.state.replayCache.single())

        // The Point is read back after the trip through the parcel, so it is rebuilt and not the
        // same object.
        val bundle = Bundle().putEnum(Shift.NIGHT).put("place", Point(3, 4)).throughParcel()
        assertEquals(Shift.NIGHT to Point(3, 4), bundle.requireEnum<Shift>() to bundle.getParcelableCompat<Point>("place"))
        val intent = Intent().putExtra(Shift.LATE).putExtra("place", Point(5, 6)).throughParcel()
        assertEquals(Shift.LATE to Point(5, 6), intent.requireEnumExtra<Shift>() to intent.getParcelableExtraCompat<Point>("place"))
    }

    @Test
    fun absentAndOtherValues() {
        val bundle = Bundle().put("name", "Ann")
        assertNull(bundle.getEnum<Shift>())
        // With no Shift stored, getEnum gives null, while requireEnum throws
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { bundle.requireEnum<Shift>() }
        // A String under "name" read as Int gives null instead of throwing.
        assertNull(bundle.getOrNull<Int>("name"))
        // Setting null through the array-key set operator removes the key.
        bundle[arrayOf("name")] = null
        assertEquals(false, bundle.containsKey("name"))
        assertNull(Intent().getEnumExtra<Shift>())
        // A value of another type gives null from getParcelableExtraCompat.
        assertNull(Intent().putExtra("place", "here").getParcelableExtraCompat<Point>("place"))
        assertEquals(Shift.EARLY, Intent().putExtra(Shift.EARLY).requireEnumExtra<Shift>())
    }

    /**
     * The data position is reset to 0 before reading. The test's class loader is passed so that
     * readBundle can rebuild the stored values.
     */
    private fun Bundle.throughParcel(): Bundle = parcelled { writeBundle(this@throughParcel); setDataPosition(0); readBundle(UtilTest::class.java.classLoader)!! }

    private fun Intent.throughParcel(): Intent = parcelled { this@throughParcel.writeToParcel(this, 0); setDataPosition(0); Intent.CREATOR.createFromParcel(this) }

    /**
     * The parcel is recycled in finally, even when the block throws.
     */
    private fun <T> parcelled(block: Parcel.() -> T): T = Parcel.obtain().let { parcel -> try { parcel.block() } finally { parcel.recycle() } }
}
