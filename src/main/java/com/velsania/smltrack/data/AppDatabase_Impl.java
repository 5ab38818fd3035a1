/*
 * Defines the SQLite schema at version 8 for five tables and gives Room a helper that creates,
 * validates and opens the database file. createOpenHelper wires a RoomOpenHelper delegate whose
 * createAllTables, onValidateSchema and onOpen run when the file is first created or later opened.
 * The DDL in createAllTables and the expectations built in onValidateSchema must describe exactly
 * the same tables, or opening fails. createInvalidationTracker lists the same five tables so
 * change observers fire, and clearAllTables empties them. The four DAO getters each lazily build
 * one implementation, shared by all callers and bound to this database instance.
 */
package com.velsania.smltrack.data;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Each DAO field is volatile so that the unlocked fast-path read in its getter sees a fully
  // constructed instance published by another thread.
  private volatile TraceLogDao _traceLogDao;

  private volatile SiteVisitDao _siteVisitDao;

  private volatile DailyRecapDao _dailyRecapDao;

  private volatile ProposalPresenceDao _proposalPresenceDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The 8 is the schema version. The two strings passed after the delegate are identity hashes
    // that RoomOpenHelper compares with the value stored in room_master_table when it opens an
    // existing file.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(8) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // ownerUsername carries DEFAULT '', and the matching column check in onValidateSchema
        // expects the default text "''", so the two must change together. projectId and
        // projectName are the only nullable columns in this table.
        db.execSQL("CREATE TABLE IF NOT EXISTS `trace_logs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `accuracy` REAL NOT NULL, `altitude` REAL NOT NULL, `heading` REAL NOT NULL, `speed` REAL NOT NULL, `timestamp` TEXT NOT NULL, `deviceId` TEXT NOT NULL, `pointId` TEXT NOT NULL, `ownerUsername` TEXT NOT NULL DEFAULT '', `synced` INTEGER NOT NULL, `projectId` TEXT, `projectName` TEXT)");
        // A second row with the same deviceId and pointId violates this unique index, so each pair
        // is stored at most once. What happens on such an insert depends on the DAO's conflict
        // handling.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_trace_logs_deviceId_pointId` ON `trace_logs` (`deviceId`, `pointId`)");
        // Column order matters here: SQLite can use this index for filters on ownerUsername alone
        // or on ownerUsername plus synced, but not for synced alone.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_trace_logs_ownerUsername_synced` ON `trace_logs` (`ownerUsername`, `synced`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `site_visits` (`username` TEXT NOT NULL, `projectKey` TEXT NOT NULL, `projectName` TEXT NOT NULL, `visitedAt` TEXT NOT NULL, PRIMARY KEY(`username`, `projectKey`))");
        // site_presence is keyed on username alone, so it holds at most one row per user whatever
        // the projectKey. site_visits instead keys on the (username, projectKey) pair.
        db.execSQL("CREATE TABLE IF NOT EXISTS `site_presence` (`username` TEXT NOT NULL, `projectKey` TEXT NOT NULL, `projectName` TEXT NOT NULL, `enteredAtMillis` INTEGER NOT NULL, `lastSeenAtMillis` INTEGER NOT NULL, PRIMARY KEY(`username`))");
        // The primary key (username, date) allows one recap row per user per day.
        db.execSQL("CREATE TABLE IF NOT EXISTS `daily_recaps` (`username` TEXT NOT NULL, `date` TEXT NOT NULL, `fieldMinutes` INTEGER NOT NULL, `drivingMinutes` INTEGER NOT NULL, `unknownMinutes` INTEGER NOT NULL, `distanceMeters` REAL NOT NULL, `projectsJson` TEXT NOT NULL, `segmentsJson` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, `synced` INTEGER NOT NULL, PRIMARY KEY(`username`, `date`))");
        // The autoincrement surrogate id lets several rows share the same username, projectId and
        // date. The two indices below only speed up lookups and do not enforce uniqueness.
        db.execSQL("CREATE TABLE IF NOT EXISTS `proposal_presence` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `username` TEXT NOT NULL, `projectId` TEXT NOT NULL, `projectName` TEXT NOT NULL, `date` TEXT NOT NULL, `startMillis` INTEGER NOT NULL, `endMillis` INTEGER NOT NULL, `appliedAtMillis` INTEGER NOT NULL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_proposal_presence_username_date` ON `proposal_presence` (`username`, `date`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_proposal_presence_username_projectId_date` ON `proposal_presence` (`username`, `projectId`, `date`)");
        // The identity string is always written under the fixed row id 42. INSERT OR REPLACE
        // overwrites that row instead of adding a second one.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c52cf1da49c9273058f5d43d2474210f')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Only the five entity tables are dropped. room_master_table stays and is rewritten when
        // createAllTables runs again.
        db.execSQL("DROP TABLE IF EXISTS `trace_logs`");
        db.execSQL("DROP TABLE IF EXISTS `site_visits`");
        db.execSQL("DROP TABLE IF EXISTS `site_presence`");
        db.execSQL("DROP TABLE IF EXISTS `daily_recaps`");
        db.execSQL("DROP TABLE IF EXISTS `proposal_presence`");
        // Registered callbacks learn of the data loss only after every table has been dropped.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // mDatabase is assigned before the invalidation tracker is initialised and before user
        // callbacks run, so both can already use the open connection.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Removes any FTS sync triggers before migrations run, although this schema declares no
        // FTS tables.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        // Column arguments are name, declared type, not-null flag, position in the primary key (0
        // when not part of it), default value text and an origin flag. Here only id has key
        // position 1, and only projectId and projectName are nullable.
        final HashMap<String, TableInfo.Column> _columnsTraceLogs = new HashMap<String, TableInfo.Column>(14);
        _columnsTraceLogs.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsTraceLogs.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, 1));
        _columnsTraceLogs.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, 1));
        _columnsTraceLogs.put("accuracy", new TableInfo.Column("accuracy", "REAL", true, 0, null, 1));
        _columnsTraceLogs.put("altitude", new TableInfo.Column("altitude", "REAL", true, 0, null, 1));
        _columnsTraceLogs.put("heading", new TableInfo.Column("heading", "REAL", true, 0, null, 1));
        _columnsTraceLogs.put("speed", new TableInfo.Column("speed", "REAL", true, 0, null, 1));
        _columnsTraceLogs.put("timestamp", new TableInfo.Column("timestamp", "TEXT", true, 0, null, 1));
        _columnsTraceLogs.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 0, null, 1));
        _columnsTraceLogs.put("pointId", new TableInfo.Column("pointId", "TEXT", true, 0, null, 1));
        _columnsTraceLogs.put("ownerUsername", new TableInfo.Column("ownerUsername", "TEXT", true, 0, "''", 1));
        _columnsTraceLogs.put("synced", new TableInfo.Column("synced", "INTEGER", true, 0, null, 1));
        _columnsTraceLogs.put("projectId", new TableInfo.Column("projectId", "TEXT", false, 0, null, 1));
        _columnsTraceLogs.put("projectName", new TableInfo.Column("projectName", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTraceLogs = new HashSet<TableInfo.ForeignKey>(0);
        // Each expected index must match on name, uniqueness, column list and sort order. Only
        // deviceId plus pointId is unique.
        final HashSet<TableInfo.Index> _indicesTraceLogs = new HashSet<TableInfo.Index>(2);
        _indicesTraceLogs.add(new TableInfo.Index("index_trace_logs_deviceId_pointId", true, Arrays.asList("deviceId", "pointId"), Arrays.asList("ASC", "ASC")));
        _indicesTraceLogs.add(new TableInfo.Index("index_trace_logs_ownerUsername_synced", false, Arrays.asList("ownerUsername", "synced"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoTraceLogs = new TableInfo("trace_logs", _columnsTraceLogs, _foreignKeysTraceLogs, _indicesTraceLogs);
        final TableInfo _existingTraceLogs = TableInfo.read(db, "trace_logs");
        if (!_infoTraceLogs.equals(_existingTraceLogs)) {
          // The method returns at the first mismatch, so only the first differing table, in this
          // check order, is reported. Room turns an invalid result into a failure while opening
          // the database.
          return new RoomOpenHelper.ValidationResult(false, "trace_logs(com.velsania.smltrack.data.TraceLogEntity).\n"
                  + " Expected:\n" + _infoTraceLogs + "\n"
                  + " Found:\n" + _existingTraceLogs);
        }
        final HashMap<String, TableInfo.Column> _columnsSiteVisits = new HashMap<String, TableInfo.Column>(4);
        // Key positions 1 and 2 mirror PRIMARY KEY(`username`, `projectKey`) in that order.
        // Swapping them would read as a different schema.
        _columnsSiteVisits.put("username", new TableInfo.Column("username", "TEXT", true, 1, null, 1));
        _columnsSiteVisits.put("projectKey", new TableInfo.Column("projectKey", "TEXT", true, 2, null, 1));
        _columnsSiteVisits.put("projectName", new TableInfo.Column("projectName", "TEXT", true, 0, null, 1));
        _columnsSiteVisits.put("visitedAt", new TableInfo.Column("visitedAt", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSiteVisits = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSiteVisits = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSiteVisits = new TableInfo("site_visits", _columnsSiteVisits, _foreignKeysSiteVisits, _indicesSiteVisits);
        final TableInfo _existingSiteVisits = TableInfo.read(db, "site_visits");
        if (!_infoSiteVisits.equals(_existingSiteVisits)) {
          return new RoomOpenHelper.ValidationResult(false, "site_visits(com.velsania.smltrack.data.SiteVisitEntity).\n"
                  + " Expected:\n" + _infoSiteVisits + "\n"
                  + " Found:\n" + _existingSiteVisits);
        }
        final HashMap<String, TableInfo.Column> _columnsSitePresence = new HashMap<String, TableInfo.Column>(5);
        // username alone has key position 1, which matches the single-column primary key of
        // site_presence.
        _columnsSitePresence.put("username", new TableInfo.Column("username", "TEXT", true, 1, null, 1));
        _columnsSitePresence.put("projectKey", new TableInfo.Column("projectKey", "TEXT", true, 0, null, 1));
        _columnsSitePresence.put("projectName", new TableInfo.Column("projectName", "TEXT", true, 0, null, 1));
        _columnsSitePresence.put("enteredAtMillis", new TableInfo.Column("enteredAtMillis", "INTEGER", true, 0, null, 1));
        _columnsSitePresence.put("lastSeenAtMillis", new TableInfo.Column("lastSeenAtMillis", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSitePresence = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSitePresence = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSitePresence = new TableInfo("site_presence", _columnsSitePresence, _foreignKeysSitePresence, _indicesSitePresence);
        final TableInfo _existingSitePresence = TableInfo.read(db, "site_presence");
        if (!_infoSitePresence.equals(_existingSitePresence)) {
          return new RoomOpenHelper.ValidationResult(false, "site_presence(com.velsania.smltrack.data.SitePresenceEntity).\n"
                  + " Expected:\n" + _infoSitePresence + "\n"
                  + " Found:\n" + _existingSitePresence);
        }
        final HashMap<String, TableInfo.Column> _columnsDailyRecaps = new HashMap<String, TableInfo.Column>(10);
        // username is key position 1 and date is key position 2, matching PRIMARY KEY(`username`,
        // `date`).
        _columnsDailyRecaps.put("username", new TableInfo.Column("username", "TEXT", true, 1, null, 1));
        _columnsDailyRecaps.put("date", new TableInfo.Column("date", "TEXT", true, 2, null, 1));
        _columnsDailyRecaps.put("fieldMinutes", new TableInfo.Column("fieldMinutes", "INTEGER", true, 0, null, 1));
        _columnsDailyRecaps.put("drivingMinutes", new TableInfo.Column("drivingMinutes", "INTEGER", true, 0, null, 1));
        _columnsDailyRecaps.put("unknownMinutes", new TableInfo.Column("unknownMinutes", "INTEGER", true, 0, null, 1));
        _columnsDailyRecaps.put("distanceMeters", new TableInfo.Column("distanceMeters", "REAL", true, 0, null, 1));
        _columnsDailyRecaps.put("projectsJson", new TableInfo.Column("projectsJson", "TEXT", true, 0, null, 1));
        _columnsDailyRecaps.put("segmentsJson", new TableInfo.Column("segmentsJson", "TEXT", true, 0, null, 1));
        _columnsDailyRecaps.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, 1));
        _columnsDailyRecaps.put("synced", new TableInfo.Column("synced", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDailyRecaps = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDailyRecaps = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDailyRecaps = new TableInfo("daily_recaps", _columnsDailyRecaps, _foreignKeysDailyRecaps, _indicesDailyRecaps);
        final TableInfo _existingDailyRecaps = TableInfo.read(db, "daily_recaps");
        if (!_infoDailyRecaps.equals(_existingDailyRecaps)) {
          return new RoomOpenHelper.ValidationResult(false, "daily_recaps(com.velsania.smltrack.data.DailyRecapEntity).\n"
                  + " Expected:\n" + _infoDailyRecaps + "\n"
                  + " Found:\n" + _existingDailyRecaps);
        }
        final HashMap<String, TableInfo.Column> _columnsProposalPresence = new HashMap<String, TableInfo.Column>(8);
        // id is the only key column. The other seven columns are all not-null with no default, so
        // every insert must supply them.
        _columnsProposalPresence.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsProposalPresence.put("username", new TableInfo.Column("username", "TEXT", true, 0, null, 1));
        _columnsProposalPresence.put("projectId", new TableInfo.Column("projectId", "TEXT", true, 0, null, 1));
        _columnsProposalPresence.put("projectName", new TableInfo.Column("projectName", "TEXT", true, 0, null, 1));
        _columnsProposalPresence.put("date", new TableInfo.Column("date", "TEXT", true, 0, null, 1));
        _columnsProposalPresence.put("startMillis", new TableInfo.Column("startMillis", "INTEGER", true, 0, null, 1));
        _columnsProposalPresence.put("endMillis", new TableInfo.Column("endMillis", "INTEGER", true, 0, null, 1));
        _columnsProposalPresence.put("appliedAtMillis", new TableInfo.Column("appliedAtMillis", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysProposalPresence = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesProposalPresence = new HashSet<TableInfo.Index>(2);
        _indicesProposalPresence.add(new TableInfo.Index("index_proposal_presence_username_date", false, Arrays.asList("username", "date"), Arrays.asList("ASC", "ASC")));
        _indicesProposalPresence.add(new TableInfo.Index("index_proposal_presence_username_projectId_date", false, Arrays.asList("username", "projectId", "date"), Arrays.asList("ASC", "ASC", "ASC")));
        final TableInfo _infoProposalPresence = new TableInfo("proposal_presence", _columnsProposalPresence, _foreignKeysProposalPresence, _indicesProposalPresence);
        final TableInfo _existingProposalPresence = TableInfo.read(db, "proposal_presence");
        if (!_infoProposalPresence.equals(_existingProposalPresence)) {
          return new RoomOpenHelper.ValidationResult(false, "proposal_presence(com.velsania.smltrack.data.ProposalPresenceEntity).\n"
                  + " Expected:\n" + _infoProposalPresence + "\n"
                  + " Found:\n" + _existingProposalPresence);
        }
        // Reached only when all five tables matched their expected shape.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "c52cf1da49c9273058f5d43d2474210f", "1dbd1ebdf312328882ae80143818f7e7");
    // The helper configuration takes the context and database name from Room's configuration and
    // installs the delegate above as its callback. The factory from that same configuration then
    // builds the actual SupportSQLiteOpenHelper.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables and no views, so both maps are empty and invalidation is
    // tracked directly on the five base tables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "trace_logs","site_visits","site_presence","daily_recaps","proposal_presence");
  }

  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread unless main-thread queries were allowed when the database
    // was built.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All five deletes commit together. If one throws, setTransactionSuccessful is skipped and
      // endTransaction rolls back every delete.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `trace_logs`");
      _db.execSQL("DELETE FROM `site_visits`");
      _db.execSQL("DELETE FROM `site_presence`");
      _db.execSQL("DELETE FROM `daily_recaps`");
      _db.execSQL("DELETE FROM `proposal_presence`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint copies the changes back into the main
      // file and the cursor is closed at once, since its result is unused. VACUUM then shrinks the
      // file. SQLite forbids VACUUM inside a transaction, so it is skipped when an outer
      // transaction is still open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes its implementation needs, so Room can check
    // that those converters were supplied when the database was built.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(TraceLogDao.class, TraceLogDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SiteVisitDao.class, SiteVisitDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(DailyRecapDao.class, DailyRecapDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ProposalPresenceDao.class, ProposalPresenceDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs are declared, so the returned set is always empty.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // No auto migrations exist, so any version change relies on migrations or fallback settings
    // supplied through the configuration.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public TraceLogDao traceLogDao() {
    // This is double-checked locking. Callers usually return here without a lock. On a miss, the
    // check is repeated inside synchronized(this), so two racing threads never build two
    // instances. The other three getters follow the same pattern.
    if (_traceLogDao != null) {
      return _traceLogDao;
    } else {
      synchronized(this) {
        if(_traceLogDao == null) {
          _traceLogDao = new TraceLogDao_Impl(this);
        }
        return _traceLogDao;
      }
    }
  }

  @Override
  public SiteVisitDao siteVisitDao() {
    if (_siteVisitDao != null) {
      return _siteVisitDao;
    } else {
      synchronized(this) {
        if(_siteVisitDao == null) {
          _siteVisitDao = new SiteVisitDao_Impl(this);
        }
        return _siteVisitDao;
      }
    }
  }

  @Override
  public DailyRecapDao dailyRecapDao() {
    if (_dailyRecapDao != null) {
      return _dailyRecapDao;
    } else {
      synchronized(this) {
        if(_dailyRecapDao == null) {
          _dailyRecapDao = new DailyRecapDao_Impl(this);
        }
        return _dailyRecapDao;
      }
    }
  }

  @Override
  public ProposalPresenceDao proposalPresenceDao() {
    if (_proposalPresenceDao != null) {
      return _proposalPresenceDao;
    } else {
      synchronized(this) {
        if(_proposalPresenceDao == null) {
          _proposalPresenceDao = new ProposalPresenceDao_Impl(this);
        }
        return _proposalPresenceDao;
      }
    }
  }
}
