/*
 * Checks what the launcher starts. After any number of launches exactly one placeholder user
 * exists, and the session list is opened. Once a session is stored, the list is told to show the
 * current one, and it then starts the session details screen for that same session.
 */
package com.privavex.bowdometer_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.privavex.bowdometer_app.db.AppDatabase;
import com.privavex.bowdometer_app.db.SessionRepository;
import com.privavex.bowdometer_app.db.ShotModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** The launcher makes the placeholder user once and opens the session list. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        Host.boot();
    }

    /**
     * Counts the stored users through Host.inBackground rather than directly on the test's thread.
     */
    private int users() {
        return Host.inBackground(() -> AppDatabase.getDatabase(Host.app()).userDao().getAll().size());
    }

    @Test
    public void firstStartStoresOneUserAndOpensTheSessionList() {
        Intent first = Host.launchApp();
        assertEquals(SessionListActivity.class.getName(), first.getComponent().getClassName());
        assertTrue(!first.hasExtra("session_tid"));
        assertEquals(1, users());

        // A second launch must not add another user.
        Host.launchApp();
        assertEquals(1, users());
    }

    @Test
    public void withASessionStoredTheCurrentSessionOpensToo() {
        Host.launchApp();
        ShotModel shot = new ShotModel();
        shot.deviceId = 7;
        shot.shotId = 1;
        shot.toxonScale = 2.5f;
        shot.date = Calendar.getInstance();
        Host.inBackground(() -> {
            // Stores a shot under session id 3 through the repository, so a session exists before
            // the next launch.
            new SessionRepository(Host.app()).addShot(3, shot);
            return null;
        });

        Intent list = Host.launchApp();
        assertTrue(list.getBooleanExtra("is_current_session", false));
        Robolectric.buildActivity(SessionListActivity.class, list).setup();
        Intent details = Host.nextStartedActivity();
        assertEquals(SessionDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The two defaults differ, -1 and -2, so the check fails if either intent lacks
        // session_tid.
        assertEquals(list.getLongExtra("session_tid", -1), details.getLongExtra("session_tid", -2));
        assertTrue(details.getBooleanExtra("is_current_session", false));
    }
}
