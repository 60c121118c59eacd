package com.galneto.healthcare.unify

import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import com.galneto.healthcare.unify.internal.util.lifecycle.requireComponentActivity
import kotlinx.parcelize.Parcelize

/**
 * Parcelizable implementation of [UnifyWidgetConfig] for the `uw-submit-product-feedback` widget.
 *
 * @param projectUuid The UUID identifying the project.
 * @param employeeId The ID of the employee that is submitting feedback.
 * @param name The name of the submitter. Optional.
 * @param email The email of the submitter. Optional.
 * @param applicationPath The current application path of the app from which the feedback is being submitted.
 * Optional.
 * @param applicationVersion The current version of the app from which the feedback is being submitted.
 * Optional.
 * @param conceptualPath A human-readable string describing the path that the employee is currently on in the app.
 * Optional.
 * @param onTermination An optional handler that is invoked when the widget terminates.
 */
@Parcelize
data class FeedbackSubmissionUnifyWidgetConfig @JvmOverloads constructor(
    internal val projectUuid: String,
    internal val employeeId: Long,
    internal val name: String? = null,
    internal val email: String? = null,
    internal val applicationPath: String? = null,
    internal val applicationVersion: String? = null,
    internal val conceptualPath: String? = null,
    override val onTermination: (() -> Unit)? = null
) : UnifyWidgetConfig(
    "uw-submit-product-feedback",
    parameterArguments = buildMap {
        put("project-uuid", projectUuid)
        put("employee-id", employeeId.toString())
        /**
         * Each optional field is added only when non-null, so absent values never reach the widget
         * as empty parameters.
         */
        if (name != null) {
            put("submitter-name", name)
        }
        if (email != null) {
            put("submitter-email", email)
        }
        if (applicationPath != null) {
            put("application-path", applicationPath)
        }
        if (applicationVersion != null) {
            put("application-version", applicationVersion)
        }
        if (conceptualPath != null) {
            put("conceptual-path", conceptualPath)
        }
    }
) {
    // Provides an OnSubmitUnifyWidgetViewModel built from this config, both when the base
    // UnifyWidgetViewModel and when the OnSubmitUnifyWidgetViewModel itself is requested.
    override fun InitializerViewModelFactoryBuilder.addInitializers() {
        // Captured up front because inside this extension `this` is the factory builder, not the
        // config.
        val config = this@FeedbackSubmissionUnifyWidgetConfig

        // One lambda is shared so both registrations below build the same ViewModel type from the
        // same config.
        val initializer: CreationExtras.() -> OnSubmitUnifyWidgetViewModel = {
            OnSubmitUnifyWidgetViewModel(requireComponentActivity(), config)
        }

        // Registered under the base class too, so a caller asking for UnifyWidgetViewModel still
        // gets one that exposes submit events.
        addInitializer(UnifyWidgetViewModel::class, initializer)
        addInitializer(OnSubmitUnifyWidgetViewModel::class, initializer)
    }
}
