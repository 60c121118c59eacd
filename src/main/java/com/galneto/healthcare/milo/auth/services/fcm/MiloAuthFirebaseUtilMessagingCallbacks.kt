/*
 * Handles Firebase Cloud Messaging callbacks for the auth module. A refreshed token is passed to
 * MiloFcmWorker for registration, but only while credentials exist. A data message whose klass is
 * MiloSignal is routed by its type either to access revocation or to an employee refresh.
 */
package com.galneto.healthcare.milo.auth.services.fcm

import com.google.firebase.messaging.RemoteMessage
import com.galneto.healthcare.firebaseutil.fcm.FirebaseUtilMessagingCallbacks
import com.galneto.healthcare.milo.auth.MiloAuthBaseApplication
import com.galneto.healthcare.milo.auth.helpers.AuthUtil
import com.galneto.healthcare.milo.auth.helpers.MiloFcmWorker
import com.galneto.healthcare.milo.auth.revoke.RevokeIdentifier
import com.galneto.healthcare.milo.auth.sync.EmployeeUpdatedHandler
import timber.log.Timber

internal class MiloAuthFirebaseUtilMessagingCallbacks(
    private val application: MiloAuthBaseApplication
) : FirebaseUtilMessagingCallbacks {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        if (AuthUtil().hasCredentials) {
            Timber.d("Received new FCM token in milo-auth:\n$token\nRegistering it with milo server")
            MiloFcmWorker().register(application, token)
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        Timber.d("Received FCM message in milo-auth:\n${message.data}")
        // A missing klass or type key reads as null and matches nothing, so such messages are
        // dropped, as are messages of unknown types.
        if (message.data[KLASS] == MILO_SIGNAL) {
            when (message.data[TYPE]) {
                EVENT_REVOKE -> application.accessRevoked(RevokeIdentifier.EMPLOYEE_PORTAL)
                // This handler may block the current thread while it waits for account creator
                // information.
                EVENT_EMPLOYEE_UPDATED -> EmployeeUpdatedHandler(application).onEmployeeUpdated()
                else -> Unit
            }
        }
    }

    companion object {
        private const val KLASS = "klass"
        private const val MILO_SIGNAL = "MiloSignal"
        private const val TYPE = "type"
        private const val EVENT_REVOKE = "revoke"
        private const val EVENT_EMPLOYEE_UPDATED = "employee_updated"
    }
}
