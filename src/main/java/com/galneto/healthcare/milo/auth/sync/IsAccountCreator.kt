/*
 * Answers whether this app created the account; null means unknown.
 */
package com.galneto.healthcare.milo.auth.sync

internal fun interface IsAccountCreator : () -> Boolean?
