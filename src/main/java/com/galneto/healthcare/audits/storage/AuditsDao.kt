/*
 * Room queries over audit_table that queue, batch-read and remove encrypted audits for each base
 * URL.
 */
package com.galneto.healthcare.audits.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
internal interface AuditsDao {

    /**
     * A second insert with the same uuid replaces the existing row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(auditEntity: AuditEntity)

    @Query("SELECT DISTINCT baseUrl FROM audit_table")
    fun getBaseUrls(): List<String>

    /**
     * Returns at most limit rows with no ORDER BY, so which rows come back is not fixed.
     */
    @Query("SELECT * FROM audit_table WHERE baseUrl LIKE :baseUrl LIMIT :limit")
    fun getLimited(baseUrl: String, limit: Int): List<AuditEntity>

    @Transaction
    @Query("DELETE FROM audit_table WHERE uuid in (:uuids)")
    fun deleteAudits(uuids: List<String>)
}
