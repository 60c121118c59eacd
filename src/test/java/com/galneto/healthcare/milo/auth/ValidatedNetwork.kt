package com.galneto.healthcare.milo.auth

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Robolectric's active network has no capabilities, so WorkManager holds back every worker that needs a connection
 * (it asks for a validated network): give it internet and validated, and tell the registered callbacks.
 */
fun connectValidatedNetwork() {
    val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    val network = connectivity.activeNetwork!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
    shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(network, capabilities) }
}

/** Sets the device clock (what android.* code reads) to the JVM clock that the app's own code reads, plus [offset]. */
fun syncDeviceClock(offsetMillis: Long = 0) {
    SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + offsetMillis)
}
