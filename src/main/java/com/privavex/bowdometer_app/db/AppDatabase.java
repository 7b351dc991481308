/*
 * Keeps one lazily built Room database per process, stored under DB_NAME, and exposes its three
 * DAOs. checkpoint pushes pending write-ahead-log changes into the main file. getDatabase must run
 * before checkpoint, because checkpoint reads the static INSTANCE rather than the object it is
 * called on.
 */
package com.privavex.bowdometer_app.db;

import android.arch.persistence.db.SimpleSQLiteQuery;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;
import android.database.Cursor;

public abstract class AppDatabase extends RoomDatabase {

    public static final String DB_NAME = "app.db";

    public abstract UserDao userDao();

    public abstract SessionDao sessionDao();

    public abstract ShotDao shotDao();


    /**
     * Declared volatile so that the double-checked lock in getDatabase hands other threads a fully
     * built instance.
     */
    private static volatile AppDatabase INSTANCE;

    public static AppDatabase getDatabase(Context context) {
        if (INSTANCE == null) {
            synchronized (AppDatabase.class) {
                if (INSTANCE == null) {
                    // The application context is used so that the singleton does not hold on to
                    // the caller's Activity or Service.
                    INSTANCE =
                            Room.databaseBuilder(context.getApplicationContext(),
                                    AppDatabase.class, DB_NAME)
                                    .build();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Force the WAL journal system to flush and then checkpoint all previous changes to this
     * database file.
     * @return True indicates all steps completed successfully. False otherwise.
     */
    public boolean checkpoint() {
        // Makes up to 10 attempts with a 250 ms sleep after each failure, so it gives up after
        // roughly 2.5 seconds of waiting.
        for (int retry = 0; retry < 10 ; retry++) {
            try (Cursor cursor = INSTANCE.query(new SimpleSQLiteQuery("PRAGMA wal_checkpoint(full)"))) {
                if (cursor.moveToFirst() && cursor.getInt(0) == 0) { // the 0 column should be 0 if successful
                    return true;
                }
            }

            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so that callers can still see the interruption after
                // false is returned.
                Thread.currentThread().interrupt();
                return false;
            }
        }

        return false;
    }

}
