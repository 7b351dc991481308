/*
 * Maps ArrowType to integer codes and back: CARBON through WOOD as 1 to 4, OTHER as 999 and NONE
 * as 0. Every code except 1 to 4 and 999 reads back as NONE, so 0 round-trips to NONE.
 */
package com.privavex.bowdometer_app.db;

/**
 * This class is for converting ArrowType.
 */
class ArrowTypeConverter {

    public int convertArrowTypeToInt(ArrowType arrowType) {

        // Switching on a null arrowType throws NullPointerException.
        switch (arrowType) {
            case CARBON:
                return 1;
            case ALUMINUM:
                return 2;
            case HYBRID:
                return 3;
            case WOOD:
                return 4;
            case OTHER:
                return 999;
            default:
                break;
        }

        return 0;
    }

    /**
     * Any code outside 1 to 4 and 999, such as 0 or 5, falls to the default and returns NONE.
     */
    public ArrowType convertIntToArrowType(int arrowType) {
        switch (arrowType) {
            case 1:
                return ArrowType.CARBON;
            case 2:
                return ArrowType.ALUMINUM;
            case 3:
                return ArrowType.HYBRID;
            case 4:
                return ArrowType.WOOD;
            case 999:
                return ArrowType.OTHER;
            default:
                return ArrowType.NONE;
        }
    }
}
