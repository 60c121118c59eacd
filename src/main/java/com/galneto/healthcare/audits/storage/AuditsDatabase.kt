/*
 * Holds the single Room database for audits, built lazily once per process and shared by every
 * caller of getInstance.
 */
package com.galneto.healthcare.audits.storage

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        AuditEntity::class,
    ],
    version = 1,
    exportSchema = false
)
internal abstract class AuditsDatabase : RoomDatabase() {

    abstract val auditsDao: AuditsDao

    companion object {

        @Volatile
        private var instance: AuditsDatabase? = null
        private const val DATABASE_NAME = "audits_database"

        fun getInstance(context: Context): AuditsDatabase {
            // Double-checked locking, where the volatile read skips the lock once the database is
            // built and the second null check inside synchronized stops two threads from each
            // building one.
            return instance ?: synchronized(this) {
                instance ?: buildDatabase(context).also {
                    instance = it
                }
            }
        }

        private fun buildDatabase(context: Context): AuditsDatabase {
            // On a version change without a migration, Room drops and recreates the table, which
            // discards any queued audits.
            return Room
                .databaseBuilder(
                    context,
                    AuditsDatabase::class.java,
                    DATABASE_NAME
                )
                .fallbackToDestructiveMigration()
                .build()
        }
    }
}
