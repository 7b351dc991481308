/*
 * Checks the session details screen and the shot details screen against fixed stored shots: one
 * shot in session 1 and three in session 4, all added in setUp. The session screen is opened by
 * tid, with the current-session flag off or on. Its figures and its newest-first shot rows are
 * checked, and tapping a row must start the shot screen with that shot's tid and session tid. The
 * shot screen's up and down buttons each start the screen for the next newer or older shot, and
 * the test opens each started intent in turn to walk through the session.
 */
package com.privavex.bowdometer_app;

import static com.privavex.bowdometer_app.Screens.addShot;
import static com.privavex.bowdometer_app.Screens.assertShows;
import static com.privavex.bowdometer_app.Screens.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.privavex.bowdometer_app.db.ShotModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** One session's figures and shots, and each shot with its neighbours. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class SessionDetailsTest {

    /**
     * Shots 1 and 2 of session 4; their row ids and session tid are used to build intents and to
     * check the intents the screens start.
     */
    private ShotModel first;
    private ShotModel second;

    @Before
    public void setUp() {
        Screens.startApp();
        // As the expected texts show, the first two addShot arguments are the session id and the
        // shot's number in it, then the scale and a time from at(day, hour, minute, second) in
        // March 2024. This lone shot lies in session 1, so its 1.0 must stay out of session 4's
        // figures.
        addShot(1, 1, 1.0f, at(2, 10, 0, 0));
        first = addShot(4, 1, 2.0f, at(9, 8, 0, 0));
        // The three extra floats are angles in radians. The shot screen shows these as 90.000°,
        // 45.000° and leaves out the zero third angle, while shot 3's zero middle angle stays in
        // its three-angle text.
        second = addShot(4, 2, 4.0f, at(9, 8, 1, 5), (float) (Math.PI / 2), (float) (Math.PI / 4), 0);
        addShot(4, 3, 3.0f, at(9, 9, 2, 5), (float) Math.PI, 0, (float) (-Math.PI / 2));
    }

    /**
     * Builds the intent the session screen reads: session_tid picks the session unless
     * is_current_session is set, in which case the newest session is shown whatever tid is passed,
     * as the second test checks.
     */
    private static Intent details(long sessionTid, boolean current) {
        return new Intent(Host.app(), SessionDetailsActivity.class)
                .putExtra("session_tid", sessionTid).putExtra("is_current_session", current);
    }

    @Test
    public void showsTheSessionFiguresAndItsShotsNewestFirst() {
        // Session 4 holds shots of 2.0, 4.0 and 3.0, so the count is 3 and the average is
        // (2+4+3)/3 = 3.0; the duration runs from 8:00:00 to 9:02:05, which is 1:02:05.
        SessionDetailsActivity screen = Screens.open(SessionDetailsActivity.class, details(first.sessionTid, false));
        assertShows("3", screen, R.id.session_shot_count_value);
        assertShows("3.0", screen, R.id.average_toxon_scale_value);
        assertShows("2.0", screen, R.id.low_toxon_scale_value);
        assertShows("4.0", screen, R.id.high_toxon_scale_value);
        assertShows("1:02:05", screen, R.id.duration_value);
        assertShows("Mar 9, 2024", screen, R.id.shot_list_header);

        // The h1000dp qualifier makes the screen tall enough for all three rows, since a
        // RecyclerView only creates child views for rows that fit.
        RecyclerView shots = screen.findViewById(R.id.shot_list_view);
        // Rows arrive after the screen opens, so the test waits for all three before reading them.
        Host.await(() -> shots.getChildCount() == 3);
        // Row 0 is the newest shot, number 3 at 9:02:05, and row 2 is shot number 1.
        assertShows("3", shots.getChildAt(0), R.id.session_shot_count_value);
        assertShows("3.0", shots.getChildAt(0), R.id.last_toxon_scale_value);
        assertShows("9:02:05 AM", shots.getChildAt(0), R.id.time_value);
        assertShows("1", shots.getChildAt(2), R.id.session_shot_count_value);

        // The middle row is shot 2, so the started intent must carry second's id as shot_tid
        // together with its session tid.
        shots.getChildAt(1).performClick();
        Intent shot = shadowOf(screen).getNextStartedActivity();
        assertEquals(ShotDetailsActivity.class.getName(), shot.getComponent().getClassName());
        assertEquals(second.id, shot.getLongExtra("shot_tid", 0));
        assertEquals(second.sessionTid, shot.getLongExtra("session_tid", 0));
    }

    @Test
    public void openedAsTheCurrentSessionItShowsTheCurrentOne() {
        // Session 9 is newer than session 4, so with the flag set the screen shows its single 5.0
        // shot of March 20 even though session 4's tid is passed.
        addShot(9, 1, 5.0f, at(20, 8, 0, 0));
        SessionDetailsActivity screen = Screens.open(SessionDetailsActivity.class, details(first.sessionTid, true));
        assertShows("1", screen, R.id.session_shot_count_value);
        assertShows("5.0", screen, R.id.average_toxon_scale_value);
        assertShows("Mar 20, 2024", screen, R.id.shot_list_header);
    }

    @Test
    public void shotDetailsStepToTheNeighbouringShots() {
        Intent intent = new Intent(Host.app(), ShotDetailsActivity.class)
                .putExtra("shot_tid", second.id).putExtra("session_tid", second.sessionTid);
        ShotDetailsActivity screen = Screens.open(ShotDetailsActivity.class, intent);
        // session_id_value shows the shot's number within its session, 2 here.
        assertShows("2", screen, R.id.session_id_value);
        assertShows("4.0", screen, R.id.last_toxon_scale_value);
        assertShows("90.000°, 45.000°", screen, R.id.orientation_value);
        // Shot 2 was added at(9, 8, 1, 5), giving 8:01:05 AM; the figures below it cover the whole
        // session.
        assertShows("8:01:05 AM", screen, R.id.time_value);
        assertShows("Mar 9, 2024", screen, R.id.date_value);
        assertShows("3", screen, R.id.session_shot_count_value);
        assertShows("3.0", screen, R.id.average_toxon_scale_value);
        assertShows("2.0", screen, R.id.low_toxon_scale_value);
        assertShows("4.0", screen, R.id.high_toxon_scale_value);
        // The middle shot has both a newer and an older neighbour, so both buttons are enabled.
        assertTrue(screen.findViewById(R.id.up_fab).isEnabled());
        assertTrue(screen.findViewById(R.id.down_fab).isEnabled());

        // Up steps to the newer shot. The click only starts an intent, which the test then opens
        // itself to get the next screen.
        screen.findViewById(R.id.up_fab).performClick();
        ShotDetailsActivity last = Screens.open(ShotDetailsActivity.class, shadowOf(screen).getNextStartedActivity());
        assertShows("3", last, R.id.session_id_value);
        assertShows("180.000°, 0.000°, -90.000°", last, R.id.orientation_value);
        // Shot 3 is the newest, so its up button is disabled.
        assertFalse(last.findViewById(R.id.up_fab).isEnabled());
        assertTrue(last.findViewById(R.id.down_fab).isEnabled());

        // Down steps twice, back through shot 2 to shot 1, the oldest, where down is disabled.
        last.findViewById(R.id.down_fab).performClick();
        ShotDetailsActivity back = Screens.open(ShotDetailsActivity.class, shadowOf(last).getNextStartedActivity());
        assertShows("2", back, R.id.session_id_value);
        back.findViewById(R.id.down_fab).performClick();
        ShotDetailsActivity firstShot = Screens.open(ShotDetailsActivity.class, shadowOf(back).getNextStartedActivity());
        assertShows("1", firstShot, R.id.session_id_value);
        assertTrue(firstShot.findViewById(R.id.up_fab).isEnabled());
        assertFalse(firstShot.findViewById(R.id.down_fab).isEnabled());
    }

    @Test
    public void aShotScreenWithoutItsSessionKeyStaysEmptyAndCloses() {
        // Built with its own controller so the test can read its window and then take it through
        // pause, stop and destroy itself.
        ActivityController<ShotDetailsActivity> keyless = Robolectric.buildActivity(ShotDetailsActivity.class,
                new Intent(Host.app(), ShotDetailsActivity.class).putExtra("shot_tid", second.id)).setup();
        ShotDetailsActivity full = Screens.open(ShotDetailsActivity.class, new Intent(Host.app(), ShotDetailsActivity.class)
                .putExtra("shot_tid", second.id).putExtra("session_tid", second.sessionTid));
        // The screen given both keys shows the session low of 2.0, while the one lacking
        // session_tid leaves that field empty.
        assertShows("2.0", full, R.id.low_toxon_scale_value);
        assertEquals("", Screens.text(keyless.get().getWindow().getDecorView(), R.id.low_toxon_scale_value));

        keyless.pause().stop().destroy();
    }
}
