/*
 * Reads customer URLs and the sign-in method from app restrictions supplied through
 * RestrictionsManager, combined with local settings. URLs prefer the restriction value and fall
 * back to the local URL. The sign-in method prefers the local setting, then the restriction, then
 * InApp. A null manager or a null restrictions bundle makes every restriction lookup return null.
 */
package com.galneto.healthcare.milo.auth.helpers

import android.content.RestrictionsManager
import android.os.Bundle

import com.galneto.healthcare.milo.auth.mdm.MdmSignInMethod

import timber.log.Timber

@Suppress("AutoBoxing", "unused")
class MdmConfig(private val restrictionsManager: RestrictionsManager?) {
    private val localMdmSettings: LocalMdmSettings = LocalMdmSettingsImpl()

    /**
     * Only String is supported; any other type argument throws UnsupportedOperationException at
     * runtime.
     */
    private inline fun <reified T : Any> get(restrictionsManager: RestrictionsManager?, key: String): T? {
        val applicationRestrictions = restrictionsManager?.applicationRestrictions
        if (applicationRestrictions != null) {
            // Diagnostics run only when a Timber tree is planted: any unparcelling failure is
            // logged first, then the whole bundle.
            if (Timber.forest().isNotEmpty()) {
                // Force unparcelling so that problems show up in the log
                val result = runCatching {
                    applicationRestrictions.setClassLoader(Bundle::class.java.classLoader)
                    applicationRestrictions.containsKey("")
                }
                if (result.isFailure) {
                    Timber.e(result.exceptionOrNull(), "Failed to unparcel app restrictions")
                }

                Timber.d("App restrictions: $applicationRestrictions")
            }

            return when (T::class) {

                String::class -> applicationRestrictions.getString(key)
                else ->
                    throw UnsupportedOperationException("Unsupported type: ${T::class}")
            } as T?
        }
        return null
    }

    fun getProductionCustomerUrl(): String? =
        get<String>(restrictionsManager, "productionUrl")
            ?: localMdmSettings.customerUrl

    fun getStagingCustomerUrl(): String? =
        get<String>(restrictionsManager, "testUrl")
            ?: localMdmSettings.customerUrl

    /**
     * InApp is the final default when neither source yields a method.
     */
    fun getSignInMethod(): MdmSignInMethod =
        localMdmSettings.signInMethod
            ?: MdmSignInMethod.deserialize(get<String>(restrictionsManager, "signInMethod"))
            ?: MdmSignInMethod.InApp
}
