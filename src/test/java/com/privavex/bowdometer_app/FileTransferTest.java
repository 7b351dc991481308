/*
 * Sends files from a connected simulated sensor and follows each one. A good TXN file is acked and
 * cached, uploaded with date and firmware tags, removed from the cache and stored as a shot. A
 * wrong CRC is nacked and counted, and a BIN file is uploaded as it came and makes no shot row.
 * Short files and a repeated fragment arrive whole. A cache that cannot be written causes a nack,
 * so the same file succeeds once storage works. Each delivery idles the looper and then drains
 * background tasks, so the ack and the upload have both happened before checks.
 */
package com.privavex.bowdometer_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.privavex.bowdometer_app.db.AppDatabase;
import com.privavex.bowdometer_app.db.ShotModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

/** Files from the sensor are checked, acked or nacked, cached and uploaded. */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {

    private Sensor sensor;
    private ToxonLeService service;
    /**
     * Filled in setUp with i·7 cut to a byte, e.g. 40·7 = 280 becomes 24. The pattern is nonzero
     * and shifting, so misplaced or dropped bytes show up in the array comparisons.
     */
    private final byte[] samples = new byte[600];

    @Before
    public void setUp() {
        sensor = new Sensor();
        service = Screens.connect(sensor);
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (byte) (i * 7);
        }
    }

    /**
     * The reply's status is the little-endian int at byte offset 12; an ack has 0 there.
     */
    private static int status(byte[] reply) {
        return ByteBuffer.wrap(reply).order(ByteOrder.LITTLE_ENDIAN).getInt(12);
    }

    /**
     * Fails, listing the keys, unless cloud storage holds exactly one object, and returns that
     * object.
     */
    private static Map.Entry<String, byte[]> onlyUpload() {
        assertEquals(Cloud.objects.keySet().toString(), 1, Cloud.objects.size());
        return Cloud.objects.entrySet().iterator().next();
    }

    private void deliver(byte[] file, int crc) {
        sensor.sendFile(file, crc);
        Host.idle();
        // The ack comes through the looper, but the cache upload runs as a background task and
        // needs draining too.
        Host.drainTasks();
    }

    @Test
    public void aTxnFileIsAckedCachedUploadedAndStoredAsAShot() {
        // A shot notification comes first, so the session is known before the file arrives.
        sensor.fireShot(3.5f);
        Host.idle();
        Calendar shotTime = Calendar.getInstance();
        // Milliseconds are zeroed so the exact-millisecond check against the stored shot date
        // below can match.
        shotTime.set(Calendar.MILLISECOND, 0);
        shotTime.add(Calendar.MINUTE, -3);
        byte[] txn = sensor.txnFile(shotTime, 0.5f, -0.25f, 0, samples);
        deliver(txn, Sensor.crc32(txn));

        byte[] ack = sensor.controlWrites.get(0);
        // The reply's first little-endian int is 1 for this first file.
        assertEquals(1, ByteBuffer.wrap(ack).order(ByteOrder.LITTLE_ENDIAN).getInt());
        assertEquals(0, status(ack));
        assertEquals(1, service.getFrontHaulSuccessCount());

        Map.Entry<String, byte[]> upload = onlyUpload();
        assertTrue(upload.getKey(), upload.getKey().matches("shotdata\\.example/users/A2B/005/001_\\d{8}_\\d{6}\\.TXN"));
        // The cached copy gains the front-hauled date tag and the firmware tag before the samples.
        assertEquals(txn.length + 16 + 8 + Sensor.FIRMWARE.length(), upload.getValue().length);
        byte[] tail = Arrays.copyOfRange(upload.getValue(), upload.getValue().length - samples.length, upload.getValue().length);
        assertArrayEquals(samples, tail);
        // After a successful upload no .TXN file is left in the cache, and the back-haul success
        // count is 1.
        assertEquals(0, Host.app().getCacheDir().listFiles((dir, name) -> name.endsWith(".TXN")).length);
        assertEquals(1, service.getBackHaulSuccessCount());

        // The stored shot is found through the session of the sensor's system id and session 5,
        // then shot 1. Its orientation, date and calibration threshold come from the file and the
        // service.
        ShotModel shot = Host.inBackground(() -> AppDatabase.getDatabase(Host.app()).shotDao()
                .getShot(AppDatabase.getDatabase(Host.app()).sessionDao().getSession(Sensor.SYSTEM_ID, 5).id, 1));
        assertEquals(0.5f, shot.orientationX, 0);
        assertEquals(-0.25f, shot.orientationY, 0);
        assertEquals(shotTime.getTimeInMillis(), shot.date.getTimeInMillis());
        assertEquals(1200, shot.calibrationThreshold);
    }

    @Test
    public void aWrongCrcIsNackedAndCountedAndABinFileMakesNoShot() {
        byte[] txn = sensor.txnFile(Calendar.getInstance(), 0, 0, 0, samples);
        // A CRC off by one gives the nack status 0x81, one front-haul error, the mismatch message
        // and no upload.
        deliver(txn, Sensor.crc32(txn) + 1);
        assertEquals(0x81, status(sensor.controlWrites.get(0)));
        assertEquals(1, service.getFrontHaulErrorCount());
        assertEquals("Front haul - CRC mismatch", service.getLastError());
        assertEquals(0, Cloud.objects.size());

        // A BIN file is uploaded as exactly the samples, with no added tags, and adds no shot row.
        byte[] bin = sensor.binFile(samples);
        deliver(bin, Sensor.crc32(bin));
        assertEquals(0, status(sensor.controlWrites.get(1)));
        Map.Entry<String, byte[]> upload = onlyUpload();
        assertTrue(upload.getKey(), upload.getKey().matches("shotdata\\.example/users/A2B/005/000_\\d{8}_\\d{6}\\.BIN"));
        assertArrayEquals(samples, upload.getValue());
        assertEquals(0, Screens.rows("shot"));
    }

    @Test
    public void aShortFileAndAFileWithARepeatedFragmentAreBothTakenWhole() {
        // A two-byte file still arrives and is uploaded whole.
        byte[] shortBin = sensor.binFile(new byte[]{4, 2});
        deliver(shortBin, Sensor.crc32(shortBin));
        assertEquals(0, status(sensor.controlWrites.get(0)));
        assertArrayEquals(new byte[]{4, 2}, onlyUpload().getValue());

        Cloud.objects.clear();
        // The sensor sends its first fragment twice, and the file must still arrive as exactly the
        // samples.
        sensor.resendFirstFragment = true;
        byte[] bin = sensor.binFile(samples);
        deliver(bin, Sensor.crc32(bin));
        assertEquals(0, status(sensor.controlWrites.get(1)));
        assertArrayEquals(samples, onlyUpload().getValue());
    }

    @Test
    public void aFileThatCannotBeCachedIsNackedSoTheSensorKeepsIt() throws Exception {
        File cache = Host.app().getCacheDir();
        // The cache directory is moved aside and a plain file put in its place, so writing into
        // the cache fails.
        File moved = new File(cache.getPath() + ".moved");
        assertTrue(cache.renameTo(moved) && cache.createNewFile()); // storage that takes no files
        byte[] bin = sensor.binFile(samples);
        deliver(bin, Sensor.crc32(bin));
        assertEquals(0x81, status(sensor.controlWrites.get(0)));
        assertEquals("Front haul - cache write failed", service.getLastError());
        // The failure nacks the file, records a cache-write error and leaves the cache count at 0.
        assertEquals(0, service.filesInCache);

        // With the directory restored, resending the same file is acked and uploaded.
        assertTrue(cache.delete() && moved.renameTo(cache));
        deliver(bin, Sensor.crc32(bin));
        assertEquals(0, status(sensor.controlWrites.get(1)));
        assertArrayEquals(samples, onlyUpload().getValue());
    }
}
