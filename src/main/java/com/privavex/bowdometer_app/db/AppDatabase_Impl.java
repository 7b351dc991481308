/*
 * Implements the Room database for the session, shot and user tables at schema version 1.
 * createOpenHelper builds a SQLite helper whose callback creates, drops, opens and validates those
 * tables. createInvalidationTracker names the tables whose changes are watched. The DAO getters
 * and clearAllTables then work through the helper that results. The identity hash stored in
 * room_master_table, together with the hash strings passed to RoomOpenHelper, is how Room decides
 * whether a stored schema matches this code.
 */
package com.privavex.bowdometer_app.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class AppDatabase_Impl extends AppDatabase {
  /**
   * These DAO caches are volatile so that the double-checked locks in the getters hand out fully
   * constructed objects.
   */
  private volatile UserDao _userDao;

  private volatile SessionDao _sessionDao;

  private volatile ShotDao _shotDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) sets the schema version. RoomOpenHelper compares the stored version and identity
    // hash with the hash strings passed after the delegate to decide whether to create tables,
    // migrate or validate.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // session references user through user_tid with ON DELETE CASCADE. Deleting user 5
        // therefore removes every session whose user_tid is 5, and then, through shot's own key,
        // those sessions' shots. This happens only while foreign_keys is on, which onOpen sets.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `session` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `user_tid` INTEGER NOT NULL, `device_id` INTEGER NOT NULL, `session_id` INTEGER NOT NULL, `shot_count` INTEGER NOT NULL, `toxon_scale_total` REAL NOT NULL, `toxon_scale_count` INTEGER NOT NULL, `start_date` INTEGER, `end_date` INTEGER, FOREIGN KEY(`user_tid`) REFERENCES `user`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // An index on the foreign-key column lets cascades and per-user lookups avoid scanning the
        // whole session table.
        _db.execSQL("CREATE  INDEX `index_session_user_tid` ON `session` (`user_tid`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `shot` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `device_id` INTEGER NOT NULL, `session_tid` INTEGER NOT NULL, `shot_id` INTEGER NOT NULL, `date` INTEGER, `calibration_threshold` INTEGER NOT NULL, `toxon_scale` REAL NOT NULL, `orientation_x` REAL NOT NULL, `orientation_y` REAL NOT NULL, `orientation_z` REAL NOT NULL, FOREIGN KEY(`session_tid`) REFERENCES `session`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE  INDEX `index_shot_session_tid` ON `shot` (`session_tid`)");
        // user can be created after the tables that reference it because SQLite checks foreign
        // keys when rows are written, not at CREATE TABLE.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `user` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `first_name` TEXT, `last_name` TEXT, `email` TEXT, `date_of_birth` INTEGER, `gender` INTEGER, `year_started_shooting` INTEGER NOT NULL, `draw_length_in_inches` REAL NOT NULL, `draw_weight_in_pounds` REAL NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 records the identity hash. It has to equal the first hash string given to
        // RoomOpenHelper, or Room will treat the schema as changed.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"04381fb12bf3f8033f283c96b35a171c\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the three entity tables are dropped; room_master_table is left in place.
        _db.execSQL("DROP TABLE IF EXISTS `session`");
        _db.execSQL("DROP TABLE IF EXISTS `shot`");
        _db.execSQL("DROP TABLE IF EXISTS `user`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // The callback list may be null, so it is checked before iterating.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open handle is stored before tracking and callbacks run, so the base class can use
        // it from this point on.
        mDatabase = _db;
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Starts change tracking for the tables listed in createInvalidationTracker. The LiveData
        // queries in the DAOs depend on it to refresh.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Builds the expected shape of each table and compares it with what TableInfo.read finds
        // in the file. Any difference in columns, types, nullability, primary-key position,
        // foreign keys or indices throws. The last Column argument is the primary-key position: 1
        // for id and 0 for the other columns.
        final HashMap<String, TableInfo.Column> _columnsSession = new HashMap<String, TableInfo.Column>(9);
        _columnsSession.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsSession.put("user_tid", new TableInfo.Column("user_tid", "INTEGER", true, 0));
        _columnsSession.put("device_id", new TableInfo.Column("device_id", "INTEGER", true, 0));
        _columnsSession.put("session_id", new TableInfo.Column("session_id", "INTEGER", true, 0));
        _columnsSession.put("shot_count", new TableInfo.Column("shot_count", "INTEGER", true, 0));
        _columnsSession.put("toxon_scale_total", new TableInfo.Column("toxon_scale_total", "REAL", true, 0));
        _columnsSession.put("toxon_scale_count", new TableInfo.Column("toxon_scale_count", "INTEGER", true, 0));
        // false marks the two date columns as nullable, matching the CREATE statement, which gives
        // them no NOT NULL.
        _columnsSession.put("start_date", new TableInfo.Column("start_date", "INTEGER", false, 0));
        _columnsSession.put("end_date", new TableInfo.Column("end_date", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSession = new HashSet<TableInfo.ForeignKey>(1);
        // The arguments are the referenced table, the on-delete action, the on-update action, the
        // local columns and the referenced columns, in the same order as the CREATE clause.
        _foreignKeysSession.add(new TableInfo.ForeignKey("user", "CASCADE", "NO ACTION",Arrays.asList("user_tid"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesSession = new HashSet<TableInfo.Index>(1);
        // false marks the index as non-unique, as the plain CREATE INDEX makes it.
        _indicesSession.add(new TableInfo.Index("index_session_user_tid", false, Arrays.asList("user_tid")));
        final TableInfo _infoSession = new TableInfo("session", _columnsSession, _foreignKeysSession, _indicesSession);
        final TableInfo _existingSession = TableInfo.read(_db, "session");
        if (! _infoSession.equals(_existingSession)) {
          // The message prints both the expected and the found schema so that the mismatch can be
          // read directly.
          throw new IllegalStateException("Migration didn't properly handle session(com.privavex.bowdometer_app.db.SessionModel).\n"
                  + " Expected:\n" + _infoSession + "\n"
                  + " Found:\n" + _existingSession);
        }
        final HashMap<String, TableInfo.Column> _columnsShot = new HashMap<String, TableInfo.Column>(10);
        _columnsShot.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsShot.put("device_id", new TableInfo.Column("device_id", "INTEGER", true, 0));
        _columnsShot.put("session_tid", new TableInfo.Column("session_tid", "INTEGER", true, 0));
        _columnsShot.put("shot_id", new TableInfo.Column("shot_id", "INTEGER", true, 0));
        _columnsShot.put("date", new TableInfo.Column("date", "INTEGER", false, 0));
        _columnsShot.put("calibration_threshold", new TableInfo.Column("calibration_threshold", "INTEGER", true, 0));
        _columnsShot.put("toxon_scale", new TableInfo.Column("toxon_scale", "REAL", true, 0));
        _columnsShot.put("orientation_x", new TableInfo.Column("orientation_x", "REAL", true, 0));
        _columnsShot.put("orientation_y", new TableInfo.Column("orientation_y", "REAL", true, 0));
        _columnsShot.put("orientation_z", new TableInfo.Column("orientation_z", "REAL", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysShot = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysShot.add(new TableInfo.ForeignKey("session", "CASCADE", "NO ACTION",Arrays.asList("session_tid"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesShot = new HashSet<TableInfo.Index>(1);
        _indicesShot.add(new TableInfo.Index("index_shot_session_tid", false, Arrays.asList("session_tid")));
        final TableInfo _infoShot = new TableInfo("shot", _columnsShot, _foreignKeysShot, _indicesShot);
        final TableInfo _existingShot = TableInfo.read(_db, "shot");
        if (! _infoShot.equals(_existingShot)) {
          throw new IllegalStateException("Migration didn't properly handle shot(com.privavex.bowdometer_app.db.ShotModel).\n"
                  + " Expected:\n" + _infoShot + "\n"
                  + " Found:\n" + _existingShot);
        }
        final HashMap<String, TableInfo.Column> _columnsUser = new HashMap<String, TableInfo.Column>(9);
        _columnsUser.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsUser.put("first_name", new TableInfo.Column("first_name", "TEXT", false, 0));
        _columnsUser.put("last_name", new TableInfo.Column("last_name", "TEXT", false, 0));
        _columnsUser.put("email", new TableInfo.Column("email", "TEXT", false, 0));
        _columnsUser.put("date_of_birth", new TableInfo.Column("date_of_birth", "INTEGER", false, 0));
        _columnsUser.put("gender", new TableInfo.Column("gender", "INTEGER", false, 0));
        _columnsUser.put("year_started_shooting", new TableInfo.Column("year_started_shooting", "INTEGER", true, 0));
        _columnsUser.put("draw_length_in_inches", new TableInfo.Column("draw_length_in_inches", "REAL", true, 0));
        _columnsUser.put("draw_weight_in_pounds", new TableInfo.Column("draw_weight_in_pounds", "REAL", true, 0));
        // user expects no foreign keys and no indices. Empty sets still have to match exactly, so
        // adding either to the table makes validation fail.
        final HashSet<TableInfo.ForeignKey> _foreignKeysUser = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUser = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUser = new TableInfo("user", _columnsUser, _foreignKeysUser, _indicesUser);
        final TableInfo _existingUser = TableInfo.read(_db, "user");
        if (! _infoUser.equals(_existingUser)) {
          throw new IllegalStateException("Migration didn't properly handle user(com.privavex.bowdometer_app.db.UserModel).\n"
                  + " Expected:\n" + _infoUser + "\n"
                  + " Found:\n" + _existingUser);
        }
      }
    }, "04381fb12bf3f8033f283c96b35a171c", "852b3fc1991461c3f629097fffd7416b");
    // The helper takes the file name and context from Room's configuration and uses the callback
    // above. The factory chosen in that configuration decides which SQLite implementation opens
    // it.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // A write to any of these tables notifies the observers registered for that table.
    return new InvalidationTracker(this, "session","shot","user");
  }

  @Override
  public void clearAllTables() {
    // Room rejects this call on the main thread. It deletes every row, checkpoints and may VACUUM,
    // all of which can block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // From Lollipop on, the code defers foreign-key checks to commit and keeps keys on. On older
    // versions it switches keys off around the whole deletion instead.
    final boolean _supportsDeferForeignKeys = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        // Set inside the transaction because SQLite resets defer_foreign_keys at each commit.
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      // With keys on, deleting session rows cascades to their shots. The DELETE on shot then
      // removes anything left over.
      _db.execSQL("DELETE FROM `session`");
      _db.execSQL("DELETE FROM `shot`");
      _db.execSQL("DELETE FROM `user`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction runs in finally so that a failed delete rolls back instead of leaving the
      // transaction open. foreign_keys is restored in the same block.
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // The checkpoint moves the deletions into the main file before VACUUM shrinks it. VACUUM
      // cannot run inside a transaction, so it is skipped while a caller's outer transaction is
      // still open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public UserDao userDao() {
    // Once the DAO is built, it is returned without taking the lock. The second null check inside
    // synchronized stops two threads from both creating one. The other two getters follow the same
    // pattern.
    if (_userDao != null) {
      return _userDao;
    } else {
      synchronized(this) {
        if(_userDao == null) {
          _userDao = new UserDao_Impl(this);
        }
        return _userDao;
      }
    }
  }

  @Override
  public SessionDao sessionDao() {
    if (_sessionDao != null) {
      return _sessionDao;
    } else {
      synchronized(this) {
        if(_sessionDao == null) {
          _sessionDao = new SessionDao_Impl(this);
        }
        return _sessionDao;
      }
    }
  }

  @Override
  public ShotDao shotDao() {
    if (_shotDao != null) {
      return _shotDao;
    } else {
      synchronized(this) {
        if(_shotDao == null) {
          _shotDao = new ShotDao_Impl(this);
        }
        return _shotDao;
      }
    }
  }
}
