/*
 * Contract for local MDM values; MdmConfig treats a null property as absent and falls back.
 */
package com.galneto.healthcare.milo.auth.helpers

import android.view.View

import com.galneto.healthcare.milo.auth.mdm.MdmSignInMethod

interface LocalMdmSettings {
    val signInMethod: MdmSignInMethod?
    val customerUrl: String?

    fun bindSettings(root: View)

    fun refreshSettings()
}
