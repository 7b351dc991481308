/*
 * Stand-in for the phone around the app: Robolectric is the host, and this sets up the parts of
 * the phone that the start and every run share (Bluetooth LE present and on, the user's answer to
 * the location permission, a fresh database, the cloud stand-in up) and binds ToxonLeService through its own onBind,
 * since Robolectric hands bindService no binder by itself.
 */
package com.privavex.bowdometer_app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.privavex.bowdometer_app.db.AppDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public final class Host {

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A phone with Bluetooth LE, switched on, location allowed, and a database that no earlier run
     * has opened in this process. Returns the bound service.
     */
    public static ToxonLeService boot() {
        Cloud.start();
        Cloud.objects.clear();
        freshDatabase();
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        setLocationAllowed(true);
        return startService();
    }

    /** Creates ToxonLeService as the system would and hands its own binder to bindService. */
    public static ToxonLeService startService() {
        ToxonLeService service = Robolectric.buildService(ToxonLeService.class).create().get();
        Intent intent = new Intent(app(), ToxonLeService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), ToxonLeService.class), service.onBind(intent));
        return service;
    }

    /** Turns the radio on or off and sends the broadcast the system would send. */
    public static void setBluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        idle();
    }

    public static void setLocationAllowed(boolean allowed) {
        if (allowed) {
            shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        } else {
            shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
    }

    /** AppDatabase keeps one instance per process; each run starts from its own, new file. */
    static void freshDatabase() {
        try {
            Field instance = AppDatabase.class.getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, as the phone would, until the condition holds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        idle();
    }

    /**
     * Starts the launcher activity and returns the screen it opens. The launcher finishes itself,
     * and the system then ends it, as here.
     */
    public static Intent launchApp() {
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        Intent next = nextStartedActivity();
        drainTasks();
        if (launcher.get().isFinishing()) {
            launcher.pause().stop().destroy();
        }
        return next;
    }

    /** The next activity the app starts, once it has started one. */
    public static Intent nextStartedActivity() {
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Waits until every AsyncTask started so far has run, then delivers their results. */
    public static void drainTasks() {
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        await(marker::isDone);
    }

    /** Room refuses the main thread, which is the test's thread here. */
    public static <T> T inBackground(Callable<T> work) {
        try {
            return CompletableFuture.supplyAsync(() -> {
                try {
                    return work.call();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }).get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
