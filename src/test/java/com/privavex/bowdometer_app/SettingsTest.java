/*
 * Checks the settings screen: its six entries, the About dialog and the screens two of the entries
 * start, plus backup, restore and calibrating a connected sensor. The helpers find an entry's row
 * by its title and click it. For Backup and Restore they answer the document picker's request with
 * a file Uri. Restore needs two confirmations and ends by exiting the process with status 0 and
 * relaunching the main activity. That test therefore swaps in a security manager that turns the
 * exit into an exception it can catch.
 */
package com.privavex.bowdometer_app;

import static com.privavex.bowdometer_app.Screens.addShot;
import static com.privavex.bowdometer_app.Screens.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.privavex.bowdometer_app.db.AppDatabase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

/** The entries, About, backup, restore, and calibrating the sensor. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Holds the backup copy and the non-database file; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by each test before any helper runs; every helper reads the settings fragment's list
     * through it.
     */
    private SettingsActivity settings;

    /**
     * Waits until all six rows are bound, then reads their titles in screen order, so a title's
     * index here is also its row index.
     */
    private List<String> entries() {
        RecyclerView list = ((SettingsFragment) settings.getSupportFragmentManager()
                .findFragmentById(R.id.settings_container)).getListView();
        Host.await(() -> list.getChildCount() == 6);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(android.R.id.title)).getText().toString());
        }
        return titles;
    }

    private void tap(String entry) {
        RecyclerView list = ((SettingsFragment) settings.getSupportFragmentManager()
                .findFragmentById(R.id.settings_container)).getListView();
        // An unknown title gives index -1, and getChildAt(-1) returns null, so the click would
        // throw.
        list.getChildAt(entries().indexOf(entry)).performClick();
        Host.idle();
    }

    /** Picks an entry whose document picker hands back the given file, as the picker would. */
    private void pick(String entry, File file) {
        tap(entry);
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        // Backup must ask to create a document, and Restore must ask to open one.
        assertEquals(entry.equals("Backup") ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        // Feeds the file's Uri back as a successful result, which the screen handles as though the
        // user had picked that file.
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Host.idle();
    }

    private File backup() throws Exception {
        File copy = folder.newFile("backup.bak");
        pick("Backup", copy);
        // The toast is checked only after pending tasks have run.
        Host.drainTasks();
        assertEquals("Data backed up", ShadowToast.getTextOfLatestToast());
        return copy;
    }

    @Test
    public void listsItsSixEntriesAndAboutShowsTheVersion() {
        Host.boot();
        settings = Screens.open(SettingsActivity.class, new Intent());
        assertEquals(List.of("Calibrate", "Backup", "Restore", "Bluetooth info", "About", "Feedback"), entries());
        tap("About");
        assertEquals("Version 0.2.2", Screens.dialogText(R.id.about_version_name));
        tap("Bluetooth info");
        assertEquals(BluetoothInfoActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        tap("Feedback");
        assertEquals(FeedbackActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backupWritesTheDatabaseToTheChosenDocument() throws Exception {
        Screens.startApp();
        addShot(1, 1, 2.0f, at(1, 10, 0, 0));
        addShot(2, 1, 2.0f, at(2, 10, 0, 0));
        settings = Screens.open(SettingsActivity.class, new Intent());
        File copy = backup();
        // The copy opens as an SQLite database and holds both sessions, 1 and 2.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            assertEquals(2, DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM session", null));
        }
    }

    /**
     * Restore asks twice. Pressing the positive button of the first dialog, which warns of
     * overwriting, must bring up a second dialog, whose positive button goes ahead.
     */
    private static void confirmRestore() {
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to restore?  This will OVERWRITE all your data!",
                ((TextView) first.findViewById(android.R.id.message)).getText().toString());
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        assertNotEquals(first, ShadowDialog.getLatestDialog());
        Screens.press(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void restoreReplacesTheDatabaseThenRelaunchesTheApp() throws Exception {
        Screens.startApp();
        addShot(1, 1, 2.0f, at(1, 10, 0, 0));
        settings = Screens.open(SettingsActivity.class, new Intent());
        // The backup holds only session 1. Session 2 is added after it, so a restore that takes
        // effect leaves one session where there were two.
        File copy = backup();
        addShot(2, 1, 2.0f, at(2, 10, 0, 0));

        // The chosen document can be read once, as a streamed document can.
        shadowOf(settings.getContentResolver()).registerInputStream(Uri.fromFile(copy), new FileInputStream(copy));
        pick("Restore", copy);
        // The exit becomes a SecurityException carrying the status. Every other permission check
        // passes, so the JVM running the tests goes on.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        Throwable ended = null;
        try {
            confirmRestore();
            Host.drainTasks();
        } catch (RuntimeException e) {
            ended = e;
            // The exception may arrive wrapped in others, so the chain of causes is followed to
            // the SecurityException or to its end.
            while (!(ended instanceof SecurityException) && ended.getCause() != null) {
                ended = ended.getCause();
            }
        } finally {
            // The earlier manager is put back whatever happened, so later tests run without this
            // one.
            System.setSecurityManager(before);
        }
        // If nothing was thrown, ended is still null and this line ends the test with a
        // NullPointerException.
        assertEquals("exit 0", ended.getMessage());
        assertEquals("Data restored", ShadowToast.getTextOfLatestToast());
        Intent relaunch = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK means the main activity starts in a task from which the earlier
        // activities are cleared.
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // After Host.freshDatabase, one session row means the backup's contents replaced the two
        // sessions stored before the restore.
        Host.freshDatabase();
        assertEquals(1, Screens.rows("session"));
    }

    @Test
    public void aFileThatIsNotADatabaseIsRefused() throws Exception {
        Screens.startApp();
        addShot(1, 1, 2.0f, at(1, 10, 0, 0));
        settings = Screens.open(SettingsActivity.class, new Intent());
        File text = folder.newFile("notes.txt");
        Files.write(text.toPath(), "these are not the sessions you are looking for".getBytes());

        pick("Restore", text);
        // Both confirmations are given, so the refusal is reported only afterwards, and the one
        // stored session stays.
        confirmRestore();
        Host.drainTasks();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Restore failed: "));
        assertEquals(1, Screens.rows("session"));
    }

    @Test
    public void calibrateWritesTheSensorsModesAndItsReportClosesTheDialog() {
        Sensor sensor = new Sensor();
        Screens.connect(sensor);
        settings = Screens.open(SettingsActivity.class, new Intent());
        tap("Calibrate");
        // Tapping Calibrate writes mode 1 to the sensor and shows the dialog.
        assertEquals(1, sensor.calibrationMode);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Shoot to calibrate the sensor, then press Save.", Screens.dialogText(android.R.id.message));

        // When the sensor reports mode 0, the open dialog closes without any button being pressed.
        sensor.reportCalibrationMode(0);
        Host.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        tap("Calibrate");
        // Save writes mode 0 and confirms with a toast.
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, sensor.calibrationMode);
        assertEquals("Setup complete", ShadowToast.getTextOfLatestToast());

        tap("Calibrate");
        // The neutral button writes 255 and reports the setup as cancelled.
        Screens.press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(255, sensor.calibrationMode);
        assertEquals("Setup Cancelled", ShadowToast.getTextOfLatestToast());
    }
}
