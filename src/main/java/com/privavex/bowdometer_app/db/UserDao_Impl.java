/*
 * Maps user rows in the SQLite `user` table to and from UserModel objects through a Room database.
 * The constructor builds an insertion adapter whose bind step turns each field into a statement
 * argument, using the two type converters for the date of birth and the gender. insert runs that
 * adapter inside a transaction, and getAll reads every row back through the same converters in
 * reverse.
 */
package com.privavex.bowdometer_app.db;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class UserDao_Impl implements UserDao {
    private final RoomDatabase __db;
    /**
     * Holds the compiled INSERT statement; it binds arguments by position, so the bind order below
     * must match the column list in createQuery.
     */
    private final EntityInsertionAdapter __insertionAdapterOfUserModel;
    private final CalendarTypeConverter __calendarTypeConverter = new CalendarTypeConverter();
    private final GenderTypeConverter __genderTypeConverter = new GenderTypeConverter();

    public UserDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfUserModel = new EntityInsertionAdapter<UserModel>(__db) {
            public String createQuery() {
                // nullif turns an id of 0 into NULL so SQLite assigns the next row id; a model
                // with id 5 keeps 5, and OR IGNORE skips the row if that key already exists
                // instead of throwing.
                return "INSERT OR IGNORE INTO `user`(`id`,`first_name`,`last_name`,`email`,`date_of_birth`,`gender`,`year_started_shooting`,`draw_length_in_inches`,`draw_weight_in_pounds`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
            }

            public void bind(SupportSQLiteStatement stmt, UserModel value) {
                // Statement arguments are numbered from 1, so argument 1 is the id, feeding the
                // nullif above.
                stmt.bindLong(1, value.id);
                if (value.firstName == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.firstName);
                }
                if (value.lastName == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.lastName);
                }
                if (value.email == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.email);
                }
                // The date of birth and the gender pass through the converters because the columns
                // hold numbers, and getAll uses the matching reverse conversions.
                stmt.bindLong(5, __calendarTypeConverter.convertCalendarToLong(value.dateOfBirth));
                stmt.bindLong(6, __genderTypeConverter.convertGenderTypeToInt(value.gender));
                stmt.bindLong(7, value.yearStartedShooting);
                // The float fields widen to double here; getAll narrows them back with getFloat.
                stmt.bindDouble(8, value.drawLengthInInches);
                stmt.bindDouble(9, value.drawWeightInPounds);
            }
        };
    }

    public long insert(UserModel user) {
        // The insert runs inside a transaction, which commits only once setTransactionSuccessful
        // has run.
        this.__db.beginTransaction();
        try {
            long _result = this.__insertionAdapterOfUserModel.insertAndReturnId(user);
            this.__db.setTransactionSuccessful();
            return _result;
        } finally {
            // If the insert throws, the transaction ends without being marked successful and is
            // rolled back.
            this.__db.endTransaction();
        }
    }

    public List<UserModel> getAll() {
        // The query has no arguments, so the pooled statement is acquired with zero argument
        // slots.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM user", 0);
        Cursor _cursor = this.__db.query(_statement);
        try {
            // Column indexes are looked up once, before the loop, and a missing column throws at
            // this point rather than mid-read.
            int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            int _cursorIndexOfFirstName = _cursor.getColumnIndexOrThrow("first_name");
            int _cursorIndexOfLastName = _cursor.getColumnIndexOrThrow("last_name");
            int _cursorIndexOfEmail = _cursor.getColumnIndexOrThrow("email");
            int _cursorIndexOfDateOfBirth = _cursor.getColumnIndexOrThrow("date_of_birth");
            int _cursorIndexOfGender = _cursor.getColumnIndexOrThrow("gender");
            int _cursorIndexOfYearStartedShooting = _cursor.getColumnIndexOrThrow("year_started_shooting");
            int _cursorIndexOfDrawLengthInInches = _cursor.getColumnIndexOrThrow("draw_length_in_inches");
            int _cursorIndexOfDrawWeightInPounds = _cursor.getColumnIndexOrThrow("draw_weight_in_pounds");
            // The list is presized to the row count; an empty table returns an empty list.
            List<UserModel> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                UserModel _item = new UserModel();
                _item.id = _cursor.getLong(_cursorIndexOfId);
                _item.firstName = _cursor.getString(_cursorIndexOfFirstName);
                _item.lastName = _cursor.getString(_cursorIndexOfLastName);
                _item.email = _cursor.getString(_cursorIndexOfEmail);
                _item.dateOfBirth = this.__calendarTypeConverter.convertLongToCalendar(_cursor.getLong(_cursorIndexOfDateOfBirth));
                _item.gender = this.__genderTypeConverter.convertIntToGenderType(_cursor.getInt(_cursorIndexOfGender));
                _item.yearStartedShooting = _cursor.getInt(_cursorIndexOfYearStartedShooting);
                _item.drawLengthInInches = _cursor.getFloat(_cursorIndexOfDrawLengthInInches);
                _item.drawWeightInPounds = _cursor.getFloat(_cursorIndexOfDrawWeightInPounds);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed and the statement returned to its pool even if reading a row
            // throws.
            _cursor.close();
            _statement.release();
        }
    }
}
