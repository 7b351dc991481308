/*
 * Drives the device list screen through scanning, pairing, the paired-device view and unpairing.
 * The simulated sensor advertises through Robolectric's LE scanner shadow, which the helper
 * reaches through the default adapter. Other tests cover the Bluetooth switch and the 30 s scan
 * with its 5 s restart gap, rows removed on lost matches, and a denied location permission.
 * Assertions mostly wait through Host.await, because results reach the list through the looper.
 */
package com.privavex.bowdometer_app;

import static com.privavex.bowdometer_app.Screens.assertShows;
import static com.privavex.bowdometer_app.Screens.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.time.Duration;

/** Scan, pair, the paired view, unpair, and the Bluetooth and permission checks. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

    private ToxonLeService service;
    private Sensor sensor;

    @Before
    public void setUp() {
        // The app is only booted here, not launched, and the sensor is new, so nothing is paired
        // before the scan.
        service = Host.boot();
        sensor = new Sensor();
    }

    private static ShadowBluetoothLeScanner scanner() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }

    @Test
    public void listsOnlyTheSensorThenPairsConnectsAndUnpairsIt() {
        sensor.advertise();
        DeviceListActivity screen = Screens.open(DeviceListActivity.class, new Intent());
        RecyclerView list = screen.findViewById(R.id.device_list_view);
        // Only the advertising sensor is in range, so one row is expected.
        Host.await(() -> list.getChildCount() == 1);
        assertShows(Sensor.NAME, list.getChildAt(0), R.id.device_name_value);

        // Tapping a row asks for confirmation before pairing. Confirming pairs and connects the
        // sensor and closes the screen.
        list.getChildAt(0).performClick();
        assertEquals("Pair with " + Sensor.NAME + "?", dialogText(android.R.id.message));
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        Host.await(screen::isFinishing);
        assertTrue(service.isPaired() && service.isConnected() && sensor.isConnected());

        // Reopened after pairing, the screen shows the paired-device panel with name, status and
        // signal strength.
        DeviceListActivity paired = Screens.open(DeviceListActivity.class, new Intent());
        assertEquals(View.VISIBLE, paired.findViewById(R.id.paired_device_view).getVisibility());
        assertShows(Sensor.NAME, paired, R.id.device_name_value);
        assertShows("connected", paired, R.id.device_status_value);
        assertShows("-58 dBm", paired, R.id.rssi_value);

        // A long press on the panel asks to unpair. Confirming drops the link, clears the pairing
        // and hides the panel.
        paired.findViewById(R.id.paired_device_view).performLongClick();
        assertEquals("Unpair with " + Sensor.NAME + "?", dialogText(android.R.id.message));
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        Host.await(() -> !sensor.isConnected());
        assertFalse(service.isPaired());
        assertEquals(View.GONE, paired.findViewById(R.id.paired_device_view).getVisibility());
    }

    @Test
    public void withBluetoothOffTheSwitchTurnsItOnAndAnEmptyScanRestarts() {
        Host.setBluetooth(false);
        // Built directly rather than through Screens.open, so the controller can later pause and
        // resume the screen.
        ActivityController<DeviceListActivity> controller = Robolectric.buildActivity(DeviceListActivity.class).setup();
        View enable = controller.get().findViewById(R.id.enable_bt_switch);
        assertEquals(View.VISIBLE, enable.getVisibility());

        // The click turns the adapter on. The switch hides and a scan starts once Host delivers
        // the state change.
        enable.performClick();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        Host.setBluetooth(true);
        assertEquals(View.GONE, enable.getVisibility());
        assertEquals(1, scanner().getActiveScans().size());

        // With nothing new found, the scan stops after 30 s, and a new one starts 5 s later.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(0, scanner().getActiveScans().size());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, scanner().getActiveScans().size());

        // Left within the 5 s after another empty scan, the screen scans again only once back.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        controller.pause();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, scanner().getActiveScans().size());
        // Resuming starts the scan that was skipped while paused.
        controller.resume();
        assertEquals(1, scanner().getActiveScans().size());
    }

    /**
     * Builds a scan result for another device with the given name and signal strength, with no
     * scan record and a zero timestamp.
     */
    private static ScanResult seen(String address, String name, int rssi) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return new ScanResult(device, null, rssi, 0);
    }

    @Test
    public void aSensorThatLeavesTheScanLeavesItsOwnRow() {
        sensor.advertise();
        ScanResult near = seen("00:00:00:00:00:01", "Toxon near", -60);
        ScanResult far = seen("00:00:00:00:00:02", "Toxon far", -70);
        // Both results are queued before the screen opens, so its scan reports them with the
        // sensor and shows three rows.
        scanner().addScanResult(near);
        scanner().addScanResult(far);
        DeviceListActivity screen = Screens.open(DeviceListActivity.class, new Intent());
        RecyclerView list = screen.findViewById(R.id.device_list_view);
        Host.await(() -> list.getChildCount() == 3);

        // The screen's own callback is fed a lost-match event for each extra device, which must
        // remove that device's row alone.
        ScanCallback scan = scanner().getActiveScans().get(0).scanCallback();
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_MATCH_LOST, near);
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_MATCH_LOST, far);
        Host.await(() -> list.getChildCount() == 1);
        assertShows(Sensor.NAME, list.getChildAt(0), R.id.device_name_value);
    }

    @Test
    public void withTheLocationPermissionDeniedNoScanRuns() {
        Host.setLocationAllowed(false);
        DeviceListActivity screen = Screens.open(DeviceListActivity.class, new Intent());
        // With the permission withheld, opening the screen requests coarse location.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is delivered by hand with request code 1, and the screen must then start no
        // scan.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(0, scanner().getActiveScans().size());
    }
}
