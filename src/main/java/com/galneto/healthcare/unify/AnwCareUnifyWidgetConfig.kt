/*
 * Configures the "anw-mobile" widget, passing the care assignment id to the base config as its one
 * parameter under "care-assignment-id". It registers view model initializers so that a request for
 * either view model type yields an AnwUnifyWidgetViewModel, built from the hosting component
 * activity and this config.
 */
package com.galneto.healthcare.unify

import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import com.galneto.healthcare.unify.internal.util.lifecycle.requireComponentActivity
import kotlinx.parcelize.Parcelize

@Parcelize
data class AnwCareUnifyWidgetConfig @JvmOverloads constructor(
    internal val careAssignmentId: String,
    override val onTermination: (() -> Unit)? = null
) : UnifyWidgetConfig(
    "anw-mobile",
    mapOf(
        "care-assignment-id" to careAssignmentId,
    )
) {
    override fun InitializerViewModelFactoryBuilder.addInitializers() {
        // One initializer serves both the base and the concrete view model type
        val initializer: CreationExtras.() -> AnwUnifyWidgetViewModel = {
            AnwUnifyWidgetViewModel(requireComponentActivity(), this@AnwCareUnifyWidgetConfig)
        }
        // Each registered class invokes the lambda on its own, so requesting both types through
        // the provider creates two separate AnwUnifyWidgetViewModel instances.
        addInitializer(UnifyWidgetViewModel::class, initializer)
        addInitializer(AnwUnifyWidgetViewModel::class, initializer)
    }
}
