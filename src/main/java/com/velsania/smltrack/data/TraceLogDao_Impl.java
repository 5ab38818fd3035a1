/*
 * Reads and writes trace_logs rows through Room, each operation a suspending call that takes a
 * Continuation and runs its body through CoroutinesRoom.execute, in the style of
 * DailyRecapDao_Impl. insert skips a point whose deviceId and pointId are already stored, so a
 * point written twice stays one row. The reads filter on ownerUsername and decode every column
 * through one converter; markSynced sets the flag for exactly the ids it is given, one placeholder
 * per id.
 */
package com.velsania.smltrack.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * One insertion adapter prepared at construction and one shared read helper back most methods.
 * Each read binds its own arguments and hands the query either to __list or to its own single-row
 * callable, and every row is decoded through __entityCursorConverter.
 */
public final class TraceLogDao_Impl implements TraceLogDao {
    /**
     * Compiles every statement and owns the transactions each write opens.
     */
    private final RoomDatabase __db;

    /**
     * INSERT OR IGNORE: a second row with the same deviceId and pointId is dropped by the unique
     * index, and insertAndReturnId then gives -1.
     */
    private final EntityInsertionAdapter<TraceLogEntity> __insertionAdapterOfTraceLogEntity;

    public TraceLogDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfTraceLogEntity = new EntityInsertionAdapter<TraceLogEntity>(__db) {
            @Override
            protected void bind(SupportSQLiteStatement statement, TraceLogEntity entity) {
                // An id of 0 is bound as null through nullif in the query, so SQLite assigns it.
                statement.bindLong(1, entity.getId());
                // accuracy, heading and speed are bound as doubles here but read back with
                // getFloat in the converter.
                statement.bindDouble(2, entity.getLatitude());
                statement.bindDouble(3, entity.getLongitude());
                statement.bindDouble(4, entity.getAccuracy());
                statement.bindDouble(5, entity.getAltitude());
                statement.bindDouble(6, entity.getHeading());
                statement.bindDouble(7, entity.getSpeed());
                // Stored as text; the range reads compare it as text, so order holds only while
                // every timestamp shares one format.
                statement.bindString(8, entity.getTimestamp());
                statement.bindString(9, entity.getDeviceId());
                statement.bindString(10, entity.getPointId());
                statement.bindString(11, entity.getOwnerUsername());
                // The boolean becomes 1 or 0; the unsynced reads filter on 0, and the converter
                // treats any nonzero value as true.
                statement.bindLong(12, entity.getSynced() ? 1 : 0);
                // A missing project is stored as SQL NULL, which the converter turns back into
                // null.
                if (entity.getProjectId() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, entity.getProjectId());
                }
                if (entity.getProjectName() == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, entity.getProjectName());
                }
            }

            @Override
            protected String createQuery() {
                // The column order here fixes binding positions 1 to 14 above.
                return "INSERT OR IGNORE INTO `trace_logs` (`id`,`latitude`,`longitude`,`accuracy`,`altitude`,`heading`,`speed`,`timestamp`,`deviceId`,`pointId`,`ownerUsername`,`synced`,`projectId`,`projectName`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }
        };
    }

    @Override
    public Object insert(final TraceLogEntity entity, final Continuation<? super Long> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                // The transaction is committed only if the insert returns; an exception leaves it
                // unmarked, and endTransaction rolls it back.
                __db.beginTransaction();
                try {
                    // -1 reaches the caller as is when the point was ignored.
                    final Long _result = __insertionAdapterOfTraceLogEntity.insertAndReturnId(entity);
                    __db.setTransactionSuccessful();
                    return _result;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object getBetweenForOwner(final String ownerUsername, final String fromIso, final String toIso,
            final Continuation<? super List<TraceLogEntity>> $completion) {
        // The end is exclusive, so a range ending at the next day's start leaves that day out.
        final String _sql = "SELECT * FROM trace_logs WHERE ownerUsername = ? AND timestamp >= ? AND timestamp < ? ORDER BY timestamp ASC, id ASC";
        // Three arguments, bound in placeholder order: owner, start, end.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        _statement.bindString(1, ownerUsername);
        _statement.bindString(2, fromIso);
        _statement.bindString(3, toIso);
        return __list(_statement, $completion);
    }

    @Override
    public Object getLatestForOwner(final String ownerUsername, final int limit,
            final Continuation<? super List<TraceLogEntity>> $completion) {
        // The limit is bound as a number; SQLite returns no rows for 0 and applies no bound for a
        // negative value.
        final String _sql = "SELECT * FROM trace_logs WHERE ownerUsername = ? ORDER BY timestamp DESC, id DESC LIMIT ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        _statement.bindString(1, ownerUsername);
        _statement.bindLong(2, limit);
        return __list(_statement, $completion);
    }

    @Override
    public Object getLatestBetweenForOwner(final String ownerUsername, final String fromIso,
            final String toIso, final Continuation<? super TraceLogEntity> $completion) {
        // Same range as getBetweenForOwner, reversed and cut to one row, so it gives the last
        // point; two points at the same timestamp with ids 8 and 11 give id 11.
        final String _sql = "SELECT * FROM trace_logs WHERE ownerUsername = ? AND timestamp >= ? AND timestamp < ? ORDER BY timestamp DESC, id DESC LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        _statement.bindString(1, ownerUsername);
        _statement.bindString(2, fromIso);
        _statement.bindString(3, toIso);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<TraceLogEntity>() {
            @Override
            public TraceLogEntity call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // No row in the range gives null.
                    return _cursor.moveToFirst() ? __entityCursorConverter(_cursor) : null;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    @Override
    public Object getUnsyncedForOwner(final String ownerUsername,
            final Continuation<? super List<TraceLogEntity>> $completion) {
        final String _sql = "SELECT * FROM trace_logs WHERE ownerUsername = ? AND synced = 0 ORDER BY id ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindString(1, ownerUsername);
        return __list(_statement, $completion);
    }

    @Override
    public Object getNewestUnsyncedForOwner(final String ownerUsername,
            final Continuation<? super List<TraceLogEntity>> $completion) {
        // Same rows as getUnsyncedForOwner, in reverse id order.
        final String _sql = "SELECT * FROM trace_logs WHERE ownerUsername = ? AND synced = 0 ORDER BY id DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindString(1, ownerUsername);
        return __list(_statement, $completion);
    }

    @Override
    public Object getUnsyncedCountForOwner(final String ownerUsername,
            final Continuation<? super Integer> $completion) {
        // COUNT yields one row, so the 0 fallback below covers only an empty cursor.
        final String _sql = "SELECT COUNT(*) FROM trace_logs WHERE ownerUsername = ? AND synced = 0";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindString(1, ownerUsername);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    @Override
    public Object markSynced(final List<Long> ids, final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // One placeholder per id, so the statement is built for each call rather than
                // shared.
                final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
                _stringBuilder.append("UPDATE trace_logs SET synced = 1 WHERE id IN (");
                StringUtil.appendPlaceholders(_stringBuilder, ids.size());
                _stringBuilder.append(")");
                // Compiled before the transaction opens and bound in list order from position 1.
                final SupportSQLiteStatement _stmt = __db.compileStatement(_stringBuilder.toString());
                int _argIndex = 1;
                // Ids [12, 15, 20] give "IN (?,?,?)" bound as 1 = 12, 2 = 15, 3 = 20; a null
                // element fails when unboxed.
                for (Long _item : ids) {
                    _stmt.bindLong(_argIndex, _item);
                    _argIndex++;
                }
                __db.beginTransaction();
                try {
                    // Ids that match no row are passed over without error.
                    _stmt.executeUpdateDelete();
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    /**
     * Runs a read that returns rows in query order, empty rather than null when nothing matches.
     */
    private Object __list(final RoomSQLiteQuery _statement,
            final Continuation<? super List<TraceLogEntity>> $completion) {
        // Shared by getBetweenForOwner, getLatestForOwner, getUnsyncedForOwner and
        // getNewestUnsyncedForOwner; the statement each one passes in is released here after the
        // read.
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<TraceLogEntity>>() {
            @Override
            public List<TraceLogEntity> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final List<TraceLogEntity> _result = new ArrayList<TraceLogEntity>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        _result.add(__entityCursorConverter(_cursor));
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    // Releases the caller's query back to Room's pool after the cursor closes,
                    // even on error.
                    _statement.release();
                }
            }
        }, $completion);
    }

    /**
     * Decodes the current row; a missing column throws rather than reading the wrong field.
     */
    private static TraceLogEntity __entityCursorConverter(final Cursor _cursor) {
        // The two nullable columns are looked up once into locals, since each index is used twice,
        // for isNull and for getString.
        final int _cursorIndexOfProjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "projectId");
        final int _cursorIndexOfProjectName = CursorUtil.getColumnIndexOrThrow(_cursor, "projectName");
        return new TraceLogEntity(
                _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "id")),
                _cursor.getDouble(CursorUtil.getColumnIndexOrThrow(_cursor, "latitude")),
                _cursor.getDouble(CursorUtil.getColumnIndexOrThrow(_cursor, "longitude")),
                _cursor.getFloat(CursorUtil.getColumnIndexOrThrow(_cursor, "accuracy")),
                _cursor.getDouble(CursorUtil.getColumnIndexOrThrow(_cursor, "altitude")),
                _cursor.getFloat(CursorUtil.getColumnIndexOrThrow(_cursor, "heading")),
                _cursor.getFloat(CursorUtil.getColumnIndexOrThrow(_cursor, "speed")),
                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp")),
                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId")),
                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "pointId")),
                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "ownerUsername")),
                _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "synced")) != 0,
                _cursor.isNull(_cursorIndexOfProjectId) ? null : _cursor.getString(_cursorIndexOfProjectId),
                _cursor.isNull(_cursorIndexOfProjectName) ? null : _cursor.getString(_cursorIndexOfProjectName));
    }

    /**
     * Empty because every column maps directly to a String, number or boolean.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
