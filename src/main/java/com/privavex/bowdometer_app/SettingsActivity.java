/*
 * Runs the settings screen: it sends preference clicks to backup, restore, calibration and info
 * actions, and tracks the calibration state of the bound ToxonLeService. The activity binds to the
 * service and registers a receiver in onCreate, and undoes both in onDestroy. The binder callback
 * and the receiver both call updateCalibrationMode, which shows or dismisses the one calibration
 * dialog held in calibrationModeDialog. Backup and restore each start a document picker whose
 * result arrives in onActivityResult, and restore then needs two confirmations through onClick
 * before it runs. The copying runs off the main thread in the two nested AsyncTask classes, which
 * hold the activity only weakly.
 */
package com.privavex.bowdometer_app;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.privavex.bowdometer_app.db.AppDatabase;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class SettingsActivity extends AppCompatActivity implements Preference.OnPreferenceClickListener,
        DialogInterface.OnClickListener {

    private static final String TAG = "SettingsActivity";
    /**
     * Request codes for the document pickers; onPreferenceClick also reuses them as its internal
     * action codes, next to the literal 0, 3, 4 and 5 used for the other actions.
     */
    private static final int CODE_BACKUP_DATABASE = 1;
    private static final int CODE_RESTORE_DATABASE = 2;

    /**
     * Null until the binding callback fires and again after a disconnect, so each use below checks
     * it first.
     */
    private ToxonLeService bleService;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d(TAG, "onServiceConnected()");
            // The cast assumes the service returns its LocalBinder from onBind, which gives direct
            // access to the service object.
            bleService = ((ToxonLeService.LocalBinder) iBinder).getService();
            // The dialog may need to appear at once if a calibration was already running when this
            // screen opened.
            updateCalibrationMode();
            // Calibrate is enabled only while the shot service exists and reports calibration
            // support.
            settingsFragment.findPreference("preference_calibrate")
                    .setEnabled(bleService.toxonShotService != null && bleService.toxonShotService.hasCalibrationMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "onServiceDisconnected()");
            bleService = null;
        }
    };

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothLeService.RESPONSE_CONNECTION_STATUS_UPDATE.equals(action)) {
                int connectionStatus = intent.getIntExtra(BluetoothLeService.EXTRA_CONNECTION_STATUS, -1);
                // -1 is the fallback when the extra is absent, so only a real status re-evaluates
                // the calibrate item.
                if (connectionStatus != -1) {
                    settingsFragment.findPreference("preference_calibrate")
                            .setEnabled(bleService != null && bleService.toxonShotService != null && bleService.toxonShotService.hasCalibrationMode);
                }
            } else if (ToxonLeService.RESPONSE_SERVICE.equals(action)) {
                int service = intent.getIntExtra(ToxonLeService.EXTRA_SERVICE, -1);
                // Only the shot service refreshes the calibration dialog. Other values are ignored.
                if (service == ToxonLeService.SERVICE_TOXON_SHOT) {
                    updateCalibrationMode();
                }
            } else if (ToxonLeService.RESPONSE_NOTIFICATION.equals(action)) {
                int characteristic = intent.getIntExtra(ToxonLeService.EXTRA_CHARACTERISTIC_NOTIFICATION, -1);
                // Only the calibration mode refreshes the calibration dialog. Other values are
                // ignored.
                if (characteristic == ToxonLeService.NOTIFICATION_CALIBRATION_MODE) {
                    updateCalibrationMode();
                }
            }
        }
    };

    /**
     * Holds the one open calibration dialog, or null; showCalibrationModeDialog uses it to avoid
     * stacking duplicates, and both button handlers and dismissCalibrationModeDialog clear it.
     */
    private Dialog calibrationModeDialog;
    private SettingsFragment settingsFragment;

    // restore database
    private Uri restoreUri;
    /**
     * False while the first restore confirmation is showing; onClick flips it so that the second
     * Yes, not the first, starts the restore.
     */
    private boolean secondDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle("Settings");
            // Up navigation is offered only when another activity sits below this one in the task.
            if (!isTaskRoot()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        // bind to ToxonLeService
        Intent serviceIntent = new Intent(this, ToxonLeService.class);
        // BIND_AUTO_CREATE starts the service if needed; the binding lasts until onDestroy.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.RESPONSE_CONNECTION_STATUS_UPDATE);
        intentFilter.addAction(ToxonLeService.RESPONSE_SERVICE);
        intentFilter.addAction(ToxonLeService.RESPONSE_NOTIFICATION);
        // Registered for the whole activity lifetime, not just while visible, and matched by
        // unregisterReceiver in onDestroy.
        registerReceiver(broadcastReceiver, intentFilter);

        // display fragment
        settingsFragment = new SettingsFragment();
        // The listener is set before the transaction is committed because the fragment reads it
        // only when it creates its preferences.
        settingsFragment.setPreferenceClickListener(this);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings_container, settingsFragment)
                .commit();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
        unregisterReceiver(broadcastReceiver);
        unbindService(serviceConnection);
    }

    /**
     * Mirrors the service's calibration mode in the UI: START opens the dialog, STOP closes it,
     * and any other mode leaves it as it is. Does nothing until the service and its shot service
     * exist.
     */
    private void updateCalibrationMode() {
        if (bleService == null || bleService.toxonShotService == null)
            return;
        if (bleService.toxonShotService.calibrationMode == ToxonLeService.ToxonShotService.CALIBRATION_MODE_START) {
            showCalibrationModeDialog();
        } else if (bleService.toxonShotService.calibrationMode == ToxonLeService.ToxonShotService.CALIBRATION_MODE_STOP) {
            dismissCalibrationModeDialog();
        }
    }

    // PreferenceClickListener

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The key is first mapped to a code and the code is then dispatched; an unknown key leaves
        // code at -1, which matches no case, so the click is consumed without action.
        String key = preference.getKey();
        int code = -1;
        switch (key) {
            case "preference_backup":
                code = CODE_BACKUP_DATABASE;
                break;
            case "preference_restore":
                code = CODE_RESTORE_DATABASE;
                break;
            case "preference_calibrate":
                code = 0;
                break;
            case "preference_bluetooth_info":
                code = 3;
                break;
            case "preference_about":
                code = 4;
                break;
            case "preference_feedback":
                code = 5;
                break;
        }

        switch (code) {
            case CODE_BACKUP_DATABASE:
                backupDatabase();
                break;
            case CODE_RESTORE_DATABASE:
                restoreDatabase();
                break;
            case 0:
                startCalibration();
                break;
            case 3:
                showBluetoothInfo();
                break;
            case 4:
                new AboutDialog(this).show();
                break;
            case 5:
                showFeedback();
                break;
        }

        // Returning true marks the click as handled whatever the key was.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) { // this id indicates that the "back" button has been pressed on the action bar
            onBackPressed();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Puts the device into calibration and opens the dialog right away; when the START
     * notification later arrives, showCalibrationModeDialog finds the open dialog and returns.
     */
    private void startCalibration() {
        if (bleService != null && bleService.toxonShotService != null) {
            bleService.toxonShotService.setCalibrationMode(ToxonLeService.ToxonShotService.CALIBRATION_MODE_START);
            showCalibrationModeDialog();
        }
    }

    private void showCalibrationModeDialog() {
        // Guards against a second dialog when both startCalibration and a START notification call
        // this.
        if (calibrationModeDialog != null) return;

        // The dialog is not cancelable, so the user must pick save or cancel, which keeps the
        // device mode and calibrationModeDialog in step.
        calibrationModeDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.calibration_dialog_title)
                .setMessage(R.string.calibration_dialog_message)
                .setCancelable(false)
                .setPositiveButton(R.string.calibration_dialog_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (bleService != null && bleService.toxonShotService != null)
                            bleService.toxonShotService.setCalibrationMode(ToxonLeService.ToxonShotService.CALIBRATION_MODE_STOP);
                        // Cleared even when the service is gone, so a later calibration can open a
                        // fresh dialog.
                        calibrationModeDialog = null;
                        Toast.makeText(SettingsActivity.this, "Setup complete", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (bleService != null && bleService.toxonShotService != null)
                            bleService.toxonShotService.setCalibrationMode(ToxonLeService.ToxonShotService.CALIBRATION_MODE_CANCEL);
                        calibrationModeDialog = null;
                        Toast.makeText(SettingsActivity.this, "Setup Cancelled", Toast.LENGTH_SHORT).show();
                    }
                }).create();
        calibrationModeDialog.show();
    }

    /**
     * Used when the service reports STOP; the dialog's own buttons close it themselves, so their
     * handlers only clear the field.
     */
    private void dismissCalibrationModeDialog() {
        if (calibrationModeDialog != null) {
            calibrationModeDialog.dismiss();
            calibrationModeDialog = null;
        }
    }

    private void backupDatabase() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/x-sqlite3");
        // Suggests a timestamped name: BOWdometer- followed by 14 digits from year down to second,
        // then .bak.
        intent.putExtra(Intent.EXTRA_TITLE, "BOWdometer-" + DateFormat.format("yyyyMMddHHmmss", System.currentTimeMillis()) + ".bak");
        startActivityForResult(intent, CODE_BACKUP_DATABASE);
    }

    private void restoreDatabase() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/*");
        startActivityForResult(intent, CODE_RESTORE_DATABASE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch (requestCode) {
            case CODE_BACKUP_DATABASE:
                // A cancelled picker gives a result other than RESULT_OK or no data, and then
                // nothing happens.
                if (resultCode == Activity.RESULT_OK &&
                        resultData != null && resultData.getData() != null) {
                    Uri uri = resultData.getData();
                    new BackupDatabaseAsyncTask(this).execute(uri);
                }
                break;

            case CODE_RESTORE_DATABASE:
                if (resultCode == Activity.RESULT_OK &&
                        resultData != null && resultData.getData() != null) {
                    // The URI is kept in a field because the dialog callback receives only the
                    // dialog and button; secondDialog is reset so each new restore starts from the
                    // first confirmation.
                    restoreUri = resultData.getData();
                    secondDialog = false;

                    // Only Yes goes to this activity's onClick; No has no listener and just closes
                    // the dialog.
                    new AlertDialog.Builder(this)
                            .setTitle("Restore data?")
                            .setMessage("Are you sure you want to restore?  This will OVERWRITE all your data!")
                            .setPositiveButton(android.R.string.yes, this)
                            .setNegativeButton(android.R.string.no, null)
                            .create().show();
                }
                break;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Called by the Yes buttons of the two restore confirmations: the first Yes opens the
        // second dialog, the second starts the restore task with the saved URI.
        if (!secondDialog) {
            secondDialog = true;
            new AlertDialog.Builder(this)
                    .setTitle("PLEASE CONFIRM!!!")
                    .setMessage("Are you REALLY sure you want to restore?  This OVERWRITE all your data!!!")
                    .setPositiveButton(android.R.string.yes, this)
                    .setNegativeButton(android.R.string.no, null)
                    .create().show();
        } else {
            new RestoreDatabaseAsyncTask(this).execute(restoreUri);
        }
    }

    private void showBluetoothInfo() {
        startActivity(new Intent(this, BluetoothInfoActivity.class));
    }

    private void showFeedback() {
        startActivity(new Intent(this, FeedbackActivity.class));
    }

    /**
     * Copies a chosen document over the app database after checking that it opens as SQLite, and
     * on success restarts the app so the new file is loaded.
     */
    static class RestoreDatabaseAsyncTask extends AsyncTask<Uri, Void, Boolean> {

        /**
         * Weak so a running task does not keep a destroyed activity alive; each phase re-reads it
         * and does nothing when it is gone.
         */
        private WeakReference<Context> contextWr;
        private Toast toast;
        /**
         * Set in doInBackground and shown in onPostExecute.
         */
        private String message;

        RestoreDatabaseAsyncTask(Context context) {
            contextWr = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            Context context = contextWr.get();
            if (context != null) {
                toast = Toast.makeText(context, "Restoring data", Toast.LENGTH_LONG);
                toast.show();
            }
        }

        @Override
        protected Boolean doInBackground(Uri... uris) {
            Context context = contextWr.get();
            if (context == null)
                return null;

            Uri sourceUri = uris[0];
            // The document is staged in the cache directory under the database's own name before
            // the live database is touched.
            File tempDbFile = new File(context.getCacheDir().getAbsolutePath(), AppDatabase.DB_NAME);
            try {
                FileUtils.copy(context, sourceUri, tempDbFile);

                // check for a valid version
                try (SQLiteDatabase db = SQLiteDatabase.openDatabase(tempDbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY)) {
                    // Reading the version fails with SQLException for a file that is not a SQLite
                    // database, which stops the restore before the current data is deleted.
                    db.getVersion();
                }

                // The open database is closed first so its file can be deleted and replaced;
                // deleteDatabase also removes companion files such as the journal.
                AppDatabase.getDatabase(context).close();
                context.deleteDatabase(AppDatabase.DB_NAME);
                // copy database file to the database path, from the validated staged copy, so the
                // chosen document is read only once
                FileUtils.copy(context, Uri.fromFile(tempDbFile), context.getDatabasePath(AppDatabase.DB_NAME));
                // A leftover cache file is only logged, since the restore has already succeeded by
                // then.
                if (!tempDbFile.delete())
                    Log.w(TAG, "Failed to delete cache file");
                message = "Data restored";
                return true;
            } catch (IOException e) {
                Log.w(TAG, "Restore failed: '" + e.getMessage() + "'");
                message = "Restore failed: " + e.getMessage();
            } catch (SQLException e) {
                Log.w(TAG, "Restore failed: '" + e.getMessage() + "'");
                message = "Restore failed: " + e.getMessage();
                if (!tempDbFile.delete())
                    Log.w(TAG, "Failed to delete cache file");
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            Context context = contextWr.get();
            if (context != null) {
                toast.cancel();
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

                // On success the launcher activity starts in a cleared task and the process exits,
                // so the restored file is opened fresh on the next start.
                if (success) {
                    String packageName = context.getApplicationContext().getPackageName();
                    Intent intent = context.getApplicationContext().getPackageManager().getLaunchIntentForPackage(packageName);
                    if (intent != null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(intent);
                        System.exit(0);
                    }
                }
            }
        }
    }

    /**
     * Copies the main database file to the chosen document after asking AppDatabase to checkpoint
     * it; if checkpoint returns false, nothing is written.
     */
    static class BackupDatabaseAsyncTask extends AsyncTask<Uri, Void, Boolean> {

        private WeakReference<Context> contextWr;
        private Toast toast;
        private String message;

        BackupDatabaseAsyncTask(Context context) {
            contextWr = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            Context context = contextWr.get();
            if (context != null) {
                toast = Toast.makeText(context, "Backing up data", Toast.LENGTH_LONG);
                toast.show();
            }
        }

        @Override
        protected Boolean doInBackground(Uri... uris) {
            Context context = contextWr.get();
            if (context == null)
                return null;

            Uri targetUri = uris[0];
            // flush the write ahead log
            if (AppDatabase.getDatabase(context).checkpoint()) {
                try {
                    File dbFile = context.getDatabasePath(AppDatabase.DB_NAME);
                    // Only the main database file is copied, so the checkpoint above is what
                    // brings logged changes into the copy.
                    FileUtils.copy(dbFile, context, targetUri);
                    message = "Data backed up";
                    return true;
                } catch (IOException e) {
                    Log.w(TAG, "Backup failed: '" + e.getMessage() + "'");
                    message = "Backup failed: " + e.getMessage();
                }
            } else {
                Log.w(TAG, "Backup failed: couldn't sync the database");
                message = "Backup failed: couldn't sync the database";
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            Context context = contextWr.get();
            if (context != null) {
                toast.cancel();
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
