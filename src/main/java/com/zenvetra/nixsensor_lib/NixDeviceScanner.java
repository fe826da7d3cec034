package com.zenvetra.nixsensor_lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Locale;

public class NixDeviceScanner
{
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Held weakly so the scanner does not keep an Activity alive; once it is collected, results
     * are dropped and the enable request is skipped.
     */
    private Reference<Context> contextRef;
    private boolean scanning = false;
    /**
     * Weak reference to the caller's callback.
     *
     * Can be null if not yet set.
    */
    private Reference<LeScanCallback> callbackRef;

    private Handler handler = new Handler();

    /**
     * Timer which triggers a call to stopDevicesScan() after a period of time (onFinish).
     */
    private CountDownTimer scanTimer;

    /**
     * Filters raw advertisements and reposts only Nix sensors to the caller on the main thread.
     */
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback(){
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            // Advertisements without a local name are ignored.
            String deviceName = parseDeviceName(scanRecord);
            if (deviceName == null) { return; }

            boolean found = false;
            // Exact, case-insensitive match: "Nix Pro" passes, "Nix Pro 3" does not.
            String[] nixProductNames =  new String[]{"nix mini", "nix mini 2", "nix pro", "nix pro 2", "nix qc"};
            for (String productName : nixProductNames) {
                try {
                    if (deviceName.toLowerCase(Locale.US).equals(productName)) {
                        found = true;
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    return;
                }
            }
            if (!found) { return; }


            // Pass the event on to the caller's callback on the main thread,
            // unless the context or the callback has already been released.
            if (contextRef.get() != null) {
                new Handler(contextRef.get().getMainLooper()).post(new Runnable() {
                  @Override
                    public void run() {
                        // The callback is looked up when the post runs, so one released in the
                        // meantime is skipped.
                        if (callbackRef.get() != null) callbackRef.get().onLeScan(device, rssi, scanRecord);
                    }
                });
            }

        }
    };


    public NixDeviceScanner(Context context)
    {
        this.contextRef = new WeakReference<>(context);
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.bluetoothAdapter = bluetoothManager.getAdapter();
    }

    /**
     * Begins a 20 second scan for Nix Sensors. Advertised packets are filtered internally.
     * onLeScan will be called on the main thread with BluetoothDevice and RSSI every time a sensor is found.
     *
     * See stopDevicesScan to stop scanning.
     * @param callback This will be called when a sensor is detected.
     */
    public void startDevicesScan(LeScanCallback callback)
    {
        // Default scan window of 20000 ms.
        startDevicesScan(callback, 20000);
    }

    /**
     * Begins a scan for Nix Sensors. Advertised packets are filtered internally.
     * onLeScan will be called on the main thread with BluetoothDevice and RSSI every time a sensor is found.
     *
     * See stopDevicesScan to stop scanning.
     * @param callback This will be called when a sensor is detected.
     * @param scanTime Time during which the scan will be active, in milliseconds.
     */

    public void startDevicesScan(LeScanCallback callback, long scanTime)
    {
        // If there is no adapter or it is not enabled, ask the user to enable Bluetooth instead of scanning.

        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled())
        {
            // Using simple Intent to ask for availability of Bluetooth

            Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

            // Neither path starts a scan; the caller has to call again once Bluetooth is on.
            if (contextRef.get() == null)
            {
                return;
            }
            else
                contextRef.get().startActivity(enableBluetoothIntent);
        }
        else
        {
            this.callbackRef = new WeakReference<>(callback);
            // A running scan's timer is cancelled so it cannot end this scan early.
            if (scanTimer != null)
                scanTimer.cancel();
            // With the interval equal to the total, only onFinish matters; it stops the scan after
            // scanTime ms.
            scanTimer = new CountDownTimer(scanTime, scanTime)
            {
                @Override
                public void onTick(long millisUntilFinished) {}
                @Override
                public void onFinish() { stopDevicesScan(); }
            }.start();
            scanning = true;

            bluetoothAdapter.startLeScan(scanCallback);
        }
    }

    public void stopDevicesScan()
    {
        // The timer is cancelled even when the adapter is off, so it cannot fire later.
        if( scanTimer != null)
            scanTimer.cancel();
        scanning = false;

        // If user has no adapter or it is not enabled, then stop process immediately:
        if( bluetoothAdapter == null || !bluetoothAdapter.isEnabled() )
        {

            return;
        }

            // Must be the same callback instance passed to startLeScan, or the scan is not
            // stopped.
            bluetoothAdapter.stopLeScan(scanCallback);
    }


    public boolean isScanning(){
        return scanning;
    }


    /**
     * Reads the local name from a BLE advertisement packet.
     * @param scanRecord the BLE advertisement packet content.
     * @return The first shortened or complete local name in the packet, or null if there is none.
     */
    private static String parseDeviceName( byte[] scanRecord )
    {
        // Walks the advertisement's length/type/data fields. The length byte counts the type byte
        // plus data, so 05 09 followed by four bytes is a four-byte complete name.
        int index = 0;
        // At least a length, a type and one data byte must remain.
        while (index < scanRecord.length - 2)
        {
            int fieldLength = scanRecord[index++] & 0xff;
            // A zero length marks the padding after the last field.
            if (fieldLength == 0)
                break;

            int fieldType = scanRecord[index++] & 0xff;
            switch (fieldType)
            {
                // 0x08 is the shortened local name and 0x09 the complete one; whichever comes
                // first wins.
                case 0x08:
                case 0x09:
                    // A name that claims more bytes than remain returns null instead of reading
                    // past the end.
                    if (fieldLength - 1 > scanRecord.length - index)
                        return null;
                    byte[] nameBytes = new byte[fieldLength - 1];
                    int nameIndex = 0;
                    while (fieldLength > 1)
                    {
                        nameBytes[nameIndex++] = scanRecord[index++];
                        --fieldLength;
                    }

                    return new String(nameBytes);
            }
            // The type byte is already consumed, so only fieldLength - 1 data bytes are skipped.
            index += (fieldLength - 1);
        }
        return null;

    }
}
