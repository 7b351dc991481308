package com.privavex.bowdometer_app.db;

/**
 * This enum is for gender types.
 */
public enum GenderType
{
    /**
     * NONE is kept apart from null, which the converter stores as -1.
     */
    NONE,
    FEMALE,
    MALE,
    OTHER

}
