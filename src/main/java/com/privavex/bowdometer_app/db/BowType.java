package com.privavex.bowdometer_app.db;

/**
 * This enum is for bow types.
 */
public enum BowType {
    /**
     * Stored codes that the converter does not recognise read back as NONE.
     */
    NONE,
    COMPOUND,
    RECURVE,
    TRADITIONAL,
    OTHER
}
