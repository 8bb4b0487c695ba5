/*
 * Drives MeasureActivity through a whole blood-pressure meter session under Robolectric by playing
 * the meter's side on shadow Bluetooth objects. The test answers the LE scan with an advertised
 * name, supplies the GATT service, and feeds notification frames, then checks the command bytes
 * the app writes back. Time moves only when the main looper is idled, so each assertion sits after
 * the wait the app needs. setUp starts the shared pharmacy server before the activity is built.
 * connectMeter must run before any step that sends frames, because it sets gatt and fca1. Saved
 * readings are read from PharmacyServer.READINGS, a static list shared by every test, so only its
 * last entry is checked.
 */
package com.mellevia.yaodian.yuanzhilindayaofang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mellevia.yaodian.yuanzhilindayaofang.activity.MeasureActivity;
import com.mellevia.yaodian.yuanzhilindayaofang.activity.WebViewActivity;
import com.mellevia.yaodian.yuanzhilindayaofang.bluetooth.HexUtils;
import com.mellevia.yaodian.yuanzhilindayaofang.bluetooth.TonzeHelper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import pharmacy.PharmacyServer;

/** The automatic measurement: the test plays the meter through the host's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class MeterJobTest {
    /**
     * The one device address every test uses, so advertise() and the GATT lookups reach the same
     * shadow device.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    private BluetoothAdapter adapter;
    private ActivityController<MeasureActivity> controller;
    private MeasureActivity activity;
    /**
     * gatt and fca1 are set only by connectMeter(), so notify() and written() need it to have run
     * first.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic fca1;

    @Before
    public void setUp() throws Exception {
        // Runs before the activity is built, so the server and its URL property already exist when
        // the activity starts.
        TestHost.start();
        adapter = TestHost.bluetooth();
        // setup() takes the activity through create, start, resume and visible, so the activity's
        // timers start here and the idle() waits below count from this point.
        controller = Robolectric.buildActivity(MeasureActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Puts a 16-bit id into the Bluetooth base UUID; for example, "fca1" becomes
     * 0000fca1-0000-1000-8000-00805f9b34fb.
     */
    private static UUID uuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Moves the paused main looper's clock on by ms and runs what falls due; idle(0) runs only
     * work that is already due.
     */
    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private String state() {
        return ((TextView) activity.findViewById(R.id.tv_state)).getText().toString();
    }

    private int ring() {
        return ((ProgressBar) activity.findViewById(R.id.progress)).getProgress();
    }

    /**
     * The shadow keeps only the latest write, so a caller must check each command before the next
     * one replaces it.
     */
    private String written() {
        return HexUtils.bytesToHexString(shadowOf(gatt).getLatestWrittenBytes());
    }

    /**
     * getSingleLeScanCallback fails unless exactly one scan is running, so delivering the result
     * this way also checks that a scan is active.
     */
    private void advertise(String name) {
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(name);
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -50, new byte[0]);
    }

    /** Scan, match, connect and the meter's set-up, up to the connect-meter command. */
    private void connectMeter() {
        // Long enough for the activity's first scan to be running, which advertise() needs.
        idle(6000);
        advertise("ClinkBlood-01");
        // A matching name stops the scan before the connect.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        idle(10000);
        // The connect happens during the 10 s wait; get(0) takes the first connectGatt the device
        // saw.
        gatt = shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0);
        // The app discovers service fc00 with fca0 to fca2. Only fca1 gets the 2902 client
        // configuration descriptor and notification permission, and notify() sends frames on it.
        BluetoothGattService service = new BluetoothGattService(uuid("fc00"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String name : new String[]{"fca0", "fca1", "fca2"}) {
            service.addCharacteristic(new BluetoothGattCharacteristic(uuid(name),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        fca1 = service.getCharacteristic(uuid("fca1"));
        fca1.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(fca1);

        // The connected state reaches the app's callback; idle(0) runs whatever it posted, so the
        // state text shows.
        shadowOf(gatt).notifyConnection(ADDRESS);
        idle(0);
        assertEquals("已连接", state());
        // The waits of 200, 300 and 500 ms each stop after a single set-up write, so that write is
        // still the latest one: first a command, then the descriptor's notification enable, then
        // the connect-meter command.
        idle(200);
        assertEquals("f0d2a9c60f01010008000400000000", written());
        idle(300);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        idle(500);
        assertEquals("0455aa03", written());
        // The meter's reply to the connect-meter command draws an answer at once, with no wait in
        // between.
        notify("0555aaa2a6");
        assertEquals("04a2a046", written());
    }

    /** A frame from the meter, on the SDK 33+ form of the callback. */
    private void notify(String frame) {
        // getHexBytes turns the hex text into bytes, the reverse of the bytesToHexString call in
        // written().
        byte[] bytes = HexUtils.getHexBytes(frame);
        // The three-argument callback carries the value itself instead of reading it from the
        // characteristic.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, fca1, bytes);
        idle(0);
    }

    @Test
    public void measurementIsSavedAndItsPageOpened() throws Exception {
        connectMeter();
        // The click writes the start command at once, before any idle.
        activity.findViewById(R.id.btn_start_measure).performClick();
        assertEquals("04a2a147", written());
        assertEquals(0, ring());

        // A progress frame sets the ring, and the app answers it with a command of its own.
        notify("06aab70078df");
        assertEquals(0x78, ring());
        assertEquals("04a2a54b", written());
        notify("05aab564c8");
        assertEquals("100%", ((TextView) activity.findViewById(R.id.tv_power)).getText().toString());
        notify("06aab70164c1");
        assertEquals(100, ring());

        // Saving the result goes through a request to the server, so await() polls the looper
        // until the result page has been started.
        notify("08aab801785048d1");
        // The result is held in a one-element array because the lambda may only capture
        // effectively final locals; getNextStartedActivity also removes the intent, so it has to
        // be kept when first seen.
        Intent[] next = new Intent[1];
        TestHost.await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(WebViewActivity.class.getName(), next[0].getComponent().getClassName());
        // READINGS holds every test's readings in this JVM, so the last entry belongs to this
        // test.
        Map<String, String> reading = PharmacyServer.READINGS.get(PharmacyServer.READINGS.size() - 1);
        assertEquals("120", reading.get("high_pressure"));
        assertEquals("80", reading.get("low_pressure"));
        assertEquals("72", reading.get("heart_rate"));
        assertEquals("1", reading.get("device_type"));
        assertEquals("0", reading.get("heartrate_range"));
        String url = next[0].getStringExtra("url");
        // Building the page from the same intent checks that its WebView loads exactly the URL the
        // server returned.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, next[0]).setup().get();
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        // The URL is fetched over real HTTP to check that the server's page shows this reading's
        // row.
        try (InputStream in = new URL(url).openStream()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html, html.contains("<td>120</td><td>80</td><td>72</td>"));
        }
    }

    @Test
    public void framesAreToldApartByTheirMarkerAtTheStart() throws Exception {
        connectMeter();
        // Each frame has an extra byte in front of the start the other frames use, so neither is
        // taken as progress and the ring stays at 0.
        notify("0106aab70078");
        notify("0008aab801785048d1");
        assertEquals(0, ring());
        // a result on the callback's form before SDK 33, with the value set on the characteristic
        fca1.setValue(HexUtils.getHexBytes("08aab800785048d0"));
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, fca1);
        idle(0);
        // Seeing the result page open proves that the pre-33 callback form, which reads the value
        // from the characteristic, is handled too.
        TestHost.await(() -> shadowOf(activity).getNextStartedActivity() != null);
        assertEquals("1", PharmacyServer.READINGS.get(PharmacyServer.READINGS.size() - 1).get("heartrate_range"));
    }

    @Test
    public void errorDialogShowsOnceUntilItsButtonClearsIt() {
        connectMeter();
        notify("05aab901");
        // getLatestDialog is the most recent dialog shown; a second error while it is showing must
        // not create another.
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals("错误，请重新测量！", ((TextView) error.findViewById(R.id.tv_content)).getText().toString());
        notify("05aab902");
        assertSame(error, ShadowDialog.getLatestDialog());
        // Only after btn_know dismisses the dialog does the next error make a fresh one.
        error.findViewById(R.id.btn_know).performClick();
        assertFalse(error.isShowing());
        notify("05aab903");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog() != error);
    }

    @Test
    public void disconnectClearsAndScansAgainThenTipsWhenNoMeter() {
        connectMeter();
        notify("06aab70078df");
        notify("05aab564c8");
        // Progress, power and an error are set first so the disconnect can be seen clearing each
        // of them.
        notify("05aab901");
        Dialog error = ShadowDialog.getLatestDialog();

        // Status 0 with STATE_DISCONNECTED; idle(0) runs the handling it posts.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED);
        idle(0);
        assertEquals("正在连接中...", state());
        assertEquals(0, ring());
        assertEquals("", ((TextView) activity.findViewById(R.id.tv_power)).getText().toString());
        assertFalse(error.isShowing());
        // The scan starts again within one second of the disconnect.
        idle(1000);
        assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        // Five more seconds with no device advertising bring up the no-meter tip.
        idle(5000);
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        assertEquals("未找到血压计，请打开血压计后靠近手机",
                ((TextView) tip.findViewById(R.id.tv_content)).getText().toString());
        // Dismissing the tip stops the scan, and a new scan is running within two seconds.
        tip.findViewById(R.id.btn_know).performClick();
        assertFalse(tip.isShowing());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        idle(2000);
        assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void reconnectClosesTheEarlierConnection() {
        connectMeter();
        // After the disconnect, the same name advertised again leads to a second connectGatt, and
        // by then the first BluetoothGatt has been closed.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED);
        idle(1000);
        advertise("ClinkBlood-01");
        idle(10000);
        assertEquals(2, shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts().size());
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void helperPauseBeforeAConnectionHoldsScanAndConnectUntilResume() throws Exception {
        TonzeHelper helper = helper();
        helper.disConnect();
        // With the helper disconnected, a scan is running again after 6 s, and onPause stops it.
        idle(6000);
        helper.onPause();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        helper.onResume();
        advertise("ClinkBlood-01");
        // The pause falls after the match but before the connect, so no GATT exists after 10 s,
        // and onResume leaves a scan running.
        helper.onPause();
        idle(10000);
        assertTrue(shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts().isEmpty());
        helper.onResume();
        assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    private TonzeHelper helper() throws Exception {
        // tonzeHelper is private, so reflection reads it; renaming the field breaks these tests.
        Field field = MeasureActivity.class.getDeclaredField("tonzeHelper");
        field.setAccessible(true);
        return (TonzeHelper) field.get(activity);
    }

    @Test
    public void otherNamesDoNotConnect() {
        idle(6000);
        // A name that does not match leaves the scan running, and nothing connects.
        advertise("Scale-02");
        assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        idle(10000);
        assertTrue(shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts().isEmpty());
    }

    @Test
    public void laterCommandsAndDestroy() throws Exception {
        connectMeter();
        TonzeHelper helper = helper();
        // Each command is written at once with no idle, so written() sees it before the next one
        // replaces it.
        helper.stopMeter();
        assertEquals("04a2a248", written());
        helper.closeMeter();
        assertEquals("04a2a64c", written());
        helper.getMeterHistory();
        assertEquals("04a2ac52", written());
        // Tearing down the activity turns the adapter off and closes the connection.
        controller.pause().stop().destroy();
        assertFalse(adapter.isEnabled());
        assertTrue(shadowOf(gatt).isClosed());
    }
}
