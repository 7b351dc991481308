/*
 * Drives the feedback form through its validation dialogs, the quit prompt, the values it keeps
 * between visits and its upload. Each visit builds the form, and after a submit or back press the
 * looper is idled so dialogs and toasts appear. The first test shows that name and message are
 * required and that whitespace counts as empty. Name, bow and arrows survive a destroyed and
 * rebuilt form, but the message does not. The second test sends the form with cloud storage down
 * and then up, and checks the stored JSON.
 */
package com.privavex.bowdometer_app;

import static com.privavex.bowdometer_app.Screens.dialogText;
import static com.privavex.bowdometer_app.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** What the form remembers and requires, the quit prompt, and sending it to cloud storage. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    /**
     * The current visit; open() replaces it, so a later visit is a new activity over the same
     * stored values.
     */
    private ActivityController<FeedbackActivity> visit;

    private void open() {
        // The looper is idled after setup so the stored values are in the fields before the test
        // reads or types.
        visit = Robolectric.buildActivity(FeedbackActivity.class, new Intent()).setup();
        Host.idle();
    }

    private void type(int id, String text) {
        ((TextView) visit.get().findViewById(id)).setText(text);
    }

    private void submit() {
        // Idling lets the dialog or toast the click leads to appear before it is read.
        visit.get().findViewById(R.id.submit_feedback_fab).performClick();
        Host.idle();
    }

    @Test
    public void nameAndMessageAreRequiredAndTheRestIsRememberedForTheNextVisit() {
        Host.boot();
        open();
        type(R.id.bow_value, "Recurve 68\"");
        type(R.id.arrows_value, "Carbon 600");
        type(R.id.message_value, "Great sensor");
        submit();
        // Bow, arrows and message are filled, but a missing name stops the submit.
        assertEquals("Please fill in your name", dialogText(android.R.id.message));

        type(R.id.full_name_value, "Robin Archer");
        // A message of spaces only is refused like an empty one.
        type(R.id.message_value, "   ");
        submit();
        assertEquals("Please fill in the feedback you wish to submit", dialogText(android.R.id.message));

        type(R.id.message_value, "Unsent words");
        // Unsent text in the message makes back ask before leaving.
        visit.get().onBackPressed();
        Host.idle();
        assertEquals("Quit without submitting?", dialogText(android.R.id.message));

        // The visit is torn down and a new one built, so the assertions below read what the form
        // stored, not live fields.
        visit.pause().stop().destroy();
        open();
        View screen = visit.get().getWindow().getDecorView();
        assertEquals("Robin Archer", text(screen, R.id.full_name_value));
        assertEquals("Recurve 68\"", text(screen, R.id.bow_value));
        assertEquals("Carbon 600", text(screen, R.id.arrows_value));
        assertEquals("", text(screen, R.id.message_value));

        // Back on a form with no message finishes at once, with no prompt.
        visit.get().onBackPressed();
        Host.idle();
        assertTrue(visit.get().isFinishing());
    }

    @Test
    public void aConfirmedFormLandsInCloudStorageWithTheSensorFigures() throws Exception {
        Screens.connect(new Sensor());
        open();
        type(R.id.full_name_value, "Robin Archer");
        type(R.id.bow_value, "Recurve");
        type(R.id.arrows_value, "Carbon 600");
        type(R.id.message_value, "Great sensor");

        // With cloud storage stopped, a confirmed submit shows an error toast. The form stays open
        // with its text, so nothing is lost.
        Cloud.stop();
        submit();
        assertEquals("Submit feedback?", dialogText(android.R.id.message));
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        Host.drainTasks();
        assertEquals("Couldn't submit feedback, please try again", ShadowToast.getTextOfLatestToast());
        assertFalse(visit.get().isFinishing());
        assertEquals("Great sensor", text(visit.get().getWindow().getDecorView(), R.id.message_value));

        // Once storage is back, the same form goes through: a thank-you toast shows, the form
        // finishes and exactly one object is stored.
        Cloud.start();
        submit();
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        Host.drainTasks();
        assertEquals("Feedback submitted - Thank you!", ShadowToast.getTextOfLatestToast());
        assertTrue(visit.get().isFinishing());
        assertEquals(1, Cloud.objects.size());
        String key = Cloud.objects.keySet().iterator().next();
        // The key is the bucket, a feedback folder and a name of eight digits, an underscore and
        // six digits with a .JSON ending.
        assertTrue(key, key.matches("feedback-bucket\\.example/feedback/\\d{8}_\\d{6}\\.JSON"));
        JSONObject json = new JSONObject(new String(Cloud.objects.get(key)));
        assertEquals("Robin Archer", json.getString("name"));
        assertEquals("Recurve", json.getString("bow"));
        assertEquals("Carbon 600", json.getString("arrows"));
        assertEquals("Great sensor", json.getString("message"));
        // Besides the typed fields, the JSON carries the app version and the connected sensor's
        // manufacturer and name.
        assertEquals("0.2.2", json.getString("mobile_app_version"));
        assertEquals("Archery Sensors", json.getString("device_manufacturer_name"));
        assertEquals(Sensor.NAME, json.getString("mobile_connected_device_name"));
    }
}
