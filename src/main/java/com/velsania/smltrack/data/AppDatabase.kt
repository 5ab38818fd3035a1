/*
 * Defines the Room database for trace logs, site visits, site presence, daily recaps and proposal
 * presence, and hands out one shared instance. getInstance builds it on first use with migrations
 * from version 2 onward. On an upgrade Room runs the chain step by step, so a version-5 file goes
 * through 5→6, 6→7 and 7→8 before it opens. Each migration's SQL must produce the same columns,
 * keys and index names as the matching entity at version 8, or Room's schema check fails when the
 * database opens.
 */
package com.velsania.smltrack.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Raising version means a migration from the previous version must be added to the chain in
 * getInstance.
 */
@Database(
    entities = [TraceLogEntity::class, SiteVisitEntity::class, SitePresenceEntity::class, DailyRecapEntity::class, ProposalPresenceEntity::class],
    version = 8,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun traceLogDao(): TraceLogDao
    abstract fun siteVisitDao(): SiteVisitDao
    abstract fun dailyRecapDao(): DailyRecapDao
    abstract fun proposalPresenceDao(): ProposalPresenceDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `site_visits` (" +
                        "`username` TEXT NOT NULL, " +
                        "`projectKey` TEXT NOT NULL, " +
                        "`projectName` TEXT NOT NULL, " +
                        "`visitedAt` TEXT NOT NULL, " +
                        "PRIMARY KEY(`username`, `projectKey`))"
                )
            }
        }

        /**
         * The primary key is username alone, so this table holds at most one presence row per
         * user.
         */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `site_presence` (" +
                        "`username` TEXT NOT NULL, " +
                        "`projectKey` TEXT NOT NULL, " +
                        "`projectName` TEXT NOT NULL, " +
                        "`enteredAtMillis` INTEGER NOT NULL, " +
                        "`lastSeenAtMillis` INTEGER NOT NULL, " +
                        "PRIMARY KEY(`username`))"
                )
            }
        }
        /**
         * distanceMeters is REAL and synced is INTEGER because Room stores Double as REAL and
         * Boolean as 0 or 1.
         */
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `daily_recaps` (" +
                        "`username` TEXT NOT NULL, " +
                        "`date` TEXT NOT NULL, " +
                        "`fieldMinutes` INTEGER NOT NULL, " +
                        "`drivingMinutes` INTEGER NOT NULL, " +
                        "`unknownMinutes` INTEGER NOT NULL, " +
                        "`distanceMeters` REAL NOT NULL, " +
                        "`projectsJson` TEXT NOT NULL, " +
                        "`segmentsJson` TEXT NOT NULL, " +
                        "`updatedAt` INTEGER NOT NULL, " +
                        "`synced` INTEGER NOT NULL, " +
                        "PRIMARY KEY(`username`, `date`))"
                )
            }
        }
        /**
         * Index names follow Room's default index_<table>_<columns> pattern, so they match the
         * indices declared on ProposalPresenceEntity.
         */
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `proposal_presence` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`username` TEXT NOT NULL, " +
                        "`projectId` TEXT NOT NULL, " +
                        "`projectName` TEXT NOT NULL, " +
                        "`date` TEXT NOT NULL, " +
                        "`startMillis` INTEGER NOT NULL, " +
                        "`endMillis` INTEGER NOT NULL, " +
                        "`appliedAtMillis` INTEGER NOT NULL)"
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_proposal_presence_username_date` ON `proposal_presence` (`username`, `date`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_proposal_presence_username_projectId_date` ON `proposal_presence` (`username`, `projectId`, `date`)")
            }
        }

        // Identitas titik GPS. Baris lama diisi pointId unik sebelum indeks unik dibuat.
        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing rows first get ''. The UPDATE then gives each row a distinct value; for
                // example, deviceId D with id 42 becomes D:legacy:42. This keeps the unique index
                // in the next step from failing on duplicate empty ids.
                db.execSQL("ALTER TABLE `trace_logs` ADD COLUMN `pointId` TEXT NOT NULL DEFAULT ''")
                db.execSQL("UPDATE `trace_logs` SET `pointId` = `deviceId` || ':legacy:' || `id` WHERE `pointId` = ''")
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_trace_logs_deviceId_pointId` ON `trace_logs` (`deviceId`, `pointId`)")
            }
        }
        // Pemilik (username) tiap titik trace_logs.
        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Rows written before this version keep an empty owner.
                db.execSQL("ALTER TABLE `trace_logs` ADD COLUMN `ownerUsername` TEXT NOT NULL DEFAULT ''")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_trace_logs_ownerUsername_synced` ON `trace_logs` (`ownerUsername`, `synced`)")
            }
        }

        /**
         * Double-checked locking: the unlocked read handles the common case, and the second read
         * inside the lock stops two threads that both saw null from each building a database.
         */
        fun getInstance(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                // synchronized is inline, so this return exits getInstance itself with the
                // instance another thread has already stored.
                INSTANCE?.let { return it }
                // The application context is passed so the long-lived singleton does not hold an
                // Activity.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "smltrack.db"
                )
                    .addMigrations(MIGRATION_2_3)
                    .addMigrations(MIGRATION_3_4)
                    .addMigrations(MIGRATION_4_5)
                    .addMigrations(MIGRATION_5_6)
                    .addMigrations(MIGRATION_6_7)
                    .addMigrations(MIGRATION_7_8)
                    .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
