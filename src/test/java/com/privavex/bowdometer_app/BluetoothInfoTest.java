/*
 * Drives the Bluetooth information screen against a simulated sensor and waits for each field to
 * show the value the sensor holds. The first test starts disconnected, then pairs. It checks
 * device, service and clock values, a shot notification and a failed file transfer, then resets
 * the transfer statistics through the menu and its dialog. The second test makes the service
 * unbindable before any screen opens. It then shows that screens which never bound ignore the
 * connection that follows.
 */
package com.privavex.bowdometer_app;

import static com.privavex.bowdometer_app.Screens.assertShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

/** The connected sensor, its services' values, the transfer statistics and their reset. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothInfoTest {

    @Test
    public void showsTheSensorAndItsServicesAndResetsTheStatistics() {
        Sensor sensor = new Sensor();
        ToxonLeService service = Screens.startApp();
        BluetoothInfoActivity info = Screens.open(BluetoothInfoActivity.class, new Intent());
        assertShows("not connected", info, R.id.device_status_value);
        assertEquals(View.GONE, info.findViewById(R.id.connected_device).getVisibility());

        Screens.pair(service, sensor);
        assertShows("connected", info, R.id.device_status_value);
        assertShows(Sensor.NAME, info, R.id.device_name_value);
        assertShows(Sensor.ADDRESS, info, R.id.device_address_value);
        assertShows("-58 dBm", info, R.id.rssi_value);
        assertShows("Archery Sensors", info, R.id.manufacturer_name_value);
        assertShows("TX-1", info, R.id.model_number_value);
        assertShows(Sensor.FIRMWARE, info, R.id.firmware_revision_value);
        assertShows("87%", info, R.id.battery_level_value);
        byte[] clock = sensor.clock;
        // The sensor clock's year is two little-endian bytes, so 0xE8 and 0x07 give 232 + 7·256 =
        // 2024. The next five bytes are month, day, hour, minute and second, so the screen reads
        // like 2024/03/02 10:00:00.
        assertShows(String.format(Locale.US, "%04d/%02d/%02d %02d:%02d:%02d", (clock[0] & 0xff) | (clock[1] & 0xff) << 8,
                clock[2], clock[3], clock[4], clock[5], clock[6]), info, R.id.current_time_value);
        assertShows("40", info, R.id.total_shot_count_value);
        assertShows("5", info, R.id.session_id_value);
        assertShows("0", info, R.id.calibration_mode_value);
        assertShows("1200", info, R.id.calibration_threshold_value);
        assertShows("present, enabled", info, R.id.toxon_file_service_value);
        assertShows("present, enabled", info, R.id.toxon_logging_service_value);

        // A shot of scale 2.5 raises the session count to 1, and the screen shows the scale with
        // three decimals.
        sensor.fireShot(2.5f);
        Host.idle();
        assertShows("1", info, R.id.session_shot_count_value);
        assertShows("2.500", info, R.id.last_toxon_scale_value);

        byte[] file = sensor.binFile(new byte[300]);
        // XOR with 1 flips the lowest bit, so the stated CRC always differs from the real one. The
        // file counts as attempted but not transferred, which gives 0 / 1 and the mismatch error.
        sensor.sendFile(file, Sensor.crc32(file) ^ 1);
        Host.idle();
        assertShows("File #1 not complete", info, R.id.front_haul_status_value);
        assertShows("0 / 1", info, R.id.front_haul_transferred_value);
        assertShows("Front haul - CRC mismatch", info, R.id.last_file_transfer_error_value);

        // The reset asks for confirmation first, and pressing the positive button clears both the
        // counts and the last error text.
        shadowOf(info).clickMenuItem(R.id.menu_item_reset_file_transfer_stats);
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        assertShows("0 / 0", info, R.id.front_haul_transferred_value);
        assertShows("", info, R.id.last_file_transfer_error_value);

        // A fresh screen still lists the logging service, so the reset cleared the statistics but
        // not the service state.
        BluetoothInfoActivity reopened = Screens.open(BluetoothInfoActivity.class, new Intent());
        assertShows("present, enabled", reopened, R.id.toxon_logging_service_value);
    }

    @Test
    public void screensNotYetBoundToTheServiceIgnoreItsBroadcasts() {
        ToxonLeService service = Screens.startApp();
        // Binding is made to fail before either screen opens. The pairing below still reaches the
        // service directly, but neither screen receives its broadcasts.
        shadowOf(Host.app()).declareComponentUnbindable(new ComponentName(Host.app(), ToxonLeService.class));
        BluetoothInfoActivity info = Screens.open(BluetoothInfoActivity.class, new Intent());
        SettingsActivity settings = Screens.open(SettingsActivity.class, new Intent());

        Screens.pair(service, new Sensor());
        assertShows("not connected", info, R.id.device_status_value);
        // The calibrate preference stays disabled because the settings screen never learned of the
        // connection.
        assertFalse(((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings_container))
                .findPreference("preference_calibrate").isEnabled());
    }
}
