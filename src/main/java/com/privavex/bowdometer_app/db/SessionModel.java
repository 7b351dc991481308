/*
 * Holds one session row and derives its average toxon scale and its duration from the stored
 * fields.
 */
package com.privavex.bowdometer_app.db;

import java.util.Calendar;

/**
 * Database structure of a shooting session.
 */
public class SessionModel {

    public long id;

    public long userTid;

    public long deviceId;

    public int sessionId;

    public int shotCount;

    public float toxonScaleTotal;

    public int toxonScaleCount;

    public Calendar startDate;

    public Calendar endDate;

    /**
     * Returns 0 when toxonScaleCount is 0, which avoids dividing by zero. For example, a total of
     * 7.5 over a count of 3 gives 2.5.
     */
    public float getToxonScaleAverage() {
        return toxonScaleCount > 0
                ? toxonScaleTotal / toxonScaleCount : 0;
    }

    /**
     * Truncates to whole seconds, so 90,500 ms gives 90. Returns 0 if either date is null.
     */
    public int getDurationInSeconds() {
        return startDate != null && endDate != null
                ? (int)((endDate.getTimeInMillis() - startDate.getTimeInMillis()) / 1000) : 0;
    }
}
