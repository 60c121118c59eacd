/*
 * Puts text on the system clipboard as a plain-text clip under the given label.
 */
package com.galneto.healthcare.toegangscode.common

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

class ClipboardCopier(context: Context) {
    private val clipboard: ClipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    /**
     * Each call replaces the current primary clip.
     */
    fun copy(charSequence: CharSequence, label: String = "toegangscode") {
        clipboard.setPrimaryClip(ClipData.newPlainText(label, charSequence))
    }
}
