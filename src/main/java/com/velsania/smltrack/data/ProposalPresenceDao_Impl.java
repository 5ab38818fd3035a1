/*
 * Reads and writes proposal_presence rows through Room, each operation a suspending call that
 * takes a Continuation and runs its body through CoroutinesRoom.execute, in the style of
 * DailyRecapDao_Impl. insert lets SQLite assign the id and returns it; update rewrites the row with
 * the entity's id. A row is unapplied while appliedAtMillis is 0, and markApplied stamps the given
 * ids with one time. getLatest returns the stay that ended last for a user, project and date.
 */
package com.velsania.smltrack.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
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
 * Holds one database and three statements prepared at construction. Every public method returns
 * what CoroutinesRoom.execute returns for its Continuation, with writes passing true and reads
 * false as Room's in-transaction flag, and each write also opening its own explicit transaction
 * around the statement.
 */
public final class ProposalPresenceDao_Impl implements ProposalPresenceDao {
    /**
     * Source of every statement and of the transactions each write opens; all adapters below are
     * bound to it.
     */
    private final RoomDatabase __db;

    /**
     * Prepared once and reused by insert; binds through __bindColumns.
     */
    private final EntityInsertionAdapter<ProposalPresenceEntity> __insertionAdapterOfProposalPresenceEntity;

    /**
     * Reused by update; binds nine positions, the eight columns plus the id in the WHERE clause.
     */
    private final EntityDeletionOrUpdateAdapter<ProposalPresenceEntity> __updateAdapterOfProposalPresenceEntity;

    /**
     * One DELETE shared across calls; each use acquires it and must release it afterward.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteOlderThan;

    public ProposalPresenceDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfProposalPresenceEntity = new EntityInsertionAdapter<ProposalPresenceEntity>(__db) {
            @Override
            protected void bind(SupportSQLiteStatement statement, ProposalPresenceEntity entity) {
                // An id of 0 becomes null through nullif, so SQLite assigns the next id.
                __bindColumns(statement, entity);
            }

            @Override
            protected String createQuery() {
                // OR ABORT: a conflicting row makes the statement fail and nothing is written. An
                // entity with id 0 gets a fresh id, while one with id 7 when row 7 already exists
                // throws.
                return "INSERT OR ABORT INTO `proposal_presence` (`id`,`username`,`projectId`,`projectName`,`date`,`startMillis`,`endMillis`,`appliedAtMillis`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
            }
        };
        this.__updateAdapterOfProposalPresenceEntity = new EntityDeletionOrUpdateAdapter<ProposalPresenceEntity>(__db) {
            @Override
            protected void bind(SupportSQLiteStatement statement, ProposalPresenceEntity entity) {
                // Positions 1 to 8 fill the SET list, including the id itself.
                __bindColumns(statement, entity);
                // Position 9 is the WHERE id, so a row is matched by its current id and its id set
                // to the same value; an entity whose id matches no row changes nothing.
                statement.bindLong(9, entity.getId());
            }

            @Override
            protected String createQuery() {
                return "UPDATE OR ABORT `proposal_presence` SET `id` = ?,`username` = ?,`projectId` = ?,`projectName` = ?,`date` = ?,`startMillis` = ?,`endMillis` = ?,`appliedAtMillis` = ? WHERE `id` = ?";
            }
        };
        this.__preparedStmtOfDeleteOlderThan = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Dates compare as text, which follows calendar order for yyyy-MM-dd.
                return "DELETE FROM proposal_presence WHERE date < ?";
            }
        };
    }

    /**
     * Binds positions 1 to 8 in the column order both adapters' queries list.
     */
    private static void __bindColumns(SupportSQLiteStatement statement, ProposalPresenceEntity entity) {
        // Bound as is; only the insert query turns 0 into null, while the update binds the real
        // id.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getUsername());
        statement.bindString(3, entity.getProjectId());
        statement.bindString(4, entity.getProjectName());
        statement.bindString(5, entity.getDate());
        statement.bindLong(6, entity.getStartMillis());
        statement.bindLong(7, entity.getEndMillis());
        // 0 keeps the row visible to getUnappliedForDate; markApplied is the method that sets it
        // nonzero.
        statement.bindLong(8, entity.getAppliedAtMillis());
    }

    @Override
    public Object insert(final ProposalPresenceEntity entity, final Continuation<? super Long> $completion) {
        // Resolves to the id from insertAndReturnId.
        return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                // setTransactionSuccessful is reached only when the insert returns, so an
                // exception leaves the transaction unmarked and endTransaction in finally rolls it
                // back.
                __db.beginTransaction();
                try {
                    final Long _result = __insertionAdapterOfProposalPresenceEntity.insertAndReturnId(entity);
                    __db.setTransactionSuccessful();
                    return _result;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object update(final ProposalPresenceEntity entity, final Continuation<? super Unit> $completion) {
        // Resolves to Unit once the row is rewritten.
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                __db.beginTransaction();
                try {
                    __updateAdapterOfProposalPresenceEntity.handle(entity);
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object getUnappliedForDate(final String username, final String proposalDate,
            final Continuation<? super List<ProposalPresenceEntity>> $completion) {
        // Oldest stay first, so a caller filling minutes in list order lets the earlier stay win.
        final String _sql = "SELECT * FROM proposal_presence WHERE username = ? AND date = ? AND appliedAtMillis = 0 ORDER BY startMillis ASC, id ASC";
        // The argument count 2 matches the two placeholders; positions are 1-based.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        _statement.bindString(1, username);
        _statement.bindString(2, proposalDate);
        // Lets cancelling the waiting coroutine cancel a query that is still running.
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ProposalPresenceEntity>>() {
            @Override
            public List<ProposalPresenceEntity> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // Sized from the row count; the list is empty, not null, when nothing matches.
                    final List<ProposalPresenceEntity> _result = new ArrayList<ProposalPresenceEntity>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        _result.add(__entityCursorConverter(_cursor));
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    // Returns the query to Room's pool once the cursor is closed; this runs even
                    // when decoding throws, and the statement must not be used afterward.
                    _statement.release();
                }
            }
        }, $completion);
    }

    @Override
    public Object getLatest(final String username, final String projectId, final String date,
            final Continuation<? super ProposalPresenceEntity> $completion) {
        // Orders by end time, then by id, newest first: rows (id 3, end 1000), (id 5, end 1000)
        // and (id 4, end 900) give id 5.
        final String _sql = "SELECT * FROM proposal_presence WHERE username = ? AND projectId = ? AND date = ? ORDER BY endMillis DESC, id DESC LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        _statement.bindString(1, username);
        _statement.bindString(2, projectId);
        _statement.bindString(3, date);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ProposalPresenceEntity>() {
            @Override
            public ProposalPresenceEntity call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // Null when the user has no row for that project and date.
                    return _cursor.moveToFirst() ? __entityCursorConverter(_cursor) : null;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    /**
     * Stamps every listed id with the same time in one UPDATE inside one transaction.
     */
    @Override
    public Object markApplied(final List<Long> ids, final long serverAppliedAt,
            final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // Position 1 is the time; the ids follow, one placeholder each.
                final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
                _stringBuilder.append("UPDATE proposal_presence SET appliedAtMillis = ? WHERE id IN (");
                // Adds one ? per id, comma-separated: two ids give "IN (?,?)".
                StringUtil.appendPlaceholders(_stringBuilder, ids.size());
                _stringBuilder.append(")");
                // Compiled per call, since the placeholder count depends on the list, and before
                // the transaction opens.
                final SupportSQLiteStatement _stmt = __db.compileStatement(_stringBuilder.toString());
                // Ids [4, 9] with time 500 bind 1 = 500, 2 = 4, 3 = 9.
                _stmt.bindLong(1, serverAppliedAt);
                int _argIndex = 2;
                for (Long _item : ids) {
                    // Unboxes each id, so a null element throws before the transaction starts.
                    _stmt.bindLong(_argIndex, _item);
                    _argIndex++;
                }
                __db.beginTransaction();
                try {
                    _stmt.executeUpdateDelete();
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object deleteOlderThan(final String oldestDate, final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // The shared statement is rebound on each call; release in the outer finally hands
                // it back even when the delete throws.
                final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOlderThan.acquire();
                _stmt.bindString(1, oldestDate);
                try {
                    __db.beginTransaction();
                    try {
                        // Rows dated before oldestDate are removed; a row dated exactly oldestDate
                        // stays.
                        _stmt.executeUpdateDelete();
                        __db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        __db.endTransaction();
                    }
                } finally {
                    __preparedStmtOfDeleteOlderThan.release(_stmt);
                }
            }
        }, $completion);
    }

    /**
     * Builds an entity from the cursor's current row, looking each column up by name, so a missing
     * column throws instead of shifting values; both reads use it.
     */
    private static ProposalPresenceEntity __entityCursorConverter(final Cursor _cursor) {
        return new ProposalPresenceEntity(
                _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "id")),
                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "username")),
                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "projectId")),
                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "projectName")),
                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "date")),
                _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "startMillis")),
                _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "endMillis")),
                _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "appliedAtMillis")));
    }

    /**
     * Empty because every column maps directly to a String or long.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
