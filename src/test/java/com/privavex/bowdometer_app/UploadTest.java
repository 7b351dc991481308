/*
 * Checks that cached files and sensor log lines are uploaded to the local cloud server. Files
 * found in the cache directory are sent 15 seconds later and then deleted. A failed upload counts
 * an error, and the file is sent again 30 seconds after the failure. A log line is stored under a
 * logs key. Time is moved on by idling the main looper and then running pending tasks.
 */
package com.privavex.bowdometer_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** Cached files go to cloud storage with a delay and a back-off; log lines follow them. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    private static File cache(String name, String content) throws Exception {
        File file = new File(Host.app().getCacheDir(), name);
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    /**
     * Moves the main looper's clock forward, running whatever falls due, then lets pending tasks
     * finish so that started uploads complete.
     */
    private static void wait(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        Host.drainTasks();
    }

    @Test
    public void aFileCachedAtStartIsUploadedFifteenSecondsLaterAndRemoved() throws Exception {
        // The name's first two dash-separated parts become folders:
        // A2B-005-001_20240309_101500.TXN is stored as users/A2B/005/001_20240309_101500.TXN in
        // the shotdata.example bucket.
        File file = cache("A2B-005-001_20240309_101500.TXN", "shot file");
        ToxonLeService service = Host.boot();
        assertEquals(1, service.filesInCache);
        // At 14 seconds nothing has gone up; the upload happens in the 15th second.
        wait(14);
        assertTrue(Cloud.objects.isEmpty());
        wait(1);
        assertArrayEquals("shot file".getBytes(), Cloud.objects.get("shotdata.example/users/A2B/005/001_20240309_101500.TXN"));
        assertFalse(file.exists());
        assertEquals(0, service.filesInCache);
        assertEquals(1, service.getBackHaulSuccessCount());
    }

    @Test
    public void aFailedUploadCountsAnErrorAndIsRetriedAfterTheBackOff() throws Exception {
        ToxonLeService service = Host.boot();
        // With the server down, the upload due at 15 seconds fails and the file stays in the
        // cache.
        Cloud.stop();
        File file = cache("A2B-006-002_20240309_101600.BIN", "samples");
        wait(15);
        assertEquals(1, service.getBackHaulErrorCount());
        assertTrue(service.getLastError(), service.getLastError().startsWith("Back haul - "));
        assertTrue(file.exists());

        Cloud.start();
        // The retry comes 30 seconds after the failure, not at 29.
        wait(29);
        assertTrue(Cloud.objects.isEmpty());
        wait(1);
        assertFalse(file.exists());
        assertEquals(1, service.getBackHaulSuccessCount());

        cache("A2B-006-003_20240309_101700.BIN", "more samples");
        // A connected Wi-Fi broadcast is sent after the new file is cached, and that file must be
        // uploaded within 15 seconds.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        wait(15);
        assertArrayEquals("more samples".getBytes(), Cloud.objects.get("shotdata.example/users/A2B/006/003_20240309_101700.BIN"));
    }

    @Test
    public void aLogLineFromTheSensorIsUploaded() {
        Sensor sensor = new Sensor();
        Screens.connect(sensor);
        sensor.sendLogLine("battery 64%");
        Host.idle();
        Host.drainTasks();
        assertEquals(Cloud.objects.keySet().toString(), 1, Cloud.objects.size());
        String key = Cloud.objects.keySet().iterator().next();
        // The key must hold the logs and A2B folders and a name of eight digits, an underscore and
        // six digits.
        assertTrue(key, key.matches("shotdata\\.example/logs/A2B/A2B_\\d{8}_\\d{6}\\.LOG"));
        assertArrayEquals("battery 64%".getBytes(), Cloud.objects.get(key));
    }
}
