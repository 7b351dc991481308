/*
 * Checks the session list screen. It covers the card for the newest session, the rows of older
 * sessions newest first, and what tapping, long-pressing and the menu start. The first test stores
 * three sessions and follows each path. The second checks that with nothing stored the card shows
 * zeros, tapping it starts nothing and the new-session button is off.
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
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The current-session card, the previous sessions, and where they lead. */
@RunWith(RobolectricTestRunner.class)
public class SessionListTest {

    @Test
    public void showsTheCurrentSessionAndThePreviousOnesNewestFirst() {
        Screens.startApp();
        // Session 3 is the newest, with shots of 2.0 and 4.0 from 8:00:00 to 9:02:05, so the card
        // shows 2 shots, an average of 3.0 and 1:02:05; sessions 2 and 1 become the previous rows.
        addShot(1, 1, 2.0f, at(1, 10, 0, 0));
        addShot(2, 1, 3.0f, at(5, 9, 0, 0));
        addShot(3, 1, 2.0f, at(9, 8, 0, 0));
        addShot(3, 2, 4.0f, at(9, 9, 2, 5));

        SessionListActivity list = Screens.open(SessionListActivity.class, new Intent());
        assertShows("Mar 9, 2024", list, R.id.date_value);
        assertShows("2", list, R.id.session_shot_count_value);
        assertShows("3.0", list, R.id.average_toxon_scale_value);
        assertShows("1:02:05", list, R.id.duration_value);

        RecyclerView previous = list.findViewById(R.id.session_list_view);
        Host.await(() -> previous.getChildCount() == 2);
        // The rows use the long month name, unlike the card's Mar 9, 2024.
        assertShows("March 5, 2024", previous.getChildAt(0), R.id.date_value);
        assertShows("March 1, 2024", previous.getChildAt(1), R.id.date_value);
        assertShows("1", previous.getChildAt(1), R.id.session_shot_count_value);

        list.findViewById(R.id.current_session).performClick();
        Intent current = shadowOf(list).getNextStartedActivity();
        assertEquals(SessionDetailsActivity.class.getName(), current.getComponent().getClassName());
        assertTrue(current.getBooleanExtra("is_current_session", false));

        previous.getChildAt(1).performClick();
        Intent oldest = shadowOf(list).getNextStartedActivity();
        assertFalse(oldest.getBooleanExtra("is_current_session", true));
        // Each row's tag is its session tid, which the started intent must carry.
        assertEquals(previous.getChildAt(1).getTag(), oldest.getLongExtra("session_tid", 0));

        // A long press shows a dialog with the current session's tid, id, device, start and end.
        // The expected tid is taken from the intent started by the earlier tap.
        list.findViewById(R.id.current_session).performLongClick();
        String details = Screens.dialogText(android.R.id.message);
        assertTrue(details, details.startsWith("Tid: " + current.getLongExtra("session_tid", 0) + "\nId: 3\nDevice: "));
        assertTrue(details, details.contains("Start: 2024/03/09 08:00:00\nEnd: 2024/03/09 09:02:05"));

        shadowOf(list).clickMenuItem(R.id.menu_item_devices);
        assertEquals(DeviceListActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        shadowOf(list).clickMenuItem(R.id.menu_item_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withNoSessionTheCardShowsZeros() {
        Screens.startApp();
        SessionListActivity list = Screens.open(SessionListActivity.class, new Intent());
        // Pending tasks are run before the empty card is read.
        Host.drainTasks();
        assertShows("", list, R.id.date_value);
        assertShows("0", list, R.id.session_shot_count_value);
        assertShows("0.0", list, R.id.average_toxon_scale_value);
        assertShows("0:00:00", list, R.id.duration_value);
        assertEquals(0, ((RecyclerView) list.findViewById(R.id.session_list_view)).getChildCount());
        // With no session the tap starts nothing, so the next started activity is null.
        list.findViewById(R.id.current_session).performClick();
        assertEquals(null, shadowOf(list).getNextStartedActivity());
        assertFalse(list.findViewById(R.id.new_session_fab).isEnabled());
    }
}
