package com.privavex.bowdometer_app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.privavex.bowdometer_app.db.AppDatabase;
import com.privavex.bowdometer_app.db.SessionRepository;
import com.privavex.bowdometer_app.db.ShotModel;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.TimeZone;

/** What the screen tests share: the app's start, its own way of storing shots, and reading views. */
final class Screens {

    private Screens() {
    }

    /** Boots the phone and starts the app, which makes the placeholder user the sessions belong to. */
    static ToxonLeService startApp() {
        ToxonLeService service = Host.boot();
        Host.launchApp();
        return service;
    }

    /** Starts the app and pairs the sensor through the service, then waits until it is fully set up. */
    static ToxonLeService connect(Sensor sensor) {
        return pair(startApp(), sensor);
    }

    static ToxonLeService pair(ToxonLeService service, Sensor sensor) {
        service.pair(sensor.device);
        Host.await(() -> service.toxonShotService.isLoaded() && service.toxonShotService.shotInfo != null
                && service.toxonFileService.isLoaded() && sensor.isNotifying(Sensor.LOG_LINE));
        Host.drainTasks();
        return service;
    }

    static Calendar at(int day, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.clear();
        calendar.set(2024, Calendar.MARCH, day, hour, minute, second);
        return calendar;
    }

    /** Stores a shot the way the sensor service does, through SessionRepository.addShot. */
    static ShotModel addShot(int sessionId, int shotId, float scale, Calendar date, float... orientation) {
        ShotModel shot = new ShotModel();
        shot.deviceId = 0x1234;
        shot.shotId = shotId;
        shot.toxonScale = scale;
        shot.date = date;
        if (orientation.length == 3) {
            shot.orientationX = orientation[0];
            shot.orientationY = orientation[1];
            shot.orientationZ = orientation[2];
        }
        Host.inBackground(() -> {
            new SessionRepository(Host.app()).addShot(sessionId, shot);
            return null;
        });
        return shot;
    }

    /** Counts a table's rows through the app's database, off the main thread as Room requires. */
    static long rows(String table) {
        return Host.inBackground(() -> {
            try (android.database.Cursor cursor = AppDatabase.getDatabase(Host.app()).query("SELECT COUNT(*) FROM " + table, null)) {
                cursor.moveToFirst();
                return cursor.getLong(0);
            }
        });
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Host.idle();
        return activity;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Waits for the screen's data to arrive, then checks what the view shows. */
    static void assertShows(String expected, View root, int id) {
        try {
            Host.await(() -> expected.equals(text(root, id)));
        } catch (AssertionError e) {
            assertEquals(expected, text(root, id));
        }
    }

    static void assertShows(String expected, Activity activity, int id) {
        assertShows(expected, activity.getWindow().getDecorView(), id);
    }

    /** Taps a button of the dialog on screen; the dialog hands the click on through the looper. */
    static void press(int button) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Host.idle();
    }

    static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
