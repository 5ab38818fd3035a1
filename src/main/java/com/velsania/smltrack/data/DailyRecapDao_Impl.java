/*
 * Reads and writes one row per username and date in the daily_recaps table through Room, exposing
 * each operation as a suspending call that takes a Continuation and runs its body through
 * CoroutinesRoom.execute. The three writes pass true for the transaction flag and also open an
 * explicit transaction around their single statement. The four reads pass false and a cancellation
 * signal, and decode every column into a DailyRecapEntity the same way. The synced column ties the
 * operations together: rows written with synced false are returned by getUnsyncedForOwner,
 * markSynced sets the flag to 1, and only rows with the flag set can be removed by
 * deleteSyncedBefore.
 */
package com.velsania.smltrack.data;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.SharedSQLiteStatement;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public final class DailyRecapDao_Impl implements DailyRecapDao {
    /**
     * The database every adapter, shared statement and query in this class is bound to; all
     * transactions begin and end on it.
     */
    private final RoomDatabase __db;

    /**
     * Turns one DailyRecapEntity into one INSERT OR REPLACE execution; used only by upsert.
     */
    private final EntityInsertionAdapter<DailyRecapEntity> __insertionAdapterOfDailyRecapEntity;

    /**
     * Compiled once and reused across calls; each use must acquire it and release it again, which
     * deleteSyncedBefore does in a finally block.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteSyncedBefore;

    /**
     * Same acquire and release rule as the delete statement, used by markSynced.
     */
    private final SharedSQLiteStatement __preparedStmtOfMarkSynced;

    public DailyRecapDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfDailyRecapEntity = new EntityInsertionAdapter<DailyRecapEntity>(__db) {
            @Override
            protected void bind(SupportSQLiteStatement statement,
                    DailyRecapEntity entity) {
                // Bind positions 1 to 10 must match the column list in createQuery one for one;
                // reordering either side silently writes values into the wrong columns.
                statement.bindString(1, entity.getUsername());
                statement.bindString(2, entity.getDate());
                statement.bindLong(3, entity.getFieldMinutes());
                statement.bindLong(4, entity.getDrivingMinutes());
                statement.bindLong(5, entity.getUnknownMinutes());
                statement.bindDouble(6, entity.getDistanceMeters());
                statement.bindString(7, entity.getProjectsJson());
                statement.bindString(8, entity.getSegmentsJson());
                statement.bindLong(9, entity.getUpdatedAt());
                // SQLite has no boolean type, so the flag is stored as 1 or 0; the read methods
                // turn any nonzero value back into true.
                final int _tmp = entity.getSynced() ? 1 : 0;
                statement.bindLong(10, _tmp);
            }

            @Override
            protected String createQuery() {
                // Every column is rewritten on conflict, including synced, so upserting a day that
                // was already marked synced with an entity whose flag is false makes that row
                // unsynced again and returns it to getUnsyncedForOwner.
                return "INSERT OR REPLACE INTO `daily_recaps` (`username`,`date`,`fieldMinutes`,`drivingMinutes`,`unknownMinutes`,`distanceMeters`,`projectsJson`,`segmentsJson`,`updatedAt`,`synced`) VALUES (?,?,?,?,?,?,?,?,?,?)";
            }
        };
        this.__preparedStmtOfDeleteSyncedBefore = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Removes synced rows for every user at once, not just one. The date is compared
                // as text, so the cutoff follows calendar order only while all stored dates use
                // the same fixed-width, most-significant-first format; unsynced rows are never
                // deleted however old they are.
                final String _query = "DELETE FROM daily_recaps WHERE synced = 1 AND date < ?";
                return _query;
            }
        };
        this.__preparedStmtOfMarkSynced = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Touches at most the rows matching both keys; if none match, the update changes
                // nothing and reports no error.
                final String _query = "UPDATE daily_recaps SET synced = 1 WHERE username = ? AND date = ?";
                return _query;
            }
        };
    }

    @Override
    public Object upsert(final DailyRecapEntity item, final Continuation<? super Unit> $completion) {
        // True asks Room to run the body as a transaction; the callable still brackets the insert
        // with its own begin and end.
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // If insert throws, setTransactionSuccessful is skipped and endTransaction in the
                // finally rolls the write back before the exception reaches the caller.
                __db.beginTransaction();
                try {
                    __insertionAdapterOfDailyRecapEntity.insert(item);
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object getForDate(final String username, final String date,
            final Continuation<? super DailyRecapEntity> $completion) {
        // LIMIT 1 means a caller gets a single entity or null, never a list, even if more than one
        // row matched.
        final String _sql = "SELECT * FROM daily_recaps WHERE username = ? AND date = ? LIMIT 1";
        // The second argument is the number of placeholders; both of them are bound before the
        // query runs.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindString(_argIndex, username);
        _argIndex = 2;
        _statement.bindString(_argIndex, date);
        // Passed to execute so that cancelling the calling coroutine can abandon the read.
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<DailyRecapEntity>() {
            @Override
            public DailyRecapEntity call() throws Exception {
                // Passing false means the rows are read from the live cursor rather than a copied
                // one, which is why the finally block must close it.
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // Column positions are looked up by name once, before any row is read; a
                    // missing column makes the lookup throw instead of reading the wrong field.
                    final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
                    final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
                    final int _cursorIndexOfFieldMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "fieldMinutes");
                    final int _cursorIndexOfDrivingMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "drivingMinutes");
                    final int _cursorIndexOfUnknownMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "unknownMinutes");
                    final int _cursorIndexOfDistanceMeters = CursorUtil.getColumnIndexOrThrow(_cursor, "distanceMeters");
                    final int _cursorIndexOfProjectsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "projectsJson");
                    final int _cursorIndexOfSegmentsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "segmentsJson");
                    final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
                    final int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "synced");
                    final DailyRecapEntity _result;
                    // An empty result leaves moveToFirst false and the method returns null, so
                    // callers must handle a day with no recap yet.
                    if (_cursor.moveToFirst()) {
                        final String _tmpUsername;
                        _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
                        final String _tmpDate;
                        _tmpDate = _cursor.getString(_cursorIndexOfDate);
                        final long _tmpFieldMinutes;
                        _tmpFieldMinutes = _cursor.getLong(_cursorIndexOfFieldMinutes);
                        final long _tmpDrivingMinutes;
                        _tmpDrivingMinutes = _cursor.getLong(_cursorIndexOfDrivingMinutes);
                        final long _tmpUnknownMinutes;
                        _tmpUnknownMinutes = _cursor.getLong(_cursorIndexOfUnknownMinutes);
                        final double _tmpDistanceMeters;
                        _tmpDistanceMeters = _cursor.getDouble(_cursorIndexOfDistanceMeters);
                        final String _tmpProjectsJson;
                        _tmpProjectsJson = _cursor.getString(_cursorIndexOfProjectsJson);
                        final String _tmpSegmentsJson;
                        _tmpSegmentsJson = _cursor.getString(_cursorIndexOfSegmentsJson);
                        final long _tmpUpdatedAt;
                        _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
                        final boolean _tmpSynced;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfSynced);
                        // Any nonzero stored value reads as true, matching the 1 written by bind
                        // and by markSynced.
                        _tmpSynced = _tmp != 0;
                        _result = new DailyRecapEntity(_tmpUsername,_tmpDate,_tmpFieldMinutes,_tmpDrivingMinutes,_tmpUnknownMinutes,_tmpDistanceMeters,_tmpProjectsJson,_tmpSegmentsJson,_tmpUpdatedAt,_tmpSynced);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    // Runs on both success and failure, so the cursor is closed even when a column
                    // lookup or a getter throws.
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    @Override
    public Object getForMonth(final String username, final String month,
            final Continuation<? super List<DailyRecapEntity>> $completion) {
        // The month argument works as a prefix: the query appends % and matches every date that
        // begins with it, so passing "ab" matches "ab" and "abc" but not "xab". An empty argument
        // matches every row for the user, and any % or _ inside the argument also acts as a
        // wildcard.
        final String _sql = "SELECT * FROM daily_recaps WHERE username = ? AND date LIKE ? || '%' ORDER BY date ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindString(_argIndex, username);
        _argIndex = 2;
        _statement.bindString(_argIndex, month);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DailyRecapEntity>>() {
            @Override
            public List<DailyRecapEntity> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
                    final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
                    final int _cursorIndexOfFieldMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "fieldMinutes");
                    final int _cursorIndexOfDrivingMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "drivingMinutes");
                    final int _cursorIndexOfUnknownMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "unknownMinutes");
                    final int _cursorIndexOfDistanceMeters = CursorUtil.getColumnIndexOrThrow(_cursor, "distanceMeters");
                    final int _cursorIndexOfProjectsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "projectsJson");
                    final int _cursorIndexOfSegmentsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "segmentsJson");
                    final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
                    final int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "synced");
                    // Sized from the row count up front; when nothing matches, the loop never runs
                    // and an empty list is returned, never null.
                    final List<DailyRecapEntity> _result = new ArrayList<DailyRecapEntity>(_cursor.getCount());
                    // Rows arrive sorted by date ascending, as the query orders them, and the list
                    // keeps that order.
                    while (_cursor.moveToNext()) {
                        final DailyRecapEntity _item;
                        final String _tmpUsername;
                        _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
                        final String _tmpDate;
                        _tmpDate = _cursor.getString(_cursorIndexOfDate);
                        final long _tmpFieldMinutes;
                        _tmpFieldMinutes = _cursor.getLong(_cursorIndexOfFieldMinutes);
                        final long _tmpDrivingMinutes;
                        _tmpDrivingMinutes = _cursor.getLong(_cursorIndexOfDrivingMinutes);
                        final long _tmpUnknownMinutes;
                        _tmpUnknownMinutes = _cursor.getLong(_cursorIndexOfUnknownMinutes);
                        final double _tmpDistanceMeters;
                        _tmpDistanceMeters = _cursor.getDouble(_cursorIndexOfDistanceMeters);
                        final String _tmpProjectsJson;
                        _tmpProjectsJson = _cursor.getString(_cursorIndexOfProjectsJson);
                        final String _tmpSegmentsJson;
                        _tmpSegmentsJson = _cursor.getString(_cursorIndexOfSegmentsJson);
                        final long _tmpUpdatedAt;
                        _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
                        final boolean _tmpSynced;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfSynced);
                        _tmpSynced = _tmp != 0;
                        _item = new DailyRecapEntity(_tmpUsername,_tmpDate,_tmpFieldMinutes,_tmpDrivingMinutes,_tmpUnknownMinutes,_tmpDistanceMeters,_tmpProjectsJson,_tmpSegmentsJson,_tmpUpdatedAt,_tmpSynced);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    @Override
    public Object getSince(final String username, final String date,
            final Continuation<? super List<DailyRecapEntity>> $completion) {
        // The bound is inclusive and compared as text, so a row whose date equals the argument is
        // returned, along with every later one by text order.
        final String _sql = "SELECT * FROM daily_recaps WHERE username = ? AND date >= ? ORDER BY date ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindString(_argIndex, username);
        _argIndex = 2;
        _statement.bindString(_argIndex, date);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DailyRecapEntity>>() {
            @Override
            public List<DailyRecapEntity> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
                    final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
                    final int _cursorIndexOfFieldMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "fieldMinutes");
                    final int _cursorIndexOfDrivingMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "drivingMinutes");
                    final int _cursorIndexOfUnknownMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "unknownMinutes");
                    final int _cursorIndexOfDistanceMeters = CursorUtil.getColumnIndexOrThrow(_cursor, "distanceMeters");
                    final int _cursorIndexOfProjectsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "projectsJson");
                    final int _cursorIndexOfSegmentsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "segmentsJson");
                    final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
                    final int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "synced");
                    // Empty results give an empty list rather than null, the same as getForMonth.
                    final List<DailyRecapEntity> _result = new ArrayList<DailyRecapEntity>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final DailyRecapEntity _item;
                        final String _tmpUsername;
                        _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
                        final String _tmpDate;
                        _tmpDate = _cursor.getString(_cursorIndexOfDate);
                        final long _tmpFieldMinutes;
                        _tmpFieldMinutes = _cursor.getLong(_cursorIndexOfFieldMinutes);
                        final long _tmpDrivingMinutes;
                        _tmpDrivingMinutes = _cursor.getLong(_cursorIndexOfDrivingMinutes);
                        final long _tmpUnknownMinutes;
                        _tmpUnknownMinutes = _cursor.getLong(_cursorIndexOfUnknownMinutes);
                        final double _tmpDistanceMeters;
                        _tmpDistanceMeters = _cursor.getDouble(_cursorIndexOfDistanceMeters);
                        final String _tmpProjectsJson;
                        _tmpProjectsJson = _cursor.getString(_cursorIndexOfProjectsJson);
                        final String _tmpSegmentsJson;
                        _tmpSegmentsJson = _cursor.getString(_cursorIndexOfSegmentsJson);
                        final long _tmpUpdatedAt;
                        _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
                        final boolean _tmpSynced;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfSynced);
                        _tmpSynced = _tmp != 0;
                        _item = new DailyRecapEntity(_tmpUsername,_tmpDate,_tmpFieldMinutes,_tmpDrivingMinutes,_tmpUnknownMinutes,_tmpDistanceMeters,_tmpProjectsJson,_tmpSegmentsJson,_tmpUpdatedAt,_tmpSynced);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    @Override
    public Object getUnsyncedForOwner(final String username,
            final Continuation<? super List<DailyRecapEntity>> $completion) {
        // Only rows stored with 0 count as unsynced, so a row leaves this list once markSynced
        // sets it to 1, and comes back if a later upsert writes false again.
        final String _sql = "SELECT * FROM daily_recaps WHERE synced = 0 AND username = ? ORDER BY date ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindString(_argIndex, username);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DailyRecapEntity>>() {
            @Override
            public List<DailyRecapEntity> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
                    final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
                    final int _cursorIndexOfFieldMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "fieldMinutes");
                    final int _cursorIndexOfDrivingMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "drivingMinutes");
                    final int _cursorIndexOfUnknownMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "unknownMinutes");
                    final int _cursorIndexOfDistanceMeters = CursorUtil.getColumnIndexOrThrow(_cursor, "distanceMeters");
                    final int _cursorIndexOfProjectsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "projectsJson");
                    final int _cursorIndexOfSegmentsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "segmentsJson");
                    final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
                    final int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "synced");
                    // Rows come back oldest date first, so a caller working through the list in
                    // order handles the earliest days first.
                    final List<DailyRecapEntity> _result = new ArrayList<DailyRecapEntity>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final DailyRecapEntity _item;
                        final String _tmpUsername;
                        _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
                        final String _tmpDate;
                        _tmpDate = _cursor.getString(_cursorIndexOfDate);
                        final long _tmpFieldMinutes;
                        _tmpFieldMinutes = _cursor.getLong(_cursorIndexOfFieldMinutes);
                        final long _tmpDrivingMinutes;
                        _tmpDrivingMinutes = _cursor.getLong(_cursorIndexOfDrivingMinutes);
                        final long _tmpUnknownMinutes;
                        _tmpUnknownMinutes = _cursor.getLong(_cursorIndexOfUnknownMinutes);
                        final double _tmpDistanceMeters;
                        _tmpDistanceMeters = _cursor.getDouble(_cursorIndexOfDistanceMeters);
                        final String _tmpProjectsJson;
                        _tmpProjectsJson = _cursor.getString(_cursorIndexOfProjectsJson);
                        final String _tmpSegmentsJson;
                        _tmpSegmentsJson = _cursor.getString(_cursorIndexOfSegmentsJson);
                        final long _tmpUpdatedAt;
                        _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
                        final boolean _tmpSynced;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfSynced);
                        _tmpSynced = _tmp != 0;
                        _item = new DailyRecapEntity(_tmpUsername,_tmpDate,_tmpFieldMinutes,_tmpDrivingMinutes,_tmpUnknownMinutes,_tmpDistanceMeters,_tmpProjectsJson,_tmpSegmentsJson,_tmpUpdatedAt,_tmpSynced);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    @Override
    public Object deleteSyncedBefore(final String oldestDate, final Continuation<? super Unit> $completion) {
        // A write call, so Room is asked for a transaction, as in upsert.
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // The shared statement is handed out here and returned to the pool in the outer
                // finally, even when the transaction fails.
                final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteSyncedBefore.acquire();
                int _argIndex = 1;
                // The single placeholder is the cutoff; rows with exactly this date are kept
                // because the SQL uses strict less-than.
                _stmt.bindString(_argIndex, oldestDate);
                try {
                    // Begin, mark successful and end follow the same pattern as upsert, so a
                    // failure rolls the delete back.
                    __db.beginTransaction();
                    try {
                        _stmt.executeUpdateDelete();
                        __db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        __db.endTransaction();
                    }
                } finally {
                    // Released after the transaction has ended, so the statement goes back to the
                    // pool only once it is no longer in use.
                    __preparedStmtOfDeleteSyncedBefore.release(_stmt);
                }
            }
        }, $completion);
    }

    @Override
    public Object markSynced(final String username, final String date,
            final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // Acquired for this call and released in the outer finally, as in
                // deleteSyncedBefore.
                final SupportSQLiteStatement _stmt = __preparedStmtOfMarkSynced.acquire();
                int _argIndex = 1;
                // Position 1 is username and position 2 is date, matching the order of the
                // placeholders in the UPDATE.
                _stmt.bindString(_argIndex, username);
                _argIndex = 2;
                _stmt.bindString(_argIndex, date);
                try {
                    // A failure before setTransactionSuccessful leaves the flag unchanged, because
                    // endTransaction then rolls back.
                    __db.beginTransaction();
                    try {
                        _stmt.executeUpdateDelete();
                        __db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        __db.endTransaction();
                    }
                } finally {
                    __preparedStmtOfMarkSynced.release(_stmt);
                }
            }
        }, $completion);
    }

    /**
     * Empty because every column maps directly to a String, long, double or boolean, so Room needs
     * no type converters for this DAO.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.EMPTY_LIST;
    }
}
