/*
 * Declares the shot lookups, insert and update used by SessionRepository; insert returns the new
 * row id, stored into ShotModel.id.
 */
package com.privavex.bowdometer_app.db;

import android.arch.lifecycle.LiveData;

public interface ShotDao {

    LiveData<ShotWithSessionModel> getShotWithSessionAsync(long shotTid);

    LiveData<ShotWithSessionModel> getShotWithSessionAsync(int shotId, int direction, long sessionTid);

    long insert(ShotModel shot);

    public ShotModel getShot(long sessionTid, int shotId);

    void update(ShotModel shot);
}
