/*
 * Exception type with no message or cause, extending Throwable directly.
 */
package com.galneto.healthcare.unify.internal.util

class UnifyWebViewException : Throwable()
