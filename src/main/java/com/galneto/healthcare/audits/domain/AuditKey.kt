/*
 * Pairs a key identifier with its key; equality compares both.
 */
package com.galneto.healthcare.audits.domain

data class AuditKey(val keyId: String, val key: String)
