/*
 * Lists this package's services that handle the Firebase messaging action, drops the base Firebase
 * service, and passes only if the one left is FirebaseUtilFirebaseMessagingService.
 */
package com.galneto.healthcare.firebaseutil.fcm.internal

import android.content.Context
import android.content.Intent

import com.google.firebase.messaging.FirebaseMessagingService

internal object FirebaseMessagingServiceDetector {

    fun isUniqueFirebaseMessagingService(context: Context): Boolean {
        val applicationContext = context.applicationContext
        val services = applicationContext.packageManager.queryIntentServices(
            Intent()
                .setAction("com.google.firebase.MESSAGING_EVENT")
                .setPackage(applicationContext.packageName),
            0
        )
        // With zero or several remaining services, singleOrNull gives null, so the check returns
        // false.
        return services.filter {
            it.serviceInfo.name != FirebaseMessagingService::class.java.canonicalName
        }.singleOrNull()?.serviceInfo?.name == FirebaseUtilFirebaseMessagingService::class.java.canonicalName
    }
}
