/*
 * Data-access contract for sessions. The methods that return LiveData deliver their results to
 * observers, while getSession, insert and update return their results directly to the caller.
 */
package com.privavex.bowdometer_app.db;

import android.arch.lifecycle.LiveData;

import java.util.List;

public interface SessionDao {

    SessionModel getSession(long deviceId, int sessionId);

    LiveData<Float> getHighestToxonScaleAsync(long sessionTid);

    LiveData<Float> getLowestToxonScaleAsync(long sessionTid);

    long insert(SessionModel session);

    void update(SessionModel session);

    LiveData<SessionWithShotsModel> getSessionWithShotsAsync(long id);

    LiveData<List<SessionModel>> getPreviousAsync();

    LiveData<SessionModel> getCurrentAsync();

    LiveData<SessionWithShotsModel> getCurrentSessionWithShotsAsync();
}
