/*
 * Holds a widget's id and parameter map and builds a view model factory. The factory's
 * initializers create a DefaultUnifyWidgetViewModel from the activity in the creation extras and
 * this config. Subclasses add their own initializers by overriding addInitializers.
 */
package com.galneto.healthcare.unify

import android.os.Parcelable
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import com.galneto.healthcare.unify.internal.util.lifecycle.requireComponentActivity

sealed class UnifyWidgetConfig(
    internal val widgetId: String,
    internal val parameterArguments: Map<String, String>
) : Parcelable {
    internal abstract val onTermination: (() -> Unit)?

    val viewModelFactory: ViewModelProvider.Factory by lazy {
        // The lazy delegate builds the factory on first read and then reuses it, so
        // addInitializers runs once per config instance.
        InitializerViewModelFactoryBuilder().apply { addInitializers() }.build()
    }

    // The default view model is registered for both the base and the implementation type.
    protected open fun InitializerViewModelFactoryBuilder.addInitializers() {
        val initializer: CreationExtras.() -> DefaultUnifyWidgetViewModel = {
            DefaultUnifyWidgetViewModel(this.requireComponentActivity(), this@UnifyWidgetConfig)
        }
        addInitializer(UnifyWidgetViewModel::class, initializer)
        addInitializer(DefaultUnifyWidgetViewModel::class, initializer)
    }
}
