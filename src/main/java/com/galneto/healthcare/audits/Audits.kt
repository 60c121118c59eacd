package com.galneto.healthcare.audits

import android.app.Application

import com.galneto.healthcare.audits.domain.Action
import com.galneto.healthcare.audits.domain.Type
import com.galneto.healthcare.audits.tracker.AuditsTracker
import com.galneto.healthcare.audits.tracker.OnsAuditsTracker

/**
 * The entry point for logging audits.
 *
 * Audits#init() must be called before usage
 */
object Audits {

    private var isInitialized = false

    private var auditsTracker: AuditsTracker? = null

    /**
     * Initializes with given config
     *
     * @param application The application
     * @param config The config
     */
    fun init(
        application: Application,
        config: Config
    ) {
        // Repeat calls replace the tracker. If a required value is missing, checkNotNull throws
        // IllegalStateException before anything is assigned, so the earlier tracker and flag stay
        // as they were.
        auditsTracker = if (config.uploadEnabled) {
            checkNotNull(config.baseUrl) {
                "Base Url must be provided if upload is enabled"
            }
            checkNotNull(config.userInterface) {
                "User interface must be provided if upload is enabled"
            }
            // The checks above let baseUrl and userInterface pass here as non-null.
            OnsAuditsTracker(
                application = application,
                baseUrl = config.baseUrl,
                userInterface = config.userInterface,
                batchSize = config.batchSize,
                reportIntervalInSeconds = config.reportIntervalInSeconds,
                loggingEnabled = config.loggingEnabled
            )
        } else {
            // With upload disabled there is no tracker. Init still counts as done, and logEvent
            // returns null without recording anything.
            null
        }

        isInitialized = true
    }

    /**
     * Logs an event. Make sure to call [Audits.init] first
     *
     * @param name The name of the event
     * @param description The event description
     * @param params The key values as parameters with additional data about the event
     * @param references The key values as different references as additional data about the event
     * @param internalReferences The key values as different internal references as addition data about the event
     * @param parentUuid The uuid of the parent event
     */
    fun logEvent(
        name: String,
        action: Action,
        title: String,
        description: String?,
        type: Type,
        params: Map<String, String>?,
        references: Map<String, List<Long>>?,
        internalReferences: Map<String, List<Long>>?,
        accessToken: String,
        parentUuid: String?,
        system: Boolean
    ): String? {
        // Throws IllegalStateException if init has not completed, even when upload is disabled.
        check(isInitialized) {
            "Call Audits#init() before logging events"
        }

        // Returns the tracker's result, or null when upload is disabled.
        return auditsTracker?.logEvent(
            name = name,
            action = action,
            title = title,
            description = description,
            type = type,
            params = params,
            references = references,
            internalReferences = internalReferences,
            accessToken = accessToken,
            parentUuid = parentUuid,
            system = system
        )
    }

    /** Helper method for logEvent with type = COMMAND_AUDIT and system = false */
    fun logUserEvent(
        name: String,
        action: Action,
        title: String,
        description: String? = null,
        params: Map<String, String>? = null,
        references: Map<String, List<Long>>? = null,
        internalReferences: Map<String, List<Long>>? = null,
        accessToken: String,
        parentUuid: String? = null
    ): String? {
        // Optional arguments left unset reach the tracker as null.
        return logEvent(
            name = name,
            action = action,
            title = title,
            description = description,
            type = Type.COMMAND_AUDIT,
            params = params,
            references = references,
            internalReferences = internalReferences,
            accessToken = accessToken,
            parentUuid = parentUuid,
            system = false
        )
    }
}
