package com.galneto.healthcare.milo.auth.data

import com.galneto.healthcare.milo.auth.MiloAuthBaseApplication
import com.galneto.healthcare.milo.model.KaminoMatrixUser
import kotlinx.coroutines.runBlocking
import timber.log.Timber

/**
 * Data source for getting KaminoMatrix data.
 */
class DataSource {
    /**
     * Returns the employee's [KaminoMatrixUser] object retrieved from the Kamino API, or null on failure.
     *
     * @param employeeId The employees id.
     */
    fun fetchKaminoMatrixId(employeeId: Long): KaminoMatrixUser? = runBlocking {
        // runBlocking holds the calling thread until the request completes.
        val result = runCatching {
            MiloAuthBaseApplication
                .instance
                .miloAPIClient
                .kaminoApi
                .getMatrixId(employeeId)
                .body()
        }
        // Any failure is logged and turned into null. A response without a body also yields null.
        result.exceptionOrNull()?.let { Timber.e(it) }
        result.getOrNull()
    }
}
