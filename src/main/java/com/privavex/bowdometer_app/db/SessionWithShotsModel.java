/*
 * Pairs a session with its shot list and scans the shots in memory for the lowest and highest
 * toxonScale, returning 0 when nothing qualifies.
 */
package com.privavex.bowdometer_app.db;

import java.util.List;

public class SessionWithShotsModel {
    public SessionModel session;
    public List<ShotModel> shots;

    public float getToxonScaleLow() {
        // Scales 3.5 and 2.0 give 2.0; a null or empty list leaves the sentinel, so 0 is returned.
        float minScale = Float.MAX_VALUE;

        if (shots != null) {
            for (ShotModel shot : shots) {
                if (shot.toxonScale < minScale) {
                    minScale = shot.toxonScale;
                }
            }
        }
        if (minScale == Float.MAX_VALUE) {
            minScale = 0;
        }
        return minScale;
    }

    public float getToxonScaleHigh() {
        // Float.MIN_VALUE is the smallest positive float, so only positive scales replace it;
        // otherwise 0 is returned.
        float maxScale = Float.MIN_VALUE;

        if (shots != null) {
            for (ShotModel shot : shots) {
                if (shot.toxonScale > maxScale) {
                    maxScale = shot.toxonScale;
                }
            }
        }
        if (maxScale == Float.MIN_VALUE) {
            maxScale = 0;
        }
        return maxScale;
    }


}
