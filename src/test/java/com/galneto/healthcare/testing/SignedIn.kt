/*
 * Signs the test device in at the stub without any screen. It requests a device code, approves its
 * user code at the stub, exchanges the device code for a token, stores the token and employee
 * through AuthUtil, and optionally stores a PIN. The return value is the access token, which tests
 * use to find the stub's device record. Every URL is built from Stub.server.url, so Stub must be
 * set up first.
 */
package com.galneto.healthcare.testing

import com.galneto.healthcare.milo.auth.account.DeviceToken
import com.galneto.healthcare.milo.auth.helpers.AuthUtil
import com.galneto.healthcare.milo.auth.helpers.pin.PinUtil
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.RuntimeEnvironment

/**
 * For the jobs that start signed in: the device-code sign-in done at the stub server (its code approved there), its
 * device token and employee stored through the app's AuthUtil, and a PIN stored as SetPinActivity stores it.
 */
object SignedIn {
    const val PIN = "1357"

    /**
     * A null pin leaves no PIN stored; the default stores PIN.
     */
    fun signIn(pin: String? = PIN): String {
        val base = Stub.server.url
        val device = post("$base/oauth2/device/code?client_id=toegangscode_android&device_description=test")
        // Approval comes before the token request, so the exchange of this device code can succeed
        // at once.
        Stub.server.approve(device["user_code"].asString, null)
        val token = post(
            "$base/oauth2/token?client_id=toegangscode_android&client_secret=toegangscode_android_secret" +
                "&code=${device["device_code"].asString}"
        )
        val authUtil = AuthUtil()
        authUtil.storeDeviceToken(
            DeviceToken(token["token_type"].asString, token["access_token"].asString),
            device["device_code"].asString,
            token["employee_id"].asLong,
        )
        // The blocking fetch means the employee is stored by the time signIn returns.
        authUtil.internalBlockingFetchAndStoreEmployee()
        if (pin != null) setPin(pin)
        return token["access_token"].asString
    }

    fun setPin(pin: String) {
        val salt = PinUtil.generateSalt(64)
        // A 64-byte salt is generated, and the key derived from the PIN and that salt is stored
        // with it.
        PinUtil(RuntimeEnvironment.getApplication()).setPin(salt, PinUtil.createFromPin(pin.toCharArray(), salt).encoded)
    }

    private fun post(url: String): JsonObject {
        // OkHttp needs a body for POST, so an empty one is sent; the parameters travel in the
        // query string.
        val request = Request.Builder().url(url).post(ByteArray(0).toRequestBody()).build()
        OkHttpClient().newCall(request).execute().use { response ->
            return JsonParser.parseString(response.body!!.string()).asJsonObject
        }
    }
}
