/*
 * Sends one MSG_ACCESS_GRANTED message to a bound service and then unbinds, so each instance
 * handles a single connection.
 */
package com.galneto.healthcare.milo.auth

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import com.galneto.healthcare.milo.auth.helpers.AuthUtil
import com.galneto.healthcare.milo.auth.services.MSG_ACCESS_GRANTED
import timber.log.Timber

class AccessGrantedServiceConnection(
    val context: Context,
) : ServiceConnection {
    private var messenger: Messenger? = null

    override fun onServiceConnected(
        className: ComponentName,
        service: IBinder,
    ) {
        // Wraps the binder so a Message can be sent across processes.
        messenger = Messenger(service)
        val msg: Message = Message.obtain(null, MSG_ACCESS_GRANTED, 0, 0)
        // A RemoteException from send is only logged; the unbind below still runs either way.
        try {
            // Only send when credentials are stored
            if (AuthUtil().hasCredentials) {
                messenger?.send(msg)
            }
        } catch (e: RemoteException) {
            Timber.e(e)
        }

        // Unbind the service again
        context.unbindService(this)
    }

    /**
     * Called if the service's process dies while bound, and drops the stale messenger.
     */
    override fun onServiceDisconnected(className: ComponentName) {
        messenger = null
    }
}
