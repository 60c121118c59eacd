/*
 * Transcription request with user id, settings and audio as a string.
 */
package com.galneto.healthcare.util.attendi

data class TranscribeRequest(
    val userId: String,
    val config: TranscribeConfig,
    val audio: String
)
