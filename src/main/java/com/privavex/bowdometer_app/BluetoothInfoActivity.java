/*
 * Shows a diagnostic screen for the Bluetooth LE device connection, filled from a bound
 * ToxonLeService and refreshed by the broadcasts that service and BluetoothLeService send. Binding
 * and receiver registration start in onCreate and end in onDestroy. Until onServiceConnected
 * delivers the service, bleService is null and broadcasts are ignored. Each GATT service section
 * has a visibility method and a value method; the visibility method must run first, because the
 * value methods fill only rows that exist. A Handler chain re-reads the signal strength every
 * seven seconds while the activity is resumed and a device is not disconnected.
 */
package com.privavex.bowdometer_app;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class BluetoothInfoActivity extends AppCompatActivity implements ServiceConnection {
    private static final String TAG = "BluetoothInfoActivity";

    /**
     * Bound service instance; null before onServiceConnected and after onServiceDisconnected.
     * Every path that reaches it either checks for null or runs only after binding.
     */
    private ToxonLeService bleService;

    /**
     * Last status from the service or a status broadcast, compared against the BluetoothLeService
     * STATUS_ constants to choose the label, the device block visibility and whether RSSI polling
     * runs.
     */
    private int connectionStatus;

    /**
     * Last signal strength in dBm. Zero means not known yet: the receiver ignores a zero reading,
     * and updateRssi shows the loading text for any value that is not negative.
     */
    private int rssi;

    /**
     * The service-section fields from here on mirror the matching fields of bleService. They are
     * copied on binding and on a successful connection, and set to null on disconnect so the
     * visibility methods hide their sections.
     */
    private ToxonLeService.DeviceInformationService deviceInformationService;

    private ToxonLeService.BatteryService batteryService;

    private ToxonLeService.CurrentTimeService currentTimeService;

    private ToxonLeService.ToxonShotService toxonShotService;

    private ToxonLeService.ToxonFileService toxonFileService;

    /**
     * Front haul and back haul status strings, along with the byte count, elapsed time and rate
     * below, are cached so updateToxonFileService can redraw every file-transfer row whenever any
     * one of them changes.
     */
    private String frontHaulStatus;

    private String backHaulStatus;

    /**
     * Low 32 bits of System.currentTimeMillis() at the last drawn front-haul update. Subtracting
     * two such ints still gives the right difference after wraparound for any gap under about 24
     * days, which is enough for the 100 ms throttle.
     */
    private int frontHaulUpdateTimestamp;

    private String frontHaulBytesReceived;

    private String frontHaulElapsed;

    private String frontHaulRate;

    private ToxonLeService.ToxonLoggingService toxonLoggingService;

    /**
     * Created in onCreate on the UI thread, so the RSSI polling runnables also run on the UI
     * thread.
     */
    private Handler handler;

    /**
     * Non-null exactly while an RSSI poll is scheduled; pollRssi uses this to keep at most one
     * poll pending.
     */
    private Runnable pollRssiRunnable;

    /**
     * Sends each action registered in onCreate to the matching update method. Extras that are
     * missing come back as -1 or 0 defaults, and the checks below skip them.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Until the service is bound there is nothing to read, and onServiceConnected takes
            // its current state then.
            if (bleService == null) {
                return;
            }

            if (BluetoothLeService.RESPONSE_CONNECTION_STATUS_UPDATE.equals(action)) {
                int connectionStatus = intent.getIntExtra(BluetoothLeService.EXTRA_CONNECTION_STATUS, -1);

                // A status broadcast with no status extra is ignored. Otherwise the label, the
                // device block and the device name and address are refreshed, and RSSI polling
                // starts if it is not already running.
                if (connectionStatus != -1) {
                    BluetoothInfoActivity.this.connectionStatus = connectionStatus;

                    updateConnectionStatus();
                    updateConnectedDeviceVisibility();
                    updateConnectedDevice();
                    pollRssi();
                }
            } else if (BluetoothLeService.RESPONSE_CONNECTION.equals(action)) {
                int connectionState = intent.getIntExtra(BluetoothLeService.EXTRA_CONNECTION_STATE, -1);

                // Any value other than success, including the -1 default, is handled as a
                // disconnect.
                if (connectionState == BluetoothLeService.CONNECTION_SUCCESS) {
                    Toast.makeText(BluetoothInfoActivity.this, "Connected", Toast.LENGTH_SHORT).show();

                    // The service objects are taken from bleService again on each successful
                    // connection, so the screen shows whatever objects the service holds for this
                    // connection.
                    deviceInformationService = bleService.deviceInformationService;
                    batteryService = bleService.batteryService;
                    currentTimeService = bleService.currentTimeService;
                    toxonShotService = bleService.toxonShotService;
                    toxonFileService = bleService.toxonFileService;
                    toxonLoggingService = bleService.toxonLoggingService;
                    // Restarting the throttle clock here means the first in-progress chunk that
                    // arrives within 100 ms of connecting is skipped, unless it is also the final
                    // chunk.
                    frontHaulUpdateTimestamp = (int) System.currentTimeMillis();

                    updateServicesVisibility();
                    updateServices();
                } else {
                    Toast.makeText(BluetoothInfoActivity.this, "Disconnected", Toast.LENGTH_SHORT).show();

                    // Only the service sections are cleared here. The connection label changes
                    // through the separate status broadcast.
                    deviceInformationService = null;
                    batteryService = null;
                    currentTimeService = null;
                    toxonShotService = null;
                    toxonFileService = null;
                    toxonLoggingService = null;

                    updateServicesVisibility();
                }
            } else if (BluetoothLeService.RESPONSE_RSSI.equals(action)) {
                int rssi = intent.getIntExtra(BluetoothLeService.EXTRA_RSSI, 0);

                // Zero is treated as no reading, so a missing extra leaves the last shown value in
                // place.
                if (rssi != 0) {
                    BluetoothInfoActivity.this.rssi = rssi;

                    updateRssi();
                }
            } else if (ToxonLeService.RESPONSE_SERVICE.equals(action)) {
                // A service broadcast refreshes the values of one section. Visibility was already
                // set when the connection succeeded.
                int service = intent.getIntExtra(ToxonLeService.EXTRA_SERVICE, -1);

                // Only these four services are handled here. File service state is refreshed only
                // through notifications.
                if (service == ToxonLeService.SERVICE_DEVICE_INFORMATION) {
                    updateDeviceInformationService();
                } else if (service == ToxonLeService.SERVICE_BATTERY) {
                    updateBatteryService();
                } else if (service == ToxonLeService.SERVICE_CURRENT_TIME) {
                    updateCurrentTimeService();
                } else if (service == ToxonLeService.SERVICE_TOXON_SHOT) {
                    updateToxonShotService();
                }
            } else if (ToxonLeService.RESPONSE_NOTIFICATION.equals(action)) {
                // Each notification refreshes only the rows for that characteristic. These update
                // methods do not check their service field for null, so they depend on the
                // connection having filled it.
                int characteristicNotification = intent.getIntExtra(ToxonLeService.EXTRA_CHARACTERISTIC_NOTIFICATION, -1);

                if (characteristicNotification == ToxonLeService.NOTIFICATION_BATTERY_LEVEL) {
                    updateBatteryLevel();
                } else if (characteristicNotification == ToxonLeService.NOTIFICATION_SHOT_INFO) {
                    updateShotInfo();
                } else if (characteristicNotification == ToxonLeService.NOTIFICATION_CALIBRATION_MODE) {
                    updateCalibrationMode();
                } else if (characteristicNotification == ToxonLeService.NOTIFICATION_CALIBRATION_THRESHOLD) {
                    updateCalibrationThreshold();
                } else if (characteristicNotification == ToxonLeService.NOTIFICATION_FILE_TRANSFER) {
                    int fileTransferProgress = intent.getIntExtra(ToxonLeService.EXTRA_FILE_TRANSFER_PROGRESS, -1);

                    // Front haul is the device-to-phone transfer and back haul the upload. Other
                    // values change nothing.
                    switch (fileTransferProgress) {
                        case ToxonLeService.PROGRESS_FILE_FRONT_HAULING: {
                            int fid = intent.getIntExtra(ToxonLeService.EXTRA_FILE_TRANSFER_FID, -1);
                            int totalLength = intent.getIntExtra(ToxonLeService.EXTRA_FILE_TRANSFER_SIZE, -1);
                            int receivedLength = intent.getIntExtra(ToxonLeService.EXTRA_FILE_TRANSFER_BYTES_RECEIVED, -1);
                            int elapsed = intent.getIntExtra(ToxonLeService.EXTRA_FILE_TRANSFER_ELAPSED, -1);
                            // The rate is in bits per second: bytes times 8, converted from
                            // milliseconds. For example, 5000 bytes in 2000 ms gives
                            // 8*5000*1000/2000 = 20000 bps. The long math avoids int overflow on
                            // large counts, and an elapsed time of zero or less gives 0.
                            int rate = elapsed > 0 ? (int) ((8L * receivedLength * 1000) / elapsed) : 0;

                            // Truncated the same way as frontHaulUpdateTimestamp so that the
                            // subtraction below compares like with like.
                            int before = (int) System.currentTimeMillis();

                            // Throttle UI updates to one per 100 ms, except for the final chunk
                            if (before - frontHaulUpdateTimestamp >= 100 || receivedLength >= totalLength || frontHaulUpdateTimestamp == 0) {
                                frontHaulStatus = "Receiving file #" + fid + " from device...";
                                // The percentage uses long math and shows 0 when the total size is
                                // unknown or zero. For example, 512 of 2048 bytes shows "512
                                // byte(s) - 25%".
                                frontHaulBytesReceived = String.format(Locale.getDefault(), "%d byte(s) - %d%%", receivedLength, totalLength > 0 ? (int) ((100L * receivedLength) / totalLength) : 0);
                                // Elapsed milliseconds are shown as seconds with three decimals.
                                // For example, 1234 ms shows as "1.234 sec(s)".
                                frontHaulElapsed = String.format(Locale.getDefault(), "%.03f sec(s)", 0.001F * elapsed);
                                frontHaulRate = String.format(Locale.getDefault(), "%d bps", rate);
                                frontHaulUpdateTimestamp = before;

                                updateToxonFileService();
                            }
                            break;
                        }
                        // Completion and error events are never throttled, so the final status
                        // always reaches the screen.
                        case ToxonLeService.PROGRESS_FILE_FRONT_HAULED: {
                            int fid = intent.getIntExtra(ToxonLeService.EXTRA_FILE_TRANSFER_FID, -1);

                            frontHaulStatus = "File #" + fid + " complete";

                            updateToxonFileService();
                            break;
                        }
                        case ToxonLeService.PROGRESS_FILE_FRONT_HAUL_ERROR: {
                            int fid = intent.getIntExtra(ToxonLeService.EXTRA_FILE_TRANSFER_FID, -1);

                            frontHaulStatus = "File #" + fid + " not complete";

                            updateToxonFileService();
                            break;
                        }
                        // Back haul events change only the status string. The success and error
                        // counters are read fresh from bleService when the section is redrawn.
                        case ToxonLeService.PROGRESS_FILE_BACK_HAULING: {
                            backHaulStatus = "Sending file to cloud...";

                            updateToxonFileService();
                            break;
                        }
                        case ToxonLeService.PROGRESS_FILE_BACK_HAULED: {
                            backHaulStatus = "Complete";

                            updateToxonFileService();
                            break;
                        }
                        case ToxonLeService.PROGRESS_FILE_BACK_HAUL_ERROR: {
                            backHaulStatus = "Not complete";

                            updateToxonFileService();
                            break;
                        }
                    }
                }
            } else if (ToxonLeService.RESPONSE_ENABLE_NOTIFICATION.equals(action)) {
                // When notifications are switched on or off for file transfer or logging, the
                // presence label is recomputed, because it shows "enabled" only when the service
                // object reports that it is loaded.
                int characteristicNotification = intent.getIntExtra(ToxonLeService.EXTRA_CHARACTERISTIC_NOTIFICATION, -1);
                boolean enabled = intent.getBooleanExtra(ToxonLeService.EXTRA_CHARACTERISTIC_STATE, false);

                if (characteristicNotification == ToxonLeService.NOTIFICATION_FILE_TRANSFER) {
                    updateToxonFileServiceVisibility();

                    if (enabled) {
                        // Enabling file-transfer notifications also starts a single RSSI read. The
                        // result comes back through the RSSI broadcast.
                        bleService.readRemoteRssi();
                    }
                } else if (characteristicNotification == ToxonLeService.NOTIFICATION_LOG_LINE) {
                    updateToxonLoggingServiceVisibility();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bluetooth_info);

        // The Handler must be created before onResume, because pollRssi posts to it.
        handler = new Handler();

        Intent intent = new Intent(this, ToxonLeService.class);

        // Binding is asynchronous. bleService stays null until onServiceConnected, and every use
        // checks for that.
        bindService(intent, this, Context.BIND_AUTO_CREATE);

        // The filter must list every action the receiver handles. An action left out here is never
        // delivered, even if the receiver has a branch for it.
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(BluetoothLeService.RESPONSE_CONNECTION_STATUS_UPDATE);
        intentFilter.addAction(BluetoothLeService.RESPONSE_CONNECTION);
        intentFilter.addAction(BluetoothLeService.RESPONSE_RSSI);
        intentFilter.addAction(ToxonLeService.RESPONSE_SERVICE);
        intentFilter.addAction(ToxonLeService.RESPONSE_NOTIFICATION);
        intentFilter.addAction(ToxonLeService.RESPONSE_ENABLE_NOTIFICATION);

        // Registered for the activity's whole lifetime and unregistered in onDestroy. Broadcasts
        // that arrive while paused still update the views.
        registerReceiver(broadcastReceiver, intentFilter);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setSubtitle(R.string.bluetooth_info_subtitle);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // These calls run only on a fresh start. After recreation they are skipped, and
        // onServiceConnected fills the same views once binding completes.
        if (savedInstanceState == null) {
            updateConnectionStatus();
            updateConnectedDeviceVisibility();

            updateServicesVisibility();
        }
    }

    /**
     * Maps the status onto one of four label strings.
     */
    private void updateConnectionStatus() {
        // Any unknown value shows "not connected". The three setup steps all count as connecting.
        switch (connectionStatus) {
            case BluetoothLeService.STATUS_NOT_CONNECTED:
            default:
                ((TextView) findViewById(R.id.device_status_value)).setText(R.string.status_not_connected);
                break;
            case BluetoothLeService.STATUS_CONNECTING:
            case BluetoothLeService.STATUS_INCREASING_MTU:
            case BluetoothLeService.STATUS_DISCOVERING_SERVICES:
                ((TextView) findViewById(R.id.device_status_value)).setText(R.string.status_connecting);
                break;
            case BluetoothLeService.STATUS_CONNECTED:
                ((TextView) findViewById(R.id.device_status_value)).setText(R.string.status_connected);
                break;
            case BluetoothLeService.STATUS_DISCONNECTING:
                ((TextView) findViewById(R.id.device_status_value)).setText(R.string.status_disconnecting);
                break;
        }
    }

    private void updateConnectedDeviceVisibility() {
        // Any other status, including connecting and disconnecting, shows the device block.
        findViewById(R.id.connected_device).setVisibility(connectionStatus == BluetoothLeService.STATUS_NOT_CONNECTED ? View.GONE : View.VISIBLE);
    }

    /**
     * Runs only when a device is not disconnected, and reads the name and address from bleService,
     * so bleService must be bound. A null or empty value shows a placeholder in place of a blank
     * field.
     */
    private void updateConnectedDevice() {
        if (connectionStatus != BluetoothLeService.STATUS_NOT_CONNECTED) {
            String deviceName = bleService.getDeviceName();

            ((TextView) findViewById(R.id.device_name_value)).setText(deviceName != null && deviceName.length() > 0 ? deviceName : "<no name>");

            String deviceAddress = bleService.getDeviceAddress();

            ((TextView) findViewById(R.id.device_address_value)).setText(deviceAddress != null && deviceAddress.length() > 0 ? deviceAddress : "<no address>");
        }
    }

    /**
     * A real RSSI is negative dBm, so zero or a positive value shows the loading text. For
     * example, -67 shows "-67 dBm".
     */
    private void updateRssi() {
        if (rssi < 0) {
            ((TextView) findViewById(R.id.rssi_value)).setText(String.format(Locale.getDefault(), "%d dBm", rssi));
        } else {
            ((TextView) findViewById(R.id.rssi_value)).setText(R.string.loading);
        }
    }

    /**
     * Shows or hides every service section from the current fields. It needs no bound service, so
     * it can run after a disconnect when all the fields are null.
     */
    private void updateServicesVisibility() {
        updateDeviceInformationServiceVisibility();
        updateBatteryServiceVisibility();
        updateCurrentTimeServiceVisibility();
        updateToxonShotServiceVisibility();
        updateToxonFileServiceVisibility();
        updateToxonLoggingServiceVisibility();
    }

    /**
     * Fills the values of the visible sections. The logging section has only a presence label,
     * which its visibility method already sets. updateToxonFileService reads bleService directly,
     * so this method must run only while the service is bound.
     */
    private void updateServices() {
        updateDeviceInformationService();
        updateBatteryService();
        updateCurrentTimeService();
        updateToxonShotService();
        updateToxonFileService();
    }

    /**
     * The whole section is hidden unless the service object exists and reports the service. Inside
     * it, each row is shown only if the device offers that characteristic.
     */
    private void updateDeviceInformationServiceVisibility() {
        if (deviceInformationService != null && deviceInformationService.hasService) {
            findViewById(R.id.device_information_service).setVisibility(View.VISIBLE);

            findViewById(R.id.manufacturer_name).setVisibility(deviceInformationService.hasManufacturerName ? View.VISIBLE : View.GONE);
            findViewById(R.id.model_number).setVisibility(deviceInformationService.hasModelNumber ? View.VISIBLE : View.GONE);
            findViewById(R.id.serial_number).setVisibility(deviceInformationService.hasSerialNumber ? View.VISIBLE : View.GONE);
            findViewById(R.id.firmware_revision).setVisibility(deviceInformationService.hasFirmwareRevision ? View.VISIBLE : View.GONE);
            findViewById(R.id.hardware_revision).setVisibility(deviceInformationService.hasHardwareRevision ? View.VISIBLE : View.GONE);
        } else {
            findViewById(R.id.device_information_service).setVisibility(View.GONE);
        }
    }

    /**
     * Writes only the rows whose characteristic exists. A single isLoaded flag decides between
     * real values and the loading text for every row at once.
     */
    private void updateDeviceInformationService() {
        if (deviceInformationService != null && deviceInformationService.hasService) {
            boolean loaded = deviceInformationService.isLoaded();

            if (deviceInformationService.hasManufacturerName) {
                ((TextView) findViewById(R.id.manufacturer_name_value)).setText(loaded ? deviceInformationService.manufacturerName : getResources().getText(R.string.loading));
            }

            if (deviceInformationService.hasModelNumber) {
                ((TextView) findViewById(R.id.model_number_value)).setText(loaded ? deviceInformationService.modelNumber : getResources().getText(R.string.loading));
            }

            if (deviceInformationService.hasSerialNumber) {
                ((TextView) findViewById(R.id.serial_number_value)).setText(loaded ? deviceInformationService.serialNumber : getResources().getText(R.string.loading));
            }

            if (deviceInformationService.hasFirmwareRevision) {
                ((TextView) findViewById(R.id.firmware_revision_value)).setText(loaded ? deviceInformationService.firmwareRevision : getResources().getText(R.string.loading));
            }

            if (deviceInformationService.hasHardwareRevision) {
                ((TextView) findViewById(R.id.hardware_revision_value)).setText(loaded ? deviceInformationService.hardwareRevision : getResources().getText(R.string.loading));
            }
        }
    }

    /**
     * Same pattern as the device information section, with one row for the battery level.
     */
    private void updateBatteryServiceVisibility() {
        if (batteryService != null && batteryService.hasService) {
            findViewById(R.id.battery_service).setVisibility(View.VISIBLE);

            findViewById(R.id.battery_level).setVisibility(batteryService.hasBatteryLevel ? View.VISIBLE : View.GONE);
        } else {
            findViewById(R.id.battery_service).setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes the level only when the service and its characteristic exist. That is the guard
     * that updateBatteryLevel does not do for itself.
     */
    private void updateBatteryService() {
        if (batteryService != null && batteryService.hasService) {
            if (batteryService.hasBatteryLevel) {
                updateBatteryLevel();
            }
        }
    }

    /**
     * Called directly from the battery notification as well as from updateBatteryService, so
     * batteryService must be non-null on both paths.
     */
    private void updateBatteryLevel() {
        if (batteryService.isLoaded()) {
            ((TextView) findViewById(R.id.battery_level_value)).setText(String.format(Locale.getDefault(), "%d%%", batteryService.batteryLevel));
        } else {
            ((TextView) findViewById(R.id.battery_level_value)).setText(R.string.loading);
        }
    }

    /**
     * Shows the current time and local time rows independently, according to which characteristics
     * the device reports.
     */
    private void updateCurrentTimeServiceVisibility() {
        if (currentTimeService != null && currentTimeService.hasService) {
            findViewById(R.id.current_time_service).setVisibility(View.VISIBLE);

            findViewById(R.id.current_time).setVisibility(currentTimeService.hasCurrentTime ? View.VISIBLE : View.GONE);
            findViewById(R.id.local_time_information).setVisibility(currentTimeService.hasLocalTimeInformation ? View.VISIBLE : View.GONE);
        } else {
            findViewById(R.id.current_time_service).setVisibility(View.GONE);
        }
    }

    /**
     * Both rows come from the same calendar object and share one loaded flag.
     */
    private void updateCurrentTimeService() {
        if (currentTimeService != null && currentTimeService.hasService) {
            boolean loaded = currentTimeService.isLoaded();

            if (currentTimeService.hasCurrentTime) {
                if (loaded) {
                    // The device time is printed in the phone's locale with a fixed year/month/day
                    // and 24-hour pattern.
                    String formattedCurrentTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(currentTimeService.calendar.getTime());

                    ((TextView) findViewById(R.id.current_time_value)).setText(formattedCurrentTime);
                } else {
                    ((TextView) findViewById(R.id.current_time_value)).setText(R.string.loading);
                }
            }

            if (currentTimeService.hasLocalTimeInformation) {
                if (loaded) {
                    // Calendar gives both offsets in milliseconds. The zone offset is split into
                    // hours and minutes of its absolute value, and its sign is printed separately.
                    int millisOffset = currentTimeService.calendar.get(Calendar.ZONE_OFFSET);
                    int millisDstOffset = currentTimeService.calendar.get(Calendar.DST_OFFSET);
                    // For example, a zone offset of -18000000 ms gives 5 hours and 0 minutes,
                    // printed as "-0500".
                    int tzHoursOffset = (Math.abs(millisOffset) / 1000 / 60 / 60) % 24;
                    int tzMinutesOffset = (Math.abs(millisOffset) / 1000 / 60) % 60;
                    // The DST offset is always printed after a plus sign. For example, 3600000 ms
                    // gives "+0100", so the whole line reads "-0500 / +0100".
                    int dstHoursOffset = (millisDstOffset / 1000 / 60 / 60) % 24;
                    int dstMinutesOffset = (millisDstOffset / 1000 / 60) % 60;
                    String localTimeInformationSummaryString = String.format(Locale.getDefault(), "%c%02d%02d / +%02d%02d", millisOffset >= 0 ? '+' : '-', tzHoursOffset, tzMinutesOffset, dstHoursOffset, dstMinutesOffset);

                    ((TextView) findViewById(R.id.local_time_information_value)).setText(localTimeInformationSummaryString);
                } else {
                    ((TextView) findViewById(R.id.local_time_information_value)).setText(R.string.loading);
                }
            }
        }
    }

    /**
     * The seven shot rows need the shot info object and their own valid flag. The two calibration
     * rows depend only on whether the characteristic exists.
     */
    private void updateToxonShotServiceVisibility() {
        if (toxonShotService != null && toxonShotService.hasService) {
            findViewById(R.id.toxon_shot_service).setVisibility(View.VISIBLE);

            // shotInfo can be null even when the characteristic exists, and the checks below read
            // through it, so its presence is tested first.
            boolean shotInfoPresent = toxonShotService.hasShotInfo && toxonShotService.shotInfo != null;

            findViewById(R.id.total_shot_count).setVisibility(shotInfoPresent && toxonShotService.shotInfo.totalShotCountValid ? View.VISIBLE : View.GONE);
            findViewById(R.id.session_id).setVisibility(shotInfoPresent && toxonShotService.shotInfo.sessionIdValid ? View.VISIBLE : View.GONE);
            findViewById(R.id.session_shot_count).setVisibility(shotInfoPresent && toxonShotService.shotInfo.sessionShotCountValid ? View.VISIBLE : View.GONE);
            findViewById(R.id.last_toxon_scale).setVisibility(shotInfoPresent && toxonShotService.shotInfo.lastToxonScaleValid ? View.VISIBLE : View.GONE);
            findViewById(R.id.average_toxon_scale).setVisibility(shotInfoPresent && toxonShotService.shotInfo.averageToxonScaleValid ? View.VISIBLE : View.GONE);
            findViewById(R.id.low_toxon_scale).setVisibility(shotInfoPresent && toxonShotService.shotInfo.lowToxonScaleValid ? View.VISIBLE : View.GONE);
            findViewById(R.id.high_toxon_scale).setVisibility(shotInfoPresent && toxonShotService.shotInfo.highToxonScaleValid ? View.VISIBLE : View.GONE);

            findViewById(R.id.calibration_mode).setVisibility(toxonShotService.hasCalibrationMode ? View.VISIBLE : View.GONE);
            findViewById(R.id.calibration_threshold).setVisibility(toxonShotService.hasCalibrationThreshold ? View.VISIBLE : View.GONE);
        } else {
            findViewById(R.id.toxon_shot_service).setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes each part only if the device offers it. The three update methods called here do
     * not check toxonShotService themselves.
     */
    private void updateToxonShotService() {
        if (toxonShotService != null && toxonShotService.hasService) {
            if (toxonShotService.hasShotInfo) {
                updateShotInfo();
            }

            if (toxonShotService.hasCalibrationMode) {
                updateCalibrationMode();
            }

            if (toxonShotService.hasCalibrationThreshold) {
                updateCalibrationThreshold();
            }
        }
    }

    /**
     * When loaded, each field shows its value, or "not supported" if its valid flag is off. Counts
     * are printed as integers and scale values with three decimals.
     */
    private void updateShotInfo() {
        if (toxonShotService.isLoaded()) {
            ToxonLeService.ToxonShotService.ShotInfo shotInfo = toxonShotService.shotInfo;

            ((TextView) findViewById(R.id.total_shot_count_value)).setText(shotInfo.totalShotCountValid ? String.format(Locale.getDefault(), "%d", shotInfo.totalShotCount) : getResources().getText(R.string.not_supported));
            ((TextView) findViewById(R.id.session_id_value)).setText(shotInfo.sessionIdValid ? String.format(Locale.getDefault(), "%d", shotInfo.sessionId) : getResources().getText(R.string.not_supported));
            ((TextView) findViewById(R.id.session_shot_count_value)).setText(shotInfo.sessionShotCountValid ? String.format(Locale.getDefault(), "%d", shotInfo.sessionShotCount) : getResources().getText(R.string.not_supported));
            ((TextView) findViewById(R.id.last_toxon_scale_value)).setText(shotInfo.lastToxonScaleValid ? String.format(Locale.getDefault(), "%.03f", shotInfo.lastToxonScale) : getResources().getText(R.string.not_supported));
            ((TextView) findViewById(R.id.average_toxon_scale_value)).setText(shotInfo.averageToxonScaleValid ? String.format(Locale.getDefault(), "%.03f", shotInfo.averageToxonScale) : getResources().getText(R.string.not_supported));
            ((TextView) findViewById(R.id.low_toxon_scale_value)).setText(shotInfo.lowToxonScaleValid ? String.format(Locale.getDefault(), "%.03f", shotInfo.lowToxonScale) : getResources().getText(R.string.not_supported));
            ((TextView) findViewById(R.id.high_toxon_scale_value)).setText(shotInfo.highToxonScaleValid ? String.format(Locale.getDefault(), "%.03f", shotInfo.highToxonScale) : getResources().getText(R.string.not_supported));
        } else {
            ((TextView) findViewById(R.id.total_shot_count_value)).setText(R.string.loading);
            ((TextView) findViewById(R.id.session_id_value)).setText(R.string.loading);
            ((TextView) findViewById(R.id.session_shot_count_value)).setText(R.string.loading);
            ((TextView) findViewById(R.id.last_toxon_scale_value)).setText(R.string.loading);
            ((TextView) findViewById(R.id.average_toxon_scale_value)).setText(R.string.loading);
            ((TextView) findViewById(R.id.low_toxon_scale_value)).setText(R.string.loading);
            ((TextView) findViewById(R.id.high_toxon_scale_value)).setText(R.string.loading);
        }
    }

    /**
     * Called directly from the calibration mode notification, so toxonShotService must already be
     * set.
     */
    private void updateCalibrationMode() {
        if (toxonShotService.isLoaded()) {
            ((TextView) findViewById(R.id.calibration_mode_value)).setText(String.format(Locale.getDefault(), "%d", toxonShotService.calibrationMode));
        } else {
            ((TextView) findViewById(R.id.calibration_mode_value)).setText(R.string.loading);
        }
    }

    /**
     * Called directly from the calibration threshold notification, so toxonShotService must
     * already be set.
     */
    private void updateCalibrationThreshold() {
        if (toxonShotService.isLoaded()) {
            ((TextView) findViewById(R.id.calibration_threshold_value)).setText(String.format(Locale.getDefault(), "%d", toxonShotService.calibrationThreshold));
        } else {
            ((TextView) findViewById(R.id.calibration_threshold_value)).setText(R.string.loading);
        }
    }

    /**
     * There are three states: not present, present, or present and enabled. The last one is chosen
     * from the service object's isLoaded result.
     */
    private void updateToxonFileServiceVisibility() {
        if (toxonFileService != null && toxonFileService.hasService) {
            if (toxonFileService.isLoaded()) {
                ((TextView) findViewById(R.id.toxon_file_service_value)).setText(R.string.status_present_enabled);
            } else {
                ((TextView) findViewById(R.id.toxon_file_service_value)).setText(R.string.status_present);
            }
        } else {
            ((TextView) findViewById(R.id.toxon_file_service_value)).setText(R.string.status_not_present);
        }
    }

    /**
     * Redraws every file-transfer row from the cached strings and from counters read straight from
     * bleService, so bleService must be non-null. Each counter row shows successes, then errors.
     */
    private void updateToxonFileService() {
        ((TextView) findViewById(R.id.front_haul_status_value)).setText(frontHaulStatus);
        ((TextView) findViewById(R.id.front_haul_transferred_value)).setText(String.format(Locale.getDefault(), "%d / %d", bleService.getFrontHaulSuccessCount(), bleService.getFrontHaulErrorCount()));

        ((TextView) findViewById(R.id.back_haul_status_value)).setText(backHaulStatus);
        ((TextView) findViewById(R.id.back_haul_transferred_value)).setText(String.format(Locale.getDefault(), "%d / %d", bleService.getBackHaulSuccessCount(), bleService.getBackHaulErrorCount()));

        ((TextView) findViewById(R.id.files_in_cache_value)).setText(String.format(Locale.getDefault(), "%d", bleService.filesInCache));

        ((TextView) findViewById(R.id.last_file_transfer_error_value)).setText(bleService.getLastError());
        ((TextView) findViewById(R.id.last_file_transfer_bytes_received_value)).setText(frontHaulBytesReceived);
        ((TextView) findViewById(R.id.last_file_transfer_elapsed_value)).setText(frontHaulElapsed);
        ((TextView) findViewById(R.id.last_file_transfer_rate_value)).setText(frontHaulRate);
    }

    /**
     * Uses the same three states as the file service label, for the logging service.
     */
    private void updateToxonLoggingServiceVisibility() {
        if (toxonLoggingService != null && toxonLoggingService.hasService) {
            if (toxonLoggingService.isLoaded()) {
                ((TextView) findViewById(R.id.toxon_logging_service_value)).setText(R.string.status_present_enabled);
            } else {
                ((TextView) findViewById(R.id.toxon_logging_service_value)).setText(R.string.status_present);
            }
        } else {
            ((TextView) findViewById(R.id.toxon_logging_service_value)).setText(R.string.status_not_present);
        }
    }

    /**
     * Starts RSSI polling when the screen comes back to the front. pollRssi does nothing if the
     * service is unbound or the device is not connected.
     */
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume()");

        super.onResume();

        pollRssi();
    }

    /**
     * Cancels the pending poll and clears the field, so the next pollRssi call can schedule a new
     * one.
     */
    @Override
    protected void onPause() {
        Log.d(TAG, "onPause()");

        super.onPause();

        if (pollRssiRunnable != null) {
            handler.removeCallbacks(pollRssiRunnable);
            pollRssiRunnable = null;
        }
    }

    /**
     * Undoes the registration and the binding from onCreate. Each must run exactly once, or
     * Android throws for an unregistered receiver or an unbound service.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");

        super.onDestroy();

        unregisterReceiver(broadcastReceiver);

        unbindService(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.bluetooth_info, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up navigation acts like the back button. The reset item asks for confirmation before
     * anything changes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_item_reset_file_transfer_stats:
                showResetFileTransferStatsDialog();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called on the UI thread once the bind from onCreate completes. It copies the service's
     * current state, because broadcasts sent before binding were ignored.
     */
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder binder) {
        Log.d(TAG, "onServiceConnected()");

        // Works only with an in-process service whose binder is a ToxonLeService.LocalBinder; any
        // other binder type would fail this cast.
        bleService = ((ToxonLeService.LocalBinder) binder).getService();

        connectionStatus = bleService.getConnectionStatus();

        deviceInformationService = bleService.deviceInformationService;
        batteryService = bleService.batteryService;
        currentTimeService = bleService.currentTimeService;
        // Calls requestService on the current time service every time binding completes, whatever
        // the connection status.
        bleService.currentTimeService.requestService();
        toxonShotService = bleService.toxonShotService;
        toxonFileService = bleService.toxonFileService;
        toxonLoggingService = bleService.toxonLoggingService;
        // The throttle clock starts at binding time. That makes the frontHaulUpdateTimestamp == 0
        // check in the receiver true only if the truncated clock happens to read 0.
        frontHaulUpdateTimestamp = (int) System.currentTimeMillis();

        updateConnectionStatus();
        updateConnectedDeviceVisibility();
        updateConnectedDevice();
        // Shows the loading text until the first RSSI broadcast arrives, since rssi is still 0 at
        // this point.
        if (connectionStatus != BluetoothLeService.STATUS_NOT_CONNECTED) {
            ((TextView) findViewById(R.id.rssi_value)).setText(R.string.loading);
        }

        updateServicesVisibility();
        updateServices();
        pollRssi();
    }

    /**
     * Resets everything to the disconnected state. updateConnectedDevice and updateServices are
     * not called here, because both read from the service that is now gone.
     */
    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        Log.d(TAG, "onServiceDisconnected()");

        bleService = null;

        connectionStatus = BluetoothLeService.STATUS_NOT_CONNECTED;

        // Reset to the not-known value, so a later reconnect shows loading until a new reading
        // arrives.
        rssi = 0;

        deviceInformationService = null;
        batteryService = null;
        currentTimeService = null;
        toxonShotService = null;
        toxonFileService = null;
        toxonLoggingService = null;

        updateConnectionStatus();
        updateConnectedDeviceVisibility();
        updateServicesVisibility();
    }

    /**
     * Reads RSSI right away, then schedules itself again in 7000 ms. It keeps going only while a
     * device is not disconnected and the service is bound. The reading arrives later through the
     * RSSI broadcast.
     */
    private void pollRssi() {
        // All three conditions are needed. The first stops duplicate chains, the second stops
        // polling with no device, and the third stops calls on an unbound service.
        if (pollRssiRunnable == null && connectionStatus != BluetoothLeService.STATUS_NOT_CONNECTED && bleService != null) {
            bleService.readRemoteRssi();

            pollRssiRunnable = new Runnable() {
                @Override
                public void run() {
                    // Cleared before recursing so the guard in pollRssi lets the next round
                    // through. Once the status is not connected, the chain stops.
                    pollRssiRunnable = null;

                    pollRssi();
                }
            };

            // The delay is counted from the time of scheduling, so reads happen about every seven
            // seconds while the chain runs.
            handler.postDelayed(pollRssiRunnable, 7000);
        }
    }

    /**
     * Only the positive button changes anything. Cancel has no listener and just closes the
     * dialog.
     */
    private void showResetFileTransferStatsDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.reset_file_transfer_stats_dialog_title)
                .setMessage(R.string.reset_file_transfer_stats_dialog_message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The service may have been unbound while the dialog was open. In that
                        // case, pressing yes does nothing.
                        if (bleService != null) {
                            bleService.resetFileTransferStats();

                            updateToxonFileService();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
    }
}
