package com.galneto.healthcare.unify

import kotlinx.parcelize.Parcelize

/**
 * @property employeeId The ID of the employee which the Employee Day Planning
 * will set/change to.
 * @param onTermination A function which will be called when
 * terminate process is started.
 */
@Parcelize
data class EmployeeDayPlanningUnifyWidgetConfig @JvmOverloads constructor(
    internal val employeeId: Long,
    override val onTermination: (() -> Unit)? = null
) : UnifyWidgetConfig(
    "uw-employee-day-planning",
    mapOf(
        "employee-id" to employeeId.toString(),
    )
)
