package com.privavex.bowdometer_app;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.privavex.bowdometer_app.db.SessionRepository;
import com.privavex.bowdometer_app.db.ShotModel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.Vector;
import java.util.zip.CRC32;

/**
 * Service for managing connection and data communication with a GATT server
 * hosted on a Bluetooth LE device.
 */
public class ToxonLeService extends BluetoothLeService {

    /** Log tag. */
    private static final String TAG = "BluetoothLeService";

    /** Intent response to indicate a service is loaded and ready. */
    public static final String RESPONSE_SERVICE = "com.privavex.bowdometer_app.RESPONSE_SERVICE";
    /** Key to retrieve the service that is ready. Value is an int. See SERVICE_x below. */
    public static final String EXTRA_SERVICE = "com.privavex.bowdometer_app.EXTRA_SERVICE";

    /** Intent response to indicate a wirte request from the main activity completed. */
    public static final String RESPONSE_WRITTEN = "com.privavex.bowdometer_app.RESPONSE_WRITTEN";
    /** Key to retrieve the system identifier for the write operation that completed. Value is an int. See WRITTEN_x below. */
    public static final String EXTRA_CHARACTERISTIC_WRITTEN = "com.privavex.bowdometer_app.EXTRA_CHARACTERISTIC_WRITTEN";

    /** Intent response to indicate a notification is received. */
    public static final String RESPONSE_NOTIFICATION = "com.privavex.bowdometer_app.RESPONSE_NOTIFICATION";
    /** Key to retrieve the system identifier for the notification. Value is an int. See NOTIFICATION_x below. */
    public static final String EXTRA_CHARACTERISTIC_NOTIFICATION = "com.privavex.bowdometer_app.EXTRA_CHARACTERISTIC_NOTIFICATION";

    /** Intent response to indicate a notification has been enabled/disabled. */
    public static final String RESPONSE_ENABLE_NOTIFICATION = "com.privavex.bowdometer_app.RESPONSE_ENABLE_NOTIFICATION";
    /** Key to retrieve the state of the notification. Value is a boolean, true when enabled. */
    public static final String EXTRA_CHARACTERISTIC_STATE = "com.privavex.bowdometer_app.EXTRA_CHARACTERISTIC_STATE";

    /** Extra defines the progress of the file transfer. Value is an int. See PROGRESS_x below. */
    public static final String EXTRA_FILE_TRANSFER_PROGRESS = "com.privavex.bowdometer_app.EXTRA_FILE_TRANSFER_PROGRESS";
    /** Extra defines the file identifier for file transfer updates. Value is an int. */
    public static final String EXTRA_FILE_TRANSFER_FID = "com.privavex.bowdometer_app.EXTRA_FILE_TRANSFER_FID";
    /** Extra defines the file size for received file data. Value is an int. */
    public static final String EXTRA_FILE_TRANSFER_SIZE = "com.privavex.bowdometer_app.EXTRA_FILE_TRANSFER_SIZE";
    /** Extra defines the number of file data bytes received for a file. Value is an int. */
    public static final String EXTRA_FILE_TRANSFER_BYTES_RECEIVED = "com.privavex.bowdometer_app.EXTRA_FILE_TRANSFER_BYTES_RECEIVED";
    /** Extra defines the time elapsed since the file transfer from the device started. Value is an int containing milliseconds. */
    public static final String EXTRA_FILE_TRANSFER_ELAPSED = "com.privavex.bowdometer_app.EXTRA_FILE_TRANSFER_ELAPSED";

    // Standard UUID
    private static final UUID UUID_DEVICE_INFORMATION_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    /**
     * These are standard Bluetooth 16-bit assigned numbers placed on the Bluetooth base UUID.
     */
    private static final UUID UUID_MANUFACTURER_NAME_STRING = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_SYSTEM_ID = UUID.fromString("00002a23-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_MODEL_NUMBER_STRING = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_SERIAL_NUMBER_STRING = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_FIRMWARE_REVISION_STRING = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_HARDWARE_REVISION_STRING = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");

    private static final UUID UUID_BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    private static final UUID UUID_CURRENT_TIME_SERVICE = UUID.fromString("00001805-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_CURRENT_TIME = UUID.fromString("00002a2b-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_LOCAL_TIME_INFORMATION = UUID.fromString("00002a0f-0000-1000-8000-00805f9b34fb");

    // Toxon UUID
    private static final UUID[] UUID_TOXON_SHOT_SERVICE = {
            UUID.fromString("009c6b34-4744-4c88-9f57-1fdc25edc61d"),
            UUID.fromString("00000010-c4b1-5f72-aa31-14e62c911406")
    };
    /**
     * Each Toxon UUID array holds two versions at index 0 and 1. A service picks one through
     * uuidIndex, and the GATT callbacks accept either version.
     */
    private static final UUID[] UUID_SHOT_INFO = {
            UUID.fromString("7ddc43f3-a71a-4db9-9733-511376594e79"),
            UUID.fromString("00000011-c4b1-5f72-aa31-14e62c911406")
    };
    private static final UUID[] UUID_CALIBRATION_MODE = {
            UUID.fromString("358b37e4-950f-4057-8f48-57a9da95f1b0"),
            UUID.fromString("00000012-c4b1-5f72-aa31-14e62c911406")
    };
    private static final UUID[] UUID_RESET_SESSION = {
            UUID.fromString("368b37e4-950f-4057-8f48-57a9da95f1b0"),
            UUID.fromString("00000013-c4b1-5f72-aa31-14e62c911406")
    };
    private static final UUID[] UUID_CALIBRATION_THRESHOLD = {
            UUID.fromString("378b37e4-950f-4057-8f48-57a9da95f1b0"),
            UUID.fromString("00000014-c4b1-5f72-aa31-14e62c911406")
    };
    private static final UUID[] UUID_RESET_DEVICE = {
            UUID.fromString("388b37e4-950f-4057-8f48-57a9da95f1b0"),
            UUID.fromString("00000015-c4b1-5f72-aa31-14e62c911406")
    };

    private static final UUID[] UUID_TOXON_FILE_SERVICE = {
            UUID.fromString("00004000-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("00000020-c4b1-5f72-aa31-14e62c911406")
    };
    private static final UUID[] UUID_FILE_TRANSFER_CONTROL = {
            UUID.fromString("00004001-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("00000021-c4b1-5f72-aa31-14e62c911406")
    };
    private static final UUID[] UUID_FILE_TRANSFER_DATA = {
            UUID.fromString("00004002-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("00000022-c4b1-5f72-aa31-14e62c911406")
    };

    private static final UUID[] UUID_LOGGING_SERVICE = {
            UUID.fromString("009c6b34-AAAA-4c88-9f57-1fdc25edc61d"),
            UUID.fromString("00000030-c4b1-5f72-aa31-14e62c911406")
    };
    private static final UUID[] UUID_LOG_LINE = {
            UUID.fromString("358b37e4-950f-AAAA-8f48-57a9da95f1b0"),
            UUID.fromString("00000031-c4b1-5f72-aa31-14e62c911406")
    };

    /** Service loaded is device information service. */
    public static final int SERVICE_DEVICE_INFORMATION = 1;
    /** Service loaded is battery service. */
    public static final int SERVICE_BATTERY = 2;
    /** Service loaded is current time service. */
    public static final int SERVICE_CURRENT_TIME = 3;
    /** Service loaded is toxon shot service. */
    public static final int SERVICE_TOXON_SHOT = 4;

    /** Shot info characteristic written. */
    public static final int WRITTEN_SHOT_INFO = 1;
    /** Calibration mode characteristic written. */
    public static final int WRITTEN_CALIBRATION_MODE = 2;
    /** Reset session characteristic written. */
    public static final int WRITTEN_RESET_SESSION = 3;
    /** Calibration threshold characteristic written. */
    public static final int WRITTEN_CALIBRATION_THRESHOLD = 4;
    /** Reset device characteristic written. */
    public static final int WRITTEN_RESET_DEVICE = 5;

    /** Battery level characteristic notifying. */
    public static final int NOTIFICATION_BATTERY_LEVEL = 1;
    /** Shot info characteristic notifying. */
    public static final int NOTIFICATION_SHOT_INFO = 2;
    /** Calibration mode characteristic notifying. */
    public static final int NOTIFICATION_CALIBRATION_MODE = 3;
    /** Calibration threshold characteristic notifying. */
    public static final int NOTIFICATION_CALIBRATION_THRESHOLD = 4;
    /** File data received or notification to indicate the file transfer channels were enabled/disabled. */
    public static final int NOTIFICATION_FILE_TRANSFER = 5;
    /** Notification of a log line being available. */
    public static final int NOTIFICATION_LOG_LINE = 6;

    /** File transfer notify file control character data received notification. */
    public static final int PROGRESS_FILE_FRONT_HAULING = 1;
    /** File transfer notify file data character received and complete file received notification. */
    public static final int PROGRESS_FILE_FRONT_HAULED = 2;
    /** File transfer notify file data character received and file transfer failed notification.
     * Extra EXTRA_FILE_TRANSFER_FID contains the fid for the file. */
    public static final int PROGRESS_FILE_FRONT_HAUL_ERROR = 3;
    /** File transfer notify file data uploading notification. */
    public static final int PROGRESS_FILE_BACK_HAULING = 4;
    /** File transfer notify file data uploaded notification. */
    public static final int PROGRESS_FILE_BACK_HAULED = 5;
    /** File transfer notify file data uploading failed notification. */
    public static final int PROGRESS_FILE_BACK_HAUL_ERROR = 6;

    /**
     * BroadcastReceiver to receive network status updates. When the network
     * connection has been established, files cached on the device are
     * uploaded to the cloud storage for processing.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                Log.d(TAG, "Network connectivity changed: type='" + networkInfo.getTypeName() + "', isConnected=" + networkInfo.isConnected());
                // A connection starts the 15-second upload delay and resets back-off.
                // Disconnections do nothing here, and the next upload failure schedules its own
                // retry.
                if (networkInfo.isConnected()) {
                    // Network connection established, start back haul.
                    startUploadingFiles();
                }
            }
        }
    };

    /**
     * Device information service object.
     * Contains details about the Bluetooth device.
     */
    public DeviceInformationService deviceInformationService;

    /**
     * Battery service object.
     * Contains the current battery level.
     */
    public BatteryService batteryService;

    /**
     * Current time service object.
     * Used to set the calendar for the device.
     */
    public CurrentTimeService currentTimeService;

    /**
     * Toxon shot service object.
     * Contains the shot information and used to set calibration settings.
     */
    public ToxonShotService toxonShotService;

    /**
     * Toxon logging service object.
     * Uploads the log lines received from the device.
     */
    public ToxonLoggingService toxonLoggingService;

    /**
     * Toxon file transfer service object.
     * Receives files from the device and caches them for upload.
     */
    public ToxonFileService toxonFileService;

    /** Number of cached files. */
    public int filesInCache;

    /** Preferences for storing information about file transfer. */
    private SharedPreferences preferences;

    /** Repository for storing sessions and shots. */
    SessionRepository sessionRepository;

    /** Timeout index for uploading cached files. */
    private int backoffTimerIndex;

    /** Timer for downgrading the connection priority. */
    private Runnable connectionPriorityDowngradeRunnable;

    /** UploadTask object that is in progress, NULL if no upload is in progress. */
    private UploadTask uploadTask;
    /** Timer for delaying the next file upload. */
    private Runnable uploadDelayRunnable;

    @Override
    protected IBinder newBinder() {
        return new LocalBinder();
    }

    public ToxonLeService() {
        Log.d(TAG, "ToxonLeService()");

        deviceInformationService = new DeviceInformationService();
        batteryService = new BatteryService();
        currentTimeService = new CurrentTimeService();
        toxonShotService = new ToxonShotService();
        toxonLoggingService = new ToxonLoggingService();
        toxonFileService = new ToxonFileService();
        // Back-off starts at the shortest delay. Each sub-service is built here, so the fields are
        // never null once the service exists.
        backoffTimerIndex = 0;
    }

    /**
     * Local binder implementation that provides access to the methods
     * and objects in this service.
     */
    class LocalBinder extends Binder {
        ToxonLeService getService() {
            return ToxonLeService.this;
        }
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate()");
        super.onCreate();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver is registered in onCreate and unregistered in onDestroy. That pairing is
        // needed because registering twice or unregistering twice throws.
        this.registerReceiver(broadcastReceiver, intentFilter);

        // Retrieve the preferences.
        preferences = getSharedPreferences("DATA", Context.MODE_PRIVATE);
        // The presence of one statistics key stands in for all of them. When it is missing, every
        // counter and last_error are created together.
        if (!preferences.contains("front_haul_success_count")) {
            // No front haul stats, create stats preferences.
            resetFileTransferStats();
        }
        // The cached-file count is taken from the directory once at creation. After that, caching
        // increments it and successful uploads decrement it.
        filesInCache = getFilesInCache().length;

        sessionRepository = new SessionRepository(this);

        // Start uploading cached files to the cloud storage.
        startUploadingFiles();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
        this.unregisterReceiver(broadcastReceiver);
    }

    /**
     * Get the front haul success count.
     * @return The number of files received successfully from the device.
     */
    public int getFrontHaulSuccessCount() {
        return preferences.getInt("front_haul_success_count", 0);
    }

    /**
     * Get the front haul error count.
     * @return The number of file receive failures.
     */
    public int getFrontHaulErrorCount() {
        return preferences.getInt("front_haul_error_count", 0);
    }

    /**
     * Get the back haul success count.
     * @return The number of files uploaded successfully.
     */
    public int getBackHaulSuccessCount() {
        return preferences.getInt("back_haul_success_count", 0);
    }

    /**
     * Get the back haul error count.
     * @return The number of file upload failures.
     */
    public int getBackHaulErrorCount() {
        return preferences.getInt("back_haul_error_count", 0);
    }

    /**
     * Get the last error message.
     * @return The last error that occurred.
     */
    public String getLastError() {
        return preferences.getString("last_error", "");
    }

    /**
     * Reset the file transfer statistics.
     */
    public void resetFileTransferStats() {
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt("front_haul_success_count", 0);
        editor.putInt("front_haul_error_count", 0);
        editor.putInt("back_haul_success_count", 0);
        editor.putInt("back_haul_error_count", 0);
        editor.putString("last_error", "");
        editor.apply();
    }

    @Override
    protected void onConnected() {
        Log.i(TAG, "Enabling toxon services");

        // Request device information service.
        deviceInformationService.requestService();

        // Request battery service.
        batteryService.requestService();

        // Check if the battery notification characteristic is available.
        if (batteryService.hasService && batteryService.hasBatteryLevel) {
            // Exists, request battery notifications to receive future battery level updates.
            batteryService.enableNotification(NOTIFICATION_BATTERY_LEVEL, true);
        }

        // Enable current time service.
        currentTimeService.requestService();

        // Check if the current time service was found.
        if (currentTimeService.hasService) {
            // Exists, set the current time.
            currentTimeService.setTime(Calendar.getInstance(), true);
        }

        // Enable toxon shot service.
        toxonShotService.requestService();

        // Check if the shot service was found.
        if (toxonShotService.hasService) {
            // Exists, request notification enable for shot info, calibration threshold and mode (if available).
            if (toxonShotService.hasShotInfo) {
                // Shot info exists, request shot info notifications to receive future shot info updates.
                toxonShotService.enableNotification(NOTIFICATION_SHOT_INFO, true);
            }
            if (toxonShotService.hasCalibrationThreshold) {
                // Calibration threshold exists, request calibration threshold notifications to receive future calibration threshold updates.
                toxonShotService.enableNotification(NOTIFICATION_CALIBRATION_THRESHOLD, true);
            }
            if (toxonShotService.hasCalibrationMode) {
                // Calibration mode exists, request calibration mode notifications to receive future calibration mode updates.
                toxonShotService.enableNotification(NOTIFICATION_CALIBRATION_MODE, true);
            }
        }

        // Enable toxon file service.
        toxonFileService.requestService();

        // Check if the file transfer service was found.
        if (toxonFileService.hasService) {
            // Exists, request file transfer service be enabled.
            toxonFileService.enableFileTransfer(true);
        }

        // Enable toxon logging service.
        toxonLoggingService.requestService();

        // Check if the log line characteristic was found.
        if (toxonLoggingService.hasService && toxonLoggingService.hasLogLine) {
            // Exists, request log line notifications to receive the device's log lines.
            toxonLoggingService.enableNotification(NOTIFICATION_LOG_LINE, true);
        }
    }

    @Override
    protected void onDisconnected() {
        // Disable the logging service.
        toxonLoggingService.resetService();
        // Disable the file transfer service.
        toxonFileService.enableFileTransfer(false);
        // stop() runs before resetService, which clears only the presence flags and uuidIndex. The
        // file state, the record table and ackQueue are handled by stop().
        toxonFileService.resetService();
        // Reset the services afterwards.
        toxonShotService.resetService();
        currentTimeService.resetService();
        batteryService.resetService();
        deviceInformationService.resetService();
        Log.i(TAG, "Disabled toxon services");
    }

    @Override
    protected void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status, byte[] data) {
        // Process the next command in the command queue.
        processNextCommand();

        UUID uuid = characteristic.getUuid();

        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Check the characteristic that was read to determine where to send the data.
            if (UUID_MANUFACTURER_NAME_STRING.equals(uuid)) {
                // A null value is passed on as "" rather than null. The name counts as received,
                // so isLoaded can still complete.
                deviceInformationService.receivedManufacturerName(data != null ? new String(data) : "");
            } else if (UUID_SYSTEM_ID.equals(uuid)) {
                deviceInformationService.receivedSystemId(data);
            } else if (UUID_MODEL_NUMBER_STRING.equals(uuid)) {
                deviceInformationService.receivedModelNumber(data != null ? new String(data) : "");
            } else if (UUID_SERIAL_NUMBER_STRING.equals(uuid)) {
                deviceInformationService.receivedSerialNumber(data != null ? new String(data) : "");
            } else if (UUID_FIRMWARE_REVISION_STRING.equals(uuid)) {
                deviceInformationService.receivedFirmwareRevision(data != null ? new String(data) : "");
            } else if (UUID_HARDWARE_REVISION_STRING.equals(uuid)) {
                deviceInformationService.receivedHardwareRevision(data != null ? new String(data) : "");
            } else if (UUID_BATTERY_LEVEL.equals(uuid)) {
                batteryService.receivedBatteryLevel(data, false);
            } else if (UUID_CURRENT_TIME.equals(uuid)) {
                currentTimeService.receivedCurrentTime(data);
            } else if (UUID_LOCAL_TIME_INFORMATION.equals(uuid)) {
                currentTimeService.receivedLocalTimeInformation(data);
            } else if (UUID_SHOT_INFO[0].equals(uuid) || UUID_SHOT_INFO[1].equals(uuid)) {
                toxonShotService.receivedShotInfo(data, false);
            } else if (UUID_CALIBRATION_MODE[0].equals(uuid) || UUID_CALIBRATION_MODE[1].equals(uuid)) {
                toxonShotService.receivedCalibrationMode(data, false);
            } else if (UUID_CALIBRATION_THRESHOLD[0].equals(uuid) || UUID_CALIBRATION_THRESHOLD[1].equals(uuid)) {
                toxonShotService.receivedCalibrationThreshold(data, false);
            }
        } else {
            Log.w(TAG, "Failed to read characteristic '" + uuid + "': error=" + status);
        }
    }

    @Override
    protected void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status, byte[] data) {
        // Process the next command in the command queue.
        processNextCommand();

        UUID uuid = characteristic.getUuid();

        // Check the status of the write operation.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Write successful.
            if (UUID_SHOT_INFO[0].equals(uuid) || UUID_SHOT_INFO[1].equals(uuid)) {
                // Shot information was written.
                sendWrittenResponse(WRITTEN_SHOT_INFO);
            } else if (UUID_CALIBRATION_MODE[0].equals(uuid) || UUID_CALIBRATION_MODE[1].equals(uuid)) {
                // Calibration mode was written.
                sendWrittenResponse(WRITTEN_CALIBRATION_MODE);
            } else if (UUID_RESET_SESSION[0].equals(uuid) || UUID_RESET_SESSION[1].equals(uuid)) {
                // Reset session was written.
                sendWrittenResponse(WRITTEN_RESET_SESSION);
            } else if (UUID_CALIBRATION_THRESHOLD[0].equals(uuid) || UUID_CALIBRATION_THRESHOLD[1].equals(uuid)) {
                // Calibration threshold was written.
                sendWrittenResponse(WRITTEN_CALIBRATION_THRESHOLD);
            } else if (UUID_RESET_DEVICE[0].equals(uuid) || UUID_RESET_DEVICE[1].equals(uuid)) {
                // Reset device was written.
                sendWrittenResponse(WRITTEN_RESET_DEVICE);
            } else if (UUID_FILE_TRANSFER_CONTROL[0].equals(uuid) || UUID_FILE_TRANSFER_CONTROL[1].equals(uuid)) {
                // File transfer control written, ack/nack for file transfer sent.
                toxonFileService.onControlChannelWritten(status);
            }
        } else {
            // Control-channel failures are forwarded as well, because each control write
            // completion must pop its entry from ackQueue whether it succeeded or not.
            if (UUID_FILE_TRANSFER_CONTROL[0].equals(uuid) || UUID_FILE_TRANSFER_CONTROL[1].equals(uuid)) {
                // File transfer control write failed, ack/nack for file transfer not sent.
                toxonFileService.onControlChannelWritten(status);
            } else {
                Log.w(TAG, "Failed to write characteristic '" + uuid + "': error=" + status);
            }
        }
    }

    @Override
    protected void onCharacteristicChanged(BluetoothGattCharacteristic characteristic, byte[] data) {
        UUID uuid = characteristic.getUuid();
        if (UUID_BATTERY_LEVEL.equals(uuid)) {
            // Battery level notification received.
            batteryService.receivedBatteryLevel(data, true);
        } else if (UUID_SHOT_INFO[0].equals(uuid) || UUID_SHOT_INFO[1].equals(uuid)) {
            // Shot information was updated.
            toxonShotService.receivedShotInfo(data, true);
        } else if (UUID_CALIBRATION_MODE[0].equals(uuid) || UUID_CALIBRATION_MODE[1].equals(uuid)) {
            // Calibration mode was updated.
            toxonShotService.receivedCalibrationMode(data, true);
        } else if (UUID_CALIBRATION_THRESHOLD[0].equals(uuid) || UUID_CALIBRATION_THRESHOLD[1].equals(uuid)) {
            // Calibration threshold was updated.
            toxonShotService.receivedCalibrationThreshold(data, true);
        } else if (UUID_FILE_TRANSFER_CONTROL[0].equals(uuid) || UUID_FILE_TRANSFER_CONTROL[1].equals(uuid)) {
            // File transfer control notification received.
            toxonFileService.onControlChannelNotify(data);
        } else if (UUID_FILE_TRANSFER_DATA[0].equals(uuid) || UUID_FILE_TRANSFER_DATA[1].equals(uuid)) {
            // File transfer data notification received.
            toxonFileService.onDataChannelNotify(data);
        } else if (UUID_LOG_LINE[0].equals(uuid) || UUID_LOG_LINE[1].equals(uuid)) {
            // Log line notification received.
            toxonLoggingService.receivedLogLine(data);
        }
    }

    @Override
    protected void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status, byte[] data) {
        // Check if this is a notification enable or disable.
        if (UUID_CCCD.equals(descriptor.getUuid())) {
            // Process the next command in the command queue.
            processNextCommand();

            // Notification/indication subscribe/unsubscribe descriptor write, notify UI.
            UUID uuid = descriptor.getCharacteristic().getUuid();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (UUID_BATTERY_LEVEL.equals(uuid)) {
                    // Battery level notification enabled.
                    sendNotificationResponse(NOTIFICATION_BATTERY_LEVEL,
                            data != BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                } else if (UUID_SHOT_INFO[0].equals(uuid) || UUID_SHOT_INFO[1].equals(uuid)) {
                    // Shot information enabled. True when enabled, false when disabled.
                    sendNotificationResponse(NOTIFICATION_SHOT_INFO,
                            data != BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                } else if (UUID_CALIBRATION_MODE[0].equals(uuid) || UUID_CALIBRATION_MODE[1].equals(uuid)) {
                    // Calibration mode enabled. True when enabled, false when disabled.
                    sendNotificationResponse(NOTIFICATION_CALIBRATION_MODE,
                            data != BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                } else if (UUID_CALIBRATION_THRESHOLD[0].equals(uuid) || UUID_CALIBRATION_THRESHOLD[1].equals(uuid)) {
                    // Calibration threshold enabled, True when enabled, false when disabled.
                    sendNotificationResponse(NOTIFICATION_CALIBRATION_THRESHOLD,
                            data != BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                } else if (UUID_FILE_TRANSFER_CONTROL[0].equals(uuid) || UUID_FILE_TRANSFER_CONTROL[1].equals(uuid)) {
                    // File transfer control enabled. True when enabled, false when disabled.
                    toxonFileService.onControlChannelEnabled(data != BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, status, (descriptor.getCharacteristic().getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0);
                } else if (UUID_FILE_TRANSFER_DATA[0].equals(uuid) || UUID_FILE_TRANSFER_DATA[1].equals(uuid)) {
                    // File transfer data enabled. True when enabled, false when disabled.
                    toxonFileService.onDataChannelEnabled(data != BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, status);
                } else if (UUID_LOG_LINE[0].equals(uuid) || UUID_LOG_LINE[1].equals(uuid)) {
                    // Log line enabled. True when enabled, false when disabled.
                    toxonLoggingService.onLogLineEnabled(data != BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, status);
                }
            } else {
                // Failures on the file and log channels go to their owners so their state can
                // react. For other characteristics a failure is only logged.
                if (UUID_FILE_TRANSFER_CONTROL[0].equals(uuid) || UUID_FILE_TRANSFER_CONTROL[1].equals(uuid)) {
                    // File transfer control enable/disable failed.
                    toxonFileService.onControlChannelEnabled(data != BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, status, (descriptor.getCharacteristic().getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0);
                } else if (UUID_FILE_TRANSFER_DATA[0].equals(uuid) || UUID_FILE_TRANSFER_DATA[1].equals(uuid)) {
                    // File transfer data enable/disable failed.
                    toxonFileService.onDataChannelEnabled(data != BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, status);
                } else if (UUID_LOG_LINE[0].equals(uuid) || UUID_LOG_LINE[1].equals(uuid)) {
                    // Log line enable/disable failed.
                    toxonLoggingService.onLogLineEnabled(data != BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, status);
                } else {
                    Log.w(TAG, "Failed to enable characteristic '" + uuid + "': error=" + status);
                }
            }
        }
    }

    /**
     * This method is used to upload a file to cloud storage. The file is
     * stored on the device with matching filename in the cache directory.
     * @param filename File name minus the directory on the device.
     */
    private void uploadFile(String filename) {
        // Only one upload runs at a time. A file that is not started here stays in the cache
        // directory, and uploadNextFile picks it up after the current upload ends.
        if (uploadTask == null) {
            // File upload isn't in progress, create upload task and start uploading the specified file.
            uploadTask = new UploadTask();
            uploadTask.execute(filename);
        } else {
            // File upload is in progress, file will be uploaded afterwards.
            Log.i(TAG, "Upload in progress, file queued");
        }
    }

    /**
     * Pick the next file from the list to upload to the cloud storage.
     */
    private void uploadNextFile() {
        if (uploadTask == null) {
            // listFiles returns null when the directory cannot be listed, and the order of files
            // is unspecified, so files[0] is an arbitrary cached file.
            File[] files = getFilesInCache();

            Log.i(TAG, "Found " + (files != null ? files.length : 0) + " cached files");

            // Check if the list could be retrieved.
            if (files != null && files.length > 0) {
                // Files found, start uploading the first file in the list.
                uploadFile(files[0].getName());
            }
        }
    }

    /**
     * This method is used to start uploading the files cached on the device
     * after a delay. It is called when the service is created and when a
     * network connection is established.
     */
    private void startUploadingFiles() {
        // Reset the timer index.
        backoffTimerIndex = 0;

        // Upload any cached files from previous sessions.
        if (uploadDelayRunnable == null) {
            Log.i(TAG, "Waiting 15 seconds before uploading files");
            uploadDelayRunnable = new Runnable() {
                @Override
                public void run() {
                    uploadNextFile();
                    // The field is cleared after uploadNextFile. The task's onPostExecute runs
                    // later on the main thread, so it already sees no timer pending.
                    uploadDelayRunnable = null;
                }
            };
            handler.postDelayed(uploadDelayRunnable, 15 * 1000);
        }
    }

    /**
     * Return a list of the files stored in the "Cache" directory on the
     * device.
     * @return The cached TXN, BIN and BIN.GZ files.
     */
    private File[] getFilesInCache() {
        // Get all files with TXN, BIN, and BIN.GZ extensions.
        return getCacheDir().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String filename) {
                // ".bin.gz" needs its own test because such names end in ".gz", not ".bin".
                // Matching ignores case, which also covers the upper-case extensions cacheFile
                // writes.
                return endsWithIgnoreCase(filename, ".txn") ||
                        endsWithIgnoreCase(filename, ".bin") ||
                        endsWithIgnoreCase(filename, ".bin.gz");
            }
        });
    }

    /**
     * Determines if a string ends with the specified text. Case is ignored.
     * @param string String to examine.
     * @param end String to compare for matching.
     * @return Returns true if string ends with end, otherwise returns false.
     */
    private static boolean endsWithIgnoreCase(String string, String end) {
        // When end is longer than string the start offset is negative, and regionMatches returns
        // false instead of throwing.
        return string.regionMatches(true, string.length() - end.length(), end, 0, end.length());
    }

    /**
     * Send service loaded response. This will notify the main
     * activity of a service being loaded on the Bluetooth device.
     * @param service One of the SERVICE_x values.
     */
    private void sendServiceResponse(int service) {
        Intent intent = new Intent(RESPONSE_SERVICE);
        intent.putExtra(EXTRA_SERVICE, service);
        sendBroadcast(intent);
    }

    /**
     * Send characteristic write response. This will notify the main
     * activity that the write operation completed successfully.
     * @param characteristic One of the WRITTEN_x values.
     */
    private void sendWrittenResponse(int characteristic) {
        Intent intent = new Intent(RESPONSE_WRITTEN);
        intent.putExtra(EXTRA_CHARACTERISTIC_WRITTEN, characteristic);
        sendBroadcast(intent);
    }

    /**
     * Send notification response. This will notify the main
     * activity of a new notification received.
     * @param characteristic One of the NOTIFICATION_x values.
     */
    private void sendNotificationResponse(int characteristic) {
        // This overload reports a changed value (RESPONSE_NOTIFICATION). The two-argument one
        // reports a subscription change (RESPONSE_ENABLE_NOTIFICATION).
        Intent intent = new Intent(RESPONSE_NOTIFICATION);
        intent.putExtra(EXTRA_CHARACTERISTIC_NOTIFICATION, characteristic);
        sendBroadcast(intent);
    }

    /**
     * Send notification response. This will notify the main
     * activity that a notification has been enabled or disabled.
     * @param characteristic One of the NOTIFICATION_x values.
     * @param enabled True if the notification was enabled, false if disabled.
     */
    private void sendNotificationResponse(int characteristic, boolean enabled) {
        Intent intent = new Intent(RESPONSE_ENABLE_NOTIFICATION);
        intent.putExtra(EXTRA_CHARACTERISTIC_NOTIFICATION, characteristic);
        intent.putExtra(EXTRA_CHARACTERISTIC_STATE, enabled);
        sendBroadcast(intent);
    }

    /**
     * Send extra file transfer data.
     * @param progress One of the PROGRESS_x values.
     * @param fid File identifier.
     * @param size Total file size.
     * @param bytesReceived Number of file bytes received.
     * @param elapsed Milliseconds since the file transfer started.
     */
    private void sendFileTransferProgress(int progress, int fid, int size, int bytesReceived, int elapsed) {
        // File progress goes out on RESPONSE_NOTIFICATION tagged NOTIFICATION_FILE_TRANSFER, with
        // PROGRESS_x telling the events apart. Fields that do not apply are sent as 0.
        Intent intent = new Intent(RESPONSE_NOTIFICATION);
        intent.putExtra(EXTRA_CHARACTERISTIC_NOTIFICATION, NOTIFICATION_FILE_TRANSFER);
        intent.putExtra(EXTRA_FILE_TRANSFER_PROGRESS, progress);
        intent.putExtra(EXTRA_FILE_TRANSFER_FID, fid);
        intent.putExtra(EXTRA_FILE_TRANSFER_SIZE, size);
        intent.putExtra(EXTRA_FILE_TRANSFER_BYTES_RECEIVED, bytesReceived);
        intent.putExtra(EXTRA_FILE_TRANSFER_ELAPSED, elapsed);
        sendBroadcast(intent);
    }

    /**
     * Calculate the back-off timeout to use before trying to upload a file.
     * The maximum delay is 5 minutes.
     * @param backoffIndex File upload attempt index. Starts at 0 after a file upload is successful or a reconnect occurred.
     * @return seconds.
     */
    private static int getBackoffTimeout(int backoffIndex) {
        // For indexes 0-3 the delay is 30 << index seconds. For example, index 2 gives 4 * 30 =
        // 120 seconds. Negative indexes are never produced by the callers.
        if (backoffIndex < 4) {
            // Delay: 30 seconds (0)
            //        1 minute (1)
            //        2 minutes (2)
            //        4 minutes (3)
            return (1 << backoffIndex) * 30;
        }
        // Maximum delay of 5 minutes (index 4 and above).
        return 5 * 60;
    }

    /**
     * Async task used to add a shot into the database.
     */
    private static class AddShotTask extends AsyncTask<AddShotTask.AddShotData, Void, Void> {
        private SessionRepository sessionRepository;

        /**
         * Both task classes are static, so they hold no reference to the service. The repository
         * is passed in explicitly.
         */
        static class AddShotData {
            int sessionId;
            ShotModel shot;

            AddShotData() {
                shot = new ShotModel();
            }
        }

        AddShotTask(SessionRepository sessionRepository) {
            this.sessionRepository = sessionRepository;
        }

        @Override
        protected Void doInBackground(AddShotData... dataSet) {
            // Only the first argument is used. Each task instance carries exactly one shot.
            AddShotData data = dataSet[0];
            sessionRepository.addShot(data.sessionId, data.shot);
            return null;
        }
    }

    /**
     * Async task used to record shot information.
     */
    private static class UpdateShotTask extends AsyncTask<UpdateShotTask.UpdateShotData, Void, Void> {
        private SessionRepository sessionRepository;

        static class UpdateShotData {
            int sessionId;
            ShotModel shot;
            float toxonScaleAverage;

            UpdateShotData() {
                shot = new ShotModel();
            }
        }

        UpdateShotTask(SessionRepository sessionRepository) {
            this.sessionRepository = sessionRepository;
        }

        @Override
        protected Void doInBackground(UpdateShotData... dataSet) {
            // Only the first element is used. The repository does the work on the AsyncTask
            // background thread.
            UpdateShotData data = dataSet[0];
            sessionRepository.updateShot(data.sessionId, data.toxonScaleAverage, data.shot);
            return null;
        }
    }

    /**
     * Async task used to upload files to the cloud storage.
     */
    private class UploadTask extends AsyncTask<String, Integer, Integer> {
        /** Application context for uploading file. */
        private Context context;
        /** Error message. */
        private String errorMessage;

        @Override
        protected void onPreExecute() {
            context = getApplicationContext();

            // Notify the main activity uploading file(s).
            sendFileTransferProgress(PROGRESS_FILE_BACK_HAULING, 0, 0, 0, 0);
        }

        @Override
        protected Integer doInBackground(String... filenames) {
            String filename = filenames[0];

            try {
                // The object key is derived from the cached filename ([device]-[session]-[shot]_[date]_[time].[ext])
                // by turning each '-' into a '/': users/[device]/[session]/[shot]_[date]_[time].[ext]
                String objectKey = "users/" + filename.replace('-', '/');
                Log.i(TAG, "Uploading '" + filename + "' to 'shotdata.example':'" + objectKey + "'");

                final CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                        context,                                        // get the context for the application
                        "YOUR_COGNITO_IDENTITY_POOL_ID",                // Identity Pool ID
                        Regions.US_EAST_2                               // Region
                );
                File file = new File(getCacheDir(), filename);

                // Create an input stream for the file and upload.
                FileInputStream fileInputStream = new FileInputStream(file);
                AmazonS3 s3 = new AmazonS3Client(credentialsProvider, Region.getRegion(Regions.US_EAST_2));
                s3.putObject("shotdata.example", objectKey, fileInputStream, null);

                // The cached file is deleted only after putObject returns. Any exception leaves it
                // in the cache directory for the next attempt.
                file.delete();
                Log.i(TAG, "File '" + filename + "' uploaded successfully");

                return PROGRESS_FILE_BACK_HAULED;
            } catch (Throwable e) {
                Log.w(TAG, "Failed to upload file '" + filename + "': error='" + e.getMessage() + "'");
                errorMessage = "Back haul - '" + e.getMessage() + "'";
            }
            return PROGRESS_FILE_BACK_HAUL_ERROR;
        }

        @Override
        protected void onPostExecute(Integer result) {
            SharedPreferences.Editor editor = preferences.edit();

            // Save the value.
            if (result == PROGRESS_FILE_BACK_HAULED) {
                // Success. Decrease the cached file count.
                filesInCache--;
                editor.putInt("back_haul_success_count", getBackHaulSuccessCount() + 1);
            } else {
                // Failure. Cached file count remains unchanged.
                editor.putInt("back_haul_error_count", getBackHaulErrorCount() + 1);
                editor.putString("last_error", errorMessage);
            }
            editor.apply();

            // Notify the main activity uploaded file(s).
            sendFileTransferProgress(result, 0, 0, 0, 0);

            // uploadTask must be cleared before uploadNextFile, because uploadNextFile does
            // nothing while a task is recorded.
            uploadTask = null;

            if (result == PROGRESS_FILE_BACK_HAULED) {
                // File has been uploaded. Reset back-off timer index, start upload task for next file if there are files remaining.
                backoffTimerIndex = 0;
                uploadNextFile();
            } else {
                // File failed to upload. Start exponential back-off timer.
                if (uploadDelayRunnable == null) {
                    // The index grows by one per consecutive failure, giving delays of 30, 60, 120
                    // and 240 seconds, then 300 seconds from the fifth failure on. A success or a
                    // new network connection resets it to 0.
                    int timeout = getBackoffTimeout(backoffTimerIndex);

                    backoffTimerIndex++;

                    Log.i(TAG, "Waiting " + timeout + " seconds before retrying file upload");

                    uploadDelayRunnable = new Runnable() {
                        @Override
                        public void run() {
                            uploadNextFile();
                            uploadDelayRunnable = null;
                        }
                    };
                    handler.postDelayed(uploadDelayRunnable, timeout * 1000);
                } else {
                    Log.i(TAG, "Upload delay timer already running");
                }
            }
        }
    }

    /**
     * Toxon shot service class.
     *
     * <code>
     * Name: Toxon shot service
     * UUID: 009c6b34-4744-4c88-9f57-1fdc25edc61d
     *
     *       Shot information
     *       ----------------
     *       Name: Shot information
     *       UUID: 7ddc43f3-a71a-4db9-9733-511376594e79
     *       Property: Read, Write, Notify
     *       Size: 32 bytes
     *       struct {
     *          uint32_t totalShotCount;       // total number of shots
     *          uint32_t sessionId;            // session id
     *          uint32_t sessionShotCount;     // number of shots in the current session
     *          float averageToxonScale;       // Average toxon scale reading for the session
     *          float lastToxonScale;          // Last toxon scale reading of the session
     *          float lowToxonScale;           // Lowest toxon scale reading of the session
     *          float highToxonScale;          // Highest toxon scale reading of the session
     *          uint32_t reserved;             // Reserved
     *       }
     *
     *       Calibration mode
     *       ----------------
     *       Name: Calibration mode
     *       UUID: 358b37e4-950f-4057-8f48-57a9da95f1b0
     *       Property: Read, Write, Notify
     *       Size: 1 byte
     *       uint8_t Mode; enum CalibrationMode {
     *           CalibrationMode_Stop = 0,
     *           CalibrationMode_Start = 1,
     *           CalibrationMode_Cancel = 255
     *       }
     *
     *       Reset session
     *       -------------
     *       Name: Reset session
     *       UUID: 368b37e4-950f-4057-8f48-57a9da95f1b0
     *       Property: Write
     *       Size: 1 byte
     *       uint8_t ResetShotInfo
     *
     *       Calibration threshold
     *       ---------------------
     *       Name: Toxon calibration threshold
     *       UUID: 378b37e4-950f-4057-8f48-57a9da95f1b0
     *       Property: Read, Write, Notify
     *       Size: 4 byte
     *       int32_t CalibrationThreshold;
     *
     *       Reset device
     *       ------------
     *       Name: Reset device
     *       UUID: 388b37e4-950f-4057-8f48-57a9da95f1b0
     *       Property: Write
     *       Size: 1 byte
     *       uint8_t ResetType; enum ResetType {
     *           Off = 1,
     *           Full = 2,
     *           Warm = 3,
     *           FactoryDefaults = 0xDB,
     *       }
     * </code>
     */
    class ToxonShotService {
        /** Service present flag. */
        boolean hasService;
        /** Shot info present flag. */
        boolean hasShotInfo;
        /** Calibration mode present flag. */
        boolean hasCalibrationMode;
        /** Reset session present flag. */
        boolean hasResetSession;
        /** Calibration threshold present flag. */
        boolean hasCalibrationThreshold;
        /** Reset device present flag. */
        boolean hasResetDevice;
        /** UUID index, either zero or one. */
        int uuidIndex;
        /** Shot info. */
        ShotInfo shotInfo;
        /** Calibration mode. -1 indicates the mode has not been retrieved. */
        int calibrationMode = -1;
        /** Calibration threshold. -1 indicates the threshold has not been retrieved. */
        int calibrationThreshold = -1;

        /** Calibration mode: stop. */
        static final int CALIBRATION_MODE_STOP = 0;
        /** Calibration mode: start. */
        static final int CALIBRATION_MODE_START = 1;
        /** Calibration mode: cancel. */
        static final int CALIBRATION_MODE_CANCEL = 0xff;
        /** Reset device: off. */
        static final int RESET_DEVICE_OFF = 1;
        /** Reset device: full reset. */
        static final int RESET_DEVICE_FULL = 2;
        /** Reset device: warm reset. */
        static final int RESET_DEVICE_WARM = 3;
        /** Reset device: factory defaults. */
        static final int RESET_DEVICE_FACTORY_DEFAULTS = 0xdb;

        /**
         * Shot information object.
         */
        class ShotInfo {
            /** Total shot count. */
            int totalShotCount;
            /** The total shot count field is valid. */
            boolean totalShotCountValid;
            /** Session identifier. */
            int sessionId;
            /** The session identifier field is valid. */
            boolean sessionIdValid;
            /** Shot count for the session. */
            int sessionShotCount;
            /** The session shot count field is valid. */
            boolean sessionShotCountValid;
            /** Average weight for the session's shots. */
            float averageToxonScale;
            /** The average weight field is valid. */
            boolean averageToxonScaleValid;
            /** Last toxon scale reading for the session's shots */
            float lastToxonScale;
            /** The last toxon scale reading field is valid. */
            boolean lastToxonScaleValid;
            /** Lowest toxon scale reading for the session's shots */
            float lowToxonScale;
            /** The lowest weight field is valid. */
            boolean lowToxonScaleValid;
            /** Highest toxon scale reading for the session's shots */
            float highToxonScale;
            /** The highest weight field is valid. */
            boolean highToxonScaleValid;
            /** Reserved. */
            float reserved;
            /** The reserved field is valid. */
            boolean reservedValid;
        }

        /**
         * Test if the service, characteristics and other data have been retrieved.
         * @return True if the service has been fully initialized.
         */
        boolean isLoaded() {
            // The service counts as loaded once each present characteristic has a value.
            // Characteristics the device lacks are ignored, so a service with none of them is
            // loaded at once.
            return (!(hasShotInfo && shotInfo == null) &&
                    !(hasCalibrationMode && calibrationMode == -1) &&
                    !(hasCalibrationThreshold && calibrationThreshold == -1));
        }

        /**
         * Initialize the service, sending read and write requests to receive/send
         * initial data from the device.
         */
        void requestService() {
            // Version 0 UUIDs are checked first. The chosen uuidIndex is then used for every
            // characteristic lookup, read and write in this service.
            hasService = false;
            // Check for the support of version 1 and 2 of the service UUID.
            if (hasService(UUID_TOXON_SHOT_SERVICE[0])) {
                uuidIndex = 0;
                hasService = true;
            } else if (hasService(UUID_TOXON_SHOT_SERVICE[1])) {
                uuidIndex = 1;
                hasService = true;
            }

            if (hasService) {
                hasShotInfo = hasCharacteristic(UUID_TOXON_SHOT_SERVICE[uuidIndex], UUID_SHOT_INFO[uuidIndex]);
                // Request the shot info is the service exists and the characteristic was found.
                if (hasShotInfo) {
                    readCharacteristic(UUID_TOXON_SHOT_SERVICE[uuidIndex], UUID_SHOT_INFO[uuidIndex]);
                }
                hasCalibrationMode = hasCharacteristic(UUID_TOXON_SHOT_SERVICE[uuidIndex], UUID_CALIBRATION_MODE[uuidIndex]);
                // Request the calibration mode is the service exists and the characteristic was found.
                if (hasCalibrationMode) {
                    readCharacteristic(UUID_TOXON_SHOT_SERVICE[uuidIndex], UUID_CALIBRATION_MODE[uuidIndex]);
                }
                // Request reset session is the service exists and the characteristic was found. This cannot be read.
                hasResetSession = hasCharacteristic(UUID_TOXON_SHOT_SERVICE[uuidIndex], UUID_RESET_SESSION[uuidIndex]);
                hasCalibrationThreshold = hasCharacteristic(UUID_TOXON_SHOT_SERVICE[uuidIndex], UUID_CALIBRATION_THRESHOLD[uuidIndex]);
                // Request the calibration threshold is the service exists and the characteristic was found.
                if (hasCalibrationThreshold) {
                    readCharacteristic(UUID_TOXON_SHOT_SERVICE[uuidIndex], UUID_CALIBRATION_THRESHOLD[uuidIndex]);
                }
                // Request reset device is the service exists and the characteristic was found.
                hasResetDevice = hasCharacteristic(UUID_TOXON_SHOT_SERVICE[uuidIndex], UUID_RESET_DEVICE[uuidIndex]);
            }
        }

        /**
         * Set the shot information on the device. Only shot information received from the device can be set.
         */
        void setShotInfo() {
            // reservedValid is set only after all 32 bytes have parsed, so this write happens only
            // when every field came from a complete read.
            if (hasService && hasShotInfo && shotInfo.reservedValid) {
                // The 32 bytes are seven 4-byte fields plus the 4-byte reserved word, all
                // little-endian as in the struct above.
                ByteBuffer data = ByteBuffer.allocate(32);
                data.order(ByteOrder.LITTLE_ENDIAN);
                data.putInt(shotInfo.totalShotCount);
                data.putInt(shotInfo.sessionId);
                data.putInt(shotInfo.sessionShotCount);
                data.putFloat(shotInfo.averageToxonScale);
                data.putFloat(shotInfo.lastToxonScale);
                data.putFloat(shotInfo.lowToxonScale);
                data.putFloat(shotInfo.highToxonScale);
                // Fixed value written to the reserved field.
                data.putInt(-998834624);
                writeCharacteristic(UUID_TOXON_SHOT_SERVICE[uuidIndex], UUID_SHOT_INFO[uuidIndex], data.array());
            }
        }

        /**
         * Set the calibration mode on the device.
         * @param mode A value of CALIBRATION_MODE_x.
         */
        void setCalibrationMode(int mode) {
            byte[] data = { (byte)mode };
            writeCharacteristic(UUID_TOXON_SHOT_SERVICE[uuidIndex], UUID_CALIBRATION_MODE[uuidIndex], data);
        }

        /**
         * Reset the current session.
         */
        void resetSession() {
            // Writing the value 1 requests a session reset. The completion comes back as
            // WRITTEN_RESET_SESSION.
            byte[] data = { 1 };
            writeCharacteristic(UUID_TOXON_SHOT_SERVICE[uuidIndex], UUID_RESET_SESSION[uuidIndex], data);
        }

        /**
         * Set the calibration threshold on the device.
         * @param threshold New threshold for shot measurement.
         */
        void setCalibrationThreshold(int threshold) {
            // The threshold is written as a little-endian int32, low byte first, matching
            // receivedCalibrationThreshold.
            byte[] data = {
                    (byte)(threshold), (byte)(threshold >> 8),
                    (byte)(threshold >> 16), (byte)(threshold >> 24)
            };
            writeCharacteristic(UUID_TOXON_SHOT_SERVICE[uuidIndex], UUID_CALIBRATION_THRESHOLD[uuidIndex], data);
        }

        /**
         * Reset the device.
         * @param type A value of RESET_DEVICE_x.
         */
        void resetDevice(int type) {
            byte[] data = { (byte)type };
            writeCharacteristic(UUID_TOXON_SHOT_SERVICE[uuidIndex], UUID_RESET_DEVICE[uuidIndex], data);
        }

        /**
         * Enable or disable notification for the specified characteristic.
         * @param characteristic The type of characteristic to enable or disable.
         * @param enabled true to enable, false to disable.
         */
        void enableNotification(int characteristic, boolean enabled) {
            // Ids other than the three shot characteristics are ignored.
            switch (characteristic) {
                case NOTIFICATION_SHOT_INFO:
                    // Shot information characteristic.
                    ToxonLeService.this.enableNotification(UUID_TOXON_SHOT_SERVICE[uuidIndex], UUID_SHOT_INFO[uuidIndex], enabled);
                    break;
                case NOTIFICATION_CALIBRATION_MODE:
                    // Calibration mode characteristic.
                    ToxonLeService.this.enableNotification(UUID_TOXON_SHOT_SERVICE[uuidIndex], UUID_CALIBRATION_MODE[uuidIndex], enabled);
                    break;
                case NOTIFICATION_CALIBRATION_THRESHOLD:
                    // Calibration threshold characteristic.
                    ToxonLeService.this.enableNotification(UUID_TOXON_SHOT_SERVICE[uuidIndex], UUID_CALIBRATION_THRESHOLD[uuidIndex], enabled);
                    break;
            }
        }

        /**
         * Reset the service object to default values.
         */
        private void resetService() {
            // Mode and threshold go back to -1 and shotInfo to null, so isLoaded waits for fresh
            // reads after a reconnect.
            uuidIndex = 0;
            hasService = false;
            hasShotInfo = false;
            shotInfo = null;
            hasCalibrationMode = false;
            calibrationMode = -1;
            hasResetSession = false;
            hasCalibrationThreshold = false;
            calibrationThreshold = -1;
            hasResetDevice = false;
        }

        /**
         * Receive shot info. This is called in response to a read request and
         * as part of a read/write/notification callback from the Bluetooth GATT.
         * @param data Shot information data.
         */
        private void receivedShotInfo(byte[] data, boolean unsolicited) {
            if (data != null) {
                // A short packet throws partway through. The fields before the shortfall are
                // updated and marked valid, the later fields keep their earlier values, and the
                // database update below still runs.
                try {
                    ByteBuffer byteArray = ByteBuffer.allocate(data.length);
                    byteArray.order(ByteOrder.LITTLE_ENDIAN);
                    byteArray.put(data);
                    byteArray.rewind();

                    // Shot information
                    if (shotInfo == null) {
                        shotInfo = new ShotInfo();
                    }
                    shotInfo.totalShotCount = byteArray.getInt();
                    shotInfo.totalShotCountValid = true;
                    shotInfo.sessionId = byteArray.getInt();
                    shotInfo.sessionIdValid = true;
                    shotInfo.sessionShotCount = byteArray.getInt();
                    shotInfo.sessionShotCountValid = true;
                    shotInfo.averageToxonScale = byteArray.getFloat();
                    shotInfo.averageToxonScaleValid = true;
                    shotInfo.lastToxonScale = byteArray.getFloat();
                    shotInfo.lastToxonScaleValid = true;
                    shotInfo.lowToxonScale = byteArray.getFloat();
                    shotInfo.lowToxonScaleValid = true;
                    shotInfo.highToxonScale = byteArray.getFloat();
                    shotInfo.highToxonScaleValid = true;
                    // The reserved word is read as an int and widened to float.
                    shotInfo.reserved = byteArray.getInt();
                    shotInfo.reservedValid = true;
                } catch (BufferUnderflowException e) {
                    // Buffer doesn't contain full shot information.
                }

                // Update shot database.
                updateShotDatabase();

                if (!unsolicited) {
                    // Response to a direct read, update the response.
                    sendResponse();
                } else {
                    // Received as a notification, update response and only the shot info.
                    sendNotificationResponse(NOTIFICATION_SHOT_INFO);
                }
            } else {
                Log.w(TAG, "Invalid shot info received");
            }
        }

        /**
         * Update the shot database with shot information received from the device,
         * including the average toxon scale for the device, session information and details
         * about the last shot taken.
         */
        private void updateShotDatabase() {
            // This runs on every shot-info read or notification. calibrationThreshold may still be
            // -1 if its read has not completed yet.
            UpdateShotTask.UpdateShotData data = new UpdateShotTask.UpdateShotData();

            // Device information (session identifier, device identifier, etc.).
            data.sessionId = shotInfo.sessionId;
            data.toxonScaleAverage = shotInfo.averageToxonScale;
            if (deviceInformationService.hasSystemId) {
                data.shot.deviceId = deviceInformationService.systemId;
            }

            // Shot information (shot identifier, toxon scale, etc.).
            data.shot.shotId = shotInfo.sessionShotCount;
            data.shot.date = Calendar.getInstance();
            data.shot.calibrationThreshold = calibrationThreshold;
            data.shot.toxonScale = shotInfo.lastToxonScale;

            // Create and execute asynchronous task to update the database.
            new UpdateShotTask(sessionRepository).execute(data);
        }

        /**
         * Receive the calibration mode.
         * @param data Calibration mode: 0 = stop, 1 = start.
         * @param unsolicited Data was received as a notification and not a solicited
         *                    read request or a write operation response.
         */
        private void receivedCalibrationMode(byte[] data, boolean unsolicited) {
            if (data != null && data.length >= 1) {
                // Masking with 0xff turns CALIBRATION_MODE_CANCEL (0xff), which arrives as byte
                // -1, back into 255.
                calibrationMode = data[0] & 0xff;

                if (!unsolicited) {
                    // Response to a direct read, update the response.
                    sendResponse();
                } else {
                    // Received as a notification.
                    sendNotificationResponse(NOTIFICATION_CALIBRATION_MODE);
                }
            } else {
                Log.w(TAG, "Invalid calibration mode received");
            }
        }

        /**
         * Receive the calibration threshold.
         * @param data Threshold for impact measurement.
         * @param unsolicited Data was received as a notification and not a solicited
         *                    read request or a write operation response.
         */
        private void receivedCalibrationThreshold(byte[] data, boolean unsolicited) {
            if (data != null && data.length >= 4) {
                // This assembles a little-endian int32 from 4 bytes, and the 0xff masks stop sign
                // extension. setCalibrationThreshold does the reverse, for example writing 1000 as
                // E8 03 00 00.
                calibrationThreshold = (data[0] & 0xff) | ((data[1] & 0xff) << 8) |
                        ((data[2] & 0xff) << 16) | ((data[3] & 0xff) << 24);

                if (!unsolicited) {
                    // Response to a direct read, update the response.
                    sendResponse();
                } else {
                    // Received as a notification.
                    sendNotificationResponse(NOTIFICATION_CALIBRATION_THRESHOLD);
                }
            } else {
                Log.w(TAG, "Invalid calibration threshold received");
            }
        }

        /**
         * Send shot information response to the UI. This is sent in response to
         * a request to retrieve the shot information.
         */
        private void sendResponse() {
            if (isLoaded()) {
                sendServiceResponse(SERVICE_TOXON_SHOT);
            }
        }
    }

    /**
     * Current time service class.
     *
     * <code>
     * Name: Current Time Service
     * UUID: 0x1805
     * Service contains the following characteristics:
     *      Current time
     *      Local time information
     *
     *       00002a2b-0000-1000-8000-00805f9b34fb
     *       Current time
     *       -----------
     *       struct {
     *          uint16_t year;
     *          uint8_t month; enum { Unknown = 0, January = 1, February = 2, March = 3, April = 4, May = 5, June = 6, July = 7, August = 8, September = 9, October = 10, November = 11, December = 12 }
     *          uint8_t day;
     *          uint8_t hours;
     *          uint8_t minutes;
     *          uint8_t seconds;
     *          uint8_t dayOfWeek;            // unknown day of week = 0, Monday = 1..Sunday = 7.
     *          uint8_t fractions;            // 1/256 seconds.
     *          uint8_t adjustReason;
     *       }
     *
     *       00002a0f-0000-1000-8000-00805f9b34fb
     *       Local time information
     *       ---------------------
     *       struct {
     *          int8_t zone;                  // Time zone offset in 15 minute increments.
     *          uint8_t dst;                  // DST offsets: 0 = not set, 2 = + 0.5h, 4 = +1h, 8 = +2h
     *       }
     * </code>
     */
    class CurrentTimeService {
        /** Service present flag. */
        boolean hasService;
        /** Current time present flag. */
        boolean hasCurrentTime;
        /** Local time information present flag. */
        boolean hasLocalTimeInformation;
        /** Current time valid flag. It is not considered valid if not received from the device. */
        boolean currentTimeValid;
        /** Local time information valid flag. It is not considered valid if not received from the device. */
        boolean localTimeInformationValid;

        /** The calendar contains the current time. */
        Calendar calendar;

        /**
         * Test if the service, characteristics and other data have been retrieved.
         * @return True if the service has been fully initialized.
         */
        boolean isLoaded() {
            return ((!hasCurrentTime || (hasCurrentTime && currentTimeValid)) &&
                    (!hasLocalTimeInformation || (hasLocalTimeInformation && localTimeInformationValid)));
        }

        /**
         * Initialize the service, sending read and write requests to receive/send
         * initial data from the device.
         */
        void requestService() {
            hasService = hasService(UUID_CURRENT_TIME_SERVICE);
            if (hasService) {
                hasCurrentTime = hasCharacteristic(UUID_CURRENT_TIME_SERVICE, UUID_CURRENT_TIME);
                // Request the current time is the service exists and the characteristic was found.
                if (hasCurrentTime) {
                    readCharacteristic(UUID_CURRENT_TIME_SERVICE, UUID_CURRENT_TIME);
                }
                hasLocalTimeInformation = hasCharacteristic(UUID_CURRENT_TIME_SERVICE, UUID_LOCAL_TIME_INFORMATION);
                // Request the local time information is the service exists and the characteristic was found.
                if (hasLocalTimeInformation) {
                    readCharacteristic(UUID_CURRENT_TIME_SERVICE, UUID_LOCAL_TIME_INFORMATION);
                }
            }
        }

        /**
         * Sets the current time on the device.
         * @param calendar Time and date to set.
         * @param read Should the values be read back after the values are set.
         */
        void setTime(Calendar calendar, boolean read) {
            if (hasCurrentTime) {
                int year = calendar.get(Calendar.YEAR);

                // Java day of week: 1 = Sunday, 2 = Monday, ..., 7 = Saturday.
                // Convert to 0 = Monday, ..., 6 = Sunday using (javaDayOfWeek - 2 + 7) % 7.
                // Convert to 1 = Monday, ..., 7 = Sunday by adding 1.
                int bluetoothDayOfWeek = (((calendar.get(Calendar.DAY_OF_WEEK) - 2 + 7) % 7) + 1);

                // The year is little-endian, low byte first. The month is shifted from Calendar's
                // 0-based value to 1-12.
                byte[] data = {
                        (byte)(year), (byte)(year >> 8),
                        (byte)(calendar.get(Calendar.MONTH) + 1),
                        (byte)calendar.get(Calendar.DAY_OF_MONTH),
                        (byte)calendar.get(Calendar.HOUR_OF_DAY),
                        (byte)calendar.get(Calendar.MINUTE),
                        (byte)calendar.get(Calendar.SECOND),
                        (byte)bluetoothDayOfWeek,
                        (byte)((calendar.get(Calendar.MILLISECOND) * 256) / 1000),
                        2 // adjust reason
                };
                writeCharacteristic(UUID_CURRENT_TIME_SERVICE, UUID_CURRENT_TIME, data);
                // Re-request the current time after updating the value in case there was an issue with the write.
                if (read) {
                    // Reading back after the write refreshes currentTimeValid, and through
                    // sendResponse it tells the UI what the device actually stored.
                    readCharacteristic(UUID_CURRENT_TIME_SERVICE, UUID_CURRENT_TIME);
                }
            }
            if (hasLocalTimeInformation) {
                int offset = calendar.get(Calendar.ZONE_OFFSET) / 1000 / 60;
                int dstOffset = calendar.get(Calendar.DST_OFFSET) / 1000 / 60;

                // Bluetooth time zone is in 15 minute increments.
                byte timeZone = (byte) (offset / 15);

                byte[] data = {
                        (byte)(timeZone),
                        (byte)(dstOffset >= 120 ? 8 : (dstOffset >= 60 ? 4: (dstOffset >= 30 ? 2 : 0)))
                };
                writeCharacteristic(UUID_CURRENT_TIME_SERVICE, UUID_LOCAL_TIME_INFORMATION, data);
                // Re-request the local time information after updating the value in case there was an issue with the write.
                if (read) {
                    readCharacteristic(UUID_CURRENT_TIME_SERVICE, UUID_LOCAL_TIME_INFORMATION);
                }
            }
        }

        /**
         * Reset the service object to default values.
         */
        private void resetService() {
            // Clearing calendar makes the next received value build a fresh Calendar, including
            // the zone defaults above.
            hasService = false;
            hasCurrentTime = false;
            currentTimeValid = false;
            hasLocalTimeInformation = false;
            localTimeInformationValid = false;
            calendar = null;
        }

        /**
         * Receive current time. This is called in response to a read request and
         * as part of a read/write callback from the Bluetooth GATT.
         * @param data Current time data.
         */
        private void receivedCurrentTime(byte[] data) {
            // Ten bytes are required, matching the full struct. The day-of-week byte (index 7) and
            // the adjust-reason byte (index 9) are not used.
            if (data != null && data.length >= 10) {
                // The year is little-endian. For example, bytes 0x34, 0x12 give 0x1234.
                int year = ((data[1] & 0xff) << 8) | (data[0] & 0xff);
                int month = (data[2] & 0xff) - 1;
                int dayOfMonth = data[3] & 0xff;
                int hour = data[4] & 0xff;
                int minute = data[5] & 0xff;
                int second = data[6] & 0xff;
                // fractions: 1/256 of a second
                int milliseconds = (data[8] & 0xff) * 1000 / 256;

                currentTimeValid = true;

                // When the time arrives before the local time information, the zone and DST are
                // set to 0 until receivedLocalTimeInformation fills them in.
                if (calendar == null) {
                    calendar = Calendar.getInstance();
                    calendar.set(Calendar.ZONE_OFFSET, 0);
                    calendar.set(Calendar.DST_OFFSET, 0);
                }

                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, second);
                calendar.set(Calendar.MILLISECOND, milliseconds);

                // Current time has been retrieved, send current time response to UI.
                sendResponse();
            } else {
                Log.w(TAG, "Invalid current time received");
            }
        }

        /**
         * Receive the local time information. This is called in response to a read request and
         * as part of a read/write callback from the Bluetooth GATT.
         * @param data Local time information data.
         */
        private void receivedLocalTimeInformation(byte[] data) {
            if (data != null && data.length >= 2) {
                // Bluetooth time zone is in 15 minute increments.
                int zoneOffset = (data[0] * 15) * 60 * 1000;
                // DST codes 2, 4 and 8 map to 30, 60 and 120 minutes. Any other code, 0 included,
                // gives no DST.
                int dstOffset = data[1] == 2 ? 30 * 60 * 1000 : data[1] == 4 ? 60 * 60 * 1000 : data[1] == 8 ? 120 * 60 * 1000 : 0;

                localTimeInformationValid = true;

                if (calendar == null) {
                    calendar = Calendar.getInstance();
                    // When the zone arrives first, the date and time fields are zeroed. Only the
                    // zone and DST carry meaning until receivedCurrentTime overwrites the rest.
                    calendar.set(Calendar.YEAR, 0);
                    calendar.set(Calendar.MONTH, 0);
                    calendar.set(Calendar.DAY_OF_MONTH, 0);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                }

                calendar.set(Calendar.ZONE_OFFSET, zoneOffset);
                calendar.set(Calendar.DST_OFFSET, dstOffset);

                // Local time information has been retrieved, send current time response to UI.
                sendResponse();
            } else {
                Log.w(TAG, "Invalid local time information received");
            }
        }

        /**
         * Send the current time response to the UI. This is sent in response to
         * a request to retrieved the current time from the device.
         */
        private void sendResponse() {
            if (isLoaded()) {
                sendServiceResponse(SERVICE_CURRENT_TIME);
            }
        }
    }

    /**
     * Battery service class.
     *
     * Name: Battery Service
     * UUID: 0x180F
     * Service contains the following characteristic:
     *      Battery Level
     *
     *      00002a19-0000-1000-8000-00805f9b34fb
     *      Battery Level
     *      -------------
     *      uint8_t batteryLevel;
     */
    class BatteryService {
        /** Service present flag. */
        boolean hasService;
        /** Battery level present flag. */
        boolean hasBatteryLevel;
        /** Battery level 0-100%. */
        int batteryLevel;

        BatteryService() {
            // -1 marks the battery level as not yet read, which isLoaded relies on.
            batteryLevel = -1;
        }

        /**
         * Test if the service, characteristics and other data have been retrieved.
         * @return True if the service has been fully initialized.
         */
        boolean isLoaded() {
            // batteryLevel uses -1 for "not read yet", set in the constructor and in resetService.
            // Valid values after masking run from 0 to 255.
            return (!hasBatteryLevel || (hasBatteryLevel && batteryLevel != -1));
        }

        /**
         * Initialize the service, sending read and write requests to receive/send
         * initial data from the device.
         */
        void requestService() {
            hasService = hasService(UUID_BATTERY_SERVICE);
            if (hasService) {
                hasBatteryLevel = hasCharacteristic(UUID_BATTERY_SERVICE, UUID_BATTERY_LEVEL);
                // Request the battery level is the service exists and the characteristic was found.
                if (hasBatteryLevel) {
                    readCharacteristic(UUID_BATTERY_SERVICE, UUID_BATTERY_LEVEL);
                }
            }
        }

        /**
         * Enable or disable notification for the specified characteristic.
         * @param characteristic The type of characteristic to enable or disable.
         * @param enabled true to enable, false to disable.
         */
        void enableNotification(int characteristic, boolean enabled) {
            if (characteristic == NOTIFICATION_BATTERY_LEVEL) {
                ToxonLeService.this.enableNotification(UUID_BATTERY_SERVICE, UUID_BATTERY_LEVEL, enabled);
            }
        }

        /**
         * Reset the service object to default values.
         */
        private void resetService() {
            hasService = false;
            hasBatteryLevel = false;
            batteryLevel = -1;
        }

        /**
         * Receive battery level. This is called in response to a read request and
         * as part of a read/write/notification callback from the Bluetooth GATT.
         * @param data Battery level.
         */
        private void receivedBatteryLevel(byte[] data, boolean unsolicited) {
            if (data != null && data.length >= 1) {
                // The masking keeps levels above 127 positive, since Java bytes are signed.
                batteryLevel = data[0] & 0xff;

                if (!unsolicited) {
                    // Response to a direct read, update the response.
                    sendResponse();
                } else {
                    // Received as a notification, update response and only the battery level.
                    sendNotificationResponse(NOTIFICATION_BATTERY_LEVEL);
                }
            } else {
                Log.w(TAG, "Invalid battery data received");
            }
        }

        /**
         * Send the battery level response to the UI. This is sent in response to
         * a request to retrieved the battery level from the device.
         */
        private void sendResponse() {
            if (isLoaded()) {
                sendServiceResponse(SERVICE_BATTERY);
            }
        }
    }

    /**
     * Device information service class.
     *
     * UUID: 0x180A - 0000180A-0000-1000-8000-00805F9B34FB
     * Service contains the following characteristics:
     *      Manufacturer name: optional.
     *      System ID: optional.
     *      Model number: optional.
     *      Serial number: optional.
     *      Firmware revision: optional.
     *      Hardware revision: optional.
     */
    class DeviceInformationService {
        /** Service present flag. */
        boolean hasService;

        /** Manufacturer name present flag. */
        boolean hasManufacturerName;
        /** System ID name present flag. */
        boolean hasSystemId;
        /** Model number present flag. */
        boolean hasModelNumber;
        /** Serial number present flag. */
        boolean hasSerialNumber;
        /** Firmware revision present flag. */
        boolean hasFirmwareRevision;
        /** Hardware revision present flag. */
        boolean hasHardwareRevision;

        /** Manufacturer name. */
        String manufacturerName;
        /** System ID. */
        long systemId;
        /** Model name. */
        String modelNumber;
        /** Serial number. */
        String serialNumber;
        /** Firmware revision. */
        String firmwareRevision;
        /** Hardware revision. */
        String hardwareRevision;

        /**
         * Test if the service, characteristics and other data have been retrieved.
         * @return True if the service has been fully initialized.
         */
        boolean isLoaded() {
            // systemId has no separate received flag. resetService sets it to 0, and isLoaded
            // waits until it changes.
            return (!hasManufacturerName || (hasManufacturerName && manufacturerName != null)) &&
                    (!hasSystemId || (hasSystemId && systemId != 0)) &&
                    (!hasModelNumber || (hasModelNumber && modelNumber != null)) &&
                    (!hasSerialNumber || (hasSerialNumber && serialNumber != null)) &&
                    (!hasFirmwareRevision || (hasFirmwareRevision && firmwareRevision != null)) &&
                    (!hasHardwareRevision || (hasHardwareRevision && hardwareRevision != null));
        }

        /**
         * Initialize the service, sending read requests to receive initial data from the device.
         */
        void requestService() {
            hasService = hasService(UUID_DEVICE_INFORMATION_SERVICE);
            if (hasService) {
                hasManufacturerName = hasCharacteristic(UUID_DEVICE_INFORMATION_SERVICE, UUID_MANUFACTURER_NAME_STRING);
                // Request the manufacturer name is the service exists and the characteristic was found.
                if (hasManufacturerName) {
                    readCharacteristic(UUID_DEVICE_INFORMATION_SERVICE, UUID_MANUFACTURER_NAME_STRING);
                }
                hasSystemId = hasCharacteristic(UUID_DEVICE_INFORMATION_SERVICE, UUID_SYSTEM_ID);
                // Request the system id is the service exists and the characteristic was found.
                if (hasSystemId) {
                    readCharacteristic(UUID_DEVICE_INFORMATION_SERVICE, UUID_SYSTEM_ID);
                }
                hasModelNumber = hasCharacteristic(UUID_DEVICE_INFORMATION_SERVICE, UUID_MODEL_NUMBER_STRING);
                // Request the model number is the service exists and the characteristic was found.
                if (hasModelNumber) {
                    readCharacteristic(UUID_DEVICE_INFORMATION_SERVICE, UUID_MODEL_NUMBER_STRING);
                }
                hasSerialNumber = hasCharacteristic(UUID_DEVICE_INFORMATION_SERVICE, UUID_SERIAL_NUMBER_STRING);
                // Request the serial number is the service exists and the characteristic was found.
                if (hasSerialNumber) {
                    readCharacteristic(UUID_DEVICE_INFORMATION_SERVICE, UUID_SERIAL_NUMBER_STRING);
                }
                hasFirmwareRevision = hasCharacteristic(UUID_DEVICE_INFORMATION_SERVICE, UUID_FIRMWARE_REVISION_STRING);
                // Request the firmware revision is the service exists and the characteristic was found.
                if (hasFirmwareRevision) {
                    readCharacteristic(UUID_DEVICE_INFORMATION_SERVICE, UUID_FIRMWARE_REVISION_STRING);
                }
                hasHardwareRevision = hasCharacteristic(UUID_DEVICE_INFORMATION_SERVICE, UUID_HARDWARE_REVISION_STRING);
                // Request the hardware revision is the service exists and the characteristic was found.
                if (hasHardwareRevision) {
                    readCharacteristic(UUID_DEVICE_INFORMATION_SERVICE, UUID_HARDWARE_REVISION_STRING);
                }
            }
        }

        /**
         * Reset the service object to default values.
         */
        private void resetService() {
            hasService = false;

            hasManufacturerName = false;
            manufacturerName = null;

            hasSystemId = false;
            systemId = 0;

            hasModelNumber = false;
            modelNumber = null;

            hasSerialNumber = false;
            serialNumber = null;

            hasFirmwareRevision = false;
            firmwareRevision = null;

            hasHardwareRevision = false;
            hardwareRevision = null;
        }

        /**
         * Receive manufacturer name. This is called in response to a read request and
         * as part of a read/write/notification callback from the Bluetooth GATT.
         * @param manufacturerName Manufacturer name.
         */
        private void receivedManufacturerName(String manufacturerName) {
            this.manufacturerName = manufacturerName;

            // Manufacturer name has been retrieved, send manufacturer name response to UI.
            sendResponse();
        }

        /**
         * Receive system id. This is called in response to a read request and
         * as part of a read/write/notification callback from the Bluetooth GATT.
         * @param data System identifier bytes.
         */
        private void receivedSystemId(byte[] data) {
            // Eight bytes are required. A shorter value is only logged, so hasSystemId stays true
            // while isLoaded keeps waiting.
            if (data != null && data.length >= 8) {
                // System id is stored little endian: lower 32 bits first, then upper 32 bits.
                int LSB = (data[3] & 0xff) << 24 | (data[2] & 0xff) << 16 | (data[1] & 0xff) << 8 | (data[0] & 0xff);
                int MSB = (data[7] & 0xff) << 24 | (data[6] & 0xff) << 16 | (data[5] & 0xff) << 8 | (data[4] & 0xff);

                // Masking LSB keeps sign extension from filling the upper 32 bits. For example,
                // bytes 01 00 00 00 00 00 00 80 give 0x8000000000000001; without the mask, an LSB
                // of 0xFFFFFFFF would become -1 and wipe out MSB.
                systemId = ((long)(LSB) & 0xffffffffL) | ((long)(MSB) << 32);

                // System id has been retrieved, send system id response to UI.
                sendResponse();
            } else {
                Log.w(TAG, "Invalid system id received");
            }
        }

        /**
         * Receive the model number. This is called in response to a read request and
         * as part of a read/write/notification callback from the Bluetooth GATT.
         * @param modelNumber Model name.
         */
        private void receivedModelNumber(String modelNumber) {
            this.modelNumber = modelNumber;

            // Model number has been retrieved, send model number response to UI.
            sendResponse();
        }

        /**
         * Receive the serial number. This is called in response to a read request and
         * as part of a read/write/notification callback from the Bluetooth GATT.
         * @param serialNumber Serial number.
         */
        private void receivedSerialNumber(String serialNumber) {
            this.serialNumber = serialNumber;

            // Serial number has been retrieved, send serial number response to UI.
            sendResponse();
        }

        /**
         * Receive the firmware revision. This is called in response to a read request and
         * as part of a read/write/notification callback from the Bluetooth GATT.
         * @param firmwareRevision Firmware version.
         */
        private void receivedFirmwareRevision(String firmwareRevision) {
            this.firmwareRevision = firmwareRevision;

            // Firmware revision has been retrieved, send firmware revision response to UI.
            sendResponse();
        }

        /**
         * Receive the hardware revision. This is called in response to a read request and
         * as part of a read/write/notification callback from the Bluetooth GATT.
         * @param hardwareRevision Hardware version.
         */
        private void receivedHardwareRevision(String hardwareRevision) {
            this.hardwareRevision = hardwareRevision;

            // Hardware revision has been retrieved, send hardware revision response to UI.
            sendResponse();
        }

        /**
         * Send the device information response to the UI. This is sent in response to
         * a request to retrieved the device information from the device.
         */
        private void sendResponse() {
            if (isLoaded()) {
                sendServiceResponse(SERVICE_DEVICE_INFORMATION);
            }
        }
    }

    /**
     * Toxon file service.
     *
     * <code>
     * Name: Toxon file transfer service
     * UUID: 00004000-0000-1000-8000-00805F9B34FB
     *
     *    File control
     *    ------------
     *    UUID: 00004001-0000-1000-8000-00805F9B34FB
     *    Characteristic properties: notify, write
     *    struct {
     *       uint32_t fid;
     *       uint32_t size;
     *       uint32_t crc;
     *
     *       // host -> device
     *       public enum Ack {
     *          Status_Success = 0,
     *          Status_CrcMismatch = 0x81,
     *       }
     *       uint32_t ack;
     *    }
     *
     *    File data
     *    ---------
     *    UUID: 00004002-0000-1000-8000-00805F9B34FB
     *    Characteristic properties: notify
     *    struct {
     *       uint32_t fid;    // file id
     *       uint32_t offset; // offset in file
     *       uint8_t data[];  // data
     *    }
     * </code>
     */
    class ToxonFileService {
        static final int MAX_FILE_SIZE = 2 * 1024 * 1024;

        /** Service present flag. */
        boolean hasService;
        /** Control characteristic present flag. */
        boolean hasControlChannel;
        /** Data characteristic present flag. */
        boolean hasDataChannel;
        /** UUID index, either zero or one. */
        int uuidIndex;
        /** File transfer control flag. */
        boolean controlChannelEnabled;
        /** File transfer data flag. */
        boolean dataChannelEnabled;
        /** A write (with response) is required for files received on the control channel. */
        boolean ackRequired;
        /** Queue of ack's that need to be sent for received files. */
        Queue<byte[]> ackQueue = new LinkedList<byte[]>();

        /** ACK status for a successfully received file. */
        final static int ACK_SUCCESS = 0;
        /** NACK status for CRC mismatch. */
        final static int NACK_CRC_MISMATCH = 0x81;

        /** File transfer is in the idle state. */
        final static int STATE_START = 1;
        /** File transfer is waiting for the control and data channel to be enabled. */
        final static int STATE_STARTING = 2;
        /** File transfer is initialized and waiting for files. */
        final static int STATE_STARTED = 3;
        /** File transfer is waiting for the control and data channel to be disabled. */
        final static int STATE_STOPPING = 4;
        /** File transfer service state. */
        int state = STATE_START;

        /**
         * File transfer record class.
         */
        class FileRecord {
            int fid;                    // File identifier.
            int size;                   // Size of the file.
            int crc;                    // CRC for file validation.
            int startTimestamp;         // Time file transfer started (used to calculate elapsed time).
            int bytesReceived;          // Size of the file received so far.
            String filename;            // Filename of file when cached.
            int[] map;                  // Fragment map.
            byte[] buffer;              // Buffer containing the entire file.

            FileRecord(int fid, int size, int crc) {
                this.fid = fid;
                this.size = size;
                this.crc = crc;
                // currentTimeMillis is cut down to an int. Subtracting two values cut the same way
                // still gives the right elapsed milliseconds through two's-complement wraparound,
                // as long as the transfer lasts less than 2^31 ms, roughly 24.8 days.
                startTimestamp = (int)System.currentTimeMillis();
                bytesReceived = 0;
                // Number of fragments is calculated by taking the file size and dividing by the fragment
                // size, then adding one if there is any leftover bytes (chunk index always calculated by
                // dividing the offset by the fragment size).
                map = new int[((size + (TXN_CHUNK_SIZE - 1))/TXN_CHUNK_SIZE)];
                buffer = new byte[size];
            }

            void addDataChunk(int offset, byte[] rawData, int index, int length) {
                // The copy length is clamped twice: by the bytes still owed for the whole file,
                // and by the room left after this offset. For example, with size 500, offset 472
                // and a 236-byte payload, and nothing received yet, min(236, min(500, 28)) gives
                // 28 bytes.
                int truncatedLength = Math.min(length, Math.min(size - bytesReceived, size - offset));
                System.arraycopy(rawData, index, buffer, offset, truncatedLength);
                // The map index is offset / 236, so offset 472 lands in slot 2. The caller has
                // already checked 0 <= offset < size, which keeps the index inside the map. A
                // repeated fragment is still copied, but only its first copy counts toward
                // bytesReceived.
                map[offset/TXN_CHUNK_SIZE]++;
                if (map[offset/TXN_CHUNK_SIZE] > 1) {
                    Log.w(TAG, "Duplicate fragment: fid=" + fid + ", offset=" + offset);
                } else {
                    bytesReceived += truncatedLength;
                }
            }
        }

        /** File table containing files that are transferred from the device. */
        Map<Integer, FileRecord> fileTable = new HashMap<>();

        boolean isLoaded() {
            return (state == STATE_STARTED);
        }

        /**
         * Initialize the service, sending read and write requests to receive/send
         * initial data from the device.
         */
        void requestService() {
            hasService = false;
            // Check for the support of version 1 and 2 of the service UUID.
            if (hasService(UUID_TOXON_FILE_SERVICE[0])) {
                uuidIndex = 0;
                hasService = true;
            } else if (hasService(UUID_TOXON_FILE_SERVICE[1])) {
                uuidIndex = 1;
                hasService = true;
            }

            // File transfer service requires the control and data channels be available.
            if (hasService) {
                hasControlChannel = hasCharacteristic(UUID_TOXON_FILE_SERVICE[uuidIndex], UUID_FILE_TRANSFER_CONTROL[uuidIndex]);
                hasDataChannel = hasCharacteristic(UUID_TOXON_FILE_SERVICE[uuidIndex], UUID_FILE_TRANSFER_DATA[uuidIndex]);
            }
        }

        /**
         * Start or stop and the file transfer service on the device.
         */
        void enableFileTransfer(boolean enabled) {
            if (enabled) {
                start();
            } else {
                stop();
            }
        }

        /**
         * Reset the service object to default values.
         */
        private void resetService() {
            // Only discovery results are cleared here. state, the channel flags, fileTable and
            // ackQueue keep their values until start() or stop().
            uuidIndex = 0;
            hasService = false;
            hasControlChannel = false;
            hasDataChannel = false;
        }

        private void start() {
            Log.i(TAG, "Starting file transfer service");

            // start() only acts from START. A second call while starting or started only logs, so
            // it never clears an active transfer.
            if (state == STATE_START) {
                // Start the file transfer service.
                state = STATE_STARTING;

                // Send cancelled progress notification for each file that was being transferred.
                for (FileRecord fileRecord : fileTable.values()) {
                    // Front haul error in front haul stats.
                    SharedPreferences.Editor editor = preferences.edit();

                    editor.putInt("front_haul_error_count", getFrontHaulErrorCount() + 1);
                    editor.putString("last_error", "Front haul - Cancelled");
                    editor.apply();

                    sendFileTransferProgress(PROGRESS_FILE_FRONT_HAUL_ERROR, fileRecord.fid, 0, 0, 0);
                }

                // Clear the receive table and any pending ack's.
                fileTable.clear();
                ackQueue.clear();

                // Enable the notifications that aren't enabled yet.
                if (!dataChannelEnabled) {
                    enableNotification(UUID_TOXON_FILE_SERVICE[uuidIndex], UUID_FILE_TRANSFER_DATA[uuidIndex], true);
                }
                if (!controlChannelEnabled) {
                    enableNotification(UUID_TOXON_FILE_SERVICE[uuidIndex], UUID_FILE_TRANSFER_CONTROL[uuidIndex], true);
                }
            } else {
                Log.w(TAG, "File transfer service is already starting/started");
            }
        }

        private void stop() {
            Log.i(TAG, "Stopping file transfer service");

            // stop() runs only from STARTING or STARTED, so repeated calls during a disconnect do
            // not double-count cancelled records.
            if (state != STATE_START && state != STATE_STOPPING) {
                // Stop the file transfer service.
                state = STATE_STOPPING;

                // Downgrade the connection priority when stopping the transfer service.
                cancelConnectionPriorityDowngrade();
                Log.i(TAG, "Stopping file transfer service, downgrading connection priority");
                if (btGatt != null) {
                    btGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
                }

                // Check if the device is connected.
                if (isConnected()) {
                    // Connected, disable the control channel notifications.
                    if (controlChannelEnabled) {
                        enableNotification(UUID_TOXON_FILE_SERVICE[uuidIndex], UUID_FILE_TRANSFER_CONTROL[uuidIndex], false);
                    }
                    // Disable the data channel notifications.
                    if (dataChannelEnabled) {
                        enableNotification(UUID_TOXON_FILE_SERVICE[uuidIndex], UUID_FILE_TRANSFER_DATA[uuidIndex], false);
                    }
                } else {
                    // Not connected, the channels are no longer enabled.
                    controlChannelEnabled = false;
                    dataChannelEnabled = false;
                    // Transition to the start state.
                    state = STATE_START;
                }

                // Send cancelled progress notification for each file that was being transferred.
                for (FileRecord fileRecord : fileTable.values()) {
                    // Front haul error in front haul stats.
                    SharedPreferences.Editor editor = preferences.edit();

                    editor.putInt("front_haul_error_count", getFrontHaulErrorCount() + 1);
                    editor.putString("last_error", "Front haul - Cancelled");
                    editor.apply();

                    sendFileTransferProgress(PROGRESS_FILE_FRONT_HAUL_ERROR, fileRecord.fid, 0, 0, 0);
                }

                // Clear the receive table and any pending ack's.
                fileTable.clear();
                ackQueue.clear();

                // Cancel uploading files to cloud storage.
                if (uploadTask != null) {
                    // Cancel the upload task. onPostExecute won't be called if the task
                    // is cancelled, clear the task now.
                    uploadTask.cancel(true);
                    // A cancelled AsyncTask skips onPostExecute, so no statistics are updated and
                    // no retry is scheduled for the interrupted file. The file stays in the cache
                    // directory.
                    uploadTask = null;
                }
            }
        }

        /**
         * Called when the control channel is enabled or disabled.
         */
        private void onControlChannelEnabled(boolean enabled, int status, boolean hasWrite) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The control channel was enabled or disabled successfully.
                controlChannelEnabled = enabled;

                // ackRequired is captured only while starting. It follows the control
                // characteristic's WRITE property, and it decides later whether received files
                // need a CRC check and an ack.
                if (state == STATE_STARTING) {
                    // Save whether the write with/without response setting if starting.
                    ackRequired = hasWrite;
                    // Check if the data channel is also enabled.
                    if (controlChannelEnabled && dataChannelEnabled) {
                        // Both are enabled, indicate the file transfer is ready.
                        Log.i(TAG, "File transfer service started successfully, waiting for files");
                        // Both channels are enabled and the service is now running.
                        state = STATE_STARTED;
                        // Notify the UI the file transfer service is enabled.
                        sendNotificationResponse(NOTIFICATION_FILE_TRANSFER, true);
                    }
                } else if (state == STATE_STOPPING) {
                    // File transfer is being stopped, check if the control channel and data channel are disabled.
                    if (!controlChannelEnabled && !dataChannelEnabled) {
                        // Both are disabled, indicate the file transfer has stopped.
                        state = STATE_START;
                        // Notify the UI the file transfer service is disabled.
                        sendNotificationResponse(NOTIFICATION_FILE_TRANSFER, false);
                    }
                }
            } else {
                // Failed to enable the control channel, stop file transfer.
                Log.w(TAG, "Failed to enable file transfer control channel: error=" + status);
                // stop() sends the disables and reports open records as cancelled. state is then
                // forced to START right away, so a later start() is accepted while disable
                // confirmations may still be arriving.
                if (state == STATE_STARTING) {
                    stop();
                }
                state = STATE_START;
            }
        }

        /**
         * Called when the data channel is enabled or disabled.
         */
        private void onDataChannelEnabled(boolean enabled, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The data channel was enabled or disabled successfully.
                dataChannelEnabled = enabled;

                if (state == STATE_STARTING) {
                    // File transfer is starting, check if the control channel and data channel are enabled.
                    if (controlChannelEnabled && dataChannelEnabled) {
                        // Both are enabled, indicate the file transfer is ready.
                        Log.i(TAG, "File transfer service started successfully, waiting for files");
                        // Both channels are enabled and the service is now running.
                        state = STATE_STARTED;
                        // Notify the UI the file transfer service is enabled.
                        sendNotificationResponse(NOTIFICATION_FILE_TRANSFER, true);
                    }
                } else if (state == STATE_STOPPING) {
                    // File transfer is being stopped, check if the control channel and data channel are disabled.
                    if (!controlChannelEnabled && !dataChannelEnabled) {
                        // Both are disabled, indicate the file transfer has stopped.
                        state = STATE_START;
                        // Notify the UI the file transfer service is disabled.
                        sendNotificationResponse(NOTIFICATION_FILE_TRANSFER, false);
                    }
                }
            } else {
                // Failed to enable the data channel, stop file transfer.
                Log.w(TAG, "Failed to enable file transfer data channel: error=" + status);
                // This follows the same rule as the control channel: stop() runs from STARTING,
                // then state returns to START.
                if (state == STATE_STARTING) {
                    stop();
                }
                state = STATE_START;
            }
        }

        /**
         * Called when a notification for file transfer control is received.
         */
        private void onControlChannelNotify(byte[] data) {
            // Packets are accepted in STARTING as well as STARTED, so a file announced before both
            // channel confirmations arrive is not lost.
            if (state == STATE_STARTED || state == STATE_STARTING) {
                // Every control packet must carry fid and size (8 bytes). When acks are required
                // it must also carry the 4-byte CRC (12 bytes in all), because the CRC check and
                // the ack echo it back.
                if (data.length >= 8 && (!ackRequired || data.length >= 12)) {
                    ByteBuffer byteArray = ByteBuffer.allocate(data.length);
                    byteArray.order(ByteOrder.LITTLE_ENDIAN);
                    byteArray.put(data);
                    byteArray.rewind();

                    int fid = byteArray.getInt();

                    int size = byteArray.getInt();
                    // Size is read as a signed int, so a uint32 above 2^31 - 1 arrives negative
                    // and is rejected here as well. The cap is 2 * 1024 * 1024 = 2,097,152 bytes,
                    // and it bounds the buffer that FileRecord allocates up front.
                    if (size < 0 || size > MAX_FILE_SIZE) {
                        // File is larger than MAX_FILE_SIZE, reject it.
                        Log.w(TAG, "Received invalid file transfer control notification, size too large: fid=" + fid + ", size=" + size + " byte(s)");
                        return;
                    }

                    int crc = 0;
                    // Without an ack channel the CRC is optional, and 0 is stored when it is
                    // absent. It is only compared in the ack path, where the length check above
                    // guarantees it was present.
                    if (data.length >= 12) {
                        crc = byteArray.getInt();
                    }

                    // Raise the connection priority to receive the file.
                    upgradeConnectionPriority();

                    // File tracking record.
                    FileRecord fileRecord = new FileRecord(fid, size, crc);
                    Log.i(TAG, "Received file transfer control notification, waiting for file data: fid=" + fid + ", size=" + size + " byte(s)");
                    // A second control packet for the same fid replaces the record. Bytes received
                    // under the old record are thrown away, and reception restarts from an empty
                    // buffer.
                    if (fileTable.put(fid, fileRecord) != null) {
                        Log.w(TAG, "Duplicate entry found in tracking table, removed old/stale entry");
                    }

                    // Notify the UI the file transfer service has started downloading a file.
                    sendFileTransferProgress(PROGRESS_FILE_FRONT_HAULING, fid, size, 0, 0);
                } else {
                    Log.w(TAG, "Received invalid file transfer control notification: packet length=" + data.length);
                }
            } else {
                Log.w(TAG, "Dropping file transfer control notification, file transfer service is not ready");
            }
        }

        /**
         * Called when a notification for file transfer data is received.
         */
        private void onDataChannelNotify(byte[] data) {
            if (state == STATE_STARTED || state == STATE_STARTING) {
                if (data.length >= 8) {
                    // Only the 8-byte header (fid, offset) is copied into a buffer. The payload is
                    // read straight out of data, starting at index 8.
                    ByteBuffer byteArray = ByteBuffer.allocate(8);
                    byteArray.order(ByteOrder.LITTLE_ENDIAN);
                    byteArray.put(data, 0, 8);
                    byteArray.rewind();

                    int fid = byteArray.getInt();
                    int offset = byteArray.getInt();

                    // Fetch the file record for the data packet.
                    FileRecord fileRecord = fileTable.get(fid);
                    if (fileRecord == null) {
                        Log.w(TAG, "Dropping file transfer data notification, file record for data packet not found: fid=" + fid + ", offset=" + offset);
                        return;
                    }
                    // This range check keeps the map index and the System.arraycopy destination
                    // inside the record's buffer. Packets for unknown fids are dropped in the same
                    // way.
                    if (offset < 0 || offset >= fileRecord.size) {
                        Log.w(TAG, "Dropping file transfer data notification, offset out of range: fid=" + fid + ", offset=" + offset + ", size=" + fileRecord.size);
                        return;
                    }

                    // Received a valid chunk, add to the buffer.
                    fileRecord.addDataChunk(offset, data, 8, data.length - 8);

                    // Keep the connection priority raised while receiving the file.
                    upgradeConnectionPriority();

                    // Notify the UI of the received data progress.
                    int elapsed = (int)System.currentTimeMillis() - fileRecord.startTimestamp;
                    sendFileTransferProgress(PROGRESS_FILE_FRONT_HAULING, fid, fileRecord.size, fileRecord.bytesReceived, elapsed);

                    // Check if the file was received in its entirety.
                    if (fileRecord.bytesReceived >= fileRecord.size) {
                        Log.i(TAG, "File received: fid=" + fid + ", size=" + fileRecord.size + ", elapsed=" + elapsed);

                        // Without an ack, cache and upload the file directly. Otherwise verify the CRC and send an ack/nack.
                        if (!ackRequired) {
                            // Cache the file.
                            String filename = cacheFile(fileRecord.buffer);

                            // Remove file from table.
                            fileTable.remove(fid);

                            if (filename == null) {
                                // Front haul error in front haul stats.
                                SharedPreferences.Editor editor = preferences.edit();

                                editor.putInt("front_haul_error_count", getFrontHaulErrorCount() + 1);
                                editor.putString("last_error", "Front haul - cache write failed");
                                editor.apply();

                                // Notify the UI the file transfer service has encountered an error downloading the file.
                                sendFileTransferProgress(PROGRESS_FILE_FRONT_HAUL_ERROR, fid, 0, 0, 0);
                                return;
                            }
                            // Without acks the file is accepted as soon as it is complete and
                            // cached, without a CRC check.
                            filesInCache++;

                            // Front haul success in front haul stats.
                            SharedPreferences.Editor editor = preferences.edit();

                            editor.putInt("front_haul_success_count", getFrontHaulSuccessCount() + 1);
                            editor.apply();

                            // Notify the UI the file transfer service has finished downloading a file.
                            sendFileTransferProgress(PROGRESS_FILE_FRONT_HAULED, fid, 0, 0, 0);

                            // Add the file to the list of files to upload to the cloud storage.
                            uploadFile(filename);
                        } else {
                            // CRC determines whether the file is accepted.
                            CRC32 crc = new CRC32();
                            crc.update(fileRecord.buffer);
                            // CRC32.getValue returns an unsigned value between 0 and 2^32 - 1 as a
                            // long. The int cast keeps the low 32 bits, so it compares directly
                            // with the signed int read from the control packet. For example,
                            // 0xFFFFFFFF becomes -1 on both sides.
                            int crcValue = (int) crc.getValue();

                            // A file whose CRC matches is cached. One that couldn't be cached
                            // is nacked like a mismatch below, so the device keeps it.
                            if (crcValue == fileRecord.crc) {
                                fileRecord.filename = cacheFile(fileRecord.buffer);
                            }

                            if (fileRecord.filename != null) {
                                // File CRC matches and the file is cached.
                                // Send an ack back to the device. The file is removed from the
                                // table and uploaded when onControlChannelWritten confirms the ack
                                // has been sent to the device.
                                // The file counts as cached as soon as it is written, even though
                                // its success statistics wait for the ack to be confirmed.
                                filesInCache++;

                                Log.i(TAG, "Sending ack for file: fid=" + fid);

                                // The 16-byte reply mirrors the control struct in little-endian
                                // order: fid, size, crc, ack. onControlChannelWritten decodes fid
                                // from bytes 0-3 and the status from bytes 12-15.
                                ByteBuffer response = ByteBuffer.allocate(16);
                                response.order(ByteOrder.LITTLE_ENDIAN);
                                response.putInt(fileRecord.fid);        // fid
                                response.putInt(fileRecord.size);       // size
                                response.putInt(fileRecord.crc);        // crc
                                response.putInt(ACK_SUCCESS);           // ack value

                                // The reply is queued before the write so that the matching
                                // write-completion callback can find it. Each control write
                                // completion, success or failure, pops exactly one entry, which
                                // ties the queue to the order of writes.
                                ackQueue.add(response.array());

                                // Send ack/nack.
                                writeCharacteristic(
                                        UUID_TOXON_FILE_SERVICE[uuidIndex],
                                        UUID_FILE_TRANSFER_CONTROL[uuidIndex],
                                        response.array());
                            } else {
                                Log.w(TAG, String.format(Locale.getDefault(), "Dropping received file, CRC doesn't match: fid=%d, crc=0x%08x, calculated crc=0x%08x", fid, fileRecord.crc, crcValue));

                                // Remove file from table.
                                fileTable.remove(fid);

                                // Front haul error in front haul stats.
                                SharedPreferences.Editor editor = preferences.edit();

                                editor.putInt("front_haul_error_count", getFrontHaulErrorCount() + 1);
                                editor.putString("last_error", crcValue == fileRecord.crc ? "Front haul - cache write failed" : "Front haul - CRC mismatch");
                                editor.apply();

                                // Notify the UI the file transfer service has encountered an error downloading the file.
                                sendFileTransferProgress(PROGRESS_FILE_FRONT_HAUL_ERROR, fid, 0, 0, 0);

                                Log.i(TAG, "Sending nack to device");

                                // The record has already been removed above, so the nack's
                                // completion only logs. onControlChannelWritten acts only on
                                // ACK_SUCCESS entries.
                                ByteBuffer response = ByteBuffer.allocate(16);
                                response.order(ByteOrder.LITTLE_ENDIAN);
                                response.putInt(fileRecord.fid);        // fid
                                response.putInt(fileRecord.size);       // size
                                // The nack carries the CRC computed on the phone, not the one the
                                // device announced, so the device can compare the two.
                                response.putInt(crcValue);              // calculated crc
                                response.putInt(NACK_CRC_MISMATCH);     // crc mismatch status

                                ackQueue.add(response.array());

                                // Send ack/nack.
                                writeCharacteristic(
                                        UUID_TOXON_FILE_SERVICE[uuidIndex],
                                        UUID_FILE_TRANSFER_CONTROL[uuidIndex],
                                        response.array());
                            }
                        }
                    }
                } else {
                    Log.w(TAG, "Received invalid file transfer data notification: packet length=" + data.length);
                }
            } else {
                Log.w(TAG, "Dropping file transfer data notification, file transfer service is not ready");
            }
        }

        private static final int TXN_FILE_SIGNATURE = 1417178707;
        private static final int TXN_CHUNK_SIZE = 236;

        private static final int TXN_TYPE_DEVICE_ID = 1112520936;
        private static final int TXN_TYPE_DATE_TIME_OF_SHOT = 1112479405;
        private static final int TXN_TYPE_DATE_TIME_FRONT_HAULED = 1112500009;
        private static final int TXN_TYPE_FIRMWARE_REVISION = 1112477148;
        private static final int TXN_TYPE_SESSION_ID = 1112508203;
        private static final int TXN_TYPE_SHOT_ID = 1112474079;
        private static final int TXN_TYPE_TOXON_SCALE = 1112505418;
        private static final int TXN_TYPE_CALIBRATION_THRESHOLD = 1112510132;
        private static final int TXN_TYPE_ORIENTATION = 1112510118;
        private static final int TXN_TYPE_ARROW_ID = 1112505633;
        private static final int TXN_TYPE_SAMPLE_DATA = 1112510027;

        /**
         * Parse TXN file and extract shot information. This is
         * used to add the shot information to the database.
         * @param buffer Buffer containing the TXN file.
         */
        private void addShotToDatabase(byte[] buffer) {
            // This is called from cacheFile with the rewritten buffer, so a TXN file normally
            // already carries the front-hauled date tag added there. It is missing only when the
            // rewrite failed.
            AddShotTask.AddShotData shotData = new AddShotTask.AddShotData();

            // A file shorter than 12 bytes can't be a TXN file, so it has no shot information.
            if (buffer.length < 12) {
                return;
            }

            ByteBuffer byteArray = ByteBuffer.allocate(buffer.length);
            byteArray.order(ByteOrder.BIG_ENDIAN);
            byteArray.put(buffer);
            byteArray.rewind();

            int signature = byteArray.getInt();
            // Skip filesize.
            byteArray.getInt();
            int type = byteArray.getInt();

            // Check if this is a TXN file by checking the signature and the first tag.
            if (signature != TXN_FILE_SIGNATURE || type == -575939909) {
                // Not a TXN file, there is no shot information to add.
                return;
            }

            try {
                byteArray.rewind();

                // Skip the file header signature and filesize.
                byteArray.getLong();

                while (byteArray.hasRemaining()) {
                    int tag = byteArray.getInt();
                    int remaining = byteArray.getInt();

                    // Check the tag.
                    switch (tag) {
                        case TXN_TYPE_DEVICE_ID:
                            if (remaining >= 8) {
                                shotData.shot.deviceId = byteArray.getLong();
                                remaining -= 8;
                            }
                            break;
                        case TXN_TYPE_DATE_TIME_OF_SHOT:
                            if (remaining >= 8) {
                                int dateTime = byteArray.getInt();
                                short zoneOffset = byteArray.getShort(); // in minutes.
                                short dstOffset = byteArray.getShort(); // in minutes.

                                Calendar calendar = Calendar.getInstance();
                                // The stored value is local seconds. Subtracting (zone + dst)
                                // minutes * 60 gives UTC seconds, and * 1000 gives milliseconds.
                                // For example, 3,610 with zone 60 and DST 0 gives (3,610 - 3,600)
                                // * 1000 = 10,000 ms.
                                calendar.setTimeInMillis(((long)dateTime - (zoneOffset + dstOffset) * 60) * 1000);
                                calendar.set(Calendar.ZONE_OFFSET, zoneOffset * 60 * 1000);
                                calendar.set(Calendar.DST_OFFSET, dstOffset * 60 * 1000);

                                shotData.shot.date = calendar;
                                remaining -= 8;
                            }
                            break;
                        case TXN_TYPE_DATE_TIME_FRONT_HAULED:
                            // Only retrieve the date/time if date/time of shot didn't exist.
                            if (shotData.shot.date == null && remaining >= 8) {
                                int dateTime = byteArray.getInt();
                                short zoneOffset = byteArray.getShort(); // in minutes.
                                short dstOffset = byteArray.getShort(); // in minutes.

                                Calendar calendar = Calendar.getInstance();
                                calendar.setTimeInMillis(((long)dateTime - (zoneOffset + dstOffset) * 60) * 1000);
                                calendar.set(Calendar.ZONE_OFFSET, zoneOffset * 60 * 1000);
                                calendar.set(Calendar.DST_OFFSET, dstOffset * 60 * 1000);

                                shotData.shot.date = calendar;
                                remaining -= 8;
                            }
                            break;
                        case TXN_TYPE_SESSION_ID:
                            if (remaining >= 4) {
                                shotData.sessionId = byteArray.getInt();
                                remaining -= 4;
                            }
                            break;
                        case TXN_TYPE_SHOT_ID:
                            if (remaining >= 4) {
                                shotData.shot.shotId = byteArray.getInt();
                                remaining -= 4;
                            }
                            break;
                        case TXN_TYPE_TOXON_SCALE:
                            if (remaining >= 4) {
                                shotData.shot.toxonScale = byteArray.getFloat();
                                remaining -= 4;
                            }
                            break;
                        case TXN_TYPE_CALIBRATION_THRESHOLD:
                            if (remaining >= 4) {
                                shotData.shot.calibrationThreshold = byteArray.getInt();
                                remaining -= 4;
                            }
                            break;
                        case TXN_TYPE_ORIENTATION:
                            if (remaining >= 12) {
                                shotData.shot.orientationX = byteArray.getFloat();
                                shotData.shot.orientationY = byteArray.getFloat();
                                shotData.shot.orientationZ = byteArray.getFloat();
                                remaining -= 12;
                            }
                            break;
                    }

                    // Skip any unknown tags and data.
                    while (remaining > 0) {
                        byteArray.get();
                        remaining--;
                    }
                }
            } catch (Exception e) {
                // Malformed tags, add the shot information parsed so far.
            }

            // Add shot to the database.
            new AddShotTask(sessionRepository).execute(shotData);
        }

        /**
         * Cache a file on the local device using the processed buffer passed in.
         * @param buffer File buffer.
         * @return Returns the filename of the cached file, or null if it couldn't be written.
         */
        private String cacheFile(byte[] buffer) {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            Calendar calendar = Calendar.getInstance();
            String extension;

            // Generate a date/time stamp for the file from the current date/time.
            String timestamp = format.format(calendar.getTime());

            // Default to binary file parsing (ignore any shot information stored in the file).
            int sessionId = 0;
            int shotId = 0;
            // BIN files start with two little-endian ints, sessionId and shotId. The file is
            // written from offset 8 so those 8 bytes are left out of the cached copy. TXN files
            // are written from offset 0.
            int offset = 8;

            ByteBuffer byteArray = ByteBuffer.allocate(buffer.length);
            byteArray.order(ByteOrder.BIG_ENDIAN);
            byteArray.put(buffer);
            byteArray.rewind();

            // Check if this is a TXN file by checking the signature. A file shorter than 12 bytes
            // has no room for it.
            int signature = 0;
            int type = 0;
            if (buffer.length >= 12) {
                signature = byteArray.getInt();
                // Skip filesize.
                byteArray.getInt();
                // Type of the first tag.
                type = byteArray.getInt();
            }
            // A file counts as TXN only if the first word is TXN_FILE_SIGNATURE and the first tag
            // is not the excluded value. Anything else, including a file shorter than 12 bytes,
            // is handled as BIN.
            if (signature == TXN_FILE_SIGNATURE && type != -575939909) {
                // The file has the signature, it's a TXN file.
                offset = 0;
                try {
                    boolean hasDeviceId = false;
                    boolean hasFirmwareRevision = false;
                    int sampleDataOffset = -1;

                    byteArray.rewind();

                    // Skip the file header signature and filesize.
                    byteArray.getLong();

                    // Each TXN tag is a 4-byte big-endian tag id, then a 4-byte length, then that
                    // many bytes. A truncated tag throws BufferUnderflowException, which the catch
                    // below turns into "cache the buffer unchanged".
                    while (byteArray.hasRemaining()) {
                        int tag = byteArray.getInt();
                        int remaining = byteArray.getInt();

                        // Check the tag.
                        switch (tag) {
                            case TXN_TYPE_DEVICE_ID:
                                hasDeviceId = true;
                                break;
                            case TXN_TYPE_FIRMWARE_REVISION:
                                hasFirmwareRevision = true;
                                break;
                            case TXN_TYPE_SESSION_ID:
                                if (remaining >= 4) {
                                    sessionId = byteArray.getInt();
                                    remaining -= 4;
                                }
                                break;
                            case TXN_TYPE_SHOT_ID:
                                if (remaining >= 4) {
                                    shotId = byteArray.getInt();
                                    remaining -= 4;
                                }
                                break;
                            case TXN_TYPE_SAMPLE_DATA:
                                // The position is taken after the tag and length were read, so
                                // subtracting 8 points at the start of the sample-data tag header.
                                // New tags are inserted before that point.
                                sampleDataOffset = byteArray.position() - 8;
                                break;
                        }

                        // Skip any unknown tags and data.
                        while (remaining > 0) {
                            byteArray.get();
                            remaining--;
                        }
                    }

                    // Tags need to added to the buffer. Resize it to fit the additional data.
                    int bufferSize = buffer.length + 16; // Minimum required
                    if (!hasDeviceId && deviceInformationService.hasSystemId) {
                        bufferSize += 16;
                    }
                    if (!hasFirmwareRevision && deviceInformationService.hasFirmwareRevision) {
                        // The firmware tag needs its string bytes plus an 8-byte header. For
                        // example, a 5-byte revision string adds 13 bytes. The same getBytes()
                        // call is repeated when writing, so the length and content agree.
                        bufferSize += deviceInformationService.firmwareRevision.getBytes().length + 8;
                    }

                    ByteBuffer newByteArray = ByteBuffer.allocate(bufferSize);
                    // Everything before the sample-data tag is copied unchanged, or the whole
                    // buffer if there is none. This keeps sample data as the last tag after the
                    // insertion.
                    newByteArray.put(buffer, 0, sampleDataOffset >= 0 ? sampleDataOffset : buffer.length);

                    if (!hasDeviceId && deviceInformationService.hasSystemId) {
                        newByteArray.putInt(TXN_TYPE_DEVICE_ID);
                        newByteArray.putInt(8);
                        newByteArray.putLong(deviceInformationService.systemId);
                    }

                    long date = calendar.getTimeInMillis();
                    int offsetZone = calendar.get(Calendar.ZONE_OFFSET);
                    int offsetDst = calendar.get(Calendar.DST_OFFSET);

                    newByteArray.putInt(TXN_TYPE_DATE_TIME_FRONT_HAULED);
                    newByteArray.putInt(8);
                    // The value is local time in seconds: UTC milliseconds plus the zone and DST
                    // offsets, divided by 1000. For example, 10,000 ms with a 3,600,000 ms zone
                    // and no DST gives (10,000 + 3,600,000) / 1000 = 3,610.
                    newByteArray.putInt((int)((date + offsetZone + offsetDst) / 1000));
                    // Offsets are stored in minutes. A 3,600,000 ms zone is written as 60, and
                    // addShotToDatabase multiplies it back by 60 * 1000.
                    newByteArray.putShort((short)(offsetZone / 1000 / 60));
                    newByteArray.putShort((short)(offsetDst / 1000 / 60)); // DST

                    if (!hasFirmwareRevision && deviceInformationService.hasFirmwareRevision) {
                        newByteArray.putInt(TXN_TYPE_FIRMWARE_REVISION);
                        newByteArray.putInt(deviceInformationService.firmwareRevision.getBytes().length);
                        newByteArray.put(deviceInformationService.firmwareRevision.getBytes());
                    }

                    if (sampleDataOffset >= 0) {
                        newByteArray.put(buffer, sampleDataOffset, buffer.length - sampleDataOffset);
                    }

                    // The rewritten buffer replaces the original only if parsing reached this
                    // point. Both the header parse and ByteBuffer.allocate default to big-endian,
                    // so the new tags match the existing ones.
                    buffer = newByteArray.array();
                } catch (Exception e) {
                    // Malformed tags, cache the file as received.
                }
                extension = "TXN";
            } else {
                extension = "BIN";
                byteArray.rewind();
                byteArray.order(ByteOrder.LITTLE_ENDIAN);
                // A file too short for the two ints is cached whole, as session 0 and shot 0.
                if (buffer.length >= 8) {
                    sessionId = byteArray.getInt();
                    shotId = byteArray.getInt();
                } else {
                    offset = 0;
                }
            }

            // Get the shot filename based on the last 12 bits of MAC address in hex: ddd-sss-iii_yyyyMMdd_HHmmss.ext
            String[] macAddress = getDeviceAddress().split(":");
            // The device code uses the last two address octets, masked to 12 bits and printed as 3
            // hex digits. For example, octets A1:B2 give 0xA1B2 & 0xFFF = 0x1B2, printed as "1B2".
            String device = String.format(Locale.getDefault(), "%03X",
                    ((Integer.parseInt(macAddress[4], 16) << 8) | Integer.parseInt(macAddress[5], 16)) & 0x00fff);
            // The file name is device-session-shot_timestamp.ext, for example
            // "1B2-007-012_<timestamp>.TXN". UploadTask turns each '-' into '/' to build the
            // object key, so the dashes here are the path separators.
            String filename = String.format(Locale.getDefault(), "%s-%03d-%03d_%s.%s", device, sessionId, shotId, timestamp, extension);
            File file = new File(getCacheDir(), filename);

            // Store file buffer to file.
            Log.i(TAG, "Writing file to cache");
            try (FileOutputStream stream = new FileOutputStream(file)) {
                stream.write(buffer, offset, buffer.length - offset);
                Log.i(TAG, "File written to cache: " + file.length() + " byte(s)");
            } catch (IOException e) {
                Log.i(TAG, "Failed to write file to cache: error='" + e.getMessage() + "'");
                // Nothing usable is left in the cache, so no file name is returned and the caller
                // doesn't count the file as received.
                file.delete();
                filename = null;
            }

            // Add shot to database.
            addShotToDatabase(buffer);

            return filename;
        }

        /**
         * Called when a control data written is completed.
         */
        private void onControlChannelWritten(int status) {
            // Takes the oldest pending reply. This relies on control writes completing in the
            // order they were queued. The result is null when start() or stop() cleared the queue
            // while a write was still outstanding, and the completion is then ignored.
            byte[] response = ackQueue.poll();
            if (response != null && response.length >= 16) {
                // These are little-endian reads of the fid (bytes 0-3) and the ack status (bytes
                // 12-15) from the reply built in onDataChannelNotify.
                int fid = ((response[3] & 0xff) << 24) | ((response[2] & 0xff) << 16) | ((response[1] & 0xff) << 8) | (response[0] & 0xff);
                int ack = ((response[15] & 0xff) << 24) | ((response[14] & 0xff) << 16) | ((response[13] & 0xff) << 8) | (response[12] & 0xff);

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.i(TAG, ((ack == ACK_SUCCESS) ? "Ack" : "Nack") + " sent for fid=" + fid);
                    if (ack == ACK_SUCCESS) {
                        // Successful ack for received file.
                        FileRecord fileRecord = fileTable.remove(fid);
                        if (fileRecord != null) {
                            // Front haul success in front haul stats.
                            SharedPreferences.Editor editor = preferences.edit();

                            editor.putInt("front_haul_success_count", getFrontHaulSuccessCount() + 1);
                            editor.apply();

                            // Notify the UI the file transfer service has finished downloading a file.
                            sendFileTransferProgress(PROGRESS_FILE_FRONT_HAULED, fid, 0, 0, 0);
                            // Add the file to the list of files to upload to the cloud storage.
                            uploadFile(fileRecord.filename);
                        } else {
                            // File record not found, notify error on front haul.
                            Log.w(TAG, "Could not find file record for acked file: fid=" + fid);
                            SharedPreferences.Editor editor = preferences.edit();

                            editor.putInt("front_haul_error_count", getFrontHaulErrorCount() + 1);
                            editor.putString("last_error", "Front haul - record not found");
                            editor.apply();

                            // Notify the UI there was an error receiving this file.
                            sendFileTransferProgress(PROGRESS_FILE_FRONT_HAUL_ERROR, fid, 0, 0, 0);
                        }
                    }
                } else {
                    // The cached file written before the ack stays in the cache directory even on
                    // this path, and a later uploadNextFile still finds it.
                    Log.w(TAG, "Failed to send ack/nack for fid=" + fid + ": error=" + status);
                    // A failed nack needs no cleanup, because its record was already removed when
                    // the CRC mismatch was detected.
                    if (ack == ACK_SUCCESS) {
                        // Remove the file that wasn't acked successfully.
                        fileTable.remove(fid);
                        // Front haul error in front haul stats.
                        SharedPreferences.Editor editor = preferences.edit();

                        editor.putInt("front_haul_error_count", getFrontHaulErrorCount() + 1);
                        editor.putString("last_error", "Front haul - ack failed, status=" + status);
                        editor.apply();

                        // Notify the UI there was an error receiving this file.
                        sendFileTransferProgress(PROGRESS_FILE_FRONT_HAUL_ERROR, fid, 0, 0, 0);
                    }
                }
            }
        }

        /**
         * Increase the connection priority and schedule its downgrade.
         */
        private void upgradeConnectionPriority() {
            // HIGH priority is requested only when no downgrade timer is pending. Otherwise the
            // timer is only restarted, so priority drops 10 seconds after the last control or data
            // packet.
            if (connectionPriorityDowngradeRunnable == null) {
                Log.i(TAG, "Upgrading connection priority");
                if (btGatt != null) {
                    btGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                }
            } else {
                // Cancel connection priority downgrade.
                cancelConnectionPriorityDowngrade();
            }
            // Schedule connection priority downgrade.
            connectionPriorityDowngradeRunnable = new Runnable() {
                @Override
                public void run() {
                    // Downgrade the connection priority.
                    Log.i(TAG, "Timer expired, downgrading connection priority");
                    if (btGatt != null) {
                        btGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
                    }
                    connectionPriorityDowngradeRunnable = null;
                }
            };
            // 10 * 1000 ms is the idle period after the last packet before priority returns to
            // BALANCED.
            handler.postDelayed(connectionPriorityDowngradeRunnable, 10 * 1000);
        }

        /**
         * Cancel connection priority downgrade.
         */
        private void cancelConnectionPriorityDowngrade() {
            // Cancel delay timer. This has no effect if the timer ran.
            if (connectionPriorityDowngradeRunnable != null) {
                // Removing the callback and clearing the field together lets
                // upgradeConnectionPriority see "no timer" and request HIGH again.
                handler.removeCallbacks(connectionPriorityDowngradeRunnable);
                connectionPriorityDowngradeRunnable = null;
            }
        }
    }

    /**
     * Toxon logging service.
     *
     * Name: Toxon logging service
     * UUID: 009c6b34-AAAA-4c88-9f57-1fdc25edc61d
     *
     *    Log line
     *    --------
     *    UUID: 358b37e4-950f-AAAA-8f48-57a9da95f1b0
     *    Characteristic properties: notify
     */
    class ToxonLoggingService {
        /** Service present flag. */
        boolean hasService;
        /** Log line service present flag. */
        boolean hasLogLine;
        /** UUID index, either zero or one. */
        int uuidIndex;
        /** Log enabled flag. */
        boolean logLineEnabled;
        /** Log line uploading task. */
        UploadTask logLineUploadTask;
        /** Queue of log lines received from the device. */
        Vector<LogInfo> logLineQueue = new Vector<>();
        /** Timer for uploading new log lines to the cloud storage. */
        Runnable logLineDelayRunnable;

        boolean isLoaded() {
            return (!hasLogLine || (hasLogLine && logLineEnabled));
        }

        /**
         * Initialize the service, checking which characteristics are present.
         */
        void requestService() {
            hasService = false;
            // Check for the support of version 1 and 2 of the service UUID.
            if (hasService(UUID_LOGGING_SERVICE[0])) {
                uuidIndex = 0;
                hasService = true;
            } else if (hasService(UUID_LOGGING_SERVICE[1])) {
                uuidIndex = 1;
                hasService = true;
            }

            if (hasService) {
                // Check if the log line characteristic is present.
                hasLogLine = hasCharacteristic(UUID_LOGGING_SERVICE[uuidIndex], UUID_LOG_LINE[uuidIndex]);
            }
        }

        /**
         * Enable or disable notification for the specified characteristic.
         * @param characteristic The type of characteristic to enable or disable.
         * @param enabled true to enable, false to disable.
         */
        void enableNotification(int characteristic, boolean enabled) {
            if (characteristic == NOTIFICATION_LOG_LINE) {
                ToxonLeService.this.enableNotification(UUID_LOGGING_SERVICE[uuidIndex], UUID_LOG_LINE[uuidIndex], enabled);
            }
        }

        /**
         * Reset the service object to default values.
         */
        private void resetService() {
            // logLineEnabled is cleared too, while the queue and any pending upload continue.
            uuidIndex = 0;
            hasService = false;
            hasLogLine = false;
            logLineEnabled = false;
        }

        /**
         * Called when the log line option is enabled or disabled.
         */
        void onLogLineEnabled(boolean enabled, int status) {
            // On success the UI is told the new state. On failure the flag drops to false and
            // nothing is broadcast.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The log line notifications were enabled or disabled successfully.
                logLineEnabled = enabled;
                // Notify the UI the log line notifications are enabled/disabled.
                sendNotificationResponse(NOTIFICATION_LOG_LINE, enabled);
            } else {
                // Failed to enable/disable the log line notifications.
                Log.w(TAG, "Failed to enable/disable log lines: error=" + status);
                // A failed disable also leaves logLineEnabled false here, whatever the device's
                // actual state.
                logLineEnabled = false;
            }
        }

        /**
         * Log line data received from the device.
         */
        private void receivedLogLine(byte[] data) {
            if (data != null && data.length > 0) {
                // Log line received, add it to the the list of log lines to upload to the cloud storage.
                logLineQueue.add(new LogInfo(data));
                // Limit list size to the most recent 10 lines.
                if (logLineQueue.size() > 10) {
                    logLineQueue.remove(0);
                }
                // Upload the log line.
                uploadNextLogLine();
            } else {
                Log.w(TAG, "Received invalid data transfer notification");
            }
        }

        /**
         * This method is used to upload the next log to cloud storage.
         */
        private void uploadNextLogLine() {
            // Only one log upload or one pending delay runs at a time. Lines that arrive meanwhile
            // wait in the queue until onPostExecute schedules the next upload.
            if (logLineUploadTask == null && logLineDelayRunnable == null) {
                // Log line upload isn't in progress, create upload task and start uploading the next log line.
                logLineUploadTask = new UploadTask(getApplicationContext());
                // The line is taken off the queue before it is uploaded, so a failed upload does
                // not retry it.
                logLineUploadTask.execute(logLineQueue.remove(0));
            } else {
                // Log line upload is in progress, log line will be uploaded afterwards.
                Log.i(TAG, "Log line upload/delay in progress, log line queued");
            }
        }

        /**
         * Async task used to upload log lines to the cloud storage.
         */
        private class UploadTask extends AsyncTask<LogInfo, Void, Void> {
            /** Application context for uploading file. */
            private Context context;

            UploadTask(Context context) {
                this.context = context;
            }

            @Override
            protected Void doInBackground(LogInfo... logLineInfo) {
                LogInfo info = logLineInfo[0];
                String objectKey;

                String deviceAddress = ToxonLeService.this.getDeviceAddress();
                // With no device address the line is dropped without uploading, since the key
                // cannot be built. onPostExecute still runs and continues with the queue.
                if (deviceAddress.length() <= 0) {
                    return null;
                }

                // Get the device name based on the last 12 bits of MAC address in hex: ddd.
                String[] macAddress = deviceAddress.split(":");
                String device = String.format(Locale.getDefault(), "%03X",
                        ((Integer.parseInt(macAddress[4], 16) << 8) | Integer.parseInt(macAddress[5], 16)) & 0x00fff);

                // Create filename: logs/ddd/ddd_yyyyMMdd_HHmmss.LOG
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
                String timestamp = format.format(info.calendar.getTime());
                // Example key: "logs/1B2/1B2_<timestamp>.LOG". The timestamp is the time the line
                // was received, not the time it was uploaded.
                objectKey = String.format(Locale.getDefault(), "logs/%s/%s_%s.LOG", device, device, timestamp);

                try {
                    Log.i(TAG, "Uploading to 'shotdata.example':'" + objectKey + "'");

                    final CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                            context,                                            // get the context for the application
                            "YOUR_COGNITO_IDENTITY_POOL_ID",                    // Identity Pool ID
                            Regions.US_EAST_2                                   // Region
                    );

                    // Create an input stream for the log line and upload.
                    ByteArrayInputStream inputStream = new ByteArrayInputStream(info.logLine);
                    AmazonS3 s3 = new AmazonS3Client(credentialsProvider, Region.getRegion(Regions.US_EAST_2));
                    s3.putObject("shotdata.example", objectKey, inputStream, null);

                    Log.i(TAG, "Log '" + objectKey + "' uploaded successfully");
                } catch (Throwable e) {
                    Log.w(TAG, "Failed to upload log '" + objectKey + "': error='" + e.getMessage() + "'");
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The task is cleared before the delay is scheduled. uploadNextLogLine needs both
                // fields to be null before it starts another upload.
                logLineUploadTask = null;
                if (!logLineQueue.isEmpty()) {
                    Log.i(TAG, "Waiting 5 seconds before uploading next log line");
                    logLineDelayRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // The runnable clears itself before calling uploadNextLogLine, which
                            // would otherwise see a delay still pending and do nothing.
                            logLineDelayRunnable = null;
                            uploadNextLogLine();
                        }
                    };
                    handler.postDelayed(logLineDelayRunnable, 5 * 1000);
                }
            }
        }

        /**
         * Log line info object.
         */
        private class LogInfo {
            /** The date/time the log line was received. */
            Calendar calendar;
            /** Raw log line data. */
            byte[] logLine;

            LogInfo(byte[] logLine) {
                this.calendar = Calendar.getInstance();
                this.logLine = logLine;
            }
        }
    }
}
