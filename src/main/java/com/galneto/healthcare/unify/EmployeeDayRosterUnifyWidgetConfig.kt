/*
 * Parcelable config for the uw-employee-day-roster widget that turns both employee IDs and an
 * optional date into the string parameters handed to the base config.
 */
package com.galneto.healthcare.unify

import java.util.Date
import kotlinx.parcelize.Parcelize

@Parcelize
data class EmployeeDayRosterUnifyWidgetConfig @JvmOverloads constructor(
    private val activeEmployeeId: Long,
    private val employeeId: Long,
    private val date: Date? = null,
    override val onTermination: (() -> Unit)? = null
) : UnifyWidgetConfig(
    "uw-employee-day-roster",
    parameterArguments = buildMap {
        put("employee-id", employeeId.toString())
        put("active-employee-id", activeEmployeeId.toString())
        if (date != null) {
            // Instant.toString gives an ISO-8601 UTC timestamp; a null date leaves the key out.
            put("date", date.toInstant().toString())
        }
    }
)
