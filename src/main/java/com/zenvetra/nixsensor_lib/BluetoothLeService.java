/*
 * Runs a bound Android service that owns a single BLE GATT connection and reports each connection
 * event and characteristic value to the app as local broadcasts. A client binds, which fetches the
 * adapter the first time. It then calls connect with a device address and waits for the connected
 * and services-discovered broadcasts before using the read, write and notification methods, all of
 * which act on the one bluetoothGatt field. A 10 s timer guards both the connect step and service
 * discovery. The timer and the GATT callback share the connectAttempts counter, which chooses
 * between a reconnect broadcast and a final disconnect broadcast. Unbinding or calling disconnect
 * tears the connection down and clears the field.
 */
package com.zenvetra.nixsensor_lib;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class BluetoothLeService extends Service {
    private final static String TAG = "BluetoothLeService";
    /**
     * Started by connect and again after the connected state; cancelled on every state change, on
     * successful discovery and in disconnect.
     */
    private CountDownTimer connectionTimer;
    /**
     * Counts consecutive failures from both the timeout path and the GATT error path; reset to 0
     * on successful discovery or once the retry limit is passed.
     */
    private short connectAttempts = 0;

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;

    /**
     * Creates the timer that retries the connection when an attempt times out (10 s), up to 5 attempts,
     * after which a disconnect is broadcast.
     */
    public BluetoothLeService() {
        // Only onFinish does work; it fires 10000 ms after start unless cancelled first.
        connectionTimer = new CountDownTimer(10000, 2500) {
            @Override
            public void onTick(long millisUntilFinished) {
            }
            @Override
            public void onFinish() {
                // The post-increment compares the old value, so old values 0 to 4 pass and give
                // five reconnect broadcasts. On the sixth timeout the old value 5 fails, the
                // counter becomes 6 and is then reset to 0 with a final disconnect broadcast.
                if (connectAttempts++ < 5) {
                    Log.e(TAG, String.format(Locale.CANADA, "Connection timeout on attempt %d...", connectAttempts));
                    // Tears down the stalled GATT before broadcasting; the service does not call
                    // connect itself, so a receiver of the reconnect broadcast has to.
                    disconnect();
                    sendActionBroadcast("com.zenvetra.sensorlib.ACTION_GATT_RECONNECT");
                } else {
                    connectAttempts = 0;
                    sendActionBroadcast("com.zenvetra.sensorlib.ACTION_GATT_DISCONNECTED");
                }
            }
        };
    }

    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String intentAction;
            // Any state change ends the pending timeout so it cannot fire against the new state.
            connectionTimer.cancel();

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                intentAction = "com.zenvetra.sensorlib.ACTION_GATT_CONNECTED";
                if (bluetoothAdapter != null) bluetoothAdapter.stopLeScan(leScanCallback);
                sendActionBroadcast(intentAction);
                // The result arrives in onServicesDiscovered; the timer restarted below limits how
                // long discovery may take.
                bluetoothGatt.discoverServices();

                connectionTimer.start();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // retry the connection (up to 5 attempts) after GATT error 133
                if (status == 133 && connectAttempts++ < 5) {
                    // Uses the same counter as the timeout, so timeouts and these errors together
                    // use up the five retries.
                    Log.e(TAG, String.format(Locale.CANADA, "GATT error on connection attempt %d...", connectAttempts));
                    intentAction = "com.zenvetra.sensorlib.ACTION_GATT_RECONNECT";
                } else {
                    intentAction = "com.zenvetra.sensorlib.ACTION_GATT_DISCONNECTED";
                    // Any other disconnect status, or a spent retry budget, starts the next
                    // connection from zero attempts.
                    connectAttempts = 0;
                }

                sendActionBroadcast(intentAction);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Only a successful discovery counts as a finished connection, so the retry budget
                // is restored and the discovery timeout stopped.
                connectAttempts = 0;
                connectionTimer.cancel();
                sendActionBroadcast("com.zenvetra.sensorlib.ACTION_GATT_SERVICES_DISCOVERED");
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                sendCharacteristicBroadcast("com.zenvetra.sensorlib.ACTION_DATA_READ", characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // No status is given here, so every change is forwarded.
            sendCharacteristicBroadcast("com.zenvetra.sensorlib.ACTION_DATA_CHANGED", characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                sendActionBroadcast("com.zenvetra.sensorlib.ACTION_DATA_DESCRIPTOR_WRITE");
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                sendCharacteristicBroadcast("com.zenvetra.sensorlib.ACTION_DATA_CHARACTERISTIC_WRITE", characteristic);
            }
        }
    };

    /**
     * Sends the UUID always, but the three value extras only for a non-empty value, so receivers
     * must allow those to be missing.
     */
    private void sendCharacteristicBroadcast(String action, BluetoothGattCharacteristic characteristic) {
        Intent intent = new Intent(action);

        // Extract data from profile specific characteristic
        byte[] data = characteristic.getValue();
        if (data != null && data.length > 0) {
            final StringBuilder stringBuilder = new StringBuilder(data.length);
            // Two uppercase hex digits per byte, negative bytes included: {0x0A, (byte) 0xFF}
            // gives "0AFF".
            for(byte byteChar : data)
                stringBuilder.append(String.format("%02X", byteChar));
            // Decodes with the platform default charset.
            intent.putExtra("com.zenvetra.sensorlib.EXTRA_DATA", new String(data));
            intent.putExtra("com.zenvetra.sensorlib.EXTRA_DATA_HEX", stringBuilder.toString());
            intent.putExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY", data);
        }

        intent.putExtra("com.zenvetra.sensorlib.EXTRA_UUID", characteristic.getUuid().toString());
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private void sendActionBroadcast(String intentAction) {
        final Intent intent = new Intent(intentAction);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    public class LocalBinder extends Binder {
        /**
         * Package-private, so only classes in this package can reach the service through the
         * binder.
         */
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Adapter lookup happens on first bind; connect returns null while bluetoothAdapter is
        // unset.
        if ( bluetoothAdapter == null || bluetoothManager == null) {
            initialize();
        }
        return binder;
    }

    /**
     * This and the GATT wrappers below need a connection made by connect and not yet cleared by
     * disconnect; results come back as the broadcasts sent from gattCallback.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        bluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Enables or disables notification on the supplied characteristic.
     * Remember to call writeDescriptor with the correct value depending on the characteristic
     * Example: to enable notification, new byte[] { 0x01, 0x00 }
     * @param characteristic The characteristic to enable notifications on
     * @param enabled        Whether to enable or disable
     */
    public void enableCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
    }

    public List<BluetoothGattService> getServices() {
        // Holds the services found by discovery, so it is meant for use after the
        // services-discovered broadcast.
        return bluetoothGatt.getServices();
    }

    public BluetoothGattService getService(UUID serviceUuid) {
        return bluetoothGatt.getService(serviceUuid);
    }

    public void writeDescriptor(BluetoothGattDescriptor descriptor) {
        bluetoothGatt.writeDescriptor(descriptor);
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        bluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Keeps an existing manager but re-reads the adapter from it on each call.
     */
    private void initialize() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
        }
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     * @return The BluetoothGatt of the connection, or null if the connection could not be initiated.
     *         The connection result is reported asynchronously through the
     *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     *         callback.
     */
    public BluetoothGatt connect(String address) {
        if (bluetoothAdapter == null || address == null) {
            Log.e(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return null;
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.e(TAG, "Device not found.  Unable to connect.");
            return null;
        }

        // autoConnect false asks for a direct connection; the outcome arrives in
        // onConnectionStateChange.
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        // Starts the 10 s timeout that the state callback cancels.
        connectionTimer.start();

        return bluetoothGatt;
    }

    /**
     * Each step sits in a try, so a missing adapter or an already closed GATT only logs instead of
     * throwing.
     */
    public void disconnect() {
        connectionTimer.cancel();

        try {
            bluetoothAdapter.stopLeScan(leScanCallback);
        } catch (Exception e) {
            // ignored: the adapter may be missing or not scanning
        }

        try {
            // The cache is flushed before disconnect and close, while the gatt object is still
            // open.
            refreshDeviceCache(bluetoothGatt);
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            // After this, a second disconnect ends in the catch, and setConnectionPriority returns
            // false.
            bluetoothGatt = null;
        } catch (Exception e) {
            Log.e(TAG, "GATT already closed");
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Drops the connection when the client unbinds so it does not outlive the binding.
        disconnect();
        return super.onUnbind(intent);
    }

    /**
     * Flushes the internal device cache by calling the hidden "refresh" method of BluetoothGatt
     * through reflection.
     *
     * @param gatt  the BluetoothGatt object instance returned by device.connectGatt()
     * @return      true if successfully invoked the private method
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt){
        try {
            BluetoothGatt localBluetoothGatt = gatt;
            // getMethod finds only a public no-argument refresh; if it is absent, or gatt is null,
            // the exception lands in the catch and false is returned.
            Method localMethod = localBluetoothGatt.getClass().getMethod("refresh", new Class[0]);
            if (localMethod != null) {
                return ((Boolean) localMethod.invoke(localBluetoothGatt, new Object[0])).booleanValue();
            }
        }
        catch (Exception localException) {
            Log.e(TAG, "An exception occurred while refreshing device");
        }
        return false;
    }

    /**
     * A no-op scan callback, passed to stopLeScan.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int i, byte[] bytes) {}
    };

    /**
     * Requests a connection priority; requires API 21.
     * 1 requests CONNECTION_PRIORITY_HIGH, 2 requests CONNECTION_PRIORITY_LOW_POWER, anything else
     * CONNECTION_PRIORITY_BALANCED.
     */
    public boolean setConnectionPriority(int connPriority) {
        if (bluetoothGatt == null) {
            Log.i(TAG, "Cannot request connection priority on null BluetoothGatt object");
            return false;
        }
        // On older versions the request is skipped, logged and answered with false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int connPriorityFinal = BluetoothGatt.CONNECTION_PRIORITY_BALANCED;
            // Example: 2 maps to LOW_POWER, while 0 or 5 keeps BALANCED.
            switch (connPriority) {
                case 1:
                    connPriorityFinal = BluetoothGatt.CONNECTION_PRIORITY_HIGH;
                    break;
                case 2:
                    connPriorityFinal = BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER;
                    break;
            }

            return bluetoothGatt.requestConnectionPriority(connPriorityFinal);
        }

        Log.i(TAG, "Cannot request connection priority: unsupported Android version");
        return false;
    }
}
