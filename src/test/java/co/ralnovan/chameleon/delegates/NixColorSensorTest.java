/*
 * Tests the Nix colour-sensor delegate, and the sensor library beneath it, under Robolectric's
 * Bluetooth shadows. Discovery starts through the delegate, and a sensor is advertised by feeding
 * a scan record to the app's LE scan callback. playSensor() then acts as the sensor on the GATT
 * connection the app opened, offering services, sending battery notifications and answering reads.
 * The licence check locks the sensor from a background thread, so await() polls in real time while
 * idling the main looper. Outcomes are read from the Discovery recorder, NixDevice's Events, the
 * "++ NIXDevice" log, the adapter's scan callbacks and the "LastNixDevice" preference.
 */
package co.ralnovan.chameleon.delegates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import co.ralnovan.chameleon.AppRun;
import co.ralnovan.chameleon.MainActivity;
import co.ralnovan.generated.mediaPainter.NixColorSensorDelegate;
import co.ralnovan.generated.mediaPainter.NixColorSensorDevice;
import co.ralnovan.generated.mediaPainter.NixColorSensorDiscovery;
import co.ralnovan.generated.mediaPainter.NixColorSensorDiscoveryError;

import com.zenvetra.nixsensor_lib.BluetoothLeService;
import com.zenvetra.nixsensor_lib.IDeviceListener;
import com.zenvetra.nixsensor_lib.NixDevice;
import com.zenvetra.nixsensor_lib.NixDeviceScanner;
import com.zenvetra.nixsensor_lib.NixScannedColor;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLog;

/**
 * Installs ShadowSensorGatt for every BluetoothGatt in these tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NixColorSensorTest.ShadowSensorGatt.class)
public class NixColorSensorTest {

    /** A sensor answers each read with the characteristic's value (Robolectric's GATT doesn't). */
    @Implements(BluetoothGatt.class)
    public static class ShadowSensorGatt extends ShadowBluetoothGatt {
        @Implementation
        protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
            return readIncomingCharacteristic(characteristic);
        }
    }

    /** Records what the native library would be told. */
    static class Discovery extends NixColorSensorDiscovery {
        /**
         * Calls are kept in the order they arrive.
         */
        final List<String> calls = new ArrayList<>();

        public void onStartedDiscovery() { calls.add("started"); }
        public void onStoppedDiscovery(NixColorSensorDiscoveryError error) { calls.add("stopped " + error); }
        public void onDiscovered(NixColorSensorDevice device) { calls.add("discovered"); }
    }

    /** A NixDevice's events that matter here, in order. */
    static class Events extends CopyOnWriteArrayList<String> implements IDeviceListener {
        public void onConnectingStarted() { add("connecting"); }
        public void onDeviceReady() { add("ready"); }
        public void onDeviceDisconnected() { add("disconnected"); }
        public void onApiLocked(String message) { add("locked " + message); }
        /**
         * Battery and scan events are ignored; the battery level is read from getBatteryStatus()
         * instead.
         */
        public void onBatteryChanged() { }
        public void onUsbConnectionChanged() { }
        public void onBluetoothError(int code, String message) { add("error " + code); }
        public void onScanProgress(int code, String message) { }
        public void onScanComplete(ArrayList<NixScannedColor> scannedColours) { }
    }

    private static final UUID CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * SENSOR is the address that playSensor() answers for; OTHER is only advertised, to check that
     * no connection is opened to it.
     */
    private static final String SENSOR = "C0:FF:EE:00:00:01";
    private static final String OTHER = "C0:FF:EE:00:00:02";

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private NixColorSensorDelegate sensor;
    private BluetoothAdapter adapter;
    private final Discovery discovery = new Discovery();

    @Before
    public void setUp() {
        activity = AppRun.start();
        sensor = AppRun.delegate(NixColorSensorDelegate.class);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // Discovery here needs the adapter enabled and coarse location granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Robolectric doesn't run bound services: NixDevice binds to this one.
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        // A bind to the service's class is answered with this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
    }

    @Test
    public void discoveredSensorConnectsButTheLicenceCheckLocksIt() throws Exception {
        sensor.startDiscovery(discovery);
        AppRun.idle();
        // "started" is reported only after the main looper has idled.
        assertEquals(List.of("started"), discovery.calls);

        // The "Nix Pro 3" advertisement opens no GATT, while "Nix Mini 2" does.
        advertise(OTHER, "Nix Pro 3");
        advertise(SENSOR, "Nix Mini 2");
        AppRun.idle();
        assertTrue(shadowOf(adapter.getRemoteDevice(OTHER)).getBluetoothGatts().isEmpty());
        BluetoothGatt gatt = playSensor(SENSOR, new byte[] {90});

        // Waits for the library to log that the sensor was locked.
        await(() -> ShadowLog.getLogsForTag("++ NIXDevice").stream()
                .anyMatch(log -> log.msg.equals(" advised API locked " + SENSOR)));
        assertTrue(shadowOf(gatt).isClosed());
        // A locked sensor is never reported as discovered.
        assertEquals(List.of("started"), discovery.calls);
        // Within 20 s of looper time the scan runs out and reports NODEVICESFOUND.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(List.of("started", "stopped NODEVICESFOUND"), discovery.calls);
        // No address is saved for a locked sensor.
        assertNull(lastSensor().getString("LastNixDevice", null));
    }

    @Test
    public void sensorCarryingNoAllowedNoteIsLockedAndKeepsItsLatestBatteryReadings() throws Exception {
        Events events = new Events();
        // A NixDevice built directly, without the delegate; idling lets it open the GATT
        // connection that playSensor() takes.
        NixDevice device = new NixDevice(activity, SENSOR, events);
        AppRun.idle();
        // Battery notifications 50, 50, 50, 1, seven times 100, 200, then the set-up read of 200:
        // readings above 100 count as 100, and the latest ten average (1 + 9 * 100) / 10.
        byte[] battery = {50, 50, 50, 1, 100, 100, 100, 100, 100, 100, 100, (byte) 200};
        BluetoothGatt gatt = playSensor(SENSOR, battery);

        await(() -> events.contains("locked 12345678"));
        assertTrue(shadowOf(gatt).isClosed());
        // No "ready" event appears: the lock follows the disconnect.
        assertEquals(List.of("connecting", "disconnected", "locked 12345678"), events);
        // Thirteen readings: the first three 50s fall out, leaving 1 + 7 × 100 + 2 × 100 (capped
        // from 200) = 901, and 901 / 10 gives 90.
        assertEquals(90, device.getBatteryStatus());
    }

    @Test
    public void deniedLocationOrBluetoothLeftOffIsUnauthorised() {
        // With location denied, startDiscovery asks for it; the denial is passed back with the
        // request code the activity used.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        sensor.startDiscovery(discovery);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(List.of("stopped SCANNERUNAUTHORIZED"), discovery.calls);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // With Bluetooth off, discovery asks the user to turn it on through ACTION_REQUEST_ENABLE.
        shadowOf(adapter).setEnabled(false);
        sensor.startDiscovery(discovery);
        Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // Cancelling that request also counts as unauthorised.
        shadowOf(activity).receiveResult(enable, Activity.RESULT_CANCELED, null);
        AppRun.idle();
        assertEquals(List.of("stopped SCANNERUNAUTHORIZED", "stopped SCANNERUNAUTHORIZED"), discovery.calls);

        sensor.startDiscovery(discovery);
        enable = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The adapter is enabled before RESULT_OK is reported, as it would be after the user
        // switched it on.
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
        AppRun.idle();
        assertEquals("started", discovery.calls.get(2));
        // After that, an LE scan is actually registered.
        assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void reconnectScansOnlyForTheSavedSensorAndDisconnectForgetsIt() {
        // With no saved address, reconnecting does nothing: no callback and no scan.
        sensor.reconnectLastKnown(discovery);
        AppRun.idle();
        assertTrue(discovery.calls.isEmpty());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        sensor.startDiscovery(discovery);
        AppRun.idle();
        // Stopping removes the scan callback.
        sensor.stopDiscovery();
        AppRun.idle();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        // Stopped before its timeout: nothing more is reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(List.of("started"), discovery.calls);

        // commit() writes synchronously, so reconnectLastKnown sees the address.
        lastSensor().edit().putString("LastNixDevice", SENSOR).commit();
        sensor.reconnectLastKnown(discovery);
        AppRun.idle();
        assertEquals(List.of("started", "started"), discovery.calls);
        // OTHER advertises the same name, yet only the saved address gets a connection.
        advertise(OTHER, "Nix Mini 2");
        advertise(SENSOR, "Nix Mini 2");
        AppRun.idle();
        assertTrue(shadowOf(adapter.getRemoteDevice(OTHER)).getBluetoothGatts().isEmpty());
        assertEquals(1, shadowOf(adapter.getRemoteDevice(SENSOR)).getBluetoothGatts().size());

        // Disconnecting stops the scan and forgets the saved address.
        sensor.disconnect();
        AppRun.idle();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertNull(lastSensor().getString("LastNixDevice", null));
    }

    @Test
    public void aNewDiscoveryFindsASensorAgainThatTheLastOneLetGo() throws Exception {
        sensor.startDiscovery(discovery);
        AppRun.idle();
        advertise(SENSOR, "Nix Mini 2");
        AppRun.idle();
        // A second discovery starts while the first one's connection is still open.
        sensor.startDiscovery(discovery);
        AppRun.idle();
        // The first attempt's connection ends (locked) while the second one scans.
        playSensor(SENSOR, new byte[] {90});
        await(() -> ShadowLog.getLogsForTag("++ NIXDevice").stream()
                .anyMatch(log -> log.msg.equals(" advised disconnected " + SENSOR)));

        advertise(SENSOR, "Nix Mini 2");
        AppRun.idle();
        // A second GATT means the new discovery connects to the same address again.
        assertEquals(2, shadowOf(adapter.getRemoteDevice(SENSOR)).getBluetoothGatts().size());
    }

    @Test
    public void aScanStartedAgainRunsItsOwnTime() {
        // Each scan here is asked to run for 1000 ms.
        NixDeviceScanner scanner = new NixDeviceScanner(activity);
        scanner.startDevicesScan((device, rssi, record) -> { }, 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The second start comes at 600 ms; at 1200 ms the first scan's 1000 ms has passed but
        // scanning continues, and at 1800 ms, past the second scan's end at 1600 ms, it has
        // stopped.
        scanner.startDevicesScan((device, rssi, record) -> { }, 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(scanner.isScanning());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(scanner.isScanning());
    }

    private SharedPreferences lastSensor() {
        // "LastNixDevice" lives in the default shared preferences.
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /** An advertisement with flags, then the complete local name. */
    private void advertise(String address, String name) {
        byte[] bytes = name.getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[31];
        // Each structure is a length byte covering type plus data, then a type byte, then the
        // data; for "Nix Mini 2" (10 bytes), record[3] is 11 and the name fills record[5] to
        // record[14], with zeros after it up to 31 bytes.
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (bytes.length + 1);
        record[4] = 0x09;
        System.arraycopy(bytes, 0, record, 5, bytes.length);
        // Delivered to the scan callback the app registered, with an RSSI of -60.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice(address), -60, record);
    }

    /**
     * Plays a Nix Mini 2 on the GATT connection the app opened: it connects, offers its services,
     * sends the given battery notifications, and answers reads. Its note is not the allowed one.
     */
    private BluetoothGatt playSensor(String address, byte[] batteryNotifications) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // Takes the first GATT opened to the address; in the re-discovery test this is the first
        // attempt's connection.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        // The battery characteristic starts at the first level, so a read made before any
        // notification sees it.
        BluetoothGattCharacteristic battery = characteristic(sig(0x2a19), new byte[] {batteryNotifications[0]});
        shadowGatt.addDiscoverableService(service(sig(0x1800), characteristic(sig(0x2a00), text("Nix Mini 2"))));
        shadowGatt.addDiscoverableService(service(sig(0x180f), battery));
        shadowGatt.addDiscoverableService(service(sig(0x180a),
                characteristic(sig(0x2a27), text("H2")), characteristic(sig(0x2a26), text("F1")),
                characteristic(sig(0x2a28), text("S1")), characteristic(sig(0x2a29), text("Maker"))));
        // The same twelve zero bytes serve three characteristics.
        byte[] coefficients = new byte[12];
        shadowGatt.addDiscoverableService(service(nix("00"),
                characteristic(nix("04"), new byte[] {0}), characteristic(nix("02"), null),
                characteristic(nix("0b"), coefficients), characteristic(nix("0c"), coefficients),
                characteristic(nix("0d"), coefficients), characteristic(nix("0e"), new byte[] {0x12, 0x34, 0x56, 0x78}),
                characteristic(nix("1a"), text("demo unit\0")), characteristic(nix("03"), null),
                characteristic(nix("05"), null), characteristic(nix("01"), null)));
        // The services are registered before the connection is announced, so the library finds
        // them when it discovers services.
        shadowGatt.notifyConnection(address);
        // Each notification sets the value and then fires onCharacteristicChanged; the last level
        // stays set, so later reads return it (200 in the battery test).
        for (byte level : batteryNotifications) {
            battery.setValue(new byte[] {level});
            shadowGatt.getGattCallback().onCharacteristicChanged(gatt, battery);
        }
        // Lets work queued on the main looper run before the caller checks anything.
        AppRun.idle();
        return gatt;
    }

    /** The licence check's verdict comes from a background thread. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 × 10 ms, about 5 s of real time, idling the looper each round; the final
        // assert fails if the condition never holds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            AppRun.idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, byte[] value) {
        // Every characteristic is readable, writable and notifying, and carries CONFIG_DESCRIPTOR.
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CONFIG_DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE));
        // A null value leaves the characteristic with no value set.
        characteristic.setValue(value);
        return characteristic;
    }

    private static byte[] text(String value) {
        return value.getBytes(StandardCharsets.US_ASCII);
    }

    private static UUID sig(int id) {
        // For example, sig(0x2a19) gives "00002a19-0000-1000-8000-00805f9b34fb".
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }

    private static UUID nix(String id) {
        // For example, nix("0e") gives "bebc400e-c4ba-e4a6-4422-dbb176d3a537".
        return UUID.fromString("bebc40" + id + "-c4ba-e4a6-4422-dbb176d3a537");
    }
}
