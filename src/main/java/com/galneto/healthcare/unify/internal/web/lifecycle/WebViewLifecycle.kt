package com.galneto.healthcare.unify.internal.web.lifecycle

import android.annotation.SuppressLint
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.findFragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.MutableCreationExtras
import com.galneto.healthcare.unify.internal.util.lifecycle.OnClearedViewModel
import com.galneto.healthcare.unify.internal.util.lifecycle.OnSpecificActivityCreatedCallback
import com.galneto.healthcare.unify.internal.util.lifecycle.OnSpecificActivityResumedOrPausedCallbacks
import com.galneto.healthcare.unify.internal.web.UnifyWidgetWebViewPool
import timber.log.Timber

/**
 * Observe the creation and destruction of this [WebView] and manage its lifecycle state right alongside
 * the lifecycle state changes of the [componentActivity] owner.
 */
@SuppressLint("InternalAccess")
internal fun WebView.observeLifecycleOf(componentActivity: ComponentActivity) {
    // Callbacks registered on the Application outlive the activity, so they are unregistered only
    // once the owner's ViewModelStore is cleared.
    val application = componentActivity.application
    val activityClass = componentActivity::class.java

    Timber.d("Registering web view resume and pause callbacks for $activityClass")

    val callbacks = OnSpecificActivityResumedOrPausedCallbacks(
        specificActivityClass = activityClass,
        onResume = {
            Timber.d("Resuming web view for $activityClass")
            onResume()
        },
        onPause = {
            Timber.d("Pausing web view for $activityClass")
            onPause()
        }
    )

    application.registerActivityLifecycleCallbacks(callbacks)
    // A ViewModel survives configuration changes, so the WebView is destroyed only when the
    // activity is finished for good, not on rotation.
    installOnClearedWebViewModel(componentActivity) {
        application.unregisterActivityLifecycleCallbacks(callbacks)
    }
}

/**
 * Observe the creation and destruction of this [WebView] and manage its lifecycle state right alongside
 * the lifecycle state changes of the [fragment] owner.
 */
@SuppressLint("InternalAccess")
internal fun WebView.observeLifecycleOf(fragment: Fragment) {
    val webView = this
    val fragmentClass = fragment::class.java
    val fragmentLifecycleCallbacks = object : FragmentManager.FragmentLifecycleCallbacks() {
        // findFragment throws when the view is not under a fragment; that case becomes null, so
        // neither branch below resumes or pauses the WebView.
        private fun getWebViewFragment(): Fragment? = runCatching { webView.findFragment<Fragment>() }
            .getOrNull()

        // Registration is recursive and activity-wide, so this fires for unrelated fragments too.
        // Only a fragment of the observed class that also hosts the WebView drives it.
        override fun onFragmentResumed(fm: FragmentManager, theFragment: Fragment) = theFragment.ifSameClass {
            Timber.d("Observed onResume of ${theFragment.javaClass.simpleName}")
            if (getWebViewFragment() == theFragment) {
                Timber.d("View hierarchy contains web view, resuming it")
                webView.onResume()
            } else {
                Timber.d("Web view is not in the view hierarchy")
            }
        }

        override fun onFragmentPaused(fm: FragmentManager, theFragment: Fragment) = theFragment.ifSameClass {
            Timber.d("Observed onPause of ${theFragment.javaClass.simpleName}")
            if (getWebViewFragment() == theFragment) {
                Timber.d("View hierarchy contains web view, pausing it")
                webView.onPause()
            } else {
                Timber.d("Web view is not in the view hierarchy")
            }
        }

        private fun Fragment.ifSameClass(block: () -> Unit) {
            if (this::class.java == fragmentClass) {
                block()
            }
        }
    }

    val fragmentActivity = fragment.requireActivity()
    val activityClass = fragmentActivity::class.java

    Timber.d("Registering web view resume and pause callbacks for $fragmentClass")

    // true also observes fragments nested in child fragment managers.
    fragmentActivity.supportFragmentManager.registerFragmentLifecycleCallbacks(fragmentLifecycleCallbacks, true)

    // A recreated activity has a new FragmentManager, so the callbacks are registered again on
    // each new instance of this activity class. The first instance is skipped because it is
    // already registered above.
    val application = fragmentActivity.application
    val activityCreatedCallback = OnSpecificActivityCreatedCallback(activityClass) { theFragmentActivity: FragmentActivity ->
        if (theFragmentActivity != fragmentActivity) {
            Timber.d("Registering web view resume and pause callbacks for ${fragmentClass.simpleName}")

            theFragmentActivity.supportFragmentManager.registerFragmentLifecycleCallbacks(fragmentLifecycleCallbacks, true)
        }
    }
    application.registerActivityLifecycleCallbacks(activityCreatedCallback)

    // Scoped to the activity, not the fragment, so the WebView outlives the fragment's own
    // destruction. The Application's callback goes with the WebView; the fragment callbacks go
    // with each activity's FragmentManager.
    installOnClearedWebViewModel(fragmentActivity) {
        application.unregisterActivityLifecycleCallbacks(activityCreatedCallback)
    }
}

/**
 * The cleanup block travels in creation extras, which the provider consults only when the
 * ViewModel is first created. Each WebView has its own ViewModel under its own key, so a later
 * call for the same owner and WebView keeps the first block.
 */
private fun WebView.installOnClearedWebViewModel(owner: ViewModelStoreOwner, doOnCleared: () -> Unit = {}) {
    Timber.d("Installing OnClearedViewModel to destroy WebView for ${owner::class.java}")

    ViewModelProvider(
        owner.viewModelStore,
        OnClearedViewModel.Factory,
        MutableCreationExtras().apply {
            set(
                OnClearedViewModel.Factory.doOnClearedCreationExtrasKey
            ) {
                doOnCleared()
                // Removed from the pool before destroy() runs.
                UnifyWidgetWebViewPool.remove(this@installOnClearedWebViewModel)

                destroy()
            }
        }
    )["${OnClearedViewModel::class.java.name}:${System.identityHashCode(this)}", OnClearedViewModel::class.java]
}
