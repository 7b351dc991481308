/*
 * Exercises ToxonLeService against a simulated sensor which each test has already paired and set
 * up. The tests check what the service reads, which notifications it turns on, and the clock it
 * writes. They cover a battery notification and the toasts and menu icon on link loss and return.
 * They also cover Bluetooth being switched off and on, a restarted service and a write the GATT
 * stack refuses. A refused MTU on reconnect is followed through to the service's end.
 */
package com.privavex.bowdometer_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothStatusCodes;
import android.content.Intent;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** Connecting, what the service reads and turns on, reconnecting, and the session screens. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    private ToxonLeService service;
    private Sensor sensor;

    @Before
    public void setUp() {
        sensor = new Sensor();
        // Every test begins with the app running and this sensor paired, its shot and file
        // services loaded and its log notifications on.
        service = Screens.connect(sensor);
    }

    /**
     * Reads which drawable resource the connect item's icon was created from. This tells the color
     * icon shown while connected from the black one shown after a disconnect.
     */
    private static int connectIcon(SessionListActivity screen) {
        MenuItem item = shadowOf(screen).getOptionsMenu().findItem(R.id.menu_item_connect);
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    @Test
    public void readsTheSensorSetsItsClockAndTurnsOnItsNotifications() {
        assertTrue(service.isConnected());
        assertTrue(service.deviceInformationService.isLoaded());
        assertEquals("Archery Sensors", service.deviceInformationService.manufacturerName);
        assertEquals(Sensor.SYSTEM_ID, service.deviceInformationService.systemId);
        assertEquals(Sensor.FIRMWARE, service.deviceInformationService.firmwareRevision);
        assertEquals(87, service.batteryService.batteryLevel);
        // The service wrote the sensor's clock. Its year is two little-endian bytes, e.g. 0xE8,
        // 0x07 gives 232 + 1792 = 2024, and it must match the phone's current year.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), (sensor.clock[0] & 0xff) | (sensor.clock[1] & 0xff) << 8);
        assertTrue(service.currentTimeService.isLoaded());
        assertEquals(5, service.toxonShotService.shotInfo.sessionId);
        assertEquals(1200, service.toxonShotService.calibrationThreshold);
        // Each listed characteristic must have notifications on; the UUID is the failure message,
        // so a missing one is named.
        for (java.util.UUID uuid : new java.util.UUID[]{Sensor.BATTERY_LEVEL, Sensor.SHOT_INFO, Sensor.CALIBRATION_MODE,
                Sensor.CALIBRATION_THRESHOLD, Sensor.FILE_CONTROL, Sensor.FILE_DATA, Sensor.LOG_LINE}) {
            assertTrue(uuid.toString(), sensor.isNotifying(uuid));
        }

        sensor.reportBatteryLevel(64);
        Host.idle();
        assertEquals(64, service.batteryService.batteryLevel);

        SessionListActivity screen = Screens.open(SessionListActivity.class, new Intent());
        assertEquals(R.drawable.ic_bluetooth_fm_color, connectIcon(screen));
        // After the link drops and the looper idles, a "Disconnected" toast shows and the icon
        // turns black. Restoring the link brings back the toast and the color icon once the
        // service reconnects.
        sensor.dropLink();
        Host.idle();
        assertEquals("Disconnected", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_bluetooth_fm_black, connectIcon(screen));
        sensor.restoreLink();
        Host.await(service::isConnected);
        assertEquals("Connected", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_bluetooth_fm_color, connectIcon(screen));
    }

    @Test
    public void bluetoothOffDisconnectsAndThePairedSensorComesBackByItself() {
        // Switching Bluetooth off disconnects both ends before any idling. Switching it back on
        // reconnects them with no new pair call.
        Host.setBluetooth(false);
        assertFalse(service.isConnected());
        assertFalse(sensor.isConnected());

        Host.setBluetooth(true);
        Host.await(() -> service.isConnected() && sensor.isConnected());

        // A newly started service finds the stored pairing by itself and reconnects to the same
        // address.
        ToxonLeService restarted = Host.startService();
        Host.await(restarted::isConnected);
        assertEquals(Sensor.ADDRESS, restarted.getDeviceAddress());
    }

    @Test
    public void aWriteTheStackRefusesDoesNotHoldUpTheNextOne() {
        // The stack refuses the first write as busy. The later write of 255 still reaches the
        // sensor, so the refused one does not block the queue.
        shadowOf(service.btGatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        service.toxonShotService.setCalibrationMode(1);
        shadowOf(service.btGatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        service.toxonShotService.setCalibrationMode(255);
        Host.idle();
        assertEquals(255, sensor.calibrationMode);
    }

    @Test
    public void aRefusedMtuSetsTheLinkUpAgainAndTheServiceEndClosesIt() {
        sensor.dropLink();
        Host.idle();
        // The sensor refuses the MTU request on the next connection, yet the service still reaches
        // STATUS_CONNECTED. Ending the service then closes the link.
        sensor.refuseNextMtu = true;
        sensor.restoreLink();
        Host.await(() -> service.getConnectionStatus() == BluetoothLeService.STATUS_CONNECTED);
        assertTrue(sensor.isConnected());

        service.onDestroy();
        assertFalse(sensor.isConnected());
    }
}
