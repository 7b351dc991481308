/*
 * Maps BowType to integer codes and back: COMPOUND 1, RECURVE 2, TRADITIONAL 3, OTHER 999 and NONE
 * 0. Any other code reads back as NONE.
 */
package com.privavex.bowdometer_app.db;

/**
 * This class is for converting Int to BowType and vice versa.
 */
class BowTypeConverter {

    public int convertBowTypeToInt(BowType bowType) {

        // Switching on a null bowType throws NullPointerException.
        switch (bowType) {
            case COMPOUND:
                return 1;
            case RECURVE:
                return 2;
            case TRADITIONAL:
                return 3;
            case OTHER:
                return 999;
            default:
                break;
        }

        return 0;
    }

    /**
     * Unlisted codes such as 0 or 4 return NONE.
     */
    public BowType convertIntToBowType(int bowType) {
        switch (bowType) {
            case 1:
                return BowType.COMPOUND;
            case 2:
                return BowType.RECURVE;
            case 3:
                return BowType.TRADITIONAL;
            case 999:
                return BowType.OTHER;
            default:
                return BowType.NONE;
        }
    }
}
