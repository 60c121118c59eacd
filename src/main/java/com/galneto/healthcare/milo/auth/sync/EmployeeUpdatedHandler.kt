/*
 * Reacts to an employee-updated signal while credentials exist. The app recorded as account
 * creator schedules an employee fetch, and other apps do nothing. If no creator is known, the
 * handler records one, waits, and checks again.
 */
package com.galneto.healthcare.milo.auth.sync

import android.content.Context
import com.galneto.healthcare.milo.auth.helpers.AuthUtil

internal class EmployeeUpdatedHandler(
    private val context: Context,
    private val authUtil: AuthUtil,
    private val isAccountCreator: IsAccountCreator,
    private val waitMillis: Long = 1000L
) {

    constructor(context: Context) : this(context, AuthUtil(), IsMiloAccountCreator(context))

    fun onEmployeeUpdated() {
        if (authUtil.hasCredentials) {
            when (isAccountCreator()) {
                true -> {
                    EmployeeFetchWorker.enqueueEmployeeFetchWork(context)
                }
                false -> Unit
                null -> {
                    // No account creator is known: rebuild the account creator info and try again.
                    AuthUtil.setMiloAccountCreator(context)
                    // This blocks the calling thread, and the check repeats every waitMillis for
                    // as long as the creator stays unknown.
                    Thread.sleep(waitMillis)
                    onEmployeeUpdated()
                }
            }
        }
    }
}
