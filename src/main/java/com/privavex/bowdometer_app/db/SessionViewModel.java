/*
 * Exposes session and shot data to the UI by forwarding every call to one SessionRepository built
 * from the Application, returning LiveData that observers receive updates from. The repository's
 * query methods are package-private, so this public class is how code outside the package reaches
 * them. It only reads; writes go through the repository's addShot and updateShot.
 */
package com.privavex.bowdometer_app.db;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;

import java.util.List;

public class SessionViewModel extends AndroidViewModel {
    private SessionRepository sessionRepository;

    public SessionViewModel(Application application) {
        super(application);
        // Created once per view model, so every LiveData returned below comes from this same
        // repository.
        sessionRepository = new SessionRepository(application);
    }

    public LiveData<SessionModel> getCurrentSession() {
        return sessionRepository.getCurrentSession();
    }

    public LiveData<List<SessionModel>> getPreviousSessions() {
        return sessionRepository.getPreviousSessions();
    }

    public LiveData<SessionWithShotsModel> getSessionWithShots(long sessionTid) {
        return sessionRepository.getSessionWithShots(sessionTid);
    }

    public LiveData<SessionWithShotsModel> getCurrentSessionWithShots() { return sessionRepository.getCurrentSessionWithShots(); }

    public LiveData<ShotWithSessionModel> getShotWithSession(long shotTid) {
        return sessionRepository.getShotWithSession(shotTid);
    }

    /**
     * Finds the next shot after shotId in the given direction (1 up, -1 down) within the session.
     */
    public LiveData<ShotWithSessionModel> getShotWithSession(int shotId, int direction, long sessionTid) {
        return sessionRepository.getShotWithSession(shotId, direction, sessionTid);
    }

    /**
     * Lowest and highest scales come from DAO queries here, not from the in-memory scan in
     * SessionWithShotsModel.
     */
    public LiveData<Float> getLowestToxonScale(long sessionTid) { return sessionRepository.getLowestToxonScale(sessionTid);}

    public LiveData<Float> getHighestToxonScale(long sessionTid) { return sessionRepository.getHighestToxonScale(sessionTid);}
    }
