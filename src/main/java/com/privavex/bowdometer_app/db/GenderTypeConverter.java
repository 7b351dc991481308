/*
 * Maps GenderType to integers and back, using -1 for null so that an absent gender survives a
 * round trip. null becomes -1 and back null; NONE becomes 0 and back NONE; FEMALE, MALE and OTHER
 * are 1, 2 and 3.
 */
package com.privavex.bowdometer_app.db;

/**
 * This class is for converting Int to Gender and vice versa.
 */
class GenderTypeConverter {

    public int convertGenderTypeToInt(GenderType gender) {

        // The null check comes first because switching on null throws NullPointerException.
        if(gender != null) {
            switch (gender) {
                case FEMALE:
                    return 1;
                case MALE:
                    return 2;
                case OTHER:
                    return 3;
                default:
                    break;
            }
        }
        else {
            return -1;
        }

        return 0;
    }

    public GenderType convertIntToGenderType(int gender) {
        switch (gender) {
            case -1:
                return null;
            case 1:
                return GenderType.FEMALE;
            case 2:
                return GenderType.MALE;
            case 3:
                return GenderType.OTHER;
            // Codes other than -1, 1, 2 and 3, such as 0 or 7, return NONE rather than null.
            default:
                return GenderType.NONE;
        }
    }
}
