package com.galneto.healthcare.audits.tracker

import com.galneto.healthcare.audits.domain.Action
import com.galneto.healthcare.audits.domain.Type

/**
 * Records audits; [com.galneto.healthcare.audits.Audits] hands every event to one tracker.
 */
interface AuditsTracker {
    /**
     * @return the uuid of the logged audit, or null when it was not logged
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
    ): String?
}
