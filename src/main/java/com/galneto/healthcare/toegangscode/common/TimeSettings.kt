/*
 * Reports whether the device sets both its time and its time zone automatically.
 */
package com.galneto.healthcare.toegangscode.common

import android.content.ContentResolver
import android.provider.Settings
import android.provider.Settings.SettingNotFoundException

class TimeSettings(private val contentResolver: ContentResolver) {

    fun hasAutoSettings(): Boolean = try {
        Settings.Global.getInt(contentResolver, Settings.Global.AUTO_TIME) > 0 &&
                Settings.Global.getInt(contentResolver, Settings.Global.AUTO_TIME_ZONE) > 0
    } catch (e: SettingNotFoundException) {
        // A setting that is missing counts as not automatic.
        false
    }
}
