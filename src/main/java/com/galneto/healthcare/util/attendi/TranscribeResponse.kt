/*
 * Transcription result: transcript text plus numeric report and session ids.
 */
package com.galneto.healthcare.util.attendi

data class TranscribeResponse(
    val transcript: String,
    val reportId: Int,
    val sessionId: Int,
)
