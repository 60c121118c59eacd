package com.galneto.healthcare.toegangscode.common

import android.text.Html
import android.widget.TextView

/**
 * Extension that allows you to set the text in a TextView to be rendered as HTML
 */
var TextView.html: CharSequence
    get() = text
    set(value) {
        // The getter returns the rendered Spanned text, not the HTML source that was set.
        text = Html.fromHtml(value.toString(), Html.FROM_HTML_MODE_LEGACY)
    }
