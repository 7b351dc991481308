/*
 * Collects a name, bow, arrows and message, adds diagnostics from a bound ToxonLeService, and
 * uploads the result as one JSON object to S3 in the background. onCreate binds the service and
 * restores the name, bow and arrows fields from the "DATA" preferences. onDestroy writes those
 * fields back, removes the keys of empty ones, and unbinds. Back and up navigation ask for
 * confirmation when entered text differs from what was saved. Submitting checks the name and
 * message, asks for confirmation, builds the JSON, and passes it to SubmitFeedbackAsyncTask, which
 * finishes the activity only when the upload succeeds.
 */
package com.privavex.bowdometer_app;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends AppCompatActivity
        implements View.OnClickListener {

    private static final String TAG = "FeedbackActivity";

    /**
     * Name, bow and arrows are saved to preferences between visits; the message field is not
     * saved.
     */
    private TextView fullNameView;
    private TextView bowView;
    private TextView arrowsView;
    private TextView messageView;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. While it is null, the
     * submitted JSON holds only the four user fields.
     */
    private ToxonLeService bleService;

    /**
     * Opened in onCreate and read or written by onCreate, onDestroy and onBackPressed for the
     * three saved keys.
     */
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feedback);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle("Feedback");
            // The up arrow is shown only when another activity sits below this one in the task; up
            // presses are routed to onBackPressed.
            if (!isTaskRoot()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        // Binding is asynchronous, so bleService stays null until onServiceConnected runs. This
        // bind is paired with unbindService in onDestroy.
        bindService(new Intent(this, ToxonLeService.class), serviceConnection, BIND_AUTO_CREATE);

        fullNameView = findViewById(R.id.full_name_value);
        bowView = findViewById(R.id.bow_value);
        arrowsView = findViewById(R.id.arrows_value);
        messageView = findViewById(R.id.message_value);

        findViewById(R.id.submit_feedback_fab).setOnClickListener(this);

        // Only keys that exist are restored, so a field whose key was removed keeps its layout
        // default.
        preferences = getSharedPreferences("DATA", MODE_PRIVATE);
        if (preferences.contains("feedback_full_name")) {
            fullNameView.setText(preferences.getString("feedback_full_name", ""));
        }
        if (preferences.contains("feedback_bow")) {
            bowView.setText(preferences.getString("feedback_bow", ""));
        }
        if (preferences.contains("feedback_arrows")) {
            arrowsView.setText(preferences.getString("feedback_arrows", ""));
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");

        super.onDestroy();

        // Non-empty fields are stored and the keys of emptied fields are removed, so a cleared
        // field does not come back on the next open. apply writes asynchronously.
        SharedPreferences.Editor editor = preferences.edit();
        if (fullNameView.getText().length() > 0) {
            editor.putString("feedback_full_name", fullNameView.getText().toString());
        } else {
            editor.remove("feedback_full_name");
        }
        if (bowView.getText().length() > 0) {
            editor.putString("feedback_bow", bowView.getText().toString());
        } else {
            editor.remove("feedback_bow");
        }
        if (arrowsView.getText().length() > 0) {
            editor.putString("feedback_arrows", arrowsView.getText().toString());
        } else {
            editor.remove("feedback_arrows");
        }
        editor.apply();

        unbindService(serviceConnection);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.d(TAG, "onServiceConnected()");
            // The cast needs the service's onBind to return its LocalBinder.
            bleService = ((ToxonLeService.LocalBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "onServiceDisconnected()");
            bleService = null;
        }
    };

    @Override
    public void onBackPressed() {
        // Prompts when the message is non-empty, or when name, bow or arrows is non-empty and
        // either has no saved key or differs from the saved value. Example: saved name "Ann", name
        // field "Ann", everything else empty, so there is no prompt. Changing the field to "Anna"
        // or typing any message makes it prompt.
        if ((fullNameView.getText().length() > 0 && !(preferences.contains("feedback_full_name") && fullNameView.getText().toString().equals(preferences.getString("feedback_full_name", ""))))
                || (bowView.getText().length() > 0 && !(preferences.contains("feedback_bow") && bowView.getText().toString().equals(preferences.getString("feedback_bow", ""))))
                || (arrowsView.getText().length() > 0 && !(preferences.contains("feedback_arrows") && (arrowsView.getText().toString().equals(preferences.getString("feedback_arrows", "")))))
                || messageView.getText().length() > 0) {
            new AlertDialog.Builder(this)
                    .setMessage("Quit without submitting?")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // finish closes the activity without calling super.onBackPressed;
                            // onDestroy still saves the fields.
                            finish();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create().show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes through onBackPressed so that it gets the same unsaved-text prompt.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Trimming means a name of only spaces counts as empty. Bow and arrows are not checked and
        // may be blank.
        if (fullNameView.getText().toString().trim().length() <= 0) {
            new AlertDialog.Builder(this)
                    .setMessage("Please fill in your name")
                    .setPositiveButton(android.R.string.ok, null)
                    .create().show();
        } else if (messageView.getText().toString().trim().length() <= 0) {
            new AlertDialog.Builder(this)
                    .setMessage("Please fill in the feedback you wish to submit")
                    .setPositiveButton(android.R.string.ok, null)
                    .create().show();
        } else {
            showConfirmationDialog();
        }
    }

    private void showConfirmationDialog() {
        new AlertDialog.Builder(this)
                .setMessage("Submit feedback?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The fields are read when "yes" is pressed, so any edits made while the
                        // dialog was open are included.
                        JSONObject log = new JSONObject();
                        jsonPut(log, "name", fullNameView.getText().toString());
                        jsonPut(log, "bow", bowView.getText().toString());
                        jsonPut(log, "arrows", arrowsView.getText().toString());
                        jsonPut(log, "message", messageView.getText().toString());
                        // Device values are added only when their has/Valid flag is set, so a
                        // missing reading leaves its key out instead of sending a default.
                        if (bleService != null) {
                            if (bleService.deviceInformationService != null) {
                                if (bleService.deviceInformationService.hasManufacturerName)
                                    jsonPut(log, "device_manufacturer_name", bleService.deviceInformationService.manufacturerName);
                                if (bleService.deviceInformationService.hasModelNumber)
                                    jsonPut(log, "device_model_number", bleService.deviceInformationService.modelNumber);
                                if (bleService.deviceInformationService.hasSerialNumber)
                                    jsonPut(log, "device_serial_number", bleService.deviceInformationService.serialNumber);
                                if (bleService.deviceInformationService.hasHardwareRevision)
                                    jsonPut(log, "device_hardware_revision", bleService.deviceInformationService.hardwareRevision);
                                if (bleService.deviceInformationService.hasFirmwareRevision)
                                    jsonPut(log, "device_firmware_revision", bleService.deviceInformationService.firmwareRevision);
                            }
                            if (bleService.batteryService != null) {
                                if (bleService.batteryService.hasBatteryLevel)
                                    jsonPut(log, "device_battery_level", bleService.batteryService.batteryLevel);
                            }
                            // Shot values need both a non-null shotInfo and their own Valid flag.
                            // The calibration threshold is checked on the shot service itself.
                            if (bleService.toxonShotService != null) {
                                if (bleService.toxonShotService.shotInfo != null) {
                                    if (bleService.toxonShotService.shotInfo.totalShotCountValid)
                                        jsonPut(log, "device_total_shot_count", bleService.toxonShotService.shotInfo.totalShotCount);
                                    if (bleService.toxonShotService.shotInfo.sessionIdValid)
                                        jsonPut(log, "device_session_id", bleService.toxonShotService.shotInfo.sessionId);
                                    if (bleService.toxonShotService.shotInfo.sessionShotCountValid)
                                        jsonPut(log, "device_session_shot_count", bleService.toxonShotService.shotInfo.sessionShotCount);
                                    if (bleService.toxonShotService.shotInfo.lastToxonScaleValid)
                                        jsonPut(log, "device_last_toxon_scale", bleService.toxonShotService.shotInfo.lastToxonScale);
                                    if (bleService.toxonShotService.shotInfo.averageToxonScaleValid)
                                        jsonPut(log, "device_average_toxon_scale", bleService.toxonShotService.shotInfo.averageToxonScale);
                                }
                                if (bleService.toxonShotService.hasCalibrationThreshold)
                                    jsonPut(log, "device_calibration_threshold", bleService.toxonShotService.calibrationThreshold);
                            }
                            {
                                // Phone build details and the app version sit inside the
                                // bleService null check, so they are also left out when the
                                // service is not bound.
                                jsonPut(log, "mobile_os_build_device", Build.DEVICE);
                                jsonPut(log, "mobile_os_build_manufacturer", Build.MANUFACTURER);
                                jsonPut(log, "mobile_os_build_model", Build.MODEL);
                                jsonPut(log, "mobile_os_build_product", Build.PRODUCT);
                                jsonPut(log, "mobile_os_build_version_release", Build.VERSION.RELEASE);
                                jsonPut(log, "mobile_os_build_version_sdk", Build.VERSION.SDK_INT);
                                jsonPut(log, "mobile_app_version", "0.2.2");
                            }
                            // The name and address of the connected device are added only while
                            // the service reports connecting or connected.
                            if (bleService.isConnectingOrConnected()) {
                                jsonPut(log, "mobile_connected_device_name", bleService.getDeviceName());
                                jsonPut(log, "mobile_connected_device_address", bleService.getDeviceAddress());
                            }
                            // Cache and transfer counters are added on every bound submission,
                            // with no validity check.
                            jsonPut(log, "mobile_files_cached", bleService.filesInCache);
                            jsonPut(log, "mobile_front_haul_success_count", bleService.getFrontHaulSuccessCount());
                            jsonPut(log, "mobile_front_haul_error_count", bleService.getFrontHaulErrorCount());
                            jsonPut(log, "mobile_back_haul_success_count", bleService.getBackHaulSuccessCount());
                            jsonPut(log, "mobile_back_haul_error_count", bleService.getBackHaulErrorCount());
                            jsonPut(log, "mobile_last_error", bleService.getLastError());
                        }
                        // The task holds the activity only through a WeakReference and reports the
                        // outcome with toasts.
                        new SubmitFeedbackAsyncTask(FeedbackActivity.this).execute(log);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create().show();
    }

    /**
     * Uploads one JSON object. The Boolean result is true only if putObject returned without
     * throwing.
     */
    private static class SubmitFeedbackAsyncTask
            extends AsyncTask<JSONObject, Void, Boolean> {

        /**
         * A weak reference, so a pending upload does not keep a destroyed activity alive. Each
         * phase gets it again and checks it for null.
         */
        WeakReference<AppCompatActivity> activityWr;
        /**
         * Kept so onPostExecute can cancel the "Submitting" toast before it shows the result.
         */
        Toast toast;

        SubmitFeedbackAsyncTask(AppCompatActivity activity) {
            activityWr = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            AppCompatActivity activity = activityWr.get();
            if (activity != null) {
                toast = Toast.makeText(activity, "Submitting feedback", Toast.LENGTH_SHORT);
                toast.show();
            }
        }

        @Override
        protected Boolean doInBackground(JSONObject... params) {
            AppCompatActivity activity = activityWr.get();
            // If the activity has already been collected, nothing is uploaded, and onPostExecute
            // also returns early.
            if (activity == null)
                return false;

            // Only the first argument is used; execute is called with exactly one object.
            JSONObject log = params[0];
            @SuppressLint("SimpleDateFormat")
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                    .format(Calendar.getInstance().getTime());
            // The key is "feedback/" plus the local time to the second in yyyyMMdd_HHmmss form,
            // then ".JSON". Two submissions within the same second produce the same key.
            String objectKey = String.format(Locale.getDefault(), "feedback/%s.JSON", timeStamp);
            try {
                Log.i(TAG, "Uploading to 'feedback-bucket.example':'" + objectKey + "'");
                final String amazonPoolId = "us-east-2:YOUR_IDENTITY_POOL_ID";
                // Credentials come from a Cognito identity pool in US_EAST_2, the same region used
                // for the S3 client below.
                CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                        activity,
                        amazonPoolId,
                        Regions.US_EAST_2 // Region
                );
                // The body is the compact JSON text encoded with the platform default charset.
                InputStream inputStream = new ByteArrayInputStream(log.toString().getBytes());
                AmazonS3Client s3Client = new AmazonS3Client(credentialsProvider, Region.getRegion(Regions.US_EAST_2));
                // No metadata is passed; the whole stream becomes the object body.
                s3Client.putObject("feedback-bucket.example", objectKey, inputStream, null);
                Log.i(TAG, "Log '" + objectKey + "' uploaded successfully");
                return true;
            } catch (Throwable t) {
                Log.w(TAG, "Failed to upload log '" + objectKey + "': error='" + t.getMessage() + "'");
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            AppCompatActivity activity = activityWr.get();
            if (activity == null)
                return;
            if (toast != null)
                toast.cancel();
            // The activity finishes only on success. On failure the form stays filled so the user
            // can retry.
            if (result) {
                Toast.makeText(activity, "Feedback submitted - Thank you!", Toast.LENGTH_SHORT).show();
                activity.finish();
            } else {
                Toast.makeText(activity, "Couldn't submit feedback, please try again", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * A JSONException is ignored, so a value that cannot be stored simply leaves its key absent.
     * The overload is chosen by the argument's static type.
     */
    private static void jsonPut(JSONObject jsonObject, String key, CharSequence value) {
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
        }
    }

    /**
     * Stores the value as a JSON number.
     */
    private static void jsonPut(JSONObject jsonObject, String key, int value) {
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
        }
    }

    /**
     * The float is widened to double. JSONObject rejects NaN and infinite values with
     * JSONException, so such a reading is dropped here.
     */
    private static void jsonPut(JSONObject jsonObject, String key, float value) {
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
        }
    }

}
