/*
 * Stand-in for the archery shot sensor, built on Robolectric's Bluetooth shadows. A device is not
 * rebuilt here: it advertises while the app scans, serves the GATT services the app reads, keeps
 * its own state, answers reads from it and reacts to the app's writes. A run makes it fire shots,
 * send files and log lines, and drop or restore its link.
 */
package com.privavex.bowdometer_app;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Plays a shot sensor toward the app over Robolectric's Bluetooth shadows. The constructor names a
 * remote device and routes the app's connectGatt into accept, which builds the services and their
 * characteristic map, wraps the app's gatt callback in Link and reports the link as up. Link hands
 * each callback on to the app's callback. Before that, it applies writes through written, records
 * which characteristics have notifications on from descriptor writes, clears that set on any
 * non-connected state, and fails the next MTU reply when refuseNextMtu is set. The methods a run
 * calls, such as fireShot and sendFile, change the public fields and push values through
 * notifyValue. The app receives these only while linked and notifying, and they rely on accept
 * having run first.
 */
public final class Sensor {

    /** The first name prefix the app accepts, then four hex digits: the address's last two bytes. */
    public static final String NAME = "BOWdometer1A2B";
    public static final String ADDRESS = "CC:5D:78:00:1A:2B";
    public static final long SYSTEM_ID = 0x0102030405060708L;
    public static final String FIRMWARE = "1.4.2";

    static final UUID CCCD = uuid("2902");
    static final UUID DEVICE_INFORMATION = uuid("180a");
    static final UUID MANUFACTURER = uuid("2a29");
    static final UUID SYSTEM_ID_CHAR = uuid("2a23");
    static final UUID MODEL = uuid("2a24");
    static final UUID SERIAL = uuid("2a25");
    static final UUID FIRMWARE_CHAR = uuid("2a26");
    static final UUID HARDWARE = uuid("2a27");
    static final UUID BATTERY = uuid("180f");
    static final UUID BATTERY_LEVEL = uuid("2a19");
    static final UUID CURRENT_TIME_SERVICE = uuid("1805");
    static final UUID CURRENT_TIME = uuid("2a2b");
    static final UUID LOCAL_TIME = uuid("2a0f");
    static final UUID SHOT_SERVICE = UUID.fromString("009c6b34-4744-4c88-9f57-1fdc25edc61d");
    static final UUID SHOT_INFO = UUID.fromString("7ddc43f3-a71a-4db9-9733-511376594e79");
    static final UUID CALIBRATION_MODE = UUID.fromString("358b37e4-950f-4057-8f48-57a9da95f1b0");
    static final UUID RESET_SESSION = UUID.fromString("368b37e4-950f-4057-8f48-57a9da95f1b0");
    static final UUID CALIBRATION_THRESHOLD = UUID.fromString("378b37e4-950f-4057-8f48-57a9da95f1b0");
    static final UUID RESET_DEVICE = UUID.fromString("388b37e4-950f-4057-8f48-57a9da95f1b0");
    static final UUID FILE_SERVICE = uuid("4000");
    static final UUID FILE_CONTROL = uuid("4001");
    static final UUID FILE_DATA = uuid("4002");
    static final UUID LOGGING_SERVICE = UUID.fromString("009c6b34-aaaa-4c88-9f57-1fdc25edc61d");
    static final UUID LOG_LINE = UUID.fromString("358b37e4-950f-aaaa-8f48-57a9da95f1b0");

    /** TXN file format: a signature, the file size, then tags of id, length and value. */
    static final int TXN_SIGNATURE = 1417178707;
    static final int TXN_DEVICE_ID = 1112520936;
    static final int TXN_DATE_TIME_OF_SHOT = 1112479405;
    static final int TXN_SESSION_ID = 1112508203;
    static final int TXN_SHOT_ID = 1112474079;
    static final int TXN_TOXON_SCALE = 1112505418;
    static final int TXN_CALIBRATION_THRESHOLD = 1112510132;
    static final int TXN_ORIENTATION = 1112510118;
    static final int TXN_SAMPLE_DATA = 1112510027;
    static final int CHUNK = 236;

    public final BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    private final Set<UUID> notifying = new HashSet<>();

    public int batteryLevel = 87;
    public int calibrationMode;
    public int calibrationThreshold = 1200;
    public int totalShotCount = 40;
    public int sessionId = 5;
    public int sessionShotCount;
    public float lastScale;
    public float lowScale;
    public float highScale;
    private float scaleTotal;
    /** The clock as the app last wrote it, in the Current Time Service's 10 bytes. */
    public byte[] clock = {(byte) 0xe0, 0x07, 1, 1, 0, 0, 0, 1, 0, 0};
    public byte[] localTime = {0, 0};
    public final List<byte[]> controlWrites = new ArrayList<>();
    /** Set by a run: the sensor turns down the app's next MTU request, keeping the link up. */
    public boolean refuseNextMtu;
    /** Set by a run: the next file's first data packet is sent twice, as a retransmission. */
    public boolean resendFirstFragment;
    private int nextFid = 1;

    public Sensor() {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    private static UUID uuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    /** Advertises while the app scans, beside a device of another name that the app must leave out. */
    public void advertise() {
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(other).setName("Heart Rate 7");
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(new ScanResult(other, null, -40, 0));
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -55, 0));
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    public boolean isNotifying(UUID characteristic) {
        return notifying.contains(characteristic);
    }

    /** The app's connectGatt reaches the sensor here: it serves its services and accepts the link. */
    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        characteristics.clear();
        shadow.addDiscoverableService(service(DEVICE_INFORMATION,
                read(MANUFACTURER, "Archery Sensors".getBytes()),
                read(SYSTEM_ID_CHAR, le(8).putLong(SYSTEM_ID).array()),
                read(MODEL, "TX-1".getBytes()),
                read(SERIAL, "SN-000417".getBytes()),
                read(FIRMWARE_CHAR, FIRMWARE.getBytes()),
                read(HARDWARE, "B".getBytes())));
        shadow.addDiscoverableService(service(BATTERY,
                characteristic(BATTERY_LEVEL, read | notify, new byte[]{(byte) batteryLevel})));
        shadow.addDiscoverableService(service(CURRENT_TIME_SERVICE,
                characteristic(CURRENT_TIME, read | write, clock),
                characteristic(LOCAL_TIME, read | write, localTime)));
        shadow.addDiscoverableService(service(SHOT_SERVICE,
                characteristic(SHOT_INFO, read | write | notify, shotInfo()),
                characteristic(CALIBRATION_MODE, read | write | notify, new byte[]{(byte) calibrationMode}),
                characteristic(RESET_SESSION, write, null),
                characteristic(CALIBRATION_THRESHOLD, read | write | notify, le(4).putInt(calibrationThreshold).array()),
                characteristic(RESET_DEVICE, write, null)));
        shadow.addDiscoverableService(service(FILE_SERVICE,
                characteristic(FILE_CONTROL, write | notify, null),
                characteristic(FILE_DATA, notify, null)));
        shadow.addDiscoverableService(service(LOGGING_SERVICE, characteristic(LOG_LINE, notify, null)));
        shadow.setRssi(-58);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        shadow.notifyConnection(ADDRESS);
    }

    private static final int read = BluetoothGattCharacteristic.PROPERTY_READ;
    private static final int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
    private static final int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;

    private BluetoothGattCharacteristic read(UUID uuid, byte[] value) {
        return characteristic(uuid, read, value);
    }

    private BluetoothGattCharacteristic characteristic(UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & notify) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        characteristic.setValue(value);
        characteristics.put(uuid, characteristic);
        return characteristic;
    }

    private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private byte[] shotInfo() {
        float average = sessionShotCount > 0 ? scaleTotal / sessionShotCount : 0;
        return le(32).putInt(totalShotCount).putInt(sessionId).putInt(sessionShotCount).putFloat(average)
                .putFloat(lastScale).putFloat(lowScale).putFloat(highScale).putInt(0).array();
    }

    /** Sets a characteristic's value and, where the app turned notifications on, notifies it. */
    private void notifyValue(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = characteristics.get(uuid);
        characteristic.setValue(value);
        if (isConnected() && notifying.contains(uuid)) {
            app.onCharacteristicChanged(gatt, characteristic);
        }
    }

    /** A shot: the counts and scales move on and shot info is notified. */
    public void fireShot(float scale) {
        totalShotCount++;
        sessionShotCount++;
        scaleTotal += scale;
        lastScale = scale;
        lowScale = sessionShotCount == 1 ? scale : Math.min(lowScale, scale);
        highScale = sessionShotCount == 1 ? scale : Math.max(highScale, scale);
        notifyValue(SHOT_INFO, shotInfo());
    }

    public void reportCalibrationMode(int mode) {
        calibrationMode = mode;
        notifyValue(CALIBRATION_MODE, new byte[]{(byte) mode});
    }

    public void reportBatteryLevel(int level) {
        batteryLevel = level;
        notifyValue(BATTERY_LEVEL, new byte[]{(byte) level});
    }

    public void sendLogLine(String line) {
        notifyValue(LOG_LINE, line.getBytes());
    }

    /** Sends a file: a control packet of fid, size and CRC32, then data packets of fid, offset and data. */
    public int sendFile(byte[] content, int crc) {
        int fid = nextFid++;
        notifyValue(FILE_CONTROL, le(12).putInt(fid).putInt(content.length).putInt(crc).array());
        for (int offset = 0; offset < content.length; offset += CHUNK) {
            int length = Math.min(CHUNK, content.length - offset);
            byte[] packet = le(8 + length).putInt(fid).putInt(offset).put(content, offset, length).array();
            notifyValue(FILE_DATA, packet);
            if (offset == 0 && resendFirstFragment) {
                resendFirstFragment = false;
                notifyValue(FILE_DATA, packet);
            }
        }
        return fid;
    }

    public int sendFile(byte[] content) {
        return sendFile(content, crc32(content));
    }

    public static int crc32(byte[] content) {
        CRC32 crc = new CRC32();
        crc.update(content);
        return (int) crc.getValue();
    }

    /** A TXN file of the last shot, with its tags and sample data. */
    public byte[] txnFile(Calendar shotTime, float x, float y, float z, byte[] samples) {
        int zoneMinutes = shotTime.get(Calendar.ZONE_OFFSET) / 60000;
        int dstMinutes = shotTime.get(Calendar.DST_OFFSET) / 60000;
        ByteBuffer tags = ByteBuffer.allocate(200 + samples.length);
        tags.putInt(TXN_DEVICE_ID).putInt(8).putLong(SYSTEM_ID);
        tags.putInt(TXN_DATE_TIME_OF_SHOT).putInt(8)
                .putInt((int) (shotTime.getTimeInMillis() / 1000 + (zoneMinutes + dstMinutes) * 60))
                .putShort((short) zoneMinutes).putShort((short) dstMinutes);
        tags.putInt(TXN_SESSION_ID).putInt(4).putInt(sessionId);
        tags.putInt(TXN_SHOT_ID).putInt(4).putInt(sessionShotCount);
        tags.putInt(TXN_TOXON_SCALE).putInt(4).putFloat(lastScale);
        tags.putInt(TXN_CALIBRATION_THRESHOLD).putInt(4).putInt(calibrationThreshold);
        tags.putInt(TXN_ORIENTATION).putInt(12).putFloat(x).putFloat(y).putFloat(z);
        tags.putInt(TXN_SAMPLE_DATA).putInt(samples.length).put(samples);
        ByteBuffer file = ByteBuffer.allocate(8 + tags.position());
        file.putInt(TXN_SIGNATURE).putInt(8 + tags.position()).put(tags.array(), 0, tags.position());
        return file.array();
    }

    /** A BIN file: session and shot id, little-endian, then the raw samples. */
    public byte[] binFile(byte[] samples) {
        return le(8 + samples.length).putInt(sessionId).putInt(sessionShotCount).put(samples).array();
    }

    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(ADDRESS);
    }

    public void restoreLink() {
        shadowOf(gatt).notifyConnection(ADDRESS);
    }

    /** What the sensor does with the app's writes. */
    private void written(UUID uuid, byte[] value) {
        if (CURRENT_TIME.equals(uuid)) {
            clock = value.clone();
        } else if (LOCAL_TIME.equals(uuid)) {
            localTime = value.clone();
        } else if (CALIBRATION_MODE.equals(uuid)) {
            reportCalibrationMode(value[0] & 0xff);
        } else if (CALIBRATION_THRESHOLD.equals(uuid)) {
            calibrationThreshold = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt();
        } else if (RESET_SESSION.equals(uuid)) {
            sessionId++;
            sessionShotCount = 0;
            scaleTotal = 0;
            lastScale = lowScale = highScale = 0;
            notifyValue(SHOT_INFO, shotInfo());
        } else if (FILE_CONTROL.equals(uuid)) {
            controlWrites.add(value.clone());
        }
    }

    /** The link between the app's gatt and the sensor: passes every callback on, seeing the writes first. */
    private final class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState != BluetoothGatt.STATE_CONNECTED) {
                notifying.clear();
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            int answer = refuseNextMtu ? BluetoothGatt.GATT_FAILURE : status;
            refuseNextMtu = false;
            app.onMtuChanged(g, mtu, answer);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue();
            written(c.getUuid(), value);
            c.setValue(value);
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                notifying.remove(d.getCharacteristic().getUuid());
            } else {
                notifying.add(d.getCharacteristic().getUuid());
            }
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }
    }
}
