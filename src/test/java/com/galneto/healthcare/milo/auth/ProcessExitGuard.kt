package com.galneto.healthcare.milo.auth

import java.security.Permission
import java.util.concurrent.atomic.AtomicInteger

/**
 * After a revoke, MiloAuthBaseApplication.onCleanData ends the process (Process.killProcess, which Robolectric's
 * ShadowProcess only records, or Runtime.exit, which would end the test JVM). This guard refuses an exit asked for by
 * the app's own code and counts it, so a test can see that the process would have ended; other exits pass.
 */
object ProcessExitGuard : SecurityManager() {
    private val refused = AtomicInteger()

    /** How many times the app's code asked to end the process. */
    val exits: Int get() = refused.get()

    fun install() {
        if (System.getSecurityManager() !== this) System.setSecurityManager(this)
    }

    override fun checkExit(status: Int) {
        if (Thread.currentThread().stackTrace.any { it.className.startsWith("com.galneto.healthcare.milo.auth.MiloAuthBaseApplication") }) {
            refused.incrementAndGet()
            throw SecurityException("test: the app ends its process here")
        }
    }

    override fun checkPermission(perm: Permission) {}

    override fun checkPermission(perm: Permission, context: Any?) {}
}
