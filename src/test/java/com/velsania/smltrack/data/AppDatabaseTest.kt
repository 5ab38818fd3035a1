/*
 * The Room database as the app builds it (AppDatabase.getInstance with the hand-kept *_Impl
 * classes): trace points, daily recaps, proposal presence and site presence written and read
 * back, and an old file migrated to version 8 through Room's schema check.
 */
package com.velsania.smltrack.data

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import com.velsania.smltrack.util.GeofenceArea
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppDatabaseTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use calls getInstance again and gets a fresh database after closeDatabase
     * has cleared the cached one.
     */
    private val db get() = AppDatabase.getInstance(context)

    // getInstance keeps one database per process; each test starts from a closed one.
    @After
    fun closeDatabase() {
        // INSTANCE is private, so reflection is used to close the cached database and null it out;
        // the next getInstance then opens a new one.
        val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (field.get(null) as AppDatabase?)?.close()
        field.set(null, null)
    }

    /**
     * Only owner, point id and time vary between rows; every other field is fixed.
     */
    private fun point(owner: String, pointId: String, time: String) = TraceLogEntity(
        latitude = -6.2, longitude = 106.8, accuracy = 8f, altitude = 12.0, heading = 90f, speed = 1.5f,
        timestamp = time, deviceId = "D", pointId = pointId, ownerUsername = owner, projectId = "P1", projectName = "Site A"
    )

    @Test
    fun tracePointsReadBackByOwnerAndRangeThenMarkedSynced() = runBlocking {
        assertEquals(8, db.openHelper.writableDatabase.version)
        val dao = db.traceLogDao()
        val first = dao.insert(point("ana", "1", "2024-05-01T17:30:00Z"))
        dao.insert(point("ana", "2", "2024-05-02T09:00:00Z"))
        dao.insert(point("ana", "3", "2024-05-02T17:00:00Z"))
        dao.insert(point("budi", "4", "2024-05-02T09:00:00Z"))
        // Inserting an existing point again returns -1 and adds no row, which is why only point 3
        // stays unsynced further down.
        assertEquals(-1L, dao.insert(point("ana", "2", "2024-05-02T09:00:00Z")))

        // The upper bound is exclusive: point 3, stamped exactly at the end bound, is left out,
        // and the other owner's point is filtered out by owner.
        val day = dao.getBetweenForOwner("ana", "2024-05-01T17:00:00Z", "2024-05-02T17:00:00Z")
        assertEquals(listOf("1", "2"), day.map { it.pointId })
        // The inserted entity carries the default id, so it is copied with the returned row id
        // before comparing every field.
        assertEquals(point("ana", "1", "2024-05-01T17:30:00Z").copy(id = first), day[0])
        assertEquals("2", dao.getLatestBetweenForOwner("ana", "2024-05-01T17:00:00Z", "2024-05-02T17:00:00Z")?.pointId)
        // Newest first, cut to two rows, across all of the owner's dates.
        assertEquals(listOf("3", "2"), dao.getLatestForOwner("ana", 2).map { it.pointId })

        // Only points 1 and 2 are marked synced; point 3 and the other owner's point 4 stay
        // unsynced.
        dao.markSynced(day.map { it.id })
        assertEquals(1, dao.getUnsyncedCountForOwner("ana"))
        assertEquals(listOf("3"), dao.getUnsyncedForOwner("ana").map { it.pointId })
        assertEquals(listOf("4"), dao.getNewestUnsyncedForOwner("budi").map { it.pointId })
    }

    @Test
    fun dailyRecapUpsertedReadForDateAndMarkedSynced() = runBlocking {
        val dao = db.dailyRecapDao()
        val recap = DailyRecapEntity("ana", "2024-05-02", 10, 5, 2, 1500.0, "{}", "[]", 1L)
        dao.upsert(recap)
        // A second date under the same owner adds a separate row, because the next lines find both
        // rows.
        dao.upsert(recap.copy(date = "2024-05-03"))
        assertEquals(recap, dao.getForDate("ana", "2024-05-02"))
        dao.markSynced("ana", "2024-05-02")
        assertEquals(true, dao.getForDate("ana", "2024-05-02")?.synced)
        assertEquals(listOf("2024-05-03"), dao.getUnsyncedForOwner("ana").map { it.date })
    }

    @Test
    fun proposalPresenceRecordedExtendedAndFoundByGetLatest() = runBlocking {
        val dao = db.proposalPresenceDao()
        // The stored project name is "Gudang" (asserted below), so the part of the area name up to
        // the bullet is dropped.
        val area = GeofenceArea("USUL-7", "Usulan \u2022 Gudang", emptyList(), countsAsField = false)
        val start = 1_714_640_400_000L // 2024-05-02 16:00 Jakarta
        // Records at 0, +5 and +30 minutes: the first two join into one stay from start to start+5
        // min, and the 25-minute gap makes the third start a new stay.
        ProposalPresenceTracker.record(dao, "ana", area, start)
        ProposalPresenceTracker.record(dao, "ana", area, start + 5 * 60_000)
        ProposalPresenceTracker.record(dao, "ana", area, start + 30 * 60_000)

        val latest = dao.getLatest("ana", "USUL-7", "2024-05-02")!!
        assertEquals(start + 30 * 60_000, latest.startMillis)
        val stays = dao.getUnappliedForDate("ana", "2024-05-02")
        assertEquals(listOf(start to start + 5 * 60_000, latest.startMillis to latest.endMillis), stays.map { it.startMillis to it.endMillis })
        assertEquals("Gudang", stays[0].projectName)
        // Marking both stays applied leaves none to apply for that date.
        dao.markApplied(stays.map { it.id }, 99L)
        assertEquals(emptyList<ProposalPresenceEntity>(), dao.getUnappliedForDate("ana", "2024-05-02"))
    }

    @Test
    fun siteVisitUpsertedAfterThirtyMinutesAndPresenceCleared() = runBlocking {
        val dao = db.siteVisitDao()
        // The name has a doubled inner space and a trailing space; its key comes out lowercased
        // and collapsed to "site a", while the name is kept exactly as given.
        val site = GeofenceArea("P1", "Site  A ", emptyList())
        SiteVisitTracker.recordLocation(dao, "ana", site, 0L, "09:00")
        SiteVisitTracker.recordLocation(dao, "ana", site, 15 * 60_000L, "09:15")
        // At 30 minutes the presence spans 0 to 30 min, and one site_visits row is written with
        // visitedAt "09:30".
        SiteVisitTracker.recordLocation(dao, "ana", site, 30 * 60_000L, "09:30")
        assertEquals(SitePresenceEntity("ana", "site a", "Site  A ", 0L, 30 * 60_000L), dao.getActivePresence("ana"))
        db.openHelper.readableDatabase.query("SELECT projectKey, visitedAt FROM site_visits").use {
            it.moveToFirst()
            assertEquals("site a 09:30 1", "${it.getString(0)} ${it.getString(1)} ${it.count}")
        }
        // A null site, meaning outside every site, clears the active presence.
        SiteVisitTracker.recordLocation(dao, "ana", null, 31 * 60_000L, "09:31")
        assertNull(dao.getActivePresence("ana"))
    }

    @Test
    fun versionTwoFileMigratesToEightAndPassesTheSchemaCheck() = runBlocking {
        // Deleted first, so the hand-made old file below is the one the app opens under the same
        // name.
        context.deleteDatabase("smltrack.db")
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("smltrack.db"), null).use {
            // The old trace_logs layout: it has no pointId and no ownerUsername columns.
            it.execSQL(
                "CREATE TABLE `trace_logs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `latitude` REAL NOT NULL, " +
                    "`longitude` REAL NOT NULL, `accuracy` REAL NOT NULL, `altitude` REAL NOT NULL, `heading` REAL NOT NULL, " +
                    "`speed` REAL NOT NULL, `timestamp` TEXT NOT NULL, `deviceId` TEXT NOT NULL, `synced` INTEGER NOT NULL, " +
                    "`projectId` TEXT, `projectName` TEXT)"
            )
            it.execSQL("INSERT INTO trace_logs VALUES (5, -6.2, 106.8, 8, 12, 90, 0, '2024-05-02T01:00:00Z', 'D', 0, NULL, NULL)")
            // The version is set to 2, so opening the file makes Room run the migrations up to 8
            // and check the schema.
            it.version = 2
        }
        assertEquals(8, db.openHelper.writableDatabase.version)
        // The migrated row gets an empty owner and a pointId built as device id, "legacy" and the
        // old row id.
        val old = db.traceLogDao().getUnsyncedForOwner("").single()
        assertEquals("D:legacy:5", old.pointId)
        // The proposal table created by the migration accepts inserts; an id of 0 is generated as
        // 1.
        db.proposalPresenceDao().insert(ProposalPresenceEntity(0, "ana", "USUL-1", "Gudang", "2024-05-02", 1, 2))
        assertEquals(1L, db.proposalPresenceDao().getLatest("ana", "USUL-1", "2024-05-02")?.id)
    }
}
