/*
 * Lets the user enable Bluetooth, scan for nearby Bluetooth LE devices whose names carry one of
 * two accepted prefixes, pair one through a bound service, and see the paired device's name,
 * connection status and signal strength. onCreate checks for LE support, binds the service and
 * registers a broadcast receiver. When the service connects, or Bluetooth turns on after that, the
 * screen is filled in and a scan starts if nothing is paired. Scan results flow through
 * scanCallback into a list shared with the RecyclerView adapter, and each entry stores an index
 * that must match its position. Broadcasts from the adapter and the service drive the status text,
 * RSSI, toasts and menu. All scan timers and the banner animation are posted on one Handler.
 */
package com.privavex.bowdometer_app;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The activity is the click listener for the rescan button, the enable switch, every device row,
 * the long-pressed paired panel and the unsupported-device dialog, and it is also the service
 * connection, so all of these share the fields below.
 */
public class DeviceListActivity extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener, DialogInterface.OnClickListener,
                                                                     ServiceConnection {

    private static final String TAG = "DeviceListActivity";
    /**
     * Stays null when the device lacks Bluetooth LE, because onCreate returns before assigning it;
     * onResume and onDestroy test it for exactly that case.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected.
     */
    private ToxonLeService bleService;

    /**
     * Created in onCreate, so it posts to the main thread, where the view updates in the runnables
     * belong.
     */
    private Handler handler;
    /**
     * Each holds the runnable currently posted, so it can be removed later; null means nothing of
     * that kind is pending.
     */
    private Runnable scanTimeoutRunnable, scanBannerUpdateRunnable;

    private Switch enableBtSwitch;
    private FloatingActionButton rescanButton;
    private View pairedDeviceLayout, availableDevicesLayout;
    private TextView deviceNameView, rssiView, statusView, scanBannerView;

    /**
     * isScanning keeps startScan from starting twice and stopScan from stopping twice;
     * pairRequested, set in pair(), makes the next successful connection close the activity.
     */
    private boolean isScanning, pairRequested;
    /**
     * Position in the scanning string array shown next; it is not reset between scans, so a new
     * scan resumes the animation where the last one stopped.
     */
    private int scanningBannerIndex;

    /**
     * Built only when Bluetooth LE is missing; the dialog click handler compares against it to
     * know that OK should close the activity.
     */
    private Dialog finishDialog;
    /**
     * Last toast shown, kept so showToast can cancel it.
     */
    private Toast toast;
    private DeviceListAdapter deviceListAdapter;

    /**
     * Set when location permission is refused; the next automatic scan attempt is skipped once and
     * the flag cleared, so the permission prompt does not reopen straight after a refusal.
     */
    private boolean locationPermissionDenied;
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_ACCESS_COARSE_LOCATION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);

        // Setup the action bar
        ActionBar supportActionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar.
        if (supportActionBar != null) {
            supportActionBar.setSubtitle(R.string.device_list_subtitle);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Check for Bluetooth LE support
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Without LE support a non-cancelable dialog is the only way out, and its OK button
            // finishes the activity. The early return leaves bluetoothAdapter, handler and every
            // view field unset, and later lifecycle methods rely on that null adapter to skip
            // their work.
            AlertDialog.Builder finishDialogBuilder = new AlertDialog.Builder(this);
            finishDialogBuilder.setMessage(R.string.ble_not_supported);
            finishDialogBuilder.setPositiveButton("Ok", this);
            finishDialogBuilder.setCancelable(false);
            finishDialog = finishDialogBuilder.create();
            finishDialog.show();
            return;
        }

        // Initialize Bluetooth variables
        handler = new Handler();

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // Bind to the BLE service
        bindService(new Intent(this, ToxonLeService.class), this, Context.BIND_AUTO_CREATE);

        // Register for tracked intent action state changes
        IntentFilter intentFilter = new IntentFilter();
        // The receiver hears adapter on/off changes plus four service responses: connection
        // status, connection result, pairing and RSSI.
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothLeService.RESPONSE_CONNECTION_STATUS_UPDATE);
        intentFilter.addAction(BluetoothLeService.RESPONSE_CONNECTION);
        intentFilter.addAction(BluetoothLeService.RESPONSE_PAIR);
        intentFilter.addAction(BluetoothLeService.RESPONSE_RSSI);
        // Unregistered in onDestroy under the same null check on bluetoothAdapter.
        registerReceiver(broadcastReceiver, intentFilter);

        // Bluetooth enablitity views
        enableBtSwitch = findViewById(R.id.enable_bt_switch);
        // A tap asks the adapter to enable Bluetooth; the screen changes only when the STATE_ON
        // broadcast arrives.
        enableBtSwitch.setOnClickListener(this);

        // Paired device views
        pairedDeviceLayout = findViewById(R.id.paired_device_view);
        deviceNameView = findViewById(R.id.device_name_value);
        rssiView = findViewById(R.id.rssi_value);
        statusView = findViewById(R.id.device_status_value);
        // A long press on the paired panel opens the unpair dialog.
        pairedDeviceLayout.setOnLongClickListener(this);

        // Available device views
        availableDevicesLayout = findViewById(R.id.available_devices_view);
        RecyclerView deviceListView = findViewById(R.id.device_list_view);
        // The activity is passed as the row click listener, so taps on rows reach onClick(View).
        deviceListAdapter = new DeviceListAdapter(this);
        deviceListView.setAdapter(deviceListAdapter);
        scanBannerView = findViewById(R.id.scan_banner);

        rescanButton = findViewById(R.id.device_list_rescan_fab);
        rescanButton.setOnClickListener(this);

        // Reflect initial Bluetooth state in views
        availableDevicesList = new ArrayList<>();
        // The adapter keeps a reference to this same list, so later in-place edits followed by a
        // notifyItem call update the rows without calling setDevices again.
        deviceListAdapter.setDevices(availableDevicesList);

        // The switch is offered only while Bluetooth is off.
        if (bluetoothAdapter.isEnabled()) {
            enableBtSwitch.setVisibility(View.GONE);
        }
        else {
            enableBtSwitch.setVisibility(View.VISIBLE);
            enableBtSwitch.setChecked(false);
        }

        // Both device sections stay hidden until the service binds or Bluetooth turns on, because
        // whether a device is paired is known only from the service.
        pairedDeviceLayout.setVisibility(View.GONE);
        rssiView.setVisibility(View.GONE);
        availableDevicesLayout.setVisibility(View.GONE);
        scanBannerView.setVisibility(View.GONE);
        rescanButton.hide();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();

        // The adapter is not set up when Bluetooth LE is not supported
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            // Nothing happens before the service binds; the first scan after creation starts in
            // onServiceConnected instead.
            if (bleService != null) {
                // Request RSSI for the paired device
                if (bleService.isPaired() && bleService.isConnectingOrConnected())
                    bleService.readRemoteRssi();

                // After a refusal, this resume clears the flag without scanning, and the resume
                // after it scans and asks for the permission again.
                if (!bleService.isPaired()) {
                    if (!locationPermissionDenied)
                        startScan();
                    else
                        locationPermissionDenied = false;
                }
            }
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause()");
        super.onPause();

        // stopScan also cancels a pending delayed restart, so no scan begins while the activity is
        // in the background.
        stopScan();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();

        // The receiver and the service are only registered when Bluetooth LE is supported
        if (bluetoothAdapter != null) {
            unregisterReceiver(broadcastReceiver);
            unbindService(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.device_list, menu);

        MenuItem unpairMenuItem = menu.findItem(R.id.menu_item_unpair);

        // The menu is rebuilt on each invalidateOptionsMenu call, so this item follows the
        // service's paired state and the cancel item below follows isScanning.
        unpairMenuItem.setVisible(bleService != null && bleService.isPaired());

        MenuItem scanMenuItem = menu.findItem(R.id.menu_item_cancel_scan);
        scanMenuItem.setVisible(isScanning);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.menu_item_cancel_scan:
                stopScan();
                return true;

            case R.id.menu_item_bluetooth_info:
                showBluetoothInfo();
                return true;

            case R.id.menu_item_settings:
                showSettings();
                return true;

            case R.id.menu_item_unpair:
                showUnpairDialog();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == rescanButton) {
            startScan();
        }
        else if (view == enableBtSwitch) {
            // No view changes here; the STATE_ON branch of the receiver updates the screen.
            bluetoothAdapter.enable();
        }
        else {
            // Show the pair dialog for the selected device
            DeviceInfo deviceInfo = (DeviceInfo) view.getTag();
            // Any other view is a device row, whose tag was set to its DeviceInfo in
            // onBindViewHolder.
            showPairDialog(deviceInfo);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        showUnpairDialog();
        // Returns false, so the long press is not reported as consumed.
        return false;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the unsupported-device dialog uses the activity as its listener; the other dialogs
        // pass their own.
        if (dialog == finishDialog) {
            finishDialog = null;
            finish();
        }
    }

    /**
     * The three setup steps all display as connecting. Unknown codes leave the text unchanged.
     */
    private void updateStatusView(int status) {
        switch (status) {
            case BluetoothLeService.STATUS_DISCONNECTING:
                statusView.setText(R.string.status_disconnecting);
                break;
            case BluetoothLeService.STATUS_CONNECTED:
                statusView.setText(R.string.status_connected);
                break;
            case BluetoothLeService.STATUS_CONNECTING:
            case BluetoothLeService.STATUS_INCREASING_MTU:
            case BluetoothLeService.STATUS_DISCOVERING_SERVICES:
                statusView.setText(R.string.status_connecting);
                break;
            case BluetoothLeService.STATUS_NOT_CONNECTED:
                statusView.setText(R.string.status_not_connected);
                break;
        }
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder service) {
        Log.d(TAG, "onServiceConnected()");

        bleService = ((ToxonLeService.LocalBinder)service).getService();
        // The menu may have been built before the binding, with the unpair item hidden.
        invalidateOptionsMenu();

        // With Bluetooth off nothing is shown yet; the STATE_ON branch of the receiver repeats
        // this same setup later, so whichever of the two runs last fills the screen.
        if (bluetoothAdapter.isEnabled()) {
            if (bleService.isPaired()) {
                pairedDeviceLayout.setVisibility(View.VISIBLE);
                deviceNameView.setText(bleService.getPairedDeviceName());

                // RSSI is asked for only while a link is up or being set up, and the reply arrives
                // as an RSSI broadcast.
                if (bleService.isConnectingOrConnected())
                    bleService.readRemoteRssi();

                updateStatusView(bleService.getConnectionStatus());
            }
            else {
                pairedDeviceLayout.setVisibility(View.GONE);
            }

            // The available list and rescan button are shown even when a device is paired, but
            // automatic scanning starts only when nothing is paired.
            availableDevicesLayout.setVisibility(View.VISIBLE);
            rescanButton.show();

            if (!bleService.isPaired()) {
                if (!locationPermissionDenied)
                    startScan();
                else
                    locationPermissionDenied = false;
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        Log.d(TAG, "onServiceDisconnected()");

        // Later code treats a null service as not bound.
        bleService = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_ACCESS_COARSE_LOCATION:
                // An empty results array counts as a refusal.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // No scan is running here, because startScan returned before starting one, but
                    // stopScan still cancels a pending delayed restart.
                    stopScan();
                    locationPermissionDenied = true;
                }
                else
                    locationPermissionDenied = false;

                break;
        }
    }

    /**
     * Does nothing while a scan runs. Without coarse location permission it only requests it and
     * returns, and a later call, such as the one in onResume, then performs the scan.
     */
    private void startScan() {
        if (isScanning)
            return;

        // Request location permission if it is not granted yet
        if  (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_ACCESS_COARSE_LOCATION);
            return;
        }

        // Each scan starts from an empty list, and setDevices redraws every row at once.
        availableDevicesList.clear();
        deviceListAdapter.setDevices(availableDevicesList);

        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        // getBluetoothLeScanner can return null, for example while Bluetooth is off; only the
        // platform call is then skipped, and isScanning, the timeout and the banner still run.
        if (scanner != null)
            scanner.startScan(scanCallback);

        isScanning = true;

        // Runnables left from a previous scan are removed, so at most one of each kind is queued.
        if (scanTimeoutRunnable != null) {
            handler.removeCallbacks(scanTimeoutRunnable);
            scanTimeoutRunnable = null;
        }

        if (scanBannerUpdateRunnable != null) {
            handler.removeCallbacks(scanBannerUpdateRunnable);
            scanBannerUpdateRunnable = null;
        }

        scanTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // stopScan removes and clears scanTimeoutRunnable, so the restart runnable has to
                // be assigned after this call or it would be cancelled at once.
                stopScan();

                // Restart scanner after 5s if no devices were detected
                if (availableDevicesList.size() <= 0) {
                    // With no devices found, the scan retries after 5000 ms, giving a cycle of 30
                    // s scanning and 5 s idle until something appears; with at least one device,
                    // the list stays and the user rescans by hand.
                    scanTimeoutRunnable = new Runnable() {
                        @Override
                        public void run() {
                            startScan();
                        }
                    };

                    handler.postDelayed(scanTimeoutRunnable, 5000);
                }
                else
                    scanTimeoutRunnable = null;
            }
        };

        // Stop scanning after 30s
        handler.postDelayed(scanTimeoutRunnable, 30000);

        // The rescan button is hidden while scanning; stopScan shows it again.
        rescanButton.hide();
        scanBannerView.setVisibility(View.VISIBLE);

        updateScanBanner();
        // The menu is rebuilt so the cancel-scan item appears.
        invalidateOptionsMenu();
    }

    /**
     * Shows the current string and posts itself again after 350 ms, so the banner keeps cycling
     * until stopScan removes the runnable.
     */
    private void updateScanBanner() {
        String[] scanningStrArray = getResources().getStringArray(R.array.scanning_array);

        scanBannerView.setText(scanningStrArray[scanningBannerIndex]);
        // Wraps the index; with a four-entry array it runs 0, 1, 2, 3, 0.
        scanningBannerIndex = (scanningBannerIndex + 1) % scanningStrArray.length;

        scanBannerUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                updateScanBanner();
            }
        };

        handler.postDelayed(scanBannerUpdateRunnable, 350);
    }

    /**
     * Cancels a pending restart, then returns early when no scan is running, so it can be called
     * freely from onPause, pair, unpair and STATE_OFF.
     */
    private void stopScan() {
        if (scanTimeoutRunnable != null) {
            handler.removeCallbacks(scanTimeoutRunnable);
            scanTimeoutRunnable = null;
        }

        if (!isScanning)
            return;

        // The scanner is fetched again because the adapter state may have changed since the scan
        // started; a null scanner skips only the platform call.
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner != null)
            scanner.stopScan(scanCallback);

        isScanning = false;

        // Ends the banner loop, since updateScanBanner always reposts itself.
        if (scanBannerUpdateRunnable != null) {
            handler.removeCallbacks(scanBannerUpdateRunnable);
            scanBannerUpdateRunnable = null;
        }

        rescanButton.show();
        scanBannerView.setVisibility(View.GONE);

        // The menu is rebuilt so the cancel-scan item disappears.
        invalidateOptionsMenu();
    }

    private void showPairDialog(final DeviceInfo deviceInfo) {
        // A row tap does nothing when the service is not bound or a device is already paired.
        if (bleService != null && !bleService.isPaired()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder.setTitle("Connect");
            alertDialogBuilder.setMessage("Pair with " + deviceInfo.device.getName() + "?");

            alertDialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    pair(deviceInfo);
                }
            });

            alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    private void pair(DeviceInfo deviceInfo) {
        // Stopping first also cancels a pending restart; the rescan button is hidden again because
        // stopScan has just shown it.
        stopScan();
        rescanButton.hide();

        showToast("Pairing with device", Toast.LENGTH_SHORT);

        // The next successful connection broadcast will close the activity.
        pairRequested = true;

        // The name and status below are read after this call, so they describe the device just
        // requested.
        bleService.pair(deviceInfo.device);

        // Remove paired device from the devices list
        availableDevicesList.remove(deviceInfo.index);
        // Later entries move down one position; removing index 1 from A, B, C leaves A, C with C's
        // index going from 2 to 1.
        for (int i = deviceInfo.index; i < availableDevicesList.size(); i++)
            availableDevicesList.get(i).index--;

        // The loop leaves the removed entry's own index unchanged, so it still holds the row
        // position that was removed.
        deviceListAdapter.notifyItemRemoved(deviceInfo.index);

        pairedDeviceLayout.setVisibility(View.VISIBLE);

        deviceNameView.setText(bleService.getPairedDeviceName());
        // RSSI stays hidden until an RSSI broadcast arrives.
        rssiView.setVisibility(View.GONE);

        updateStatusView(bleService.getConnectionStatus());
    }

    private void showUnpairDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Disconnect");
        // The message reads the paired name from the service, so this dialog needs a bound
        // service.
        builder.setMessage("Unpair with " + bleService.getPairedDeviceName() + "?");

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                unpair();
            }
        });

        builder.setNegativeButton(android.R.string.cancel, null);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void unpair() {
        stopScan();

        showToast("Unpairing with device", Toast.LENGTH_SHORT);

        // The paired section is hidden at once; the menu is rebuilt only when a pair broadcast
        // arrives.
        bleService.unpair();

        pairedDeviceLayout.setVisibility(View.GONE);
        rssiView.setVisibility(View.GONE);
    }

    private DeviceInfo findDeviceInfo(BluetoothDevice device) {
        // Linear search with BluetoothDevice.equals, used to tell a repeated scan result from a
        // new device; returns null when the device is not listed.
        for (DeviceInfo deviceInfo : availableDevicesList) {
            if (deviceInfo.device.equals(device))
                return deviceInfo;
        }

        return null;
    }

    private void showBluetoothInfo() {
        Intent intent = new Intent(this, BluetoothInfoActivity.class);
        startActivity(intent);
    }

    private void showSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    private void showToast(CharSequence msg, int duration) {
        // Cancelling the previous toast makes a new message replace it immediately instead of
        // queuing behind it.
        if (toast != null)
            toast.cancel();

        toast = Toast.makeText(this, msg, duration);
        toast.show();
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Reflect Bluetooth state changes in the views
                switch (bluetoothAdapter.getState()) {
                    // The state is read from the adapter, not from the intent; the turning-on and
                    // turning-off states match no case and change nothing.
                    case BluetoothAdapter.STATE_OFF:
                        // Turning Bluetooth off ends any scan and hides both device sections,
                        // leaving only the switch.
                        stopScan();

                        enableBtSwitch.setVisibility(View.VISIBLE);
                        enableBtSwitch.setChecked(false);
                        pairedDeviceLayout.setVisibility(View.GONE);
                        availableDevicesLayout.setVisibility(View.GONE);
                        break;

                    case BluetoothAdapter.STATE_ON:
                        enableBtSwitch.setVisibility(View.GONE);

                        // Skipped while the service is unbound; onServiceConnected performs the
                        // same setup once it binds.
                        if (bleService != null) {
                            if (bleService.isPaired()) {
                                pairedDeviceLayout.setVisibility(View.VISIBLE);
                                deviceNameView.setText(bleService.getPairedDeviceName());

                                if (bleService.isConnectingOrConnected())
                                    bleService.readRemoteRssi();

                                updateStatusView(bleService.getConnectionStatus());
                            }
                            else
                                pairedDeviceLayout.setVisibility(View.GONE);

                            availableDevicesLayout.setVisibility(View.VISIBLE);
                            rescanButton.show();

                            if (!bleService.isPaired()) {
                                if (!locationPermissionDenied)
                                    startScan();
                                else
                                    locationPermissionDenied = false;
                            }
                        }

                        break;
                }
            }
            else if (BluetoothLeService.RESPONSE_CONNECTION_STATUS_UPDATE.equals(action)) {
                // Reflect connection status changes in the views
                int status = intent.getIntExtra(BluetoothLeService.EXTRA_CONNECTION_STATUS, -1);

                // -1 is the default when the extra is missing, and is ignored.
                if (status != -1) {
                    updateStatusView(status);
                }
            }
            else if (BluetoothLeService.RESPONSE_CONNECTION.equals(action)) {
                // Reflect connection state changes in the views
                int connectionState = intent.getIntExtra(BluetoothLeService.EXTRA_CONNECTION_STATE, -1);
                // A failure carries a message. Any other value is shown as disconnected.
                if (connectionState == BluetoothLeService.CONNECTION_SUCCESS) {
                    // pairRequested decides what follows: after pair() the activity closes,
                    // otherwise the RSSI is refreshed for the paired panel.
                    showToast("Connected", Toast.LENGTH_SHORT);

                    // Close the activity when a pairing was requested, request RSSI update otherwise
                    if (!pairRequested)
                        bleService.readRemoteRssi();
                    else {
                        finish();
                    }

                }
                else if (connectionState == BluetoothLeService.CONNECTION_FAILED) {
                    String errorMsg = intent.getStringExtra(BluetoothLeService.EXTRA_ERROR_MESSAGE);

                    // Any failed or dropped link hides the RSSI, since the last value no longer
                    // applies.
                    rssiView.setVisibility(View.GONE);

                    showToast(errorMsg, Toast.LENGTH_LONG);
                }
                else {
                    rssiView.setVisibility(View.GONE);
                    showToast("Disconnected", Toast.LENGTH_SHORT);
                }

                // After every connection change the rescan button follows isScanning.
                if (!isScanning)
                    rescanButton.show();
                else
                    rescanButton.hide();
            }
            else if (BluetoothLeService.RESPONSE_PAIR.equals(action)) {
                // Reflect pairing changes in the views (Unpair menu item)
                int pairState = intent.getIntExtra(BluetoothLeService.EXTRA_PAIR_STATE, -1);
                if (pairState != -1) {
                    // Rebuilding the menu re-reads the service's paired state for the unpair item.
                    invalidateOptionsMenu();
                }
            }
            else if (BluetoothLeService.RESPONSE_RSSI.equals(action)) {
                // RSSI replies are shown only while the link is up or being set up, and 0 is used
                // when the extra is missing.
                if (bleService.isConnectingOrConnected()) {
                    // Reflect RSSI update in the view
                    int rssi = intent.getIntExtra(BluetoothLeService.EXTRA_RSSI, 0);
                    rssiView.setVisibility(View.VISIBLE);
                    // A reading of -67 is shown as "-67 dBm".
                    rssiView.setText(String.format(Locale.getDefault(), "%d dBm", rssi));
                }
            }
        }
    };

    /**
     * Each change to availableDevicesList here is followed by the matching notify call, and every
     * entry's index stays equal to its position, which those calls depend on.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult scanResult) {
            if (callbackType == ScanSettings.CALLBACK_TYPE_MATCH_LOST) {
                // A lost device is removed only if it is currently listed.
                DeviceInfo deviceInfo = findDeviceInfo(scanResult.getDevice());
                if (deviceInfo != null) {
                    // Remove lost device from the devices list
                    availableDevicesList.remove(deviceInfo.index);
                    // Same shift as in pair(): entries after the removed one move down by one.
                    for (int i = deviceInfo.index; i < availableDevicesList.size(); i++)
                        availableDevicesList.get(i).index--;

                    deviceListAdapter.notifyItemRemoved(deviceInfo.index);
                }
            }
            else if (scanResult.getDevice().getAddress() != null && scanResult.getDevice().getAddress().equals(bleService.getDeviceAddress())) {
                // The paired device is not listed as an available device
            }
            else {
                // Add found device to the devices list
                DeviceInfo deviceInfo = findDeviceInfo(scanResult.getDevice());
                if (deviceInfo != null) {
                    // Only refresh the device's rssi view if it changed and if a second passed since the last update
                    boolean updateRssi = scanResult.getRssi() != deviceInfo.rssi;
                    if (updateRssi) {
                        int now = (int) System.currentTimeMillis();
                        // The int casts keep only the low 32 bits of the clock, but the difference
                        // of two such values still gives the true gap over short spans. For
                        // example, after a redraw at time t, a changed reading at t+400 ms is
                        // stored without a redraw, and one at t+1200 ms redraws the row.
                        if ((now - deviceInfo.updateTimestamp) < 1000)
                            updateRssi = false;
                    }
                    // The stored RSSI is always updated, so the next bind shows the latest value
                    // even when a redraw was skipped.
                    deviceInfo.rssi = scanResult.getRssi();
                    if (updateRssi) {
                        deviceInfo.updateTimestamp = (int) System.currentTimeMillis();
                        deviceListAdapter.notifyItemChanged(deviceInfo.index);
                    }
                }
                else {
                    String name = scanResult.getDevice().getName();
                    // Only names with one of the two accepted prefixes are listed; results without
                    // a name are dropped.
                    if (name != null && (name.startsWith("BOWdometer") || name.startsWith("Toxon"))) {
                        deviceInfo = new DeviceInfo(scanResult.getDevice(), scanResult.getRssi());
                        // Finds the first entry the new device sorts before, so equal entries keep
                        // their order. Same-group list at -40, -60, -80 with a new -60: against
                        // -40 the result is 20, against -60 it is 0, against -80 it is -20, so the
                        // device goes in at index 2.
                        int i = 0;
                        while (i < availableDevicesList.size()) {
                            if (deviceInfo.compareTo(availableDevicesList.get(i)) < 0)
                                break;

                            i++;
                        }
                        deviceInfo.index = i;
                        availableDevicesList.add(i, deviceInfo);
                        // Every entry after the insertion point moves up one so its index matches
                        // its new position.
                        for (i++; i < availableDevicesList.size(); i++)
                            availableDevicesList.get(i).index++;

                        deviceListAdapter.notifyItemInserted(deviceInfo.index);
                    }
                }
            }
        }
    };

    /**
     * Shared with the adapter through setDevices; an entry's place is set when it is inserted and
     * is not changed by later RSSI updates.
     */
    private List<DeviceInfo> availableDevicesList;

    /**
     * One listed device with its latest RSSI, its position in the list and the truncated clock
     * time of its last row redraw.
     */
    static class DeviceInfo implements Comparable<DeviceInfo> {
        BluetoothDevice device;
        int rssi, index, updateTimestamp;

        DeviceInfo(BluetoothDevice device, int rssi) {
            this.device = device;
            this.rssi = rssi;
            // Starting the timestamp at creation holds back the first RSSI redraw for up to a
            // second.
            this.updateTimestamp = (int) System.currentTimeMillis();
        }

        @Override
        public int compareTo(@NonNull DeviceInfo deviceInfo) {
            // Names with the first prefix sort before names with the second prefix, and both sort
            // before any other name, including null; within a group the stronger signal comes
            // first.
            String leftName = device.getName(), rightName = deviceInfo.device.getName();

            if (leftName != null && leftName.startsWith("BOWdometer")) {
                if (rightName == null || !rightName.startsWith("BOWdometer"))
                    return -1;
            }
            else if (leftName != null && leftName.startsWith("Toxon")) {
                if (rightName != null && rightName.startsWith("BOWdometer"))
                    return 1;
                else if (rightName == null || !rightName.startsWith("Toxon"))
                    return -1;
            }
            else if (rightName != null && (rightName.startsWith("BOWdometer") || rightName.startsWith("Toxon")))
                return 1;

            // Reached when both names fall in the same group. If this device is at -70 and the
            // other at -50, the result is -50 - (-70) = 20, so this device sorts after the
            // stronger one.
            return deviceInfo.rssi - rssi;
        }
    }

    /**
     * Renders the shared list but never changes it; the activity edits the list and then sends the
     * matching notify call.
     */
    private class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder> {
        private List<DeviceInfo> availableDevicesList;
        private View.OnClickListener onClickListener;

        DeviceListAdapter(View.OnClickListener onClickListener) {
            this.onClickListener = onClickListener;
        }

        @Override
        public int getItemCount() {
            // Zero rows until setDevices is first called.
            return availableDevicesList != null ? availableDevicesList.size() : 0;
        }

        @NonNull
        @Override
        public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.device_list_content, parent, false);
            // Every row reports its clicks to the listener given to the constructor, which is the
            // activity.
            view.setOnClickListener(onClickListener);
            return new DeviceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull DeviceViewHolder deviceViewHolder, int position) {
            final DeviceInfo deviceInfo = availableDevicesList.get(position);
            deviceViewHolder.nameView.setText(deviceInfo.device.getName());
            deviceViewHolder.rssiView.setText(String.format(Locale.getDefault(), "%d", deviceInfo.rssi));
            // The tag lets onClick(View) find the device of the tapped row.
            deviceViewHolder.itemView.setTag(deviceInfo);
        }

        private void setDevices(List<DeviceInfo> availableDevicesList) {
            // Keeps the caller's list itself, so later edits made by the activity are what this
            // adapter shows.
            this.availableDevicesList = availableDevicesList;
            notifyDataSetChanged();
        }

        private class DeviceViewHolder extends RecyclerView.ViewHolder {
            private TextView nameView, rssiView;

            private DeviceViewHolder(View itemView) {
                super(itemView);

                // Looked up inside the row view, so these resolve to the row's own text views even
                // though the paired-device panel uses the same ids.
                nameView = itemView.findViewById(R.id.device_name_value);
                rssiView = itemView.findViewById(R.id.rssi_value);
            }
        }
    }
}
