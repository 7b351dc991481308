package com.privavex.bowdometer_app.db;

import java.util.Calendar;

/**
 * Converter class for converting between a Calendar object and the underlying representation
 * in SQL (a timestamp in milliseconds)
 */
class CalendarTypeConverter {

    /**
     * Long.MIN_VALUE marks null, so a Calendar at exactly that instant reads back as null.
     */
    public long convertCalendarToLong(Calendar calendar) {

        if(calendar != null){
            return calendar.getTimeInMillis();
        }

        return Long.MIN_VALUE;
    }

    /**
     * The result uses the device's default time zone and locale.
     */
    public Calendar convertLongToCalendar(long value) {
        if(value != Long.MIN_VALUE){
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(value);
            return calendar;
        }

        return null;
    }
}
