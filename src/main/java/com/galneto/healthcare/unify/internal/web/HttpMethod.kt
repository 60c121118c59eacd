/*
 * The HTTP verbs that the web layer can name; there are exactly three.
 */
package com.galneto.healthcare.unify.internal.web

internal enum class HttpMethod {
  GET, POST, PUT
}
