/*
 * Finds the AuthFragment by its tag and locks the app by clearing its session; nothing happens
 * when the tag finds no AuthFragment.
 */
package com.galneto.healthcare.milo.auth.helpers

import androidx.fragment.app.FragmentActivity

import com.galneto.healthcare.milo.auth.fragments.AuthFragment

fun FragmentActivity.getAuthFragment(): AuthFragment? {
    return supportFragmentManager.findFragmentByTag(AuthFragment.FRAGMENT_TAG)
        .let { it as? AuthFragment }
}

fun FragmentActivity.lockApplication() = getAuthFragment()?.clearSession()
