/*
 * Provides what the tests share in one JVM: a single pharmacy server held in static fields, a
 * switched-on Bluetooth LE adapter, and a wait that polls the main looper for work finished on
 * other threads.
 */
package com.mellevia.yaodian.yuanzhilindayaofang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import pharmacy.PharmacyServer;

/**
 * The host's part in the tests: the stand-in pharmacy server on a free port, which Constant is
 * pointed at before it loads, and a phone with Bluetooth LE.
 */
public class TestHost {
    private static HttpServer server;
    private static int port;

    public static void start() throws Exception {
        // The server starts only once per JVM. On the first call port is 0, so any free port is
        // taken; stop() keeps port, so a restart listens at the same URL.
        if (server == null) {
            server = PharmacyServer.start(port);
            port = server.getAddress().getPort();
            System.setProperty("pharmacy.url", "http://localhost:" + port);
        }
    }

    /** A Bluetooth LE radio, switched on. */
    public static BluetoothAdapter bluetooth() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /** Stops the server for a failure test; the next start() brings it back on the same port. */
    public static void stop() {
        server.stop(0);
        server = null;
    }

    /** Runs the main looper until the answer of a request has been handled, at most 10 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 20 ms give the 10 s bound. When time runs out, the method returns quietly,
        // so the caller's next assertion fails instead.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
