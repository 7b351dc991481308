/*
 * Declares the Room entity stored in the `user` table, with one annotated public field per column.
 * Room reads and writes these fields directly, and the column names here must match the SQL
 * strings used by the DAO.
 */
package com.privavex.bowdometer_app.db;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

import java.util.Calendar;

@Entity(tableName = "user")
public class UserModel {
    /**
     * An id of 0 marks a user not yet stored, and the DAO turns it into NULL so that SQLite
     * generates the key.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;

    @ColumnInfo(name = "first_name")
    public String firstName;

    @ColumnInfo(name = "last_name")
    public String lastName;

    @ColumnInfo(name = "email")
    public String email;

    /**
     * Stored as a number through CalendarTypeConverter.
     */
    @ColumnInfo(name = "date_of_birth")
    public Calendar dateOfBirth;

    /**
     * Stored as an int through GenderTypeConverter.
     */
    @ColumnInfo(name = "gender")
    public GenderType gender;

    @ColumnInfo(name = "year_started_shooting")
    public int yearStartedShooting;

    @ColumnInfo(name="draw_length_in_inches")
    public float drawLengthInInches;

    @ColumnInfo(name="draw_weight_in_pounds")
    public float drawWeightInPounds;
}
