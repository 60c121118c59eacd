package com.galneto.healthcare.util

import android.app.ActivityManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Process
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat

/**
 * Start the service of class [S], with an [Intent] configured by [intentBuilder], but only while
 * this app's process is in the foreground.
 */
inline fun <reified S : Service> Context.startIfInForeground(intentBuilder: Intent.() -> Unit = {}) {
    // Without an ActivityManager or an entry for this process, the service is never started.
    val activityManager = ContextCompat.getSystemService(this, ActivityManager::class.java) ?: return
    val appProcessInfo = activityManager.runningAppProcesses?.firstOrNull {
        it.pid == Process.myPid()
    } ?: return

    // only start the service while the process is in the foreground
    if (appProcessInfo.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) return

    startService(Intent(this, S::class.java).apply(intentBuilder))
}

/**
 * Display a [Toast] message for the [CharSequence] associated with [resId]
 */
fun Context.toast(@StringRes resId: Int, duration: Int = Toast.LENGTH_SHORT) = toast(getText(resId), duration)

/**
 * Display a [Toast] message for the [CharSequence] [text]
 */
fun Context.toast(text: CharSequence, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, text, duration).show()
}
