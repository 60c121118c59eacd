package com.galneto.healthcare.util

/**
 * Reading this off a when statement makes it an expression, so the compiler requires exhaustive
 * branches.
 */
val <T> T.exhaustive: T
    get() = this
