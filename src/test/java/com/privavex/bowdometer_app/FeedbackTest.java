package com.privavex.bowdometer_app;

import static com.privavex.bowdometer_app.Screens.dialogText;
import static com.privavex.bowdometer_app.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J14, the form: what it remembers, what it requires, and the quit prompt. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    private ActivityController<FeedbackActivity> visit;

    @Before
    public void setUp() {
        Host.boot();
        visit = Robolectric.buildActivity(FeedbackActivity.class, new Intent()).setup();
    }

    private void type(int id, String text) {
        ((TextView) visit.get().findViewById(id)).setText(text);
    }

    private void submit() {
        visit.get().findViewById(R.id.submit_feedback_fab).performClick();
        Host.idle();
    }

    @Test
    public void nameAndMessageAreRequiredAndTheRestIsRememberedForTheNextVisit() {
        type(R.id.bow_value, "Recurve 68\"");
        type(R.id.arrows_value, "Carbon 600");
        type(R.id.message_value, "Great sensor");
        submit();
        assertEquals("Please fill in your name", dialogText(android.R.id.message));

        type(R.id.full_name_value, "Robin Archer");
        type(R.id.message_value, "   ");
        submit();
        assertEquals("Please fill in the feedback you wish to submit", dialogText(android.R.id.message));

        type(R.id.message_value, "Unsent words");
        visit.get().onBackPressed();
        Host.idle();
        assertEquals("Quit without submitting?", dialogText(android.R.id.message));

        visit.pause().stop().destroy();
        visit = Robolectric.buildActivity(FeedbackActivity.class, new Intent()).setup();
        View screen = visit.get().getWindow().getDecorView();
        assertEquals("Robin Archer", text(screen, R.id.full_name_value));
        assertEquals("Recurve 68\"", text(screen, R.id.bow_value));
        assertEquals("Carbon 600", text(screen, R.id.arrows_value));
        assertEquals("", text(screen, R.id.message_value));

        visit.get().onBackPressed();
        Host.idle();
        assertTrue(visit.get().isFinishing());
    }
}
