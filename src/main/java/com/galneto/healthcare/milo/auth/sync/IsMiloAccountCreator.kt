/*
 * Decides whether this app is the account creator by comparing its package name with the creator
 * name stored in user data, and logs the outcome.
 */
package com.galneto.healthcare.milo.auth.sync

import android.content.Context
import com.galneto.healthcare.milo.auth.helpers.AuthUtil
import timber.log.Timber

internal class IsMiloAccountCreator(
    private val context: Context
) : IsAccountCreator {

    override fun invoke(): Boolean? {
        val currentAppName = context.packageName
        val accountCreatorAppName = AuthUtil.getUserData(context, "key_milo_account_creator_app_name")
        // The safe call gives null when no name is stored. For example, a stored name of com.a
        // with package com.b gives false.
        val isForCurrentApp = accountCreatorAppName?.equals(currentAppName)
        val message = when (isForCurrentApp) {
            true -> "context.packageName=$currentAppName, it is the milo account creator"
            false -> "context.packageName=$currentAppName, it is not the milo account creator, which is $accountCreatorAppName"
            null -> "There is no account creator"
        }
        Timber.d(message)
        return isForCurrentApp
    }
}
