/*
 * Asks the user for the post-notifications permission. It asks only on Android 13 (TIRAMISU) and
 * later, where this is a runtime permission, and only while the permission is not yet granted.
 */
package com.galneto.healthcare.toegangscode.common

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

fun requestNotificationsPermission(activity: Activity, requestCode: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && isPermissionNotGranted(activity)) {
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), requestCode)
    }
}

/**
 * True unless the permission is currently granted.
 */
private fun isPermissionNotGranted(activity: Activity): Boolean =
    ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
