package com.galneto.healthcare.audits.network

/**
 * Each create call builds a new service for the given server.
 */
public interface AuditsServiceFactory {
    /**
     * Creates an [AuditsService] instance.
     *
     * @param baseUrl Server base URL
     */
    fun create(baseUrl: String): AuditsService
}
