/*
 * Builds the public FcmTokenRepository on the internal implementation, handing it a Google Play
 * check made from the given context.
 */
package com.galneto.healthcare.firebaseutil.fcm

import android.content.Context

import com.galneto.healthcare.firebaseutil.fcm.internal.FcmTokenRepositoryImpl
import com.galneto.healthcare.firebaseutil.fcm.internal.FirebaseUtilFcmTree
import com.galneto.healthcare.firebaseutil.gms.internal.GooglePlayRepository

class FcmTokenRepositoryFactory(
    private val context: Context
) {
    /**
     * With debug logging off the repository gets a null tree, so its log calls do nothing.
     */
    @JvmOverloads
    fun create(
        enableDebugLogging: Boolean = false
    ): FcmTokenRepository = FcmTokenRepositoryImpl(
        tree = if (enableDebugLogging) FirebaseUtilFcmTree else null,
        googlePlayRepository = GooglePlayRepository(context)
    )
}
