/*
 * Forwards each Firebase Cloud Messaging event this service receives to every listener registered
 * in FirebaseUtil.callbacks. Each override first runs the base service's own handling, then passes
 * its arguments unchanged through invokeCallbacks.
 */
package com.galneto.healthcare.firebaseutil.fcm.internal

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.galneto.healthcare.firebaseutil.fcm.FirebaseUtil
import com.galneto.healthcare.firebaseutil.fcm.FirebaseUtilMessagingCallbacks

internal class FirebaseUtilFirebaseMessagingService : FirebaseMessagingService() {


    override fun onDeletedMessages() {
        super.onDeletedMessages()
        invokeCallbacks { callbacks -> callbacks.onDeletedMessages() }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        invokeCallbacks { callbacks -> callbacks.onMessageReceived(message) }
    }

    override fun onMessageSent(msgId: String) {
        super.onMessageSent(msgId)
        invokeCallbacks { callbacks -> callbacks.onMessageSent(msgId) }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        invokeCallbacks { callbacks -> callbacks.onNewToken(token) }
    }

    override fun onSendError(msgId: String, exception: Exception) {
        super.onSendError(msgId, exception)
        invokeCallbacks { callbacks -> callbacks.onSendError(msgId, exception) }
    }

    private fun invokeCallbacks(action: (FirebaseUtilMessagingCallbacks) -> Unit) {
        // Walks a copy made by toList, so a callback that registers or removes listeners during
        // dispatch does not change the list being iterated; listeners run in list order.
        FirebaseUtil.callbacks.toList().forEach {
            action(it)
        }
    }

}
