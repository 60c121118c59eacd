/*
 * Optional name parts of an employee; each defaults to null, so any subset can be supplied.
 */
package com.galneto.healthcare.milo.client.model

data class NameFields(
        val initials: String? = null,
        val firstName: String? = null,
        val birthNamePrefix: String? = null,
        val birthName: String? = null,
        val partnerNamePrefix: String? = null,
        val partnerName: String? = null,
        val preferredNameType: String? = null,
)
