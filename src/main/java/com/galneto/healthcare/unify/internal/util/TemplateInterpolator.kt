/*
 * Loads the bundled "uw.html" asset, fills its %{key} placeholders from templateArguments, then
 * replaces %{attributes} with an attribute string built from parameterArguments. A fresh
 * AssetManager is obtained from the provider on every call to generateUpdatedHtml.
 */
package com.galneto.healthcare.unify.internal.util

import android.content.res.AssetManager
import android.text.TextUtils

internal class TemplateInterpolator(
    private val templateArguments: Map<String, String>,
    private val parameterArguments: Map<String, String>,
    private val assetManagerProvider: () -> AssetManager,
) {

    fun generateUpdatedHtml(): String {
        return assetManagerProvider().open("uw.html")
            .bufferedReader()
            .use { it.readText() }
            .applyArguments()
            .applyAttributes()
    }

    /**
     * Replaces placeholders one map entry at a time, so {name=Ann} turns "Hi %{name}" into "Hi
     * Ann"; values are inserted as-is, without escaping.
     */
    private fun String.applyArguments(): String {
        return templateArguments
            .entries
            .fold(this) {
                    acc, (key, value) ->
                acc.replace("%{$key}", value)
            }
    }

    private fun String.applyAttributes(): String {
        // {a=1, b=2} becomes a="1" b="2", each value HTML-escaped; an empty map yields "".
        val attributes = parameterArguments.entries.map { (key, value) -> "$key=\"${TextUtils.htmlEncode(value)}\"" }.joinToString(" ")

        // Runs after applyArguments, so a templateArguments entry named "attributes" replaces this
        // placeholder first.
        return replace("%{attributes}", attributes)
    }
}
