/*
 * Pushes config changes into a loaded WebView page by running JavaScript. updateUnifyWidgetConfig
 * sends one UnifyMobile.updateWidgetProp call per added or changed parameter, and
 * handleNativeNavigateBack calls the page's nativeNavigateBack. Scripts run with no result
 * callback.
 */
package com.galneto.healthcare.unify.internal.util

import android.webkit.WebView
import com.galneto.healthcare.unify.UnifyWidgetConfig
import org.json.JSONObject
import timber.log.Timber

internal class WebViewHelper(
    private val webView: WebView,
) {

    internal fun updateUnifyWidgetConfig(previousConfig: UnifyWidgetConfig, unifyWidgetConfig: UnifyWidgetConfig) {
        // Sends nothing when the widget id changed or the configs are equal, and keys missing from
        // the new config are never sent. Example: previous {a=1, b=2}, new {a=1, b=3, c=""} yields
        // calls for b with "3" and c with undefined.
        if (unifyWidgetConfig.widgetId == previousConfig.widgetId && previousConfig != unifyWidgetConfig) {
            // Empty values are sent as the JS literal undefined, others as quoted, escaped strings.
            val previousParameterArguments = previousConfig.parameterArguments
            // only the arguments that were added or changed since the previous config
            val newParameterArguments = unifyWidgetConfig.parameterArguments.filter { (key, value) ->
                previousParameterArguments[key] != value
            }.mapValues { (_, value) ->
                if (value.isEmpty()) "undefined" else JSONObject.quote(value)
            }

            for ((key, value) in newParameterArguments) {
                Timber.tag("Unify").d("updateWidgetProp: $key = $value")
                // value goes in unquoted because it is already a JS literal.
                evaluateJavascript("UnifyMobile.updateWidgetProp(\"${unifyWidgetConfig.widgetId}\", \"$key\", $value)")
            }
        }
    }

    internal fun handleNativeNavigateBack() {
        evaluateJavascript("nativeNavigateBack()")
    }

    private fun evaluateJavascript(value: String) {
        webView.evaluateJavascript(value, null)
    }
}
