package com.galneto.healthcare.milo.common

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.galneto.healthcare.milo.auth.activities.SkipPinVerification
import com.galneto.healthcare.milo.auth.fragments.AuthFragment

/**
 * Adds an AuthFragment requiring the PIN to every FragmentActivity that is not a
 * SkipPinVerification screen. After recreation the fragment manager restores the fragment, so it
 * is added only once.
 */
class AuthFragmentInstaller : Application.ActivityLifecycleCallbacks by EmptyActivityLifecycleCallbacks {

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (activity !is FragmentActivity || activity is SkipPinVerification) return

        val fragmentManager = activity.supportFragmentManager
        if (fragmentManager.findFragmentByTag(AuthFragment.FRAGMENT_TAG) == null) {
            fragmentManager.beginTransaction()
                .add(AuthFragment.newInstance(AuthFragment.PinProtection.REQUIRED), AuthFragment.FRAGMENT_TAG)
                .commit()
        }
    }
}
