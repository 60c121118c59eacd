/*
 * No-op implementation: both properties are null and the bind and refresh methods do nothing, so
 * MdmConfig relies on its other sources.
 */
package com.galneto.healthcare.milo.auth.helpers

import android.view.View

import com.galneto.healthcare.milo.auth.mdm.MdmSignInMethod

@Suppress("AutoBoxing", "unused")
class LocalMdmSettingsImpl : LocalMdmSettings {
    override val signInMethod: MdmSignInMethod? = null
    override val customerUrl: String? = null

    override fun bindSettings(root: View) {
    }

    override fun refreshSettings() {
    }
}
