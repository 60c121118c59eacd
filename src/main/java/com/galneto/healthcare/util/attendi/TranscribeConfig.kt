/*
 * Transcription settings nested in a request; only a model name.
 */
package com.galneto.healthcare.util.attendi

data class TranscribeConfig(
    val model: String
)
