/*
 * Turns on edge-to-edge drawing for an activity, with a transparent status bar and a scrimmed
 * navigation bar by default. On API 35 it then forces a light navigation bar appearance, after
 * enableEdgeToEdge has set the bars.
 */
@file:JvmName("EdgeToEdgeHelper")

package com.galneto.healthcare.milo.auth.helpers

import android.graphics.Color
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.core.view.WindowCompat

private val DefaultLightScrim = Color.argb(0xe6, 0xFF, 0xFF, 0xFF)
private val DefaultDarkScrim = Color.argb(0x80, 0x1b, 0x1b, 0x1b)

/**
 * Generates overloads so Java callers can leave out either or both style arguments.
 */
@JvmOverloads
fun ComponentActivity.enableWithDefaults(
    statusBarStyle: SystemBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
    navigationBarStyle: SystemBarStyle = SystemBarStyle.auto(DefaultLightScrim, DefaultDarkScrim) { true },
) {
    enableEdgeToEdge(
        statusBarStyle = statusBarStyle,
        navigationBarStyle = navigationBarStyle,
    )
    // Must run after enableEdgeToEdge, which sets the bar appearance itself and would otherwise
    // override this setting.
    fixEdgeToEdgeOnApi35()
}

/**
 * On API 35 only, forces a light navigation bar appearance after edge-to-edge has been enabled.
 */
fun ComponentActivity.fixEdgeToEdgeOnApi35() {
    // Exact equality, so API 36 and later are left untouched.
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.VANILLA_ICE_CREAM) {
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController.isAppearanceLightNavigationBars = true
    }
}
