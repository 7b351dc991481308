package com.privavex.bowdometer_app.db;

/**
 * This enum is for arrow types.
 */
public enum ArrowType {
    /**
     * Stored codes that the converter does not recognise read back as NONE.
     */
    NONE,
    CARBON,
    ALUMINUM,
    HYBRID,
    WOOD,
    OTHER
}
