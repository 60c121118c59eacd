/*
 * Holds an AuditKey with a Long timestamp; equality compares both.
 */
package com.galneto.healthcare.audits.domain

data class StoredAuditKey(val timestamp: Long, val auditKey: AuditKey)
