/*
 * Reads the milo_auth_debug_revokes flag from the application config on every access.
 */
package com.galneto.healthcare.milo.auth.helpers

import com.galneto.healthcare.milo.auth.MiloAuthBaseApplication

val revokesDebugEnabled
    get() = MiloAuthBaseApplication.instance.config.requireBoolean("milo_auth_debug_revokes")
