/*
 * Enumerates the kinds of operation an audit record can describe.
 */
package com.galneto.healthcare.audits.domain

enum class Action {
    CREATE, READ, UPDATE, DELETE, EXECUTE, EXPORT
}
