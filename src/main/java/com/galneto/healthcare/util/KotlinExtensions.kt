package com.galneto.healthcare.util

/**
 * Reading this off a when statement makes it an expression, so the compiler requires exhaustive
 * branches.
 */
val <T> T.exhaustive: T
    get() = this

/**
 * A [lazy] without synchronisation, for values only touched from one thread.
 */
fun <T> unsafeLazy(initializer: () -> T): Lazy<T> = lazy(LazyThreadSafetyMode.NONE, initializer)
