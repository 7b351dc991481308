/*
 * Stores and reads shot rows through Room. The constructor builds one insert adapter and one
 * update adapter, each binding a ShotModel's ten columns in table order, with the date stored as a
 * long by a shared CalendarTypeConverter. Both getShotWithSessionAsync variants return LiveData
 * that re-runs its query whenever the shot or session table changes. Each pairs the found shot
 * with the session rows whose id equals its session_tid, fetched by the private helper inside the
 * same transaction as the shot query. getShot is a plain blocking lookup by session and shot
 * number, with no transaction and no observation.
 */
package com.privavex.bowdometer_app.db;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;
import android.support.v4.util.ArrayMap;

import java.util.ArrayList;
import java.util.Set;

@SuppressWarnings("unchecked")
public class ShotDao_Impl implements ShotDao {
  /**
   * Every query and transaction runs against this database, which also supplies the invalidation
   * tracker that the LiveData queries observe.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfShotModel;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfShotModel;

  /**
   * This single instance serves both adapters and every read, converting dates to longs on write
   * and back to Calendar on read.
   */
  private final CalendarTypeConverter __calendarTypeConverter = new CalendarTypeConverter();

  public ShotDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The insert uses OR IGNORE, so a row that breaks a constraint, such as an id that already
    // exists, is skipped instead of raising an error.
    this.__insertionAdapterOfShotModel = new EntityInsertionAdapter<ShotModel>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns the next rowid: a new
        // ShotModel with id 0 gets a fresh id, while id 42 is inserted as 42.
        return "INSERT OR IGNORE INTO `shot`(`id`,`device_id`,`session_tid`,`shot_id`,`date`,`calibration_threshold`,`toxon_scale`,`orientation_x`,`orientation_y`,`orientation_z`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ShotModel value) {
        // Bind indexes 1 to 10 must follow the column list in createQuery; reordering either side
        // stores values in the wrong columns.
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.deviceId);
        stmt.bindLong(3, value.sessionTid);
        stmt.bindLong(4, value.shotId);
        stmt.bindLong(5, __calendarTypeConverter.convertCalendarToLong(value.date));
        stmt.bindLong(6, value.calibrationThreshold);
        stmt.bindDouble(7, value.toxonScale);
        stmt.bindDouble(8, value.orientationX);
        stmt.bindDouble(9, value.orientationY);
        stmt.bindDouble(10, value.orientationZ);
      }
    };
    // The update matches a row by id and rewrites every column, id included; OR IGNORE skips a row
    // whose new values break a constraint.
    this.__updateAdapterOfShotModel = new EntityDeletionOrUpdateAdapter<ShotModel>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR IGNORE `shot` SET `id` = ?,`device_id` = ?,`session_tid` = ?,`shot_id` = ?,`date` = ?,`calibration_threshold` = ?,`toxon_scale` = ?,`orientation_x` = ?,`orientation_y` = ?,`orientation_z` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ShotModel value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.deviceId);
        stmt.bindLong(3, value.sessionTid);
        stmt.bindLong(4, value.shotId);
        stmt.bindLong(5, __calendarTypeConverter.convertCalendarToLong(value.date));
        stmt.bindLong(6, value.calibrationThreshold);
        stmt.bindDouble(7, value.toxonScale);
        stmt.bindDouble(8, value.orientationX);
        stmt.bindDouble(9, value.orientationY);
        stmt.bindDouble(10, value.orientationZ);
        // The eleventh placeholder is the WHERE id, so the row is found by the same id that SET
        // writes back, and the key stays unchanged.
        stmt.bindLong(11, value.id);
      }
    };
  }

  @Override
  public long insert(final ShotModel shotModel) {
    // The insert is committed only after setTransactionSuccessful; an exception skips that call
    // and endTransaction rolls the work back.
    __db.beginTransaction();
    try {
      // This is the new row's id; when OR IGNORE skips the row, the framework reports -1 instead.
      long _result = __insertionAdapterOfShotModel.insertAndReturnId(shotModel);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final ShotModel shotModel) {
    __db.beginTransaction();
    try {
      // handle runs the update for this one entity; a shot whose id matches no row changes nothing
      // and raises no error.
      __updateAdapterOfShotModel.handle(shotModel);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Looks up one shot by primary key and exposes it, paired with its session, as LiveData that
   * re-queries when either table changes.
   */
  @Override
  public LiveData<ShotWithSessionModel> getShotWithSessionAsync(final long shotTid) {
    final String _sql = "SELECT * FROM shot WHERE id = ? LIMIT 1";
    // The statement is acquired once and reused by every compute run; it goes back to the pool
    // only in finalize below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shotTid);
    return new ComputableLiveData<ShotWithSessionModel>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected ShotWithSessionModel compute() {
        // The observer is registered on the first compute. The field keeps a strong reference to
        // it, because the tracker holds it only weakly.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("session","shot") {
            @Override
            public void onInvalidated(Set<String> tables) {
              // invalidate schedules another compute, so a write to shot or session pushes a fresh
              // result to observers.
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        // The transaction spans both the shot query and the session fetch, so the pair reflects
        // one consistent database state.
        __db.beginTransaction();
        try {
          final ShotWithSessionModel _result;
          final Cursor _cursor = __db.query(_statement);
          try {
            // This map links each session_tid to the list the fetch helper fills; the lists placed
            // here are the same objects stored on the result.
            final ArrayMap<Long, ArrayList<SessionModel>> _collectionSession = new ArrayMap<Long, ArrayList<SessionModel>>();
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("device_id");
            final int _cursorIndexOfSessionTid = _cursor.getColumnIndexOrThrow("session_tid");
            final int _cursorIndexOfShotId = _cursor.getColumnIndexOrThrow("shot_id");
            final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
            final int _cursorIndexOfCalibrationThreshold = _cursor.getColumnIndexOrThrow("calibration_threshold");
            final int _cursorIndexOfToxonScale = _cursor.getColumnIndexOrThrow("toxon_scale");
            final int _cursorIndexOfOrientationX = _cursor.getColumnIndexOrThrow("orientation_x");
            final int _cursorIndexOfOrientationY = _cursor.getColumnIndexOrThrow("orientation_y");
            final int _cursorIndexOfOrientationZ = _cursor.getColumnIndexOrThrow("orientation_z");
            if(_cursor.moveToFirst()) {
              final ShotModel _tmpShot;
              // A row whose ten columns are all NULL yields a null shot rather than a ShotModel of
              // zeros; a single non-null column is enough to build one.
              if (!(_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfDeviceId) && _cursor.isNull(_cursorIndexOfSessionTid) && _cursor.isNull(_cursorIndexOfShotId) && _cursor.isNull(_cursorIndexOfDate) && _cursor.isNull(_cursorIndexOfCalibrationThreshold) && _cursor.isNull(_cursorIndexOfToxonScale) && _cursor.isNull(_cursorIndexOfOrientationX) && _cursor.isNull(_cursorIndexOfOrientationY) && _cursor.isNull(_cursorIndexOfOrientationZ))) {
                _tmpShot = new ShotModel();
                _tmpShot.id = _cursor.getLong(_cursorIndexOfId);
                _tmpShot.deviceId = _cursor.getLong(_cursorIndexOfDeviceId);
                _tmpShot.sessionTid = _cursor.getLong(_cursorIndexOfSessionTid);
                _tmpShot.shotId = _cursor.getInt(_cursorIndexOfShotId);
                final long _tmp;
                _tmp = _cursor.getLong(_cursorIndexOfDate);
                _tmpShot.date = __calendarTypeConverter.convertLongToCalendar(_tmp);
                _tmpShot.calibrationThreshold = _cursor.getInt(_cursorIndexOfCalibrationThreshold);
                _tmpShot.toxonScale = _cursor.getFloat(_cursorIndexOfToxonScale);
                _tmpShot.orientationX = _cursor.getFloat(_cursorIndexOfOrientationX);
                _tmpShot.orientationY = _cursor.getFloat(_cursorIndexOfOrientationY);
                _tmpShot.orientationZ = _cursor.getFloat(_cursorIndexOfOrientationZ);
              }  else  {
                _tmpShot = null;
              }
              _result = new ShotWithSessionModel();
              // A NULL session_tid leaves result.session null. Otherwise the result gets a list
              // that starts empty: session_tid 7 maps key 7 to a list that the fetch later fills
              // with session 7, if that session exists.
              if (!_cursor.isNull(_cursorIndexOfSessionTid)) {
                final Long _tmpKey;
                _tmpKey = _cursor.getLong(_cursorIndexOfSessionTid);
                ArrayList<SessionModel> _tmpSessionCollection = _collectionSession.get(_tmpKey);
                if (_tmpSessionCollection == null) {
                  _tmpSessionCollection = new ArrayList<SessionModel>();
                  _collectionSession.put(_tmpKey, _tmpSessionCollection);
                }
                _result.session = _tmpSessionCollection;
              }
              _result.shot = _tmpShot;
            } else {
              // When no row matches the id, null is emitted, and the fetch below returns at once
              // on the empty map.
              _result = null;
            }
            // This must run after the map is filled and before returning, since it fills the
            // session lists already attached to the result.
            __fetchRelationshipsessionAscomPrivavexBowdometerAppDbSessionModel(_collectionSession);
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          __db.endTransaction();
        }
      }

      @Override
      protected void finalize() {
        // Returns the shared statement to Room's pool once this LiveData source is collected.
        _statement.release();
      }
    }.getLiveData();
  }

  /**
   * Finds the neighbouring shot in a session: direction 1 gives the next higher shot_id, and -1
   * the next lower one.
   */
  @Override
  public LiveData<ShotWithSessionModel> getShotWithSessionAsync(final int shotId, final int direction,
      final long sessionTid) {
    // Multiplying by direction flips both the comparison and the order. With shotId 5 and
    // direction -1 the filter becomes -shot_id > -5, i.e. shot_id < 5, and ordering by -shot_id
    // ascending picks the largest such shot, e.g. 4. With direction 0 the filter is 0 > 0, so no
    // row matches and null is emitted.
    final String _sql = "SELECT * FROM shot WHERE shot_id * ? > ? * ? AND session_tid = ? ORDER BY shot_id * ? ASC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    int _argIndex = 1;
    // Direction is bound three times, at indexes 1, 3 and 5, once for each placeholder it
    // multiplies; all five indexes must match the placeholder order in the SQL.
    _statement.bindLong(_argIndex, direction);
    _argIndex = 2;
    _statement.bindLong(_argIndex, shotId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, direction);
    _argIndex = 4;
    _statement.bindLong(_argIndex, sessionTid);
    _argIndex = 5;
    _statement.bindLong(_argIndex, direction);
    return new ComputableLiveData<ShotWithSessionModel>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected ShotWithSessionModel compute() {
        if (_observer == null) {
          // This uses the same lazy registration and table pair as the lookup by id, so a change
          // to either table re-runs the neighbour search.
          _observer = new InvalidationTracker.Observer("session","shot") {
            @Override
            public void onInvalidated(Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        __db.beginTransaction();
        try {
          final ShotWithSessionModel _result;
          final Cursor _cursor = __db.query(_statement);
          try {
            final ArrayMap<Long, ArrayList<SessionModel>> _collectionSession = new ArrayMap<Long, ArrayList<SessionModel>>();
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("device_id");
            final int _cursorIndexOfSessionTid = _cursor.getColumnIndexOrThrow("session_tid");
            final int _cursorIndexOfShotId = _cursor.getColumnIndexOrThrow("shot_id");
            final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
            final int _cursorIndexOfCalibrationThreshold = _cursor.getColumnIndexOrThrow("calibration_threshold");
            final int _cursorIndexOfToxonScale = _cursor.getColumnIndexOrThrow("toxon_scale");
            final int _cursorIndexOfOrientationX = _cursor.getColumnIndexOrThrow("orientation_x");
            final int _cursorIndexOfOrientationY = _cursor.getColumnIndexOrThrow("orientation_y");
            final int _cursorIndexOfOrientationZ = _cursor.getColumnIndexOrThrow("orientation_z");
            // When no shot lies beyond shotId in the given direction, e.g. the last shot with
            // direction 1, the cursor is empty and the LiveData emits null.
            if(_cursor.moveToFirst()) {
              final ShotModel _tmpShot;
              if (!(_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfDeviceId) && _cursor.isNull(_cursorIndexOfSessionTid) && _cursor.isNull(_cursorIndexOfShotId) && _cursor.isNull(_cursorIndexOfDate) && _cursor.isNull(_cursorIndexOfCalibrationThreshold) && _cursor.isNull(_cursorIndexOfToxonScale) && _cursor.isNull(_cursorIndexOfOrientationX) && _cursor.isNull(_cursorIndexOfOrientationY) && _cursor.isNull(_cursorIndexOfOrientationZ))) {
                _tmpShot = new ShotModel();
                _tmpShot.id = _cursor.getLong(_cursorIndexOfId);
                _tmpShot.deviceId = _cursor.getLong(_cursorIndexOfDeviceId);
                _tmpShot.sessionTid = _cursor.getLong(_cursorIndexOfSessionTid);
                _tmpShot.shotId = _cursor.getInt(_cursorIndexOfShotId);
                final long _tmp;
                _tmp = _cursor.getLong(_cursorIndexOfDate);
                _tmpShot.date = __calendarTypeConverter.convertLongToCalendar(_tmp);
                _tmpShot.calibrationThreshold = _cursor.getInt(_cursorIndexOfCalibrationThreshold);
                _tmpShot.toxonScale = _cursor.getFloat(_cursorIndexOfToxonScale);
                _tmpShot.orientationX = _cursor.getFloat(_cursorIndexOfOrientationX);
                _tmpShot.orientationY = _cursor.getFloat(_cursorIndexOfOrientationY);
                _tmpShot.orientationZ = _cursor.getFloat(_cursorIndexOfOrientationZ);
              }  else  {
                _tmpShot = null;
              }
              _result = new ShotWithSessionModel();
              if (!_cursor.isNull(_cursorIndexOfSessionTid)) {
                final Long _tmpKey;
                _tmpKey = _cursor.getLong(_cursorIndexOfSessionTid);
                ArrayList<SessionModel> _tmpSessionCollection = _collectionSession.get(_tmpKey);
                if (_tmpSessionCollection == null) {
                  _tmpSessionCollection = new ArrayList<SessionModel>();
                  _collectionSession.put(_tmpKey, _tmpSessionCollection);
                }
                _result.session = _tmpSessionCollection;
              }
              _result.shot = _tmpShot;
            } else {
              _result = null;
            }
            // Fills the session list attached above; when no row was found the map stays empty and
            // the helper returns at once.
            __fetchRelationshipsessionAscomPrivavexBowdometerAppDbSessionModel(_collectionSession);
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          __db.endTransaction();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  /**
   * A blocking lookup with no transaction and no observer; it runs on the caller's thread and
   * returns null when the session has no shot with that number.
   */
  @Override
  public ShotModel getShot(final long sessionTid, final int shotId) {
    final String _sql = "SELECT * FROM shot WHERE session_tid = ? AND shot_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, sessionTid);
    _argIndex = 2;
    _statement.bindLong(_argIndex, shotId);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("device_id");
      final int _cursorIndexOfSessionTid = _cursor.getColumnIndexOrThrow("session_tid");
      final int _cursorIndexOfShotId = _cursor.getColumnIndexOrThrow("shot_id");
      final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
      final int _cursorIndexOfCalibrationThreshold = _cursor.getColumnIndexOrThrow("calibration_threshold");
      final int _cursorIndexOfToxonScale = _cursor.getColumnIndexOrThrow("toxon_scale");
      final int _cursorIndexOfOrientationX = _cursor.getColumnIndexOrThrow("orientation_x");
      final int _cursorIndexOfOrientationY = _cursor.getColumnIndexOrThrow("orientation_y");
      final int _cursorIndexOfOrientationZ = _cursor.getColumnIndexOrThrow("orientation_z");
      final ShotModel _result;
      // Unlike the LiveData queries, a found row is always turned into a ShotModel, with no
      // all-NULL check; only the first row is read, matching LIMIT 1.
      if(_cursor.moveToFirst()) {
        _result = new ShotModel();
        _result.id = _cursor.getLong(_cursorIndexOfId);
        _result.deviceId = _cursor.getLong(_cursorIndexOfDeviceId);
        _result.sessionTid = _cursor.getLong(_cursorIndexOfSessionTid);
        _result.shotId = _cursor.getInt(_cursorIndexOfShotId);
        final long _tmp;
        _tmp = _cursor.getLong(_cursorIndexOfDate);
        _result.date = __calendarTypeConverter.convertLongToCalendar(_tmp);
        _result.calibrationThreshold = _cursor.getInt(_cursorIndexOfCalibrationThreshold);
        _result.toxonScale = _cursor.getFloat(_cursorIndexOfToxonScale);
        _result.orientationX = _cursor.getFloat(_cursorIndexOfOrientationX);
        _result.orientationY = _cursor.getFloat(_cursorIndexOfOrientationY);
        _result.orientationZ = _cursor.getFloat(_cursorIndexOfOrientationZ);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // The statement is released here because, unlike the LiveData statements, it is used only
      // once.
      _statement.release();
    }
  }

  /**
   * Fills each list in the map with the session rows whose id equals its key; callers rely on the
   * lists being changed in place, since they are already attached to results.
   */
  private void __fetchRelationshipsessionAscomPrivavexBowdometerAppDbSessionModel(
      ArrayMap<Long, ArrayList<SessionModel>> _map) {
    final Set<Long> __mapKeySet = _map.keySet();
    if (__mapKeySet.isEmpty()) {
      return;
    }
    // SQLite limits the number of bound variables, so large key sets are fetched in chunks
    if(_map.size() > 999) {
      // 2500 keys, for instance, are split into chunks of 999, 999 and 502; each chunk is small
      // enough to take the direct path in the recursive call.
      ArrayMap<Long, ArrayList<SessionModel>> _tmpInnerMap = new ArrayMap<Long, ArrayList<SessionModel>>(999);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while(_mapIndex < _limit) {
        // The chunk holds the same list objects as the outer map, so sessions added through the
        // chunk land in the caller's lists.
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if(_tmpIndex == 999) {
          __fetchRelationshipsessionAscomPrivavexBowdometerAppDbSessionModel(_tmpInnerMap);
          _tmpInnerMap = new ArrayMap<Long, ArrayList<SessionModel>>(999);
          _tmpIndex = 0;
        }
      }
      // Sends the last partial chunk; a key count that is an exact multiple of 999 leaves none.
      if(_tmpIndex > 0) {
        __fetchRelationshipsessionAscomPrivavexBowdometerAppDbSessionModel(_tmpInnerMap);
      }
      return;
    }
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `id`,`user_tid`,`device_id`,`session_id`,`shot_count`,`toxon_scale_total`,`toxon_scale_count`,`start_date`,`end_date` FROM `session` WHERE `id` IN (");
    final int _inputSize = __mapKeySet.size();
    // Appends one placeholder per key, so three keys give IN (?,?,?), and the argument count below
    // matches that number.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : __mapKeySet) {
      // A null key is bound as NULL, which IN never matches, so it receives no sessions.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    final Cursor _cursor = __db.query(_stmt);
    try {
      final int _itemKeyIndex = _cursor.getColumnIndex("id");
      // Without an id column, rows cannot be matched to keys, so every list stays as it was.
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfId_1 = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfUserTid = _cursor.getColumnIndexOrThrow("user_tid");
      final int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("device_id");
      final int _cursorIndexOfSessionId = _cursor.getColumnIndexOrThrow("session_id");
      final int _cursorIndexOfShotCount = _cursor.getColumnIndexOrThrow("shot_count");
      final int _cursorIndexOfToxonScaleTotal = _cursor.getColumnIndexOrThrow("toxon_scale_total");
      final int _cursorIndexOfToxonScaleCount = _cursor.getColumnIndexOrThrow("toxon_scale_count");
      final int _cursorIndexOfStartDate = _cursor.getColumnIndexOrThrow("start_date");
      final int _cursorIndexOfEndDate = _cursor.getColumnIndexOrThrow("end_date");
      // Each session row is added to the list keyed by its id; rows with a NULL id or an id
      // missing from the map are skipped.
      while(_cursor.moveToNext()) {
        if (!_cursor.isNull(_itemKeyIndex)) {
          final Long _tmpKey;
          _tmpKey = _cursor.getLong(_itemKeyIndex);
          final ArrayList<SessionModel> _tmpRelation = _map.get(_tmpKey);
          if (_tmpRelation != null) {
            final SessionModel _item_1;
            _item_1 = new SessionModel();
            _item_1.id = _cursor.getLong(_cursorIndexOfId_1);
            _item_1.userTid = _cursor.getLong(_cursorIndexOfUserTid);
            _item_1.deviceId = _cursor.getLong(_cursorIndexOfDeviceId);
            _item_1.sessionId = _cursor.getInt(_cursorIndexOfSessionId);
            _item_1.shotCount = _cursor.getInt(_cursorIndexOfShotCount);
            _item_1.toxonScaleTotal = _cursor.getFloat(_cursorIndexOfToxonScaleTotal);
            _item_1.toxonScaleCount = _cursor.getInt(_cursorIndexOfToxonScaleCount);
            final long _tmp;
            _tmp = _cursor.getLong(_cursorIndexOfStartDate);
            // start_date and end_date go through the same long-to-Calendar conversion as a shot's
            // date.
            _item_1.startDate = __calendarTypeConverter.convertLongToCalendar(_tmp);
            final long _tmp_1;
            _tmp_1 = _cursor.getLong(_cursorIndexOfEndDate);
            _item_1.endDate = __calendarTypeConverter.convertLongToCalendar(_tmp_1);
            _tmpRelation.add(_item_1);
          }
        }
      }
    } finally {
      _cursor.close();
    }
  }
}
