package com.zenvetra.nixsensor_lib;

import java.util.ArrayList;

/**
 * Receives a NixDevice's events, always on the main thread.
 */
public interface IDeviceListener {
    void onConnectingStarted();

    /**
     * The sensor is connected, set up and approved; scans may start.
     */
    void onDeviceReady();

    void onDeviceDisconnected();

    /**
     * The sensor is neither on the approved serial list nor carries the allowed note, so it was
     * disconnected.
     */
    void onApiLocked(String message);

    void onBatteryChanged();

    void onUsbConnectionChanged();

    void onBluetoothError(int code, String message);

    void onScanProgress(int code, String message);

    void onScanComplete(ArrayList<NixScannedColor> scannedColours);
}
