/*
 * Drives one Bluetooth Low Energy color sensor through a bound BluetoothLeService. The constructor
 * binds the service and registers a local broadcast receiver, and every GATT event then comes back
 * as an intent that gattReceiver routes to the matching handler. On service discovery, needed
 * characteristics are queued on two stacks, read one at a time, and then have their notifications
 * enabled one at a time; when both stacks are empty the device is marked ready, checked for serial
 * or note approval, flashed and reported through onDeviceReady. A scan validates its calibration
 * slots and can first sample ambient light; then for each slot it turns on the LEDs, polls the
 * ready characteristic, sends the sample command and collects one notification, and once every
 * slot has a sample the samples are calibrated and handed to onScanComplete. All GATT calls and
 * listener callbacks are posted to a Handler on the main looper, and connectionState decides which
 * callbacks are acted on.
 */
package com.zenvetra.nixsensor_lib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.UUID;

/**
 * Used to communicate with color sensors
 * via Bluetooth Low Energy.
 */
public class NixDevice {

    /**
     * Error codes passed as the first argument of listener.onBluetoothError; each names the step
     * that failed, from reconnecting and discovery through the scan-time LED and ready checks.
     */
    public static final int GATT_ERROR_RECONNECTING = 0;
    public static final int GATT_ERROR_CHARACTERISTIC_READ_NAME = 1;
    public static final int GATT_ERROR_CHARACTERISTIC_READ_BATTERY = 2;
    public static final int GATT_ERROR_CHARACTERISTIC_READ_HW_REV = 3;
    public static final int GATT_ERROR_CHARACTERISTIC_READ_FW_REV = 4;
    public static final int GATT_ERROR_CHARACTERISTIC_READ_SW_REV = 5;
    public static final int GATT_ERROR_CHARACTERISTIC_READ_MFG_INFO = 6;
    public static final int GATT_ERROR_CHARACTERISTIC_USB = 7;
    public static final int GATT_ERROR_CHARACTERISTIC_COLOR_DATA = 8;
    public static final int GATT_ERROR_CHARACTERISTIC_READ_CAL_X = 9;
    public static final int GATT_ERROR_CHARACTERISTIC_READ_CAL_Y = 10;
    public static final int GATT_ERROR_CHARACTERISTIC_READ_CAL_Z = 11;
    public static final int GATT_ERROR_CHARACTERISTIC_READ_SERIAL = 12;
    public static final int GATT_ERROR_DISCOVERY = 13;
    public static final int GATT_ERROR_SET_LED = 14;
    public static final int GATT_ERROR_CHECK_READY = 15;

    /**
     * Status codes passed to listener.onScanProgress: NEXT_SCAN between the slots of a multi-slot
     * scan, AMBIENT_OK when the ambient sample passes, and three errors that end a scan.
     */
    public static final int SCAN_STATUS_NEXT_SCAN = 0;
    public static final int SCAN_STATUS_AMBIENT_OK = 1;
    public static final int SCAN_STATUS_ERROR_AMBIENT_LIGHT = 2;
    public static final int SCAN_STATUS_ERROR_CALIBRATION_UNAVAILABLE = 3;
    public static final int SCAN_STATUS_ERROR_CALIBRATION_INVALID = 4;

    /**
     * Calibration slot numbers accepted by runSingleScan and startScan; slot n selects the
     * calSlotn coefficient arrays in calibrate() and entry n - 1 of slotIlluminantIds.
     */
    public static final int SCAN_TYPE_D50 = 1;
    public static final int SCAN_TYPE_D65 = 2;
    public static final int SCAN_TYPE_SLOT3 = 3;
    public static final int SCAN_TYPE_SLOT4 = 4;

    /**
     * Static, so the flag from the last constructor that took enableAnalytics applies to every
     * instance, and the constructors without that argument keep whatever value was last set.
     */
    private static boolean analyticsEnabled = true;
    /**
     * Created in init() only while analytics is enabled, then passed to the SerialVerifier
     * tracking calls after setup and for each scanned color.
     */
    private static Tracker analyticsTracker;

    /**
     * Represents the current stage of connecting to a
     * color sensor. Used to ignore accidentally returned
     * GATT callbacks during connection process.
     */
    private enum ConnectionState {
        /**
         * disconnected and connecting make getDeviceType return null, and connecting suppresses
         * USB callbacks; ready is the only state startScan accepts; scanningAmbient and
         * scanningColor choose the branch processScanResults takes for each color notification.
         */
        disconnected, connecting, ready, scanningAmbient, scanningColor
    }

    /**
     * Represents model of connected device.
     */
    private enum DeviceModel {
        /**
         * Set when the name characteristic is read; pro2 and qc use LED flags 0xFE for slot 2 in
         * startColorScan, and canScan uses the model to decide which slots exist.
         */
        mini, mini2, pro, pro2, qc, other
    }

    /**
     * For disconnecting/cleaning up when a new color
     * sensor is created.
     */
    private static WeakReference<NixDevice> lastDevice;

    private Context context;
    private String address;
    /**
     * Null until onServiceConnected runs; requestConnectionPriority skips its request in that
     * case, and disconnect() swallows the failure.
     */
    private BluetoothLeService leService;
    /**
     * Bound to the context's main looper, so every posted GATT operation and listener callback
     * runs on that thread in posting order.
     */
    private Handler handler;

    /**
     * We may get several characteristic writes before the device is in a
     * set-up state, so it's necessary to know if we've already changed
     * the state of the LEDs during auto-connect.
     */
    private boolean ledSettling;

    /**
     * See enableNextNotification().
     */
    private Stack<BluetoothGattCharacteristic> pendingNotifications = new Stack<>();

    /**
     * See readNextCharacteristic().
     */
    private Stack<BluetoothGattCharacteristic> pendingReads = new Stack<>();

    /**
     * Used to ignore included GATT callbacks. Some forms of communication
     * cannot begin until some events have been registered.
     */
    private boolean discoveryComplete = false;

    /**
     * Used to ignore accidentally returned GATT callbacks.
     */
    private ConnectionState connectionState = ConnectionState.disconnected;

    /**
     * Starts as other, so canScan refuses slots 2 to 4 until the name characteristic has been
     * read.
     */
    private DeviceModel deviceModel = DeviceModel.other;

    /**
     * Per-slot illuminant ids passed to each scanned color.
     */
    private int[] slotIlluminantIds = new int[]{Illuminant.ID_D50_2, Illuminant.ID_D65_10, Illuminant.ID_EMPTY, Illuminant.ID_EMPTY};

    private String deviceName;
    /**
     * Holds battery levels from each read or notification, capped at 100 before adding; built in
     * init() with a bound of 10, and getBatteryStatus averages whatever it holds.
     */
    private BoundedList<Integer> batteryReadings;
    private boolean usbConnected;
    /**
     * Set from the ready characteristic and true only when its hex value equals FF; checkReady
     * clears it before each read, so a stale true cannot let sendReadyCommand fire early.
     */
    private boolean sensorReady;

    /**
     * Written by the background threads from validateSerial and validateNote and read by
     * finishSetup; if neither is true when setup ends, the device is locked and disconnected
     * instead of reported ready.
     */
    private boolean serialValid = false;
    private boolean noteValid = false;

    private String hardwareRevision;
    private String firmwareRevision;
    private String softwareRevision;
    private String manufacturer;
    /**
     * Hex text of the serial characteristic, used for approval and passed to onApiLocked.
     */
    private String serialNumber;
    private String note;

    /**
     * Raw coefficient bytes for each calibration slot and axis, stored as read and handed to
     * ColorUtils.calibrateXYZ; slots 2 to 4 stay null when the device lacks those optional
     * characteristics, which canScan checks for the mini2 model.
     */
    private byte[] calSlot1X;
    private byte[] calSlot1Y;
    private byte[] calSlot1Z;
    private byte[] calSlot2X;
    private byte[] calSlot2Y;
    private byte[] calSlot2Z;
    private byte[] calSlot3X;
    private byte[] calSlot3Y;
    private byte[] calSlot3Z;
    private byte[] calSlot4X;
    private byte[] calSlot4Y;
    private byte[] calSlot4Z;

    /**
     * Filled from optional characteristics, the offsets as 16-bit little-endian values and the
     * counts as three-value arrays; they stay 0 or null when the device lacks them.
     */
    private int zeroOffset;
    private int gainOffset;
    private int[] rawCountsA;
    private int[] rawCountsB;

    /**
     * Largest channel value the ambient sample may have; a sample whose maximum exceeds it fails
     * the ambient test.
     */
    private int ambientThreshold = 50;

    /**
     * scanSlots holds the validated slots of the running scan in order; scanResults gets one
     * parsed sample per color notification, so its size is the index of the next slot to scan.
     */
    private ArrayList<Integer> scanSlots;
    private ArrayList<int[]> scanResults;

    private IDeviceListener listener;

    /**
     * The four constructors differ only in taking a BluetoothDevice or a bare address and in
     * whether they overwrite the static analytics flag; each ends in init().
     */
    public NixDevice(Context context, BluetoothDevice device, IDeviceListener listener) {
        init(context, device.getAddress(), listener);
    }

    public NixDevice(Context context, BluetoothDevice device, IDeviceListener listener, boolean enableAnalytics) {
        analyticsEnabled = enableAnalytics;
        init(context, device.getAddress(), listener);
    }

    public NixDevice(Context context, String address, IDeviceListener listener) {
        init(context, address, listener);
    }

    public NixDevice(Context context, String address, IDeviceListener listener, boolean enableAnalytics) {
        analyticsEnabled = enableAnalytics;
        init(context, address, listener);
    }

    /**
     * Starts connecting right away: binding the service leads to onServiceConnected, which starts
     * the GATT connection, so callers only construct the object and wait for listener callbacks.
     */
    private void init(Context context, String address, IDeviceListener listener) {
        if (analyticsEnabled) {
            try {
                // The tracker configuration comes from the library's resources; if the analytics
                // library is absent, this call fails with NoClassDefFoundError, which is rethrown
                // as a RuntimeException naming the needed dependency.
                analyticsTracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.nix_sdk_tracker);
            } catch (NoClassDefFoundError e) {
                throw new RuntimeException("Unable to resolve Google Analytics dependency. Make sure to declare dependency in app level build.gradle");
            }
        }

        /**
         * Ignore included GATT callbacks while setting up connection.
         */
        connectionState = ConnectionState.connecting;

        this.context = context;
        this.address = address;
        this.listener = listener;

        // Created before the service is bound and the receiver registered, since callbacks from
        // both post through it.
        handler = new Handler(this.context.getMainLooper());
        batteryReadings = new BoundedList<>(10);

        /**
         * Disconnect if a device was already created.
         */
        if (lastDevice != null && lastDevice.get() != null) {
            // Only one sensor connection is kept: if the previous instance has not been collected,
            // it unregisters its receiver, drops its GATT connection and unbinds before this one
            // binds.
            lastDevice.get().disconnect();
        }
        lastDevice = new WeakReference<>(this);

        bindLeService(this.context);
        registerGattReceiver();
    }

    private void bindLeService(Context context) {
        // A false return means the service could not be bound; the shared serviceConnection passed
        // here is the one disconnect() later unbinds.
        if (!context.bindService(new Intent(context, BluetoothLeService.class),
                serviceConnection,
                Context.BIND_AUTO_CREATE)) {

            throw new RuntimeException("Can't start " + BluetoothLeService.class.getSimpleName() +
                    ". Did you forget to declare it in manifest?");
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Keeps a direct reference through the local binder, so each later GATT call is a
            // plain method call on the service object.
            leService = ((BluetoothLeService.LocalBinder) service).getService();
            // Posted so the connect call and onConnectingStarted run on the handler's thread after
            // this callback returns.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    leService.connect(address);
                    listener.onConnectingStarted();
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Routes each GATT broadcast from the service by its action; the uuid extra names the
     * characteristic for the data actions.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            final String uuid = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_UUID");

            switch (action) {
                case "com.zenvetra.sensorlib.ACTION_GATT_CONNECTED":
                    try {
                        // High priority speeds up the many sequential reads and descriptor writes
                        // of setup; enableNextNotification lowers it to balanced once setup ends.
                        requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    } catch (Exception e) {
                        Log.e("NixDevice", "Error setting high connection priority");
                    }
                    break;

                case "com.zenvetra.sensorlib.ACTION_GATT_DISCONNECTED":
                    try {
                        requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
                    } catch (Exception e) {
                        Log.e("NixDevice", "Error resetting connection priority");
                    }
                    // disconnect() unregisters this receiver, so no later broadcast reaches this
                    // instance after the link drops.
                    disconnect();
                    break;

                case "com.zenvetra.sensorlib.ACTION_GATT_RECONNECT":
                    Log.d("NixDevice", "Reconnecting...");
                    // The two posts run in order on one handler: first the old GATT is closed and
                    // the listener warned, then 100 ms later a fresh connect to the same address
                    // is tried; a failure in either is only logged.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                leService.disconnect();
                                listener.onBluetoothError(GATT_ERROR_RECONNECTING, "Connection failed, retrying...");
                            } catch (Exception e) {
                                Log.e("NixDevice", "Error closing GATT before attempting to reconnect");
                            }
                        }
                    });
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                leService.connect(address);
                            } catch (Exception e) {
                                Log.e("NixDevice", "Error while attempting to reconnect");
                            }
                        }
                    }, 100);
                    break;

                case "com.zenvetra.sensorlib.ACTION_GATT_SERVICES_DISCOVERED":
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // An exception while sorting the services reports
                                // GATT_ERROR_DISCOVERY but does not disconnect.
                                discoverCharacteristics(leService.getServices());
                            } catch (Exception e) {
                                Log.e("NixDevice", "Error while reading discovered services");
                                listener.onBluetoothError(GATT_ERROR_DISCOVERY, "Error while reading discovered services");
                            }
                        }
                    });
                    break;

                case "com.zenvetra.sensorlib.ACTION_DATA_READ":
                    // Stores first and validates second, because validateSerial and validateNote
                    // read the fields that handleCharacteristicData has just set.
                    handleCharacteristicData(uuid, intent);

                    if (uuid.compareTo("bebc400e-c4ba-e4a6-4422-dbb176d3a537") == 0) {
                        validateSerial();
                    } else if (uuid.compareTo("bebc401a-c4ba-e4a6-4422-dbb176d3a537") == 0) {
                        validateNote();
                    }

                    // During setup each finished read starts the next queued one; after setup,
                    // reads such as the ready check must not restart the queue.
                    if (!discoveryComplete) {
                        readNextCharacteristic();
                    }
                    break;

                case "com.zenvetra.sensorlib.ACTION_DATA_CHANGED":
                    // Notified values are stored the same way as reads but never advance the setup
                    // queue.
                    handleCharacteristicData(uuid, intent);
                    break;

                case "com.zenvetra.sensorlib.ACTION_DATA_DESCRIPTOR_WRITE":
                    // Each finished descriptor write starts the next, so notifications are enabled
                    // strictly one at a time.
                    enableNextNotification();
                    break;

                case "com.zenvetra.sensorlib.ACTION_DATA_CHARACTERISTIC_WRITE":
                    onCharacteristicWritten(uuid, intent);
                    break;
            }
        }
    };

    /**
     * Sorts through characteristics on connect,
     * enabling notifications where necessary.
     */
    private void discoverCharacteristics(List<BluetoothGattService> services) {
        if (services == null) {
            return;
        }
        // A missing required characteristic reports its own error code, disconnects and returns at
        // once, so no read starts for a partial device; unknown services are only logged.
        for (BluetoothGattService service : services) {
            switch (service.getUuid().toString()) {
                case "00001800-0000-1000-8000-00805f9b34fb":
                    BluetoothGattCharacteristic nameCharacteristic = service.getCharacteristic(UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb"));
                    if (nameCharacteristic != null) {
                        pendingReads.add(nameCharacteristic);
                    } else {
                        listener.onBluetoothError(GATT_ERROR_CHARACTERISTIC_READ_NAME, "Name characteristic not found");
                        disconnect();
                        return;
                    }
                    break;

                case "0000180f-0000-1000-8000-00805f9b34fb":
                    BluetoothGattCharacteristic powerCharacteristic = service.getCharacteristic(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"));
                    if (powerCharacteristic != null) {
                        // Battery is both queued for notification and queued for an initial read,
                        // so the level is known at setup and updated later.
                        enableNotification(powerCharacteristic);
                        pendingReads.add(powerCharacteristic);
                    } else {
                        listener.onBluetoothError(GATT_ERROR_CHARACTERISTIC_READ_BATTERY, "Battery characteristic not found");
                        disconnect();
                        return;
                    }
                    break;

                case "0000180a-0000-1000-8000-00805f9b34fb":
                    BluetoothGattCharacteristic hwrevCharacteristic = service.getCharacteristic(UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb"));
                    if (hwrevCharacteristic != null) {
                        pendingReads.add(hwrevCharacteristic);
                    } else {
                        listener.onBluetoothError(GATT_ERROR_CHARACTERISTIC_READ_HW_REV, "H/W revision characteristic not found");
                        disconnect();
                        return;
                    }
                    BluetoothGattCharacteristic fwrevCharacteristic = service.getCharacteristic(UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb"));
                    if (fwrevCharacteristic != null) {
                        pendingReads.add(fwrevCharacteristic);
                    } else {
                        listener.onBluetoothError(GATT_ERROR_CHARACTERISTIC_READ_FW_REV, "F/W revision characteristic not found");
                        disconnect();
                        return;
                    }
                    BluetoothGattCharacteristic swrevCharacteristic = service.getCharacteristic(UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb"));
                    if (swrevCharacteristic != null) {
                        pendingReads.add(swrevCharacteristic);
                    } else {
                        listener.onBluetoothError(GATT_ERROR_CHARACTERISTIC_READ_SW_REV, "S/W revision characteristic not found");
                        disconnect();
                        return;
                    }
                    BluetoothGattCharacteristic mfgCharacteristic = service.getCharacteristic(UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb"));
                    if (mfgCharacteristic != null) {
                        pendingReads.add(mfgCharacteristic);
                    } else {
                        listener.onBluetoothError(GATT_ERROR_CHARACTERISTIC_READ_MFG_INFO, "Manufacturer info characteristic not found");
                        disconnect();
                        return;
                    }
                    break;

                case "bebc4000-c4ba-e4a6-4422-dbb176d3a537":

                    BluetoothGattCharacteristic usbCharacteristic = service.getCharacteristic(UUID.fromString("bebc4004-c4ba-e4a6-4422-dbb176d3a537"));
                    if (usbCharacteristic != null) {
                        enableNotification(usbCharacteristic);
                        pendingReads.add(usbCharacteristic);
                    } else {
                        listener.onBluetoothError(GATT_ERROR_CHARACTERISTIC_USB, "Error registering USB notification");
                        disconnect();
                        return;
                    }

                    BluetoothGattCharacteristic notifyCharacteristic = service.getCharacteristic(UUID.fromString("bebc4002-c4ba-e4a6-4422-dbb176d3a537"));
                    if (notifyCharacteristic != null) {
                        // Color data is only notified, never read: samples arrive through
                        // ACTION_DATA_CHANGED after sendReadyCommand.
                        enableNotification(notifyCharacteristic);
                    } else {
                        listener.onBluetoothError(GATT_ERROR_CHARACTERISTIC_COLOR_DATA, "Error registering color data notification");
                        disconnect();
                        return;
                    }

                    BluetoothGattCharacteristic calXCharacteristic = service.getCharacteristic(UUID.fromString("bebc400b-c4ba-e4a6-4422-dbb176d3a537"));
                    if (calXCharacteristic != null) {
                        pendingReads.add(calXCharacteristic);
                    } else {
                        listener.onBluetoothError(GATT_ERROR_CHARACTERISTIC_READ_CAL_X, "X coefficients characteristic not found");
                        disconnect();
                        return;
                    }

                    BluetoothGattCharacteristic calYCharacteristic = service.getCharacteristic(UUID.fromString("bebc400c-c4ba-e4a6-4422-dbb176d3a537"));
                    if (calYCharacteristic != null) {
                        pendingReads.add(calYCharacteristic);
                    } else {
                        listener.onBluetoothError(GATT_ERROR_CHARACTERISTIC_READ_CAL_Y, "Y coefficients characteristic not found");
                        disconnect();
                        return;
                    }

                    BluetoothGattCharacteristic calZCharacteristic = service.getCharacteristic(UUID.fromString("bebc400d-c4ba-e4a6-4422-dbb176d3a537"));
                    if (calZCharacteristic != null) {
                        pendingReads.add(calZCharacteristic);
                    } else {
                        listener.onBluetoothError(GATT_ERROR_CHARACTERISTIC_READ_CAL_Z, "Z coefficients characteristic not found");
                        disconnect();
                        return;
                    }

                    BluetoothGattCharacteristic serialCharacteristic = service.getCharacteristic(UUID.fromString("bebc400e-c4ba-e4a6-4422-dbb176d3a537"));
                    if (serialCharacteristic != null) {
                        pendingReads.add(serialCharacteristic);
                    } else {
                        listener.onBluetoothError(GATT_ERROR_CHARACTERISTIC_READ_SERIAL, "Serial characteristic not found");
                        disconnect();
                        return;
                    }

                    // Optional characteristics: only the first of each group is checked
                    BluetoothGattCharacteristic slot2XCal = service.getCharacteristic(UUID.fromString("bebc400f-c4ba-e4a6-4422-dbb176d3a537"));
                    if (slot2XCal != null) {
                        pendingReads.add(slot2XCal);
                        BluetoothGattCharacteristic slot2YCal = service.getCharacteristic(UUID.fromString("bebc4010-c4ba-e4a6-4422-dbb176d3a537"));
                        pendingReads.add(slot2YCal);
                        BluetoothGattCharacteristic slot2ZCal = service.getCharacteristic(UUID.fromString("bebc4011-c4ba-e4a6-4422-dbb176d3a537"));
                        pendingReads.add(slot2ZCal);
                    }

                    BluetoothGattCharacteristic slot3XCal = service.getCharacteristic(UUID.fromString("bebc4012-c4ba-e4a6-4422-dbb176d3a537"));
                    if (slot3XCal != null) {
                        pendingReads.add(slot3XCal);
                        BluetoothGattCharacteristic slot3YCal = service.getCharacteristic(UUID.fromString("bebc4013-c4ba-e4a6-4422-dbb176d3a537"));
                        pendingReads.add(slot3YCal);
                        BluetoothGattCharacteristic slot3ZCal = service.getCharacteristic(UUID.fromString("bebc4014-c4ba-e4a6-4422-dbb176d3a537"));
                        pendingReads.add(slot3ZCal);
                    }

                    BluetoothGattCharacteristic slot4XCal = service.getCharacteristic(UUID.fromString("bebc4015-c4ba-e4a6-4422-dbb176d3a537"));
                    if (slot4XCal != null) {
                        pendingReads.add(slot4XCal);
                        BluetoothGattCharacteristic slot4YCal = service.getCharacteristic(UUID.fromString("bebc4016-c4ba-e4a6-4422-dbb176d3a537"));
                        pendingReads.add(slot4YCal);
                        BluetoothGattCharacteristic slot4ZCal = service.getCharacteristic(UUID.fromString("bebc4017-c4ba-e4a6-4422-dbb176d3a537"));
                        pendingReads.add(slot4ZCal);
                    }

                    // The slot 4 illuminant is queued only when the slot 3 one exists; their
                    // values overwrite entries 2 and 3 of slotIlluminantIds.
                    BluetoothGattCharacteristic slot3Illuminant = service.getCharacteristic(UUID.fromString("bebc4020-c4ba-e4a6-4422-dbb176d3a537"));
                    if (slot3Illuminant != null) {
                        pendingReads.add(slot3Illuminant);
                        BluetoothGattCharacteristic slot4Illuminant = service.getCharacteristic(UUID.fromString("bebc4021-c4ba-e4a6-4422-dbb176d3a537"));
                        pendingReads.add(slot4Illuminant);
                    }

                    BluetoothGattCharacteristic zeroOffset = service.getCharacteristic(UUID.fromString("bebc4019-c4ba-e4a6-4422-dbb176d3a537"));
                    if (zeroOffset != null) {
                        pendingReads.add(zeroOffset);
                        BluetoothGattCharacteristic gainOffset = service.getCharacteristic(UUID.fromString("bebc4018-c4ba-e4a6-4422-dbb176d3a537"));
                        pendingReads.add(gainOffset);
                    }

                    BluetoothGattCharacteristic countsA = service.getCharacteristic(UUID.fromString("bebc401c-c4ba-e4a6-4422-dbb176d3a537"));
                    if (countsA != null) {
                        pendingReads.add(countsA);
                        BluetoothGattCharacteristic countsB = service.getCharacteristic(UUID.fromString("bebc401d-c4ba-e4a6-4422-dbb176d3a537"));
                        pendingReads.add(countsB);
                    }

                    // When the note is absent it stays null, getNote returns an empty string, and
                    // validateNote never runs, which leaves approval to the serial.
                    BluetoothGattCharacteristic noteCharacteristic = service.getCharacteristic(UUID.fromString("bebc401a-c4ba-e4a6-4422-dbb176d3a537"));
                    if (noteCharacteristic != null) {
                        pendingReads.add(noteCharacteristic);
                    }

                    break;

                default:
                    Log.e("NixDevice", "Unknown service " + service.getUuid().toString());
                    break;
            }
        }
        // pendingReads is a stack, so reads run in the reverse of queuing order; if the name
        // service is listed before the device information service, the revision strings are read
        // before the name.
        readNextCharacteristic();
    }

    /**
     * For several characteristics, we can't read all of them at once,
     * since we can only do one read at a time in a queue. In these instances,
     * we add the characteristic to this stack and then pop them off the to
     * be read one by one when the previous read is completed.
     */
    private void readNextCharacteristic() {
        // Posted so each read is issued from the handler thread after the previous read's
        // broadcast was handled; an empty stack hands over to enableNextNotification, which starts
        // the descriptor writes.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (pendingReads.isEmpty()) {
                    enableNextNotification();
                } else {
                    final BluetoothGattCharacteristic characteristic = pendingReads.pop();
                    try {
                        // A failed read disconnects, and setup ends there because no further read
                        // broadcast will arrive.
                        leService.readCharacteristic(characteristic);
                    } catch (Exception e) {
                        Log.e("NixDevice", "Failed to read characteristic");
                        disconnect();
                    }
                }
            }
        });
    }

    /**
     * This has a similar role to readNextCharacteristic(). We can only
     * register one GATT characteristic notification at a time, so we
     * need to complete a write and wait for the callback before setting the
     * next notification.
     */
    private void enableNotification(final BluetoothGattCharacteristic characteristic) {
        // Pushes the characteristic for its later descriptor write and asks the service right away
        // to enable notification for it; the descriptor write itself waits until all reads finish.
        pendingNotifications.add(characteristic);
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    leService.enableCharacteristicNotification(characteristic, true);
                } catch (Exception e) {
                    Log.e("NixDevice", "Failed to register notification");
                    disconnect();
                }
            }
        });
    }

    /**
     * Runs off the main thread; the result lands in serialValid, which finishSetup reads once
     * setup ends.
     */
    private void validateSerial() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                serialValid = SerialVerifier.isSerialApproved(context, serialNumber);
            }
        }).start();
    }

    private void validateNote() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                noteValid = SerialVerifier.containsAllowedNote(context, note);
            }
        }).start();
    }

    /**
     * disconnect() posts onDeviceDisconnected before this thread posts onApiLocked, so on the
     * handler the listener sees the disconnect first and then the locked serial.
     */
    private void notifyApiLocked() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                disconnect();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onApiLocked(serialNumber);
                    }
                });
            }
        }).start();
    }

    /**
     * Once all characteristics are read, go back
     * and Enable notifications for any characteristic
     * which can emit notifications.
     */
    private void enableNextNotification() {
        // Pops and writes one descriptor; the resulting ACTION_DATA_DESCRIPTOR_WRITE broadcast
        // calls this again until the stack is empty.
        if (!pendingNotifications.isEmpty()) {
            final BluetoothGattCharacteristic characteristic = pendingNotifications.pop();
            // The standard client characteristic configuration descriptor; writing
            // ENABLE_NOTIFICATION_VALUE to it asks the sensor to start sending notifications.
            final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));

            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    leService.writeDescriptor(descriptor);
                }
            });
        } else {
            // Order matters: discoveryComplete stops later read broadcasts from restarting the
            // queue, and ready must be set before finishSetup so that scans and getDeviceType work
            // once onDeviceReady fires.
            discoveryComplete = true;
            connectionState = ConnectionState.ready;
            finishSetup();
            requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
        }
    }

    /**
     * All future communication is done from this event callback.
     * For all characteristics, we read them and set the appropriate
     * private field to their parsed values here.
     */
    private void handleCharacteristicData(String uuid, Intent intent) {
        // Unknown uuids are ignored; each branch takes the extra that matches how the value is
        // stored: text in EXTRA_DATA, hex text in EXTRA_DATA_HEX, or raw bytes in
        // EXTRA_DATA_BYTE_ARRAY.
        switch (uuid) {
            case "00002a00-0000-1000-8000-00805f9b34fb":
                deviceName = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA");

                // Matching ignores case; the name nix mini becomes the older model only when
                // hardwareRevision contains H1, so the hardware revision must already be read by
                // this point.
                switch (deviceName.toLowerCase()) {
                    case "nix mini":
                        if (hardwareRevision.contains("H1")) {
                            Log.d("NixDevice", "Nix Mini connected!");
                            deviceModel = DeviceModel.mini;
                        } else {
                            Log.d("NixDevice", "Nix Mini 2 connected!");
                            deviceModel = DeviceModel.mini2;
                        }
                        break;
                    case "nix mini 2":
                        Log.d("NixDevice", "Nix Mini 2 connected!");
                        deviceModel = DeviceModel.mini2;
                        break;
                    case "nix pro":
                        Log.d("NixDevice", "Nix Pro connected!");
                        deviceModel = DeviceModel.pro;
                        break;
                    case "nix pro 2":
                        Log.d("NixDevice", "Nix Pro 2 connected!");
                        deviceModel = DeviceModel.pro2;
                        break;
                    case "nix qc":
                        Log.d("NixDevice", "Nix QC connected!");
                        deviceModel = DeviceModel.qc;
                        break;
                    default:
                        Log.d("NixDevice", "UNKNOWN device connected!");
                        deviceModel = DeviceModel.other;
                        break;
                }
                break;

            case "00002a19-0000-1000-8000-00805f9b34fb":
                // The hex text is parsed in base 16, so 64 gives 100 and 6E gives 110, which is
                // capped to 100 before storing.
                int level = Integer.parseInt(intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA_HEX"), 16);
                if (level > 100) {
                    level = 100; // Clamp to 100
                }
                batteryReadings.add(level);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onBatteryChanged();
                    }
                });
                break;

            case "bebc4002-c4ba-e4a6-4422-dbb176d3a537":
                // Created here in case a color notification arrives when no scan has set up the
                // list.
                if (scanResults == null) {
                    scanResults = new ArrayList<>();
                }
                // Each color notification appends one sample, and processScanResults decides from
                // connectionState whether it was the ambient sample or a color sample.
                scanResults.add(parseColorValues(intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY")));
                processScanResults();
                break;

            case "bebc4005-c4ba-e4a6-4422-dbb176d3a537":
                // Any value other than FF leaves sensorReady false, and sendReadyCommand then
                // reads the characteristic again, polling until FF arrives.
                sensorReady = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA_HEX").compareTo("FF") == 0;
                sendReadyCommand();
                break;

            case "bebc4004-c4ba-e4a6-4422-dbb176d3a537":
                // The USB state is stored during setup but reported to the listener only once past
                // connecting, so the initial read does not fire onUsbConnectionChanged.
                usbConnected = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA_HEX").compareTo("FF") == 0;
                if (connectionState != ConnectionState.connecting) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onUsbConnectionChanged();
                        }
                    });
                }
                break;

            case "bebc400b-c4ba-e4a6-4422-dbb176d3a537":
                calSlot1X = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;

            case "bebc400c-c4ba-e4a6-4422-dbb176d3a537":
                calSlot1Y = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;

            case "bebc400d-c4ba-e4a6-4422-dbb176d3a537":
                calSlot1Z = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;

            case "bebc400f-c4ba-e4a6-4422-dbb176d3a537":
                calSlot2X = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;

            case "bebc4010-c4ba-e4a6-4422-dbb176d3a537":
                calSlot2Y = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;

            case "bebc4011-c4ba-e4a6-4422-dbb176d3a537":
                calSlot2Z = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;

            case "bebc4012-c4ba-e4a6-4422-dbb176d3a537":
                calSlot3X = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;

            case "bebc4013-c4ba-e4a6-4422-dbb176d3a537":
                calSlot3Y = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;

            case "bebc4014-c4ba-e4a6-4422-dbb176d3a537":
                calSlot3Z = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;

            case "bebc4015-c4ba-e4a6-4422-dbb176d3a537":
                calSlot4X = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;

            case "bebc4016-c4ba-e4a6-4422-dbb176d3a537":
                calSlot4Y = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;

            case "bebc4017-c4ba-e4a6-4422-dbb176d3a537":
                calSlot4Z = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;

            case "bebc4020-c4ba-e4a6-4422-dbb176d3a537":
                // Slots 3 and 4 take their illuminant id from the device as a 16-bit little-endian
                // value; slots 1 and 2 keep the defaults from the field initializer.
                slotIlluminantIds[2] = parseUint16(intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY"));
                break;

            case "bebc4021-c4ba-e4a6-4422-dbb176d3a537":
                slotIlluminantIds[3] = parseUint16(intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY"));
                break;

            case "00002a27-0000-1000-8000-00805f9b34fb":
                hardwareRevision = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA");
                break;

            case "00002a26-0000-1000-8000-00805f9b34fb":
                firmwareRevision = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA");
                break;

            case "00002a28-0000-1000-8000-00805f9b34fb":
                softwareRevision = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA");
                break;

            case "00002a29-0000-1000-8000-00805f9b34fb":
                manufacturer = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA");
                break;

            case "bebc400e-c4ba-e4a6-4422-dbb176d3a537":
                // Stored in hex form, the same text that validateSerial checks and onApiLocked
                // receives.
                serialNumber = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA_HEX");
                break;

            case "bebc4019-c4ba-e4a6-4422-dbb176d3a537":
                zeroOffset = parseUint16(intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY"));
                break;

            case "bebc4018-c4ba-e4a6-4422-dbb176d3a537":
                gainOffset = parseUint16(intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY"));
                break;

            case "bebc401c-c4ba-e4a6-4422-dbb176d3a537":
                rawCountsA = parseColorValues(intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY"));
                break;

            case "bebc401d-c4ba-e4a6-4422-dbb176d3a537":
                rawCountsB = parseColorValues(intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY"));
                break;

            case "bebc401a-c4ba-e4a6-4422-dbb176d3a537":
                note = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA");
                // NUL characters are stripped, so validateNote and getNote see only the text.
                note = note.replace("\0", "");
                break;

            default:
                break;
        }
    }

    /**
     * Extracts RGB values from little-endian 16-bit
     * fields in the byte[] returned from Bluetooth.
     */
    private int[] parseColorValues(byte[] data) {
        // Needs at least 8 bytes, one skipped 16-bit value and three channels; fewer make
        // ByteBuffer.get throw BufferUnderflowException. For bytes 00 00 10 00 20 00 30 00 the
        // result is R 16, G 48, B 32, since blue comes before green in the data.
        ByteBuffer buf = ByteBuffer.wrap(data);
        int[] colors = new int[3];

        /**
         * Skip the first 16-bit value. The rest are R, B, G.
         */
        combineBytes(buf.get(), buf.get());
        colors[0] = combineBytes(buf.get(), buf.get()); // R
        colors[2] = combineBytes(buf.get(), buf.get()); // B
        colors[1] = combineBytes(buf.get(), buf.get()); // G
        return colors;
    }

    /**
     * Reads only the first two bytes as an unsigned little-endian value; any further bytes are
     * ignored.
     */
    private int parseUint16(byte[] data) {
        ByteBuffer buf = ByteBuffer.wrap(data);
        return combineBytes(buf.get(), buf.get());
    }

    /**
     * Combines two bytes into a 16-bit integer.
     *
     * @param lo Less Significant Byte (Little Endian)
     * @param hi More Significant Byte (Little Endian)
     * @return 16-bit integer composed of the parameters.
     */
    private int combineBytes(byte lo, byte hi) {
        // For lo 0x34 and hi 0x12 the result is 52 + (18 << 8) = 52 + 4608 = 4660, which is
        // 0x1234; results span 0 to 65535.
        int a = unsignedByte(lo);
        int b = unsignedByte(hi);
        return a + (b << 8);
    }

    private int unsignedByte(byte b) {
        // The mask removes Java's sign extension, so the byte -1 becomes 255.
        return b & 0xFF;
    }

    /**
     * Flashes device LEDs and notifies user.
     */
    private void finishSetup() {
        // The approval flags come from the background validation threads started when the serial
        // and the note were read.
        if (noteValid || serialValid) {

            // ledSettling is set before the LED write, so onCharacteristicWritten does not take
            // that write's broadcast as the start of a scan.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ledSettling = true;
                    setLeds((short) 255);
                }
            });

            // 750 ms later the LEDs go off, and only then is onDeviceReady sent; the off write
            // reports 00, which onCharacteristicWritten ignores even with ledSettling cleared.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setLeds((short) 0);
                    ledSettling = false;
                    listener.onDeviceReady();
                }
            }, 750);

            if (analyticsEnabled) {
                // Analytics records the connection only for approved devices; locked devices go to
                // notifyApiLocked without tracking.
                SerialVerifier.trackDeviceConnected(context, analyticsTracker, NixDevice.this);
            }
        } else {
            notifyApiLocked();
        }
    }

    /**
     * Performs a single scan with D50 calibration,
     * without an ambient light test.
     */
    @Deprecated
    public void runScan() {
        // Same as runSingleScan with slot 1 and no ambient test.
        runSingleScan(SCAN_TYPE_D50, false);
    }

    /**
     * Performs a scan with the selected calibration slot.
     *
     * @param calibrationSlot 1 for D50, 2 for D65, 3 for slot 3, 4 for slot 4
     * @param ambientTest     if true, runs an ambient light test beforehand
     */
    public void runSingleScan(int calibrationSlot, Boolean ambientTest) {
        ArrayList<Integer> slots = new ArrayList<>();
        slots.add(calibrationSlot);
        startScan(slots, ambientTest);
    }

    /**
     * Runs two scans back-to-back with D50 and D65 calibrations.
     *
     * @param ambientTest if true, runs an ambient light test beforehand.
     */
    public void runDualScan(Boolean ambientTest) {
        // Slot order is scan order: D50 is sampled first, then D65, and onScanComplete lists the
        // colors in that order.
        ArrayList<Integer> slots = new ArrayList<>();
        slots.add(SCAN_TYPE_D50);
        slots.add(SCAN_TYPE_D65);
        startScan(slots, ambientTest);
    }

    /**
     * Preps scan, checks availability of calibration slots. Starts ambient light
     * or color test.
     *
     * @param calibrationSlots list of unique calibration slots (1, 2, 3, 4)
     * @param ambientTest      if true, runs an ambient light test first. If false, starts the color scan
     */
    private void startScan(ArrayList<Integer> calibrationSlots, Boolean ambientTest) {
        // Only ready passes, so starting a scan while connecting, while disconnected or during
        // another scan throws instead of queuing.
        if (connectionState != ConnectionState.ready) {
            throw new RuntimeException("Device not ready. Wait for IDevice.onDeviceReady() callback ");
        }
        // Both lists are replaced before validation, so even a rejected slot discards the samples
        // of an earlier scan.
        scanResults = new ArrayList<>();

        scanSlots = new ArrayList<>();
        for (final Integer slot : calibrationSlots) {
            // Validation stops at the first bad slot and reports it through onScanProgress while
            // the state stays ready, so the caller may try again; for slots [1, 3] on a pro model,
            // slot 3 fails canScan and no scan starts.
            if (slot < 1 || slot > 4) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onScanProgress(SCAN_STATUS_ERROR_CALIBRATION_INVALID, "Invalid calibration slot");
                    }
                });
                return;
            } else if (!canScan(slot)) {
                final int calibrationSlot = slot;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onScanProgress(SCAN_STATUS_ERROR_CALIBRATION_UNAVAILABLE, String.format(Locale.CANADA, "Calibration slot %d unavailable", calibrationSlot));
                    }
                });
                return;
            }
            scanSlots.add(slot);
        }

        if (ambientTest) {
            startAmbientScan();
        } else {
            startColorScan();
        }
    }

    private void startAmbientScan() {
        // No LED write comes before the ambient sample, so it is taken with the LEDs as setup or
        // the last scan left them, and both of those paths switch them off.
        connectionState = ConnectionState.scanningAmbient;
        checkReady();
    }

    /**
     * Turns on the LEDs for the next queued calibration slot.
     */
    private void startColorScan() {
        // scanResults.size() picks the slot: with slots [1, 2], the first call uses slot 1 and the
        // call after one sample uses slot 2, which on a pro2 or qc gets 0xFE instead of 0xFF.
        connectionState = ConnectionState.scanningColor;
        short ledFlags = 0xFF;

        // Slot 2 (D65) on a Pro 2 or QC uses a different LED setting
        if (scanSlots.get(scanResults.size()) == 2 && (deviceModel == DeviceModel.pro2 || deviceModel == DeviceModel.qc)) {
            ledFlags = 0xFE;
        }
        // The broadcast for this LED write, handled in onCharacteristicWritten, is what starts the
        // ready check for the sample.
        setLeds(ledFlags);
    }

    /**
     * Turn device LEDs on/off via Bluetooth.
     *
     * @param flags desired LED state. 0x00 for off. 0xFF for on.
     */
    private void setLeds(final short flags) {
        final UUID serviceUuid = UUID.fromString("bebc4000-c4ba-e4a6-4422-dbb176d3a537");
        final UUID characteristicUuid = UUID.fromString("bebc4003-c4ba-e4a6-4422-dbb176d3a537");
        // Any failure here, such as the service or characteristic being absent, reports
        // GATT_ERROR_SET_LED and disconnects.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    BluetoothGattService service = leService.getService(serviceUuid);
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
                    // The flags go out as one unsigned byte at offset 0, so only the low 8 bits of
                    // the short are sent.
                    characteristic.setValue(flags, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    leService.writeCharacteristic(characteristic);
                } catch (Exception e) {
                    Log.e("NixDevice", "Error setting device LEDs");
                    listener.onBluetoothError(GATT_ERROR_SET_LED, "Error setting device LEDs");
                    disconnect();
                }
            }
        });
    }

    /**
     * GATT callback for characteristic write;
     * triggers readying process for color sensor sampling,
     * unless an LED transaction is taking place.
     */
    private void onCharacteristicWritten(String uuid, Intent data) {
        // Only LED writes matter here; the broadcast for the sample command write falls through
        // the switch.
        switch (uuid) {
            case "bebc4003-c4ba-e4a6-4422-dbb176d3a537":
                if (!ledSettling) {
                    // Both patterns are two-digit uppercase hex, FF and FE, matched with contains
                    // against the hex text of the written value.
                    String ledsOnHex = String.format(Locale.CANADA, "%02X", (short) 0xFF);
                    String d65LedsOnHex = String.format(Locale.CANADA, "%02X", (short) 0xFE);

                    if (data.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA_HEX").contains(ledsOnHex) ||
                            data.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA_HEX").contains(d65LedsOnHex)) {
                        // A new Handler on the thread that delivers this broadcast waits 500 ms
                        // before the ready check.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                checkReady();
                            }
                        }, 500);
                    }
                }
                break;
        }
    }

    /**
     * A check in the condition register is required before
     * color sampling can take place. If the device is not ready,
     * we call this method to read the ready characteristic.
     * The result will be a GATT callback on the ready characteristic
     * which will call sendReadyCommand().
     */
    private void checkReady() {
        // Clearing sensorReady first means only a fresh read of FF lets sendReadyCommand write the
        // sample command.
        sensorReady = false;
        final UUID serviceUuid = UUID.fromString("bebc4000-c4ba-e4a6-4422-dbb176d3a537");
        final UUID characteristicUuid = UUID.fromString("bebc4005-c4ba-e4a6-4422-dbb176d3a537");

        handler.post(new Runnable() {
            @Override
            public void run() {

                try {
                    // The read result comes back as ACTION_DATA_READ, and handleCharacteristicData
                    // passes it to sendReadyCommand.
                    BluetoothGattService service = leService.getService(serviceUuid);
                    final BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
                    leService.readCharacteristic(characteristic);
                } catch (Exception e) {
                    Log.e("NixDevice", "Error in checkReadyCharacteristic()");
                    listener.onBluetoothError(GATT_ERROR_CHECK_READY, "Error checking ready state");
                    disconnect();
                }
            }
        });
    }

    /**
     * Called from GATT callbacks when device is verified to be
     * ready for color sensor sampling. This sends command to
     * drive color sensor for sampling.
     */
    private void sendReadyCommand() {
        // When not ready, another read is issued at once, so the ready characteristic is polled
        // back to back until it reports FF, with no retry limit.
        if (!sensorReady) {
            checkReady();
        } else {
            final UUID serviceUuid = UUID.fromString("bebc4000-c4ba-e4a6-4422-dbb176d3a537");
            final UUID characteristicUuid = UUID.fromString("bebc4001-c4ba-e4a6-4422-dbb176d3a537");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    BluetoothGattService service = leService.getService(serviceUuid);
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
                    // Writing 255 here starts one sample; the result arrives as a color data
                    // notification that feeds processScanResults.
                    characteristic.setValue(255, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    leService.writeCharacteristic(characteristic);
                }
            });
        }
    }

    /**
     * If scanning ambient light test, compares RGB
     * values to ambient light threshold. If ambient
     * light is acceptable, changes connection state to
     * color scan and calls startColorScan().
     * <p>
     * If scanning color and the scanResults list contains
     * a value for each calibration slot, it will gather and
     * calibrate data and then notify the user with an onScanComplete
     * event.
     */
    private void processScanResults() {
        switch (connectionState) {
            case scanningAmbient:
                // Only the latest sample is checked; with the default threshold of 50, the sample
                // {12, 60, 30} has max 60 and fails, while {12, 40, 30} passes.
                int max = 0;
                for (int value : scanResults.get(scanResults.size() - 1)) {
                    if (value > max) {
                        max = value;
                    }
                }
                if (max > ambientThreshold) {
                    // A failed ambient test returns to ready without touching the LEDs, so the
                    // caller can start a new scan.
                    connectionState = ConnectionState.ready;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onScanProgress(SCAN_STATUS_ERROR_AMBIENT_LIGHT, "Ambient light detected");
                        }
                    });
                } else {
                    // The ambient sample is dropped so that scanResults again counts color samples
                    // from 0 when startColorScan picks the slot.
                    scanResults.clear();
                    startColorScan();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onScanProgress(SCAN_STATUS_AMBIENT_OK, "Ambient light OK");
                        }
                    });
                }
                break;
            case scanningColor:
                // Fewer samples than slots means another slot remains, and startColorScan picks it
                // from the new scanResults size.
                if (scanResults.size() != scanSlots.size()) {
                    startColorScan();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onScanProgress(SCAN_STATUS_NEXT_SCAN, "Next scan…");
                        }
                    });
                } else {
                    // This LED-off write reports 00 to onCharacteristicWritten, which then does
                    // not start another ready check.
                    setLeds((short) 0);
                    connectionState = ConnectionState.ready;

                    final ArrayList<NixScannedColor> colors = new ArrayList<>();
                    for (int[] rgb : scanResults) {
                        // indexOf on int arrays matches by identity, so each sample finds its own
                        // position and pairs with the slot scanned at that position.
                        int i = scanResults.indexOf(rgb);
                        // slotIlluminantIds is indexed by slot - 1. Slots 3 and 4 give the device
                        // values when read, else ID_EMPTY.
                        NixScannedColor color = new NixScannedColor(rgb, calibrate(rgb, scanSlots.get(i)), slotIlluminantIds[scanSlots.get(i) - 1]);
                        colors.add(color);
                        // Analytics records each color on its own before the listener receives the
                        // whole list.
                        if (analyticsEnabled) {
                            SerialVerifier.trackColorScanned(context, analyticsTracker, color, NixDevice.this);
                        }
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onScanComplete(colors);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Calibrates raw values with the coefficients of the given slot (1-4).
     */
    private double[] calibrate(int[] rgb, int slot) {
        double[] xyz;
        // Slots outside 1 to 4 fall back to the raw counts as doubles with no scaling; startScan
        // never passes such a slot.
        switch (slot) {
            case 1:
                xyz = ColorUtils.calibrateXYZ(rgb, calSlot1X, calSlot1Y, calSlot1Z);
                break;
            case 2:
                xyz = ColorUtils.calibrateXYZ(rgb, calSlot2X, calSlot2Y, calSlot2Z);
                break;
            case 3:
                xyz = ColorUtils.calibrateXYZ(rgb, calSlot3X, calSlot3Y, calSlot3Z);
                break;
            case 4:
                xyz = ColorUtils.calibrateXYZ(rgb, calSlot4X, calSlot4Y, calSlot4Z);
                break;
            default:
                xyz = new double[]{rgb[0], rgb[1], rgb[2]};
                break;
        }

        // Scales calibrated values by 1/100, so an output of {4150, 4380, 3700} becomes {41.5,
        // 43.8, 37.0}.
        if (slot >= 1 && slot <= 4) {
            xyz[0] /= 100.0;
            xyz[1] /= 100.0;
            xyz[2] /= 100.0;
        }
        return xyz;
    }

    private static IntentFilter createReceiverFilter() {
        // Lists every action gattReceiver handles; an action missing here would never reach its
        // case.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zenvetra.sensorlib.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.zenvetra.sensorlib.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.zenvetra.sensorlib.ACTION_GATT_RECONNECT");
        intentFilter.addAction("com.zenvetra.sensorlib.ACTION_GATT_SERVICES_DISCOVERED");

        intentFilter.addAction("com.zenvetra.sensorlib.ACTION_DATA_READ");
        intentFilter.addAction("com.zenvetra.sensorlib.ACTION_DATA_CHANGED");
        intentFilter.addAction("com.zenvetra.sensorlib.ACTION_DATA_DESCRIPTOR_WRITE");
        intentFilter.addAction("com.zenvetra.sensorlib.ACTION_DATA_CHARACTERISTIC_WRITE");
        return intentFilter;
    }

    private void registerGattReceiver() {
        // Registered with the local broadcast manager, so only broadcasts sent through it within
        // this app arrive, and disconnect() unregisters from the same manager.
        LocalBroadcastManager.getInstance(context).registerReceiver(gattReceiver, createReceiverFilter());
    }

    /**
     * Disconnects Bluetooth from color sensor.
     */
    public void disconnect() {
        // Each step has its own try, so a failure, such as the receiver being already unregistered
        // or the service never bound, does not skip the later steps; repeated calls each post
        // another onDeviceDisconnected.
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(gattReceiver);
        } catch (Exception e) {
        }
        try {
            leService.disconnect();
        } catch (Exception e) {
        }
        try {
            context.unbindService(serviceConnection);
        } catch (Exception e) {
        }
        try {
            connectionState = ConnectionState.disconnected;
        } catch (Exception e) {
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDeviceDisconnected();
            }
        });
    }

    public String getAddress() {
        return address;
    }

    public int getBatteryStatus() {
        // Integer average of the stored readings: 80, 81 and 83 give 244 / 3 = 81. Returns 0
        // before any reading arrives.
        if (batteryReadings.size() == 0) {
            return 0;
        } else {
            int sum = 0;
            for (int value : batteryReadings) {
                sum += value;
            }
            return sum / batteryReadings.size();
        }
    }

    public boolean isUsbConnected() {
        return usbConnected;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getHardwareRevision() {
        return hardwareRevision;
    }

    public String getFirmwareRevision() {
        return firmwareRevision;
    }

    public String getSoftwareRevision() {
        return softwareRevision;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    /**
     * Returns String with possible values mini, mini2, pro, pro2, qc and other,
     * or null while disconnected or connecting.
     */
    public String getDeviceType() {
        // deviceModel is set only when the name is read during setup, so the model is withheld
        // until then.
        if (connectionState == ConnectionState.disconnected || connectionState == ConnectionState.connecting) {
            return null;
        }
        switch (deviceModel) {
            case mini2:
                return "mini2";
            case mini:
                return "mini";
            case pro:
                return "pro";
            case pro2:
                return "pro2";
            case qc:
                return "qc";
            case other:
            default:
                return "other";
        }
    }

    public String getNote() {
        // A null note maps to an empty string, so callers never get null from here.
        return note == null ? "" : note;
    }

    public String getName() {
        return deviceName;
    }

    /**
     * Checks if device has calibration data for the selected slot.
     *
     * @param calibrationSlot D50 = 1, D65 = 2, Slot 3 = 3, Slot 4 = 4
     * @return true if calibration data present
     */
    public Boolean canScan(int calibrationSlot) {
        // Slot 1 is always available. For slots 2 to 4, pro2 and qc always qualify, mini2
        // qualifies only if that slot's X coefficients were read, and every other model is
        // refused, as is any other slot number.
        switch (calibrationSlot) {
            case 1:
                return true;
            case 2:
                switch (deviceModel) {
                    case mini2:
                        return calSlot2X != null;
                    case pro2:
                        return true;
                    case qc:
                        return true;
                    default:
                        return false;
                }
            case 3:
                switch (deviceModel) {
                    case mini2:
                        return calSlot3X != null;
                    case pro2:
                        return true;
                    case qc:
                        return true;
                    default:
                        return false;
                }
            case 4:
                switch (deviceModel) {
                    case mini2:
                        return calSlot4X != null;
                    case pro2:
                        return true;
                    case qc:
                        return true;
                    default:
                        return false;
                }
            default:
                return false;
        }
    }

    public int getAmbientThreshold() {
        return ambientThreshold;
    }

    public void setAmbientThreshold(int ambientThreshold) {
        // No range check; the value is compared directly to the largest channel of the ambient
        // sample.
        this.ambientThreshold = ambientThreshold;
    }

    private void requestConnectionPriority(final int priority) {
        // Returns without effect while the service is not yet bound, so an early connection
        // broadcast changes nothing.
        if (leService == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                leService.setConnectionPriority(priority);
            }
        });
    }
}
