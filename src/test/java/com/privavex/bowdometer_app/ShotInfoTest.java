/*
 * Drives a sensor connected in setUp and checks that the shots it fires reach the session list
 * card and the session details screen. It also checks the new-session button: it is off before any
 * shot and on after one, it asks the sensor to start a new session, and it goes off again after
 * the reset or a dropped link.
 */
package com.privavex.bowdometer_app;

import static com.privavex.bowdometer_app.Screens.assertShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The sensor's shots reach the database and the screens; a new session starts on the sensor. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ShotInfoTest {

    private Sensor sensor;
    private SessionListActivity list;

    @Before
    public void setUp() {
        sensor = new Sensor();
        Screens.connect(sensor);
        list = Screens.open(SessionListActivity.class, new Intent());
    }

    /**
     * Runs the main looper and then pending tasks after each shot, so its effects are in place
     * before anything is checked.
     */
    private void fire(float scale) {
        sensor.fireShot(scale);
        Host.idle();
        Host.drainTasks();
    }

    @Test
    public void threeShotsMakeOneSessionOfThreeShots() {
        fire(2.0f);
        fire(4.0f);
        fire(3.0f);
        // Shots of 2.0, 4.0 and 3.0 give 3 shots with an average of 3.0.
        assertShows("3", list, R.id.session_shot_count_value);
        assertShows("3.0", list, R.id.average_toxon_scale_value);

        // With is_current_session set, the tid of 0 does not choose the session.
        SessionDetailsActivity details = Screens.open(SessionDetailsActivity.class, new Intent()
                .putExtra("session_tid", 0L).putExtra("is_current_session", true));
        RecyclerView shots = details.findViewById(R.id.shot_list_view);
        // The h1000dp qualifier gives room for all three rows to be laid out.
        Host.await(() -> shots.getChildCount() == 3);
        // Rows run newest first, the reverse of the firing order: 3.0, 4.0, 2.0.
        assertShows("3.0", shots.getChildAt(0), R.id.last_toxon_scale_value);
        assertShows("4.0", shots.getChildAt(1), R.id.last_toxon_scale_value);
        assertShows("2.0", shots.getChildAt(2), R.id.last_toxon_scale_value);
        assertShows("2.0", details, R.id.low_toxon_scale_value);
        assertShows("4.0", details, R.id.high_toxon_scale_value);
    }

    @Test
    public void theNewSessionButtonResetsTheSensorsSession() {
        View button = list.findViewById(R.id.new_session_fab);
        assertFalse(button.isEnabled());
        fire(2.5f);
        assertTrue(button.isEnabled());

        button.performClick();
        assertEquals("Start a new session on the sensor?", Screens.dialogText(android.R.id.message));
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        Host.drainTasks();
        assertEquals(6, sensor.sessionId);
        // The new session has no shots yet, so the button stays off until the next shot.
        assertFalse(button.isEnabled());

        fire(3.5f);
        assertTrue(button.isEnabled());
        assertShows("1", list, R.id.session_shot_count_value);
        assertShows("3.5", list, R.id.average_toxon_scale_value);
        // The 2.5 session is now the only previous one.
        RecyclerView previous = list.findViewById(R.id.session_list_view);
        Host.await(() -> previous.getChildCount() == 1);
        assertShows("1", previous.getChildAt(0), R.id.session_shot_count_value);

        // Losing the link disables the button even though the session has a shot.
        sensor.dropLink();
        Host.idle();
        assertFalse(button.isEnabled());
    }
}
