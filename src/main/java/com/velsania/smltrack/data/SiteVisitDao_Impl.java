/*
 * Reads and writes site_presence and site_visits through Room, each operation a suspending call
 * that takes a Continuation and runs its body through CoroutinesRoom.execute, in the style of
 * DailyRecapDao_Impl. Both upserts are INSERT OR REPLACE on the table's primary key, so a user has
 * at most one presence row and one visit row per project key; clearPresence deletes the user's
 * presence row.
 */
package com.velsania.smltrack.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Two insertion adapters and one DELETE, all prepared at construction against the same database,
 * serve the four methods; both upserts share __insert, and the single read returns at most one
 * presence row.
 */
public final class SiteVisitDao_Impl implements SiteVisitDao {
    private final RoomDatabase __db;

    /**
     * Writes the whole presence row, so every field, enteredAtMillis included, comes from the
     * entity passed in.
     */
    private final EntityInsertionAdapter<SitePresenceEntity> __insertionAdapterOfSitePresenceEntity;

    private final EntityInsertionAdapter<SiteVisitEntity> __insertionAdapterOfSiteVisitEntity;

    /**
     * Shared DELETE; each use acquires it and then releases it.
     */
    private final SharedSQLiteStatement __preparedStmtOfClearPresence;

    public SiteVisitDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfSitePresenceEntity = new EntityInsertionAdapter<SitePresenceEntity>(__db) {
            @Override
            protected void bind(SupportSQLiteStatement statement, SitePresenceEntity entity) {
                // Positions follow the column list in the query below.
                statement.bindString(1, entity.getUsername());
                statement.bindString(2, entity.getProjectKey());
                statement.bindString(3, entity.getProjectName());
                statement.bindLong(4, entity.getEnteredAtMillis());
                statement.bindLong(5, entity.getLastSeenAtMillis());
            }

            @Override
            protected String createQuery() {
                // OR REPLACE deletes a row that conflicts with the new one and then inserts the
                // new one, so upsertPresence both starts and refreshes a presence.
                return "INSERT OR REPLACE INTO `site_presence` (`username`,`projectKey`,`projectName`,`enteredAtMillis`,`lastSeenAtMillis`) VALUES (?,?,?,?,?)";
            }
        };
        this.__insertionAdapterOfSiteVisitEntity = new EntityInsertionAdapter<SiteVisitEntity>(__db) {
            @Override
            protected void bind(SupportSQLiteStatement statement, SiteVisitEntity entity) {
                statement.bindString(1, entity.getUsername());
                statement.bindString(2, entity.getProjectKey());
                statement.bindString(3, entity.getProjectName());
                statement.bindString(4, entity.getVisitedAt());
            }

            @Override
            protected String createQuery() {
                // A repeated visit under the same key replaces the stored row, leaving only the
                // latest visitedAt and projectName.
                return "INSERT OR REPLACE INTO `site_visits` (`username`,`projectKey`,`projectName`,`visitedAt`) VALUES (?,?,?,?)";
            }
        };
        this.__preparedStmtOfClearPresence = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM site_presence WHERE username = ?";
            }
        };
    }

    @Override
    public Object clearPresence(final String username, final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // Acquired before binding; the outer finally returns it even if the delete throws.
                final SupportSQLiteStatement _stmt = __preparedStmtOfClearPresence.acquire();
                _stmt.bindString(1, username);
                try {
                    // On an exception setTransactionSuccessful is skipped, and endTransaction
                    // rolls the delete back.
                    __db.beginTransaction();
                    try {
                        // Deletes nothing when the user has no presence row.
                        _stmt.executeUpdateDelete();
                        __db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        __db.endTransaction();
                    }
                } finally {
                    __preparedStmtOfClearPresence.release(_stmt);
                }
            }
        }, $completion);
    }

    @Override
    public Object getActivePresence(final String username,
            final Continuation<? super SitePresenceEntity> $completion) {
        // LIMIT 1 returns only the first row the query yields.
        final String _sql = "SELECT * FROM site_presence WHERE username = ? LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindString(1, username);
        // Cancelling the waiting coroutine can cancel the running query.
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<SitePresenceEntity>() {
            @Override
            public SitePresenceEntity call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // No presence row gives null, which SiteVisitTracker reads as a new stay.
                    if (!_cursor.moveToFirst()) {
                        return null;
                    }
                    // Columns are found by name, so a missing column throws rather than reading
                    // the wrong field.
                    return new SitePresenceEntity(
                            _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "username")),
                            _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "projectKey")),
                            _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "projectName")),
                            _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "enteredAtMillis")),
                            _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "lastSeenAtMillis")));
                } finally {
                    _cursor.close();
                    // Room reuses the query object after release, so it is released only once the
                    // cursor is closed.
                    _statement.release();
                }
            }
        }, $completion);
    }

    @Override
    public Object upsertPresence(final SitePresenceEntity presence, final Continuation<? super Unit> $completion) {
        // Both upserts go through __insert, each with its own adapter.
        return __insert(__insertionAdapterOfSitePresenceEntity, presence, $completion);
    }

    @Override
    public Object upsert(final SiteVisitEntity visit, final Continuation<? super Unit> $completion) {
        return __insert(__insertionAdapterOfSiteVisitEntity, visit, $completion);
    }

    /**
     * Runs one adapter insert inside a transaction, so a failure rolls it back.
     */
    private <T> Object __insert(final EntityInsertionAdapter<T> adapter, final T entity,
            final Continuation<? super Unit> $completion) {
        // true is Room's in-transaction flag for this write, on top of the explicit transaction
        // opened below.
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                __db.beginTransaction();
                try {
                    // The assigned row id is not returned; callers get Unit.
                    adapter.insert(entity);
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    /**
     * Empty because every column maps directly to a String or long.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
