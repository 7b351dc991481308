/*
 * Implements SessionDao on a RoomDatabase, mapping session rows to SessionModel and shot rows to
 * ShotModel, with Calendar columns stored as longs through one shared CalendarTypeConverter.
 * Writes go through two adapters built once in the constructor, and each write runs in its own
 * transaction. Most reads return LiveData built on ComputableLiveData: each one registers an
 * invalidation observer on its first compute, runs its query again whenever an observed table
 * changes, and keeps its prepared statement until the computing object is finalized. The two
 * session-with-shots reads load one session row and then fill its shot list through the batched
 * helper at the end, all inside one transaction; getSession is the only public read that queries
 * once and returns directly.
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
import java.util.List;
import java.util.Set;

/**
 * The suppression covers the calls made through the raw adapter field types, which hold typed
 * anonymous subclasses.
 */
@SuppressWarnings("unchecked")
public class SessionDao_Impl implements SessionDao {
    /**
     * Every query and transaction runs against this database, which also supplies the invalidation
     * tracker that drives every LiveData result.
     */
    private final RoomDatabase db;

    /**
     * Built once and reused for every insert; it binds a SessionModel's nine columns in the order
     * its query lists them.
     */
    private final EntityInsertionAdapter insertionAdapterOfSessionModel;

    /**
     * Binds ten arguments: the nine new column values, then the model's id again for the WHERE
     * clause.
     */
    private final EntityDeletionOrUpdateAdapter updateAdapterOfSessionModel;

    /**
     * One instance handles every Calendar-to-long conversion in both directions, for session start
     * and end dates and for shot dates.
     */
    private final CalendarTypeConverter calendarTypeConverter = new CalendarTypeConverter();

    /**
     * The anonymous adapters capture this object and use calendarTypeConverter while binding;
     * field initializers run before the constructor body, so the converter already exists when
     * they are built.
     */
    public SessionDao_Impl(RoomDatabase _db) {
        this.db = _db;
        this.insertionAdapterOfSessionModel = new EntityInsertionAdapter<SessionModel>(_db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) stores an id of 0 as NULL, so a model whose id was never set is
                // inserted without an explicit key. OR IGNORE skips a row that breaks a constraint
                // instead of throwing.
                return "INSERT OR IGNORE INTO `session`(`id`,`user_tid`,`device_id`,`session_id`,`shot_count`,`toxon_scale_total`,`toxon_scale_count`,`start_date`,`end_date`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, SessionModel value) {
                // Placeholder indexes are 1-based and must match the column list in createQuery:
                // index 1 is id, and indexes 8 and 9 are the two dates.
                stmt.bindLong(1, value.id);
                stmt.bindLong(2, value.userTid);
                stmt.bindLong(3, value.deviceId);
                stmt.bindLong(4, value.sessionId);
                stmt.bindLong(5, value.shotCount);
                // The total is bound as a double, but every read uses getFloat, so it comes back
                // with only float precision.
                stmt.bindDouble(6, value.toxonScaleTotal);
                stmt.bindLong(7, value.toxonScaleCount);
                final Long _tmp;
                // convertCalendarToLong returns a boxed Long that bindLong unboxes, so a null
                // return throws NullPointerException here; both dates must convert to a non-null
                // value.
                _tmp = calendarTypeConverter.convertCalendarToLong(value.startDate);
                stmt.bindLong(8, _tmp);
                final Long _tmp_1;
                _tmp_1 = calendarTypeConverter.convertCalendarToLong(value.endDate);
                stmt.bindLong(9, _tmp_1);
            }
        };
        // Only the row whose id equals the model's id is changed, so a model whose id matches no
        // row changes nothing.
        this.updateAdapterOfSessionModel = new EntityDeletionOrUpdateAdapter<SessionModel>(_db) {
            @Override
            public String createQuery() {
                // With OR IGNORE, a constraint conflict leaves the row as it was instead of
                // failing the call.
                return "UPDATE OR IGNORE `session` SET `id` = ?,`user_tid` = ?,`device_id` = ?,`session_id` = ?,`shot_count` = ?,`toxon_scale_total` = ?,`toxon_scale_count` = ?,`start_date` = ?,`end_date` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, SessionModel value) {
                stmt.bindLong(1, value.id);
                stmt.bindLong(2, value.userTid);
                stmt.bindLong(3, value.deviceId);
                stmt.bindLong(4, value.sessionId);
                stmt.bindLong(5, value.shotCount);
                stmt.bindDouble(6, value.toxonScaleTotal);
                stmt.bindLong(7, value.toxonScaleCount);
                final Long _tmp;
                _tmp = calendarTypeConverter.convertCalendarToLong(value.startDate);
                stmt.bindLong(8, _tmp);
                final Long _tmp_1;
                _tmp_1 = calendarTypeConverter.convertCalendarToLong(value.endDate);
                stmt.bindLong(9, _tmp_1);
                // The tenth argument selects the row; argument 1 writes the same id back to it.
                stmt.bindLong(10, value.id);
            }
        };
    }

    /**
     * Returns the id that insertAndReturnId reports for the new row; when OR IGNORE skips the row,
     * Android's statement insert reports -1 instead.
     */
    @Override
    public long insert(SessionModel model) {
        // setTransactionSuccessful comes after the insert, so if the insert throws, the
        // transaction is never marked and endTransaction rolls it back.
        db.beginTransaction();
        try {
            long _result = insertionAdapterOfSessionModel.insertAndReturnId(model);
            db.setTransactionSuccessful();
            return _result;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * handle returns how many rows changed, but this method drops that count, so callers cannot
     * tell whether any row matched.
     */
    @Override
    public void update(SessionModel model) {
        db.beginTransaction();
        try {
            updateAdapterOfSessionModel.handle(model);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Emits the session with the latest end_date, with ties going to the latest start_date, or
     * null when the table is empty. Example: for rows ending at 30, 20 and 10 it emits the row
     * ending at 30.
     */
    @Override
    public LiveData<SessionModel> getCurrentAsync() {
        final String _sql = "SELECT * FROM session ORDER BY end_date DESC, start_date DESC LIMIT 1";
        // The statement is acquired once, outside compute, because compute runs again on every
        // invalidation; it is released only in finalize.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return new ComputableLiveData<SessionModel>() {
            private InvalidationTracker.Observer _observer;

            @Override
            protected SessionModel compute() {
                // The observer is created on the first compute; the null check stops later
                // computes from registering a second one.
                if (_observer == null) {
                    // Only the session table is watched, so changes to other tables do not refresh
                    // this value.
                    _observer = new InvalidationTracker.Observer("session") {
                        @Override
                        public void onInvalidated(Set<String> tables) {
                            // invalidate marks the value stale, and ComputableLiveData runs
                            // compute again while the LiveData has active observers.
                            invalidate();
                        }
                    };
                    // A weak registration does not keep the observer alive by itself; the
                    // _observer field holds the strong reference, so the observer lives as long as
                    // this computing object.
                    db.getInvalidationTracker().addWeakObserver(_observer);
                }
                // The cursor is closed in finally, even when a column lookup throws.
                final Cursor _cursor = db.query(_statement);
                try {
                    // getColumnIndexOrThrow throws IllegalArgumentException if the result lacks a
                    // column the model expects.
                    final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                    final int _cursorIndexOfUserTid = _cursor.getColumnIndexOrThrow("user_tid");
                    final int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("device_id");
                    final int _cursorIndexOfSessionId = _cursor.getColumnIndexOrThrow("session_id");
                    final int _cursorIndexOfShotCount = _cursor.getColumnIndexOrThrow("shot_count");
                    final int _cursorIndexOfToxonScaleTotal = _cursor.getColumnIndexOrThrow("toxon_scale_total");
                    final int _cursorIndexOfToxonScaleCount = _cursor.getColumnIndexOrThrow("toxon_scale_count");
                    final int _cursorIndexOfStartDate = _cursor.getColumnIndexOrThrow("start_date");
                    final int _cursorIndexOfEndDate = _cursor.getColumnIndexOrThrow("end_date");
                    final SessionModel _result;
                    // moveToFirst is false only for an empty result; with LIMIT 1 at most one row
                    // exists.
                    if (_cursor.moveToFirst()) {
                        _result = new SessionModel();
                        _result.id = _cursor.getLong(_cursorIndexOfId);
                        _result.userTid = _cursor.getLong(_cursorIndexOfUserTid);
                        _result.deviceId = _cursor.getLong(_cursorIndexOfDeviceId);
                        _result.sessionId = _cursor.getInt(_cursorIndexOfSessionId);
                        _result.shotCount = _cursor.getInt(_cursorIndexOfShotCount);
                        // Read as a float, so any precision the stored double had beyond float is
                        // dropped.
                        _result.toxonScaleTotal = _cursor.getFloat(_cursorIndexOfToxonScaleTotal);
                        _result.toxonScaleCount = _cursor.getInt(_cursorIndexOfToxonScaleCount);
                        final Long _tmp;
                        // getLong returns 0 for a NULL column, so a stored NULL date reaches the
                        // converter as 0, not as null.
                        _tmp = _cursor.getLong(_cursorIndexOfStartDate);
                        _result.startDate = calendarTypeConverter.convertLongToCalendar(_tmp);
                        final Long _tmp_1;
                        _tmp_1 = _cursor.getLong(_cursorIndexOfEndDate);
                        _result.endDate = calendarTypeConverter.convertLongToCalendar(_tmp_1);
                    } else {
                        // Observers receive null as the value when no session exists.
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // The pooled statement goes back to RoomSQLiteQuery only when this computing object is
            // finalized, because compute may need it again until then.
            @Override
            protected void finalize() {
                _statement.release();
            }
        }.getLiveData();
    }

    /**
     * Emits every session after the first row of the same ordering that getCurrentAsync uses. In
     * SQLite, LIMIT -1 sets no upper limit, and OFFSET 1 skips the first row. Example: rows ending
     * at 30, 20 and 10 emit [20, 10]; with zero or one row the list is empty, not null.
     */
    @Override
    public LiveData<List<SessionModel>> getPreviousAsync() {
        final String _sql = "SELECT * FROM session ORDER BY end_date DESC, start_date DESC LIMIT -1 OFFSET 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return new ComputableLiveData<List<SessionModel>>() {
            private InvalidationTracker.Observer _observer;

            @Override
            protected List<SessionModel> compute() {
                if (_observer == null) {
                    _observer = new InvalidationTracker.Observer("session") {
                        @Override
                        public void onInvalidated(Set<String> tables) {
                            invalidate();
                        }
                    };
                    db.getInvalidationTracker().addWeakObserver(_observer);
                }
                final Cursor _cursor = db.query(_statement);
                try {
                    final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                    final int _cursorIndexOfUserTid = _cursor.getColumnIndexOrThrow("user_tid");
                    final int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("device_id");
                    final int _cursorIndexOfSessionId = _cursor.getColumnIndexOrThrow("session_id");
                    final int _cursorIndexOfShotCount = _cursor.getColumnIndexOrThrow("shot_count");
                    final int _cursorIndexOfToxonScaleTotal = _cursor.getColumnIndexOrThrow("toxon_scale_total");
                    final int _cursorIndexOfToxonScaleCount = _cursor.getColumnIndexOrThrow("toxon_scale_count");
                    final int _cursorIndexOfStartDate = _cursor.getColumnIndexOrThrow("start_date");
                    final int _cursorIndexOfEndDate = _cursor.getColumnIndexOrThrow("end_date");
                    // getCount sizes the list up front, and because the cursor starts before the
                    // first row, the loop visits each row once.
                    final List<SessionModel> _result = new ArrayList<SessionModel>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final SessionModel _item;
                        _item = new SessionModel();
                        _item.id = _cursor.getLong(_cursorIndexOfId);
                        _item.userTid = _cursor.getLong(_cursorIndexOfUserTid);
                        _item.deviceId = _cursor.getLong(_cursorIndexOfDeviceId);
                        _item.sessionId = _cursor.getInt(_cursorIndexOfSessionId);
                        _item.shotCount = _cursor.getInt(_cursorIndexOfShotCount);
                        _item.toxonScaleTotal = _cursor.getFloat(_cursorIndexOfToxonScaleTotal);
                        _item.toxonScaleCount = _cursor.getInt(_cursorIndexOfToxonScaleCount);
                        final Long _tmp;
                        _tmp = _cursor.getLong(_cursorIndexOfStartDate);
                        _item.startDate = calendarTypeConverter.convertLongToCalendar(_tmp);
                        final Long _tmp_1;
                        _tmp_1 = _cursor.getLong(_cursorIndexOfEndDate);
                        _item.endDate = calendarTypeConverter.convertLongToCalendar(_tmp_1);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        }.getLiveData();
    }

    /**
     * Emits the session with the given id together with its shots, or null when no row has that
     * id.
     */
    @Override
    public LiveData<SessionWithShotsModel> getSessionWithShotsAsync(long sessionTid) {
        final String _sql = "SELECT * FROM session WHERE id = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, sessionTid);
        return new ComputableLiveData<SessionWithShotsModel>() {
            private InvalidationTracker.Observer _observer;

            @Override
            protected SessionWithShotsModel compute() {
                if (_observer == null) {
                    // Both tables are observed, so adding, changing or deleting a shot also
                    // recomputes the combined result.
                    _observer = new InvalidationTracker.Observer("shot","session") {
                        @Override
                        public void onInvalidated(Set<String> tables) {
                            invalidate();
                        }
                    };
                    db.getInvalidationTracker().addWeakObserver(_observer);
                }
                // The session query and the shot query run in one transaction, so both see the
                // same state of the database.
                db.beginTransaction();
                try {
                    final Cursor _cursor = db.query(_statement);
                    try {
                        // Maps each session id to the list that will receive its shots; the same
                        // list object is also stored in the result, so filling the map later fills
                        // the result.
                        final ArrayMap<Long, ArrayList<ShotModel>> _collectionShots = new ArrayMap<Long, ArrayList<ShotModel>>();
                        final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                        final int _cursorIndexOfUserTid = _cursor.getColumnIndexOrThrow("user_tid");
                        final int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("device_id");
                        final int _cursorIndexOfSessionId = _cursor.getColumnIndexOrThrow("session_id");
                        final int _cursorIndexOfShotCount = _cursor.getColumnIndexOrThrow("shot_count");
                        final int _cursorIndexOfToxonScaleTotal = _cursor.getColumnIndexOrThrow("toxon_scale_total");
                        final int _cursorIndexOfToxonScaleCount = _cursor.getColumnIndexOrThrow("toxon_scale_count");
                        final int _cursorIndexOfStartDate = _cursor.getColumnIndexOrThrow("start_date");
                        final int _cursorIndexOfEndDate = _cursor.getColumnIndexOrThrow("end_date");
                        final SessionWithShotsModel _result;
                        if (_cursor.moveToFirst()) {
                            final SessionModel _tmpSession;
                            // The session is null only when every column is NULL; if any one
                            // column is non-null, a model is built, with its NULL columns read as
                            // 0.
                            if (! (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfUserTid) && _cursor.isNull(_cursorIndexOfDeviceId) && _cursor.isNull(_cursorIndexOfSessionId) && _cursor.isNull(_cursorIndexOfShotCount) && _cursor.isNull(_cursorIndexOfToxonScaleTotal) && _cursor.isNull(_cursorIndexOfToxonScaleCount) && _cursor.isNull(_cursorIndexOfStartDate) && _cursor.isNull(_cursorIndexOfEndDate))) {
                                _tmpSession = new SessionModel();
                                _tmpSession.id = _cursor.getLong(_cursorIndexOfId);
                                _tmpSession.userTid = _cursor.getLong(_cursorIndexOfUserTid);
                                _tmpSession.deviceId = _cursor.getLong(_cursorIndexOfDeviceId);
                                _tmpSession.sessionId = _cursor.getInt(_cursorIndexOfSessionId);
                                _tmpSession.shotCount = _cursor.getInt(_cursorIndexOfShotCount);
                                _tmpSession.toxonScaleTotal = _cursor.getFloat(_cursorIndexOfToxonScaleTotal);
                                _tmpSession.toxonScaleCount = _cursor.getInt(_cursorIndexOfToxonScaleCount);
                                final Long _tmp;
                                _tmp = _cursor.getLong(_cursorIndexOfStartDate);
                                _tmpSession.startDate = calendarTypeConverter.convertLongToCalendar(_tmp);
                                final Long _tmp_1;
                                _tmp_1 = _cursor.getLong(_cursorIndexOfEndDate);
                                _tmpSession.endDate = calendarTypeConverter.convertLongToCalendar(_tmp_1);
                            }  else  {
                                _tmpSession = null;
                            }
                            _result = new SessionWithShotsModel();
                            // The shots list is attached only for a non-null id; otherwise shots
                            // keeps whatever value a new SessionWithShotsModel starts with.
                            if (!_cursor.isNull(_cursorIndexOfId)) {
                                final Long _tmpKey;
                                _tmpKey = _cursor.getLong(_cursorIndexOfId);
                                // The lookup before put avoids replacing a list already registered
                                // for the same id; since only the first row is read into a map
                                // that starts empty, it always misses here.
                                ArrayList<ShotModel> _tmpShotsCollection = _collectionShots.get(_tmpKey);
                                if (_tmpShotsCollection == null) {
                                    _tmpShotsCollection = new ArrayList<ShotModel>();
                                    _collectionShots.put(_tmpKey, _tmpShotsCollection);
                                }
                                _result.shots = _tmpShotsCollection;
                            }
                            _result.session = _tmpSession;
                        } else {
                            _result = null;
                        }
                        // Runs after the row is mapped, when its key is already in the map; for an
                        // empty result the map is empty and the helper returns at once.
                        fetchRelationshipshotAscomPrivavexBowdometerAppDbShotModel(_collectionShots);
                        // Marked successful only after both queries finish; the transaction
                        // changes nothing and only keeps the two reads consistent.
                        db.setTransactionSuccessful();
                        return _result;
                    } finally {
                        _cursor.close();
                    }
                } finally {
                    // The transaction ends after the cursor is closed, whether compute returns or
                    // throws.
                    db.endTransaction();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        }.getLiveData();
    }

    /**
     * Builds the result the same way as getSessionWithShotsAsync, but selects the session with the
     * latest end_date and then the latest start_date, so the shots follow whichever session is
     * newest by that ordering.
     */
    @Override
    public LiveData<SessionWithShotsModel> getCurrentSessionWithShotsAsync() {
        final String _sql = "SELECT * FROM session ORDER BY end_date DESC, start_date DESC LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return new ComputableLiveData<SessionWithShotsModel>() {
            private InvalidationTracker.Observer _observer;

            @Override
            protected SessionWithShotsModel compute() {
                if (_observer == null) {
                    _observer = new InvalidationTracker.Observer("shot","session") {
                        @Override
                        public void onInvalidated(Set<String> tables) {
                            invalidate();
                        }
                    };
                    db.getInvalidationTracker().addWeakObserver(_observer);
                }
                db.beginTransaction();
                try {
                    final Cursor _cursor = db.query(_statement);
                    try {
                        final ArrayMap<Long, ArrayList<ShotModel>> _collectionShots = new ArrayMap<Long, ArrayList<ShotModel>>();
                        final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                        final int _cursorIndexOfUserTid = _cursor.getColumnIndexOrThrow("user_tid");
                        final int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("device_id");
                        final int _cursorIndexOfSessionId = _cursor.getColumnIndexOrThrow("session_id");
                        final int _cursorIndexOfShotCount = _cursor.getColumnIndexOrThrow("shot_count");
                        final int _cursorIndexOfToxonScaleTotal = _cursor.getColumnIndexOrThrow("toxon_scale_total");
                        final int _cursorIndexOfToxonScaleCount = _cursor.getColumnIndexOrThrow("toxon_scale_count");
                        final int _cursorIndexOfStartDate = _cursor.getColumnIndexOrThrow("start_date");
                        final int _cursorIndexOfEndDate = _cursor.getColumnIndexOrThrow("end_date");
                        final SessionWithShotsModel _result;
                        if (_cursor.moveToFirst()) {
                            final SessionModel _tmpSession;
                            if (! (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfUserTid) && _cursor.isNull(_cursorIndexOfDeviceId) && _cursor.isNull(_cursorIndexOfSessionId) && _cursor.isNull(_cursorIndexOfShotCount) && _cursor.isNull(_cursorIndexOfToxonScaleTotal) && _cursor.isNull(_cursorIndexOfToxonScaleCount) && _cursor.isNull(_cursorIndexOfStartDate) && _cursor.isNull(_cursorIndexOfEndDate))) {
                                _tmpSession = new SessionModel();
                                _tmpSession.id = _cursor.getLong(_cursorIndexOfId);
                                _tmpSession.userTid = _cursor.getLong(_cursorIndexOfUserTid);
                                _tmpSession.deviceId = _cursor.getLong(_cursorIndexOfDeviceId);
                                _tmpSession.sessionId = _cursor.getInt(_cursorIndexOfSessionId);
                                _tmpSession.shotCount = _cursor.getInt(_cursorIndexOfShotCount);
                                _tmpSession.toxonScaleTotal = _cursor.getFloat(_cursorIndexOfToxonScaleTotal);
                                _tmpSession.toxonScaleCount = _cursor.getInt(_cursorIndexOfToxonScaleCount);
                                final Long _tmp;
                                _tmp = _cursor.getLong(_cursorIndexOfStartDate);
                                _tmpSession.startDate = calendarTypeConverter.convertLongToCalendar(_tmp);
                                final Long _tmp_1;
                                _tmp_1 = _cursor.getLong(_cursorIndexOfEndDate);
                                _tmpSession.endDate = calendarTypeConverter.convertLongToCalendar(_tmp_1);
                            }  else  {
                                _tmpSession = null;
                            }
                            _result = new SessionWithShotsModel();
                            if (!_cursor.isNull(_cursorIndexOfId)) {
                                final Long _tmpKey;
                                _tmpKey = _cursor.getLong(_cursorIndexOfId);
                                ArrayList<ShotModel> _tmpShotsCollection = _collectionShots.get(_tmpKey);
                                if (_tmpShotsCollection == null) {
                                    _tmpShotsCollection = new ArrayList<ShotModel>();
                                    _collectionShots.put(_tmpKey, _tmpShotsCollection);
                                }
                                _result.shots = _tmpShotsCollection;
                            }
                            _result.session = _tmpSession;
                        } else {
                            _result = null;
                        }
                        // When the table is empty, _result is null and the map is empty, so no
                        // shot query runs.
                        fetchRelationshipshotAscomPrivavexBowdometerAppDbShotModel(_collectionShots);
                        db.setTransactionSuccessful();
                        return _result;
                    } finally {
                        _cursor.close();
                    }
                } finally {
                    db.endTransaction();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        }.getLiveData();
    }

    /**
     * Looks up a session by device id and session id, blocking the calling thread and returning
     * null when no row matches. With LIMIT 1, if several rows share the pair, only the first one
     * returned is used.
     */
    @Override
    public SessionModel getSession(long deviceId, int sessionId) {
        final String _sql = "SELECT * FROM session WHERE device_id = ? AND session_id = ? LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, deviceId);
        _argIndex = 2;
        // The int widens to long for binding, and its value does not change.
        _statement.bindLong(_argIndex, sessionId);
        final Cursor _cursor = db.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfUserTid = _cursor.getColumnIndexOrThrow("user_tid");
            final int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("device_id");
            final int _cursorIndexOfSessionId = _cursor.getColumnIndexOrThrow("session_id");
            final int _cursorIndexOfShotCount = _cursor.getColumnIndexOrThrow("shot_count");
            final int _cursorIndexOfToxonScaleTotal = _cursor.getColumnIndexOrThrow("toxon_scale_total");
            final int _cursorIndexOfToxonScaleCount = _cursor.getColumnIndexOrThrow("toxon_scale_count");
            final int _cursorIndexOfStartDate = _cursor.getColumnIndexOrThrow("start_date");
            final int _cursorIndexOfEndDate = _cursor.getColumnIndexOrThrow("end_date");
            final SessionModel _result;
            if (_cursor.moveToFirst()) {
                _result = new SessionModel();
                _result.id = _cursor.getLong(_cursorIndexOfId);
                _result.userTid = _cursor.getLong(_cursorIndexOfUserTid);
                _result.deviceId = _cursor.getLong(_cursorIndexOfDeviceId);
                _result.sessionId = _cursor.getInt(_cursorIndexOfSessionId);
                _result.shotCount = _cursor.getInt(_cursorIndexOfShotCount);
                _result.toxonScaleTotal = _cursor.getFloat(_cursorIndexOfToxonScaleTotal);
                _result.toxonScaleCount = _cursor.getInt(_cursorIndexOfToxonScaleCount);
                final Long _tmp;
                _tmp = _cursor.getLong(_cursorIndexOfStartDate);
                _result.startDate = calendarTypeConverter.convertLongToCalendar(_tmp);
                final Long _tmp_1;
                _tmp_1 = _cursor.getLong(_cursorIndexOfEndDate);
                _result.endDate = calendarTypeConverter.convertLongToCalendar(_tmp_1);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            // The statement is released right after its single use, unlike the LiveData reads,
            // which keep theirs until finalize.
            _statement.release();
        }
    }

    /**
     * Emits the smallest toxon_scale among the given session's shots; only the shot table is
     * observed, because no session row is read.
     */
    @Override
    public LiveData<Float> getLowestToxonScaleAsync(long sessionTid) {
        // An aggregate without GROUP BY always returns one row, and for a session with no shots
        // that row holds NULL.
        final String _sql = "SELECT MIN(toxon_scale) FROM shot WHERE session_tid = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, sessionTid);
        return new ComputableLiveData<Float>() {
            private InvalidationTracker.Observer _observer;

            @Override
            protected Float compute() {
                if (_observer == null) {
                    _observer = new InvalidationTracker.Observer("shot") {
                        @Override
                        public void onInvalidated(Set<String> tables) {
                            invalidate();
                        }
                    };
                    db.getInvalidationTracker().addWeakObserver(_observer);
                }
                final Cursor _cursor = db.query(_statement);
                try {
                    final Float _result;
                    if (_cursor.moveToFirst()) {
                        // The NULL check turns the no-shots case into null instead of the 0 that
                        // getFloat would return.
                        if (_cursor.isNull(0)) {
                            _result = null;
                        } else {
                            _result = _cursor.getFloat(0);
                        }
                    } else {
                        // Covers a cursor with no rows, which the aggregate query does not
                        // produce.
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        }.getLiveData();
    }

    /**
     * Same as getLowestToxonScaleAsync but with MAX, and null when the session has no shots.
     * Example: shots with toxon_scale 2.5, 4.0 and 3.1 emit 4.0, where the lowest query emits 2.5.
     */
    @Override
    public LiveData<Float> getHighestToxonScaleAsync(long sessionTid) {
        final String _sql = "SELECT MAX(toxon_scale) FROM shot WHERE session_tid = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, sessionTid);
        return new ComputableLiveData<Float>() {
            private InvalidationTracker.Observer _observer;

            @Override
            protected Float compute() {
                if (_observer == null) {
                    _observer = new InvalidationTracker.Observer("shot") {
                        @Override
                        public void onInvalidated(Set<String> tables) {
                            invalidate();
                        }
                    };
                    db.getInvalidationTracker().addWeakObserver(_observer);
                }
                final Cursor _cursor = db.query(_statement);
                try {
                    final Float _result;
                    if (_cursor.moveToFirst()) {
                        if (_cursor.isNull(0)) {
                            _result = null;
                        } else {
                            _result = _cursor.getFloat(0);
                        }
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        }.getLiveData();
    }

    /**
     * Fills the lists already in _map with ShotModel rows whose session_tid is a key of the map;
     * it adds to those lists and returns nothing, so callers see the shots through the lists they
     * already hold.
     */
    private void fetchRelationshipshotAscomPrivavexBowdometerAppDbShotModel(final ArrayMap<Long, ArrayList<ShotModel>> _map) {
        final Set<Long> __mapKeySet = _map.keySet();
        // An empty map means no session row was found, so no query is built.
        if (__mapKeySet.isEmpty()) {
            return;
        }
        // Large key sets are processed in batches of 999 to stay within the bound-argument limit
        if (_map.size() > 999) {
            // Each batch map shares the value lists of _map, so shots added during a batch land in
            // the caller's lists.
            ArrayMap<Long, ArrayList<ShotModel>> _tmpInnerMap = new ArrayMap<Long, ArrayList<ShotModel>>(999);
            int _tmpIndex = 0;
            int _mapIndex = 0;
            final int _limit = _map.size();
            while (_mapIndex < _limit) {
                // keyAt and valueAt walk the ArrayMap by position. Example: 2500 keys run as
                // batches of 999, 999 and 502.
                _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
                _mapIndex++;
                _tmpIndex++;
                if (_tmpIndex == 999) {
                    // The batch has exactly 999 keys, so the recursive call skips the batching
                    // branch and goes straight to the query.
                    fetchRelationshipshotAscomPrivavexBowdometerAppDbShotModel(_tmpInnerMap);
                    _tmpInnerMap = new ArrayMap<Long, ArrayList<ShotModel>>(999);
                    _tmpIndex = 0;
                }
            }
            // Sends the last partial batch; when the size is an exact multiple of 999, the counter
            // is 0 and nothing is left.
            if (_tmpIndex > 0) {
                fetchRelationshipshotAscomPrivavexBowdometerAppDbShotModel(_tmpInnerMap);
            }
            // Returning here stops one query over all keys from being built after the batches have
            // run.
            return;
        }
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // The column list is fixed; the IN list is completed below with one placeholder per key.
        _stringBuilder.append("SELECT `id`,`device_id`,`session_tid`,`shot_id`,`date`,`calibration_threshold`,`toxon_scale`,`orientation_x`,`orientation_y`,`orientation_z` FROM `shot` WHERE `session_tid` IN (");
        final int _inputSize = __mapKeySet.size();
        // appendPlaceholders writes one question mark per key, separated by commas. Example: 3
        // keys give IN (?,?,?).
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // The IN placeholders are the only arguments, so the argument count equals the key count.
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        // Arguments are bound from index 1 in key-set iteration order, and that order does not
        // matter for IN.
        for (Long _item : __mapKeySet) {
            // A null key binds NULL, which matches no row, because comparing against NULL in IN is
            // never true.
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindLong(_argIndex, _item);
            }
            _argIndex++;
        }
        // With no ORDER BY, shots appear in each list in whatever order SQLite returns them. When
        // this is called from the session reads, it runs inside their transaction.
        final Cursor _cursor = db.query(_stmt);
        try {
            // getColumnIndex returns -1 instead of throwing; without the key column no row can be
            // matched, so every list stays empty.
            final int _itemKeyIndex = _cursor.getColumnIndex("session_tid");
            if (_itemKeyIndex == -1) {
                return;
            }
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
            while(_cursor.moveToNext()) {
                // Shots with a NULL session_tid are skipped, as are rows whose key has no list in
                // the map.
                if (!_cursor.isNull(_itemKeyIndex)) {
                    final Long _tmpKey;
                    _tmpKey = _cursor.getLong(_itemKeyIndex);
                    ArrayList<ShotModel> _tmpRelation = _map.get(_tmpKey);
                    if (_tmpRelation != null) {
                        final ShotModel _item_1;
                        _item_1 = new ShotModel();
                        _item_1.id = _cursor.getLong(_cursorIndexOfId);
                        _item_1.deviceId = _cursor.getLong(_cursorIndexOfDeviceId);
                        _item_1.sessionTid = _cursor.getLong(_cursorIndexOfSessionTid);
                        _item_1.shotId = _cursor.getInt(_cursorIndexOfShotId);
                        final Long _tmp;
                        _tmp = _cursor.getLong(_cursorIndexOfDate);
                        // As with sessions, getLong reads a NULL date as 0 before it is converted.
                        _item_1.date = calendarTypeConverter.convertLongToCalendar(_tmp);
                        _item_1.calibrationThreshold = _cursor.getInt(_cursorIndexOfCalibrationThreshold);
                        _item_1.toxonScale = _cursor.getFloat(_cursorIndexOfToxonScale);
                        _item_1.orientationX = _cursor.getFloat(_cursorIndexOfOrientationX);
                        _item_1.orientationY = _cursor.getFloat(_cursorIndexOfOrientationY);
                        _item_1.orientationZ = _cursor.getFloat(_cursorIndexOfOrientationZ);
                        // Adding to the shared list is what fills the shots of the session result
                        // built by the caller.
                        _tmpRelation.add(_item_1);
                    }
                }
            }
        } finally {
            // The cursor is closed whether the mapping finishes or throws.
            _cursor.close();
        }
    }
}
