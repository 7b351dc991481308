/*
 * Checks SessionRepository's rules directly, with shots built for device 0x1234 and written on a
 * background thread through Host. The addShot test shows that the shot count and scale total grow
 * only with a higher shot id. Older or repeated shots still widen the session dates, and a
 * repeated id replaces its row. The updateShot test covers shot 0 and a repeated shot id. The last
 * test makes both writes fail on a constraint before the launcher has run, then shows later writes
 * succeed.
 */
package com.privavex.bowdometer_app;

import static com.privavex.bowdometer_app.Screens.addShot;
import static com.privavex.bowdometer_app.Screens.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteConstraintException;

import com.privavex.bowdometer_app.db.AppDatabase;
import com.privavex.bowdometer_app.db.SessionModel;
import com.privavex.bowdometer_app.db.SessionRepository;
import com.privavex.bowdometer_app.db.ShotModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The session rules the sensor's shots rest on: addShot (TXN files) and updateShot (shot info). */
@RunWith(RobolectricTestRunner.class)
public class RepositoryTest {

    private static SessionModel session(int sessionId) {
        // Looks the session up by device 0x1234, the id every shot in these tests carries, so it
        // finds what the helpers wrote.
        return Host.inBackground(() -> AppDatabase.getDatabase(Host.app()).sessionDao().getSession(0x1234, sessionId));
    }

    private static void updateShot(int sessionId, float average, int shotId, float scale) {
        ShotModel shot = new ShotModel();
        shot.deviceId = 0x1234;
        shot.shotId = shotId;
        shot.toxonScale = scale;
        // The second is set to the shot id, so each shot gets its own time.
        shot.date = at(3, 12, 0, shotId);
        Host.inBackground(() -> {
            new SessionRepository(Host.app()).updateShot(sessionId, average, shot);
            return null;
        });
    }

    @Test
    public void addShotCountsEachShotOnceAndWidensTheSessionDates() {
        Screens.startApp();
        // Shot 3 at scale 2.5 sets the count to 3 and the total to 3 × 2.5 = 7.5.
        addShot(1, 3, 2.5f, at(2, 10, 0, 0));
        assertEquals(3, session(1).shotCount);
        assertEquals(7.5f, session(1).toxonScaleTotal, 0.001);

        // An older shot 2 and a repeat of shot 3 leave count and total alone. They still stretch
        // the session to 9:00 and 11:00, and shot 3's row now holds scale 4.0.
        addShot(1, 2, 9.0f, at(2, 9, 0, 0));
        addShot(1, 3, 4.0f, at(2, 11, 0, 0));
        SessionModel session = session(1);
        assertEquals(3, session.shotCount);
        assertEquals(7.5f, session.toxonScaleTotal, 0.001);
        assertEquals(at(2, 9, 0, 0).getTimeInMillis(), session.startDate.getTimeInMillis());
        assertEquals(at(2, 11, 0, 0).getTimeInMillis(), session.endDate.getTimeInMillis());
        assertEquals(2, Screens.rows("shot"));
        assertEquals(4.0f, Host.inBackground(() -> AppDatabase.getDatabase(Host.app()).shotDao().getShot(session.id, 3)).toxonScale, 0);
    }

    @Test
    public void updateShotRecordsNewShotsOnlyAndShotZeroOnlyInTheSummary() {
        Screens.startApp();
        // Shot 0 touches only the summary: the count stays 0, no start date is set and no shot row
        // is written.
        updateShot(9, 0, 0, 0);
        assertEquals(0, session(9).shotCount);
        assertNull(session(9).startDate);
        assertEquals(0, Screens.rows("shot"));

        // Shot 5 with average 4.0 gives count 5 and total 5 × 4.0 = 20. A second report of shot 5
        // changes neither the total nor the single row.
        updateShot(9, 4.0f, 5, 3.0f);
        assertEquals(5, session(9).shotCount);
        assertEquals(20.0f, session(9).toxonScaleTotal, 0.001);
        updateShot(9, 6.0f, 5, 8.0f);
        assertEquals(20.0f, session(9).toxonScaleTotal, 0.001);
        assertEquals(1, Screens.rows("shot"));
    }

    private static void assertConstraintFailure(Runnable write) {
        // The failure surfaces as IllegalStateException. Its cause chain is walked until an
        // SQLiteConstraintException is found or the chain ends in null, which fails the check.
        Throwable cause = assertThrows(IllegalStateException.class, write::run);
        while (cause != null && !(cause instanceof SQLiteConstraintException)) {
            cause = cause.getCause();
        }
        assertTrue(cause instanceof SQLiteConstraintException);
    }

    @Test
    public void aFailedWriteEndsItsTransactionSoLaterWritesRun() {
        Host.boot(); // the launcher has not run, so there is no user for a session to belong to
        assertConstraintFailure(() -> addShot(1, 1, 2.0f, at(2, 10, 0, 0)));
        // Both kinds of write hit the constraint.
        assertConstraintFailure(() -> updateShot(2, 2.0f, 1, 2.0f));

        // Once the launcher has created the user, the same writes succeed and store two shots, so
        // the failed writes left no transaction open.
        Host.launchApp();
        addShot(1, 1, 2.0f, at(2, 10, 0, 0));
        updateShot(2, 2.0f, 1, 2.0f);
        assertEquals(2, Screens.rows("shot"));
    }
}
