@file:JvmName("EdgeToEdgeHelper")

package com.galneto.healthcare.util

import android.graphics.Color
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.core.view.WindowCompat

/**
 * Alpha 128 of 255 is roughly 50% opacity.
 */
private val DefaultDarkScrim = Color.argb(128, 27, 27, 27)

/**
 * Alpha 230 of 255 is roughly 90% opacity.
 */
private val DefaultLightScrim = Color.argb(230, 255, 255, 255)

/**
 * Enables a default configuration of edge-to-edge mode.
 *
 * Also applies the Android 15 navigation bar appearance fix.
 */
@JvmOverloads
fun ComponentActivity.enableWithDefaults(
    statusBarStyle: SystemBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
    navigationBarStyle: SystemBarStyle = SystemBarStyle.auto(
        DefaultLightScrim,
        DefaultDarkScrim,
        { true },
    ),
) {
    enableEdgeToEdge(statusBarStyle, navigationBarStyle)
    // Must follow enableEdgeToEdge, which sets the navigation bar appearance itself and would
    // override this.
    fixEdgeToEdgeOnApi35()
}

/**
 * Fixes appearance of system navigation bars on Android 15.
 * Set this *after* [enableEdgeToEdge] or another edge to edge API.
 */
fun ComponentActivity.fixEdgeToEdgeOnApi35() {
    // Only API 35 is touched; other levels keep what the style set.
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.VANILLA_ICE_CREAM) {
        WindowCompat.getInsetsController(window, window.decorView)
            .isAppearanceLightNavigationBars = true
    }
}
