package com.privavex.bowdometer_app.db;

import android.arch.lifecycle.LiveData;
import android.content.Context;

import java.util.List;

/**
 * Wraps the session and shot DAOs of one AppDatabase. The write methods are synchronized on this
 * instance so their read-then-write steps do not interleave between callers sharing the
 * repository.
 */
public class SessionRepository {
    private AppDatabase appDatabase;
    private SessionDao sessionDao;
    private ShotDao shotDao;

    public SessionRepository(Context context) {
        appDatabase = AppDatabase.getDatabase(context);
        sessionDao = appDatabase.sessionDao();
        shotDao = appDatabase.shotDao();
    }

    LiveData<SessionModel> getCurrentSession() {
        return sessionDao.getCurrentAsync();
    }

    LiveData<List<SessionModel>> getPreviousSessions() {
        return sessionDao.getPreviousAsync();
    }

    LiveData<SessionWithShotsModel> getSessionWithShots(long sessionTid) {
        return sessionDao.getSessionWithShotsAsync(sessionTid);
    }

    LiveData<SessionWithShotsModel> getCurrentSessionWithShots() { return sessionDao.getCurrentSessionWithShotsAsync(); }

    LiveData<ShotWithSessionModel> getShotWithSession(long shotTid) {
        return shotDao.getShotWithSessionAsync(shotTid);
    }

    LiveData<ShotWithSessionModel> getShotWithSession(int shotId, int direction, long sessionTid) {
        return shotDao.getShotWithSessionAsync(shotId, direction, sessionTid);
    }

    LiveData<Float> getLowestToxonScale(long sessionTid) { return sessionDao.getLowestToxonScaleAsync(sessionTid); }

    LiveData<Float> getHighestToxonScale(long sessionTid) { return sessionDao.getHighestToxonScaleAsync(sessionTid); }

    /* addShot:
     1. Check if this session exists
     2.1 - If no session found, create session and insert new shot
     2.2 - If session check if shot exists already.
     2.3 - If exists then update shot
     2.4 - If doesnt exist then add shot and update group details on session.
    */
    public synchronized void addShot(int sessionId, ShotModel shotModel) {
        // Lookup, insert and update run in one transaction so a session and its shot are committed
        // together.
        appDatabase.beginTransaction();
        try {
            SessionModel session = sessionDao.getSession(shotModel.deviceId, sessionId);
            ShotModel shot = null;
            if (session != null) {
                shot = shotDao.getShot(session.id, shotModel.shotId);
            }
            // 2.4 shot does not exist
            if (shot == null) {
                // 2.1 Create the new session
                if (session == null) {
                    session = new SessionModel();
                    session.userTid = 1;
                    session.deviceId = shotModel.deviceId;
                    session.sessionId = sessionId;
                    // A new session counts every shot up to this id as taken at this shot's scale. For
                    // example, shotId 3 with scale 2.5 gives count 3 and total 7.5.
                    session.shotCount = shotModel.shotId;
                    session.toxonScaleTotal = (shotModel.toxonScale * shotModel.shotId);
                    session.toxonScaleCount = shotModel.shotId;
                    session.startDate = shotModel.date;
                    session.endDate = shotModel.date;
                    session.id = sessionDao.insert(session);
                } else {
                    // 2.2 Only update the shot count when its a greater shot id
                    if (shotModel.shotId > session.shotCount) {
                        // Ids at or below the current count leave the count and total unchanged, so
                        // repeated or out-of-order shots are not added twice.
                        session.shotCount = shotModel.shotId;
                        session.toxonScaleTotal += shotModel.toxonScale;
                        session.toxonScaleCount++;
                    }
                    // A null start date is always replaced, even by a null shot date. Otherwise only
                    // an earlier date replaces it, and the same rule applies to later end dates.
                    if (session.startDate == null || (shotModel.date != null && shotModel.date.compareTo(session.startDate) < 0) ) { session.startDate = shotModel.date; }
                    if (session.endDate == null || (shotModel.date != null && shotModel.date.compareTo(session.endDate) > 0) ) { session.endDate = shotModel.date; }
                    sessionDao.update(session);
                }

                // The shot needs the session's row id, which for a new session exists only after the
                // insert above.
                shotModel.sessionTid = session.id;
                shotModel.id = shotDao.insert(shotModel);
            } else {
                // Only update start and end dates - duplicate shot
                if (session.startDate == null || (shotModel.date != null && shotModel.date.compareTo(session.startDate) < 0) ) { session.startDate = shotModel.date; }
                if (session.endDate == null || (shotModel.date != null && shotModel.date.compareTo(session.endDate) > 0) ) { session.endDate = shotModel.date; }
                sessionDao.update(session);

                // The stored row keeps its own id, sessionTid and shotId, and only the reading fields
                // are overwritten.
                shot.deviceId = shotModel.deviceId;
                shot.date = shotModel.date;
                shot.calibrationThreshold = shotModel.calibrationThreshold;
                shot.toxonScale = shotModel.toxonScale;
                shot.orientationX = shotModel.orientationX;
                shot.orientationY = shotModel.orientationY;
                shot.orientationZ = shotModel.orientationZ;
                shotDao.update(shot);
            }
            appDatabase.setTransactionSuccessful();
        } finally {
            appDatabase.endTransaction();
        }
    }

    /* updateShot:
     1. If no session found, create session and insert new shot
     2. If session check if shot exists already. If exists then ignore
     3. If shot is zero ignore the shot and update shot count if needed
     4. If doesnt exist then add shot and update group details on session.
    */
    public synchronized void updateShot(int sessionId, float toxScale, ShotModel shotModel) {
        // Unlike addShot, this lookup runs before the transaction begins. Shot id 0 is never
        // looked up, so it never counts as already recorded.
        SessionModel session = sessionDao.getSession(shotModel.deviceId, sessionId);
        ShotModel shot = null;
        if (shotModel.shotId != 0 && session != null) {
            shot = shotDao.getShot(session.id, shotModel.shotId);
        }
        // 2 shot already recorded
        if (shot != null) {
            // A recorded shot is left as is, including its session's dates.
            return;
        }

        // 4 shot does not exist
        appDatabase.beginTransaction();
        try {
            if (session == null) {
                // 1 create the new session
                session = new SessionModel();
                session.userTid = 1;
                session.deviceId = shotModel.deviceId;
                session.sessionId = sessionId;
                session.shotCount = shotModel.shotId;
                session.toxonScaleTotal = (toxScale * shotModel.shotId);
                session.toxonScaleCount = shotModel.shotId;
                // The start date stays null here, and a later addShot replaces a null start date.
                session.startDate = null;
                session.endDate = shotModel.date;
                session.id = sessionDao.insert(session);
            }
            else {
                // 4 update summary data
                // Only update the shot count when its a greater shot id
                if (shotModel.shotId > session.shotCount) {
                    session.shotCount = shotModel.shotId;
                    // The total is recomputed from toxScale rather than accumulated. For example,
                    // toxScale 4 and shotId 5 give total 20 and count 5.
                    session.toxonScaleTotal = (toxScale * shotModel.shotId);
                    session.toxonScaleCount = shotModel.shotId;

                    if (session.endDate == null || (shotModel.date != null && shotModel.date.compareTo(session.endDate) > 0) ) { session.endDate = shotModel.date; }
                    sessionDao.update(session);
                }
            }

            // Shot id 0 only feeds the session summary and gets no shot row.
            if (shotModel.shotId != 0) {
                // 3 ignore shot ID = 0, just update shot count if needed
                shotModel.sessionTid = session.id;
                shotDao.insert(shotModel);
            }
            appDatabase.setTransactionSuccessful();
        } finally {
            appDatabase.endTransaction();
        }
    }
}
