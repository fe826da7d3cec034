/*
 * Connects the app to Nix Bluetooth colour sensors and exposes them through the generated
 * delegate, device and sample types. startDiscovery and reconnectLastKnown check location
 * permission and Bluetooth state, then onStartScanning starts a scan. Each new address gets a
 * KnownDevice that opens a connection, and the first one to report ready becomes the connected
 * device. That device is saved in shared preferences, reported through onDiscovered, and ends the
 * discovery. Discovery state is changed inside runnables posted to a main-looper Handler, while
 * results reach the caller through invokable.post. An attempt id makes callbacks from older
 * discoveries do nothing, and a per-device scan counter does the same for colour scans that have
 * already finished.
 */
package co.ralnovan.chameleon.delegates

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Handler
import android.preference.PreferenceManager
import android.util.Log

import co.ralnovan.chameleon.util.IInvokable
import co.ralnovan.chameleon.util.IntentRequest
import co.ralnovan.chameleon.util.PermissionRequest
import co.ralnovan.generated.mediaPainter.NixColorSensorDelegate
import co.ralnovan.generated.mediaPainter.NixColorSensorDevice
import co.ralnovan.generated.mediaPainter.NixColorSensorDiscovery
import co.ralnovan.generated.mediaPainter.NixColorSensorDiscoveryError
import co.ralnovan.generated.mediaPainter.NixColorSensorInterface
import co.ralnovan.generated.mediaPainter.NixColorSensorSample
import co.ralnovan.generated.mediaPainter.NixColorSensorScan

import com.crashlytics.android.Crashlytics
import com.zenvetra.nixsensor_lib.IDeviceListener
import com.zenvetra.nixsensor_lib.NixDevice
import com.zenvetra.nixsensor_lib.NixDeviceScanner
import com.zenvetra.nixsensor_lib.NixScannedColor

/**
 * Registers itself with NixColorSensorInterface when built. permissions gates all Bluetooth work,
 * intents asks the user to turn Bluetooth on, and invokable carries every result back to the
 * caller.
 */
class NixColorSensor(val context: Context,
                     private val permissions: PermissionRequest,
                     val intents: IntentRequest,
                     val invokable: IInvokable) : NixColorSensorDelegate() {
    /**
     * Counterpart of the Register call in init.
     */
    fun terminate() {
        NixColorSensorInterface.Release()
    }

    companion object {
        private val TAG = "++ NIX"
        /**
         * Shared-preferences key for the address of the last device that reached ready.
         * saveLastNixDevice writes it, reconnectLastKnown reads it, and disconnect removes it.
         */
        private val LastDevicePreferencesName = "LastNixDevice"
    }

    /**
     * Stays silent: it reports nothing when no address is saved, permission is refused or
     * Bluetooth is off. Otherwise it scans only for the saved address.
     */
    override fun reconnectLastKnown(discoveryCallbacks: NixColorSensorDiscovery) {
        val last = PreferenceManager.getDefaultSharedPreferences(context).getString(LastDevicePreferencesName, null)
        if (last != null) {
            permissions.requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION, { e ->
                if (e == null) {
                    val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                    val bluetoothAdapter = bluetoothManager.adapter
                    // Unlike startDiscovery, this never asks the user to turn Bluetooth on.
                    if (bluetoothAdapter.isEnabled) {
                        onStartScanning(discoveryCallbacks, last)
                    }
                }
            }, null)
        }
    }

    /**
     * Reports SCANNERUNAUTHORIZED when permission is refused or the user declines to turn
     * Bluetooth on. A null adapter throws at isEnabled and ends up reported as SCANNERUNSUPPORTED.
     */
    override fun startDiscovery(discoveryCallbacks: NixColorSensorDiscovery) {
        permissions.requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION, { e ->
            if (e != null) {
                discoveryCallbacks.onStoppedDiscovery(NixColorSensorDiscoveryError.SCANNERUNAUTHORIZED)
            } else {
                try {
                    val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                    val bluetoothAdapter = bluetoothManager.adapter
                    if (!bluetoothAdapter.isEnabled) {
                        // The intent callback runs later, outside this try, so the catch below
                        // does not cover onStartScanning started from here.
                        intents.requestIntent(BluetoothAdapter.ACTION_REQUEST_ENABLE, { resultCode ->
                            if (resultCode == Activity.RESULT_OK) {
                                onStartScanning(discoveryCallbacks, null)
                            } else {
                                discoveryCallbacks.onStoppedDiscovery(NixColorSensorDiscoveryError.SCANNERUNAUTHORIZED)
                            }
                        })
                    } else {
                        onStartScanning(discoveryCallbacks, null)
                    }
                } catch(e: Throwable) {
                    discoveryCallbacks.onStoppedDiscovery(NixColorSensorDiscoveryError.SCANNERUNSUPPORTED)
                }
            }
        }, null)
    }

    /**
     * onStartScanning, stopDiscovery and disconnect all do their work in runnables posted here, so
     * those changes to the fields below happen one after another.
     */
    private val _handler = Handler(context.mainLooper)
    /**
     * Maps an address to its KnownDevice. A null value marks a device that dropped during
     * discovery. Its key stays, so that address is not tried again in the same attempt, and
     * noDevicesDiscovered does not count it.
     */
    private val _discovered = mutableMapOf<String, KnownDevice?>()
    private var _scanner = NixDeviceScanner(context)
    /**
     * Non-null only while a discovery is active. It is cleared on stop, failure, timeout with no
     * devices, and success.
     */
    private var _discoveryCallbacks: NixColorSensorDiscovery? = null
    /**
     * The one device handed out through onDiscovered. While it is set, any other device that
     * becomes ready is disconnected.
     */
    private var _connectedDevice: KnownDevice? = null
    /**
     * Bumped by each onStartScanning. Closures capture the value, so attempt 1's 20 s timeout
     * firing after attempt 2 began sees 1 != 2 and does nothing.
     */
    private var _connectionAttemptId = 0

    /**
     * Kotlin runs initializers in declaration order, so the fields above are already set when
     * Register runs.
     */
    init {
        NixColorSensorInterface.Register(this)
    }

    /**
     * specificDeviceAddressOnly limits connections to one address. With null, every newly seen
     * address is tried.
     */
    private fun onStartScanning(discoveryCallbacks: NixColorSensorDiscovery, specificDeviceAddressOnly: String?) {
        _handler.post {
            // True when nothing was found or every entry was nulled by a disconnect.
            fun noDevicesDiscovered() = !_discovered.any { it.value != null }

            // Only while discovery is active: once it has stopped or succeeded there is nothing
            // to advise.
            fun adviseIfNoKnownDevices() {
                if (_discoveryCallbacks != null && _connectedDevice == null && noDevicesDiscovered()) {
                    Crashlytics.log(Log.DEBUG, TAG, " clearing ${_discovered.count().toString()} as no suitable match")
                    _discovered.forEach { it.value?.disconnect() }
                    _discovered.clear()
                    _discoveryCallbacks = null
                    invokable.post {
                        discoveryCallbacks.onStoppedDiscovery(NixColorSensorDiscoveryError.NODEVICESFOUND)
                    }
                }
            }

            // Takes the new id before stopping the old discovery, so late events from earlier
            // scanners and KnownDevices fail their id check.
            ++_connectionAttemptId
            val attemptId = _connectionAttemptId
            Crashlytics.log(Log.DEBUG, TAG, "${attemptId.toString()} starting discovery")

            // Passing true also disconnects the current device, so every discovery starts with no
            // device connected and with _discovered empty.
            onStopDiscovery(true)

            _discoveryCallbacks = discoveryCallbacks
            try {
                _scanner.startDevicesScan { device, rssi, _ ->
                    if (attemptId == _connectionAttemptId && _discoveryCallbacks != null) {
                        // Each address is tried at most once per attempt, including addresses that
                        // already disconnected and now map to null.
                        if (!_discovered.containsKey(device.address)
                                && (specificDeviceAddressOnly == null || specificDeviceAddressOnly == device.address)) {
                            Crashlytics.log(Log.DEBUG, TAG, "${attemptId.toString()} discovered ${device.address}")
                            try {
                                // Building KnownDevice creates the NixDevice connection at once.
                                // The two lambdas that follow are its disconnect and ready
                                // handlers.
                                _discovered[device.address] = KnownDevice(context, device, _handler, invokable, disconnected@{
                                    Crashlytics.log(Log.DEBUG, TAG, "${attemptId.toString()} disconnected ${device.address}")
                                    if (attemptId != _connectionAttemptId) {
                                        return@disconnected
                                    }
                                    // While discovery is active, the address is kept as null
                                    // rather than removed, so the scanner will not reconnect it.
                                    if (_discoveryCallbacks != null) {
                                        _discovered[device.address] = null
                                    }
                                    if (_connectedDevice != null && _connectedDevice!!.getAddress() == device.address) {
                                        _connectedDevice = null
                                    }
                                    // While the scanner still runs, more devices or the timeout
                                    // may follow. Once it has stopped, the last device dropping
                                    // ends the discovery with NODEVICESFOUND.
                                    if (!_scanner.isScanning) {
                                        adviseIfNoKnownDevices()
                                    }
                                }) { sender ->
                                    if (_connectedDevice == null) {
                                        Crashlytics.log(Log.DEBUG, TAG, "${attemptId.toString()} connected ${device.address}")
                                        saveLastNixDevice(device.address)
                                        _connectedDevice = sender
                                        invokable.post {
                                            discoveryCallbacks.onDiscovered(sender)
                                        }
                                        // Stops scanning and clears _discovered but keeps
                                        // _connectedDevice. Devices still connecting drop out
                                        // through the else branch below when they become ready.
                                        onStopDiscovery(false)
                                    } else {
                                        Crashlytics.log(Log.DEBUG, TAG, "${attemptId.toString()} connected but too late ${device.address}")
                                        sender.disconnect()
                                    }
                                }
                            } catch(e: Throwable) {
                                Crashlytics.log(Log.DEBUG, TAG, "${attemptId.toString()} ignoring connection due to error '${e.message}' ${device.address}")
                            }
                        }
                    }
                }
            } catch(e: Throwable) {
                // startDevicesScan threw, so the discovery is abandoned before any timeout is set.
                _discoveryCallbacks = null
                invokable.post {
                    discoveryCallbacks.onStoppedDiscovery(NixColorSensorDiscoveryError.SCANNERUNSUPPORTED)
                }
                return@post
            }
            // The scanner reports whether it is scanning right after the start call. If it is not,
            // the failure is reported below.
            val scanning = _scanner.isScanning
            if (scanning == false) {
                _discoveryCallbacks = null
            } else {
                // 1000 * 20 = 20000 ms. If a device is still connecting at that point, it has a
                // non-null entry, so nothing is reported yet. The report waits until it drops,
                // through the scanner check above.
                _handler.postDelayed({
                    if (attemptId == _connectionAttemptId) {
                        Crashlytics.log(Log.DEBUG, TAG, "${attemptId.toString()} discovery timeout")
                        _scanner.stopDevicesScan()
                        adviseIfNoKnownDevices()
                    }
                }, 1000 * 20.toLong())
            }
            // The outcome goes out only after the timeout is set. onStartedDiscovery precedes any
            // onDiscovered, because both go through invokable in posting order.
            invokable.post {
                if (scanning == false) {
                    discoveryCallbacks.onStoppedDiscovery(NixColorSensorDiscoveryError.SCANNERUNSUPPORTED)
                } else {
                    discoveryCallbacks.onStartedDiscovery()
                }
            }
        }
    }

    /**
     * null removes the saved address. commit writes synchronously before returning.
     */
    private fun saveLastNixDevice(address: String?) {
        val s = PreferenceManager.getDefaultSharedPreferences(context).edit()
        if (address == null) {
            s.remove(LastDevicePreferencesName)
        } else {
            s.putString(LastDevicePreferencesName, address)
        }
        s.commit()
    }

    /**
     * Leaves any connected device connected, unlike disconnect.
     */
    override fun stopDiscovery() {
        Crashlytics.log(Log.DEBUG, TAG, "user/UI request to stop discovery")
        _handler.post {
            onStopDiscovery(false)
        }
    }

    /**
     * With false, only the active discovery is torn down. With true, the connected device is also
     * disconnected and forgotten.
     */
    private fun onStopDiscovery(clearCurrentToo: Boolean) {
        if (_discoveryCallbacks != null) {
            Crashlytics.log(Log.DEBUG, TAG, "stopping discovery")
            // Entries in _discovered are dropped without being disconnected. Their later ready or
            // disconnect callbacks are handled by the _connectedDevice and attempt-id checks.
            _scanner.stopDevicesScan()
            _discovered.clear()
            _discoveryCallbacks = null
        }
        if (clearCurrentToo && _connectedDevice != null) {
            Crashlytics.log(Log.DEBUG, TAG, "disconnecting current attached")
            _connectedDevice!!.disconnect()
            _connectedDevice = null
        }
    }

    /**
     * Forgets the saved address, so later reconnectLastKnown calls do nothing until another device
     * connects.
     */
    override fun disconnect() {
        Crashlytics.log(Log.DEBUG, TAG, "user/UI request to stop discovery")
        _handler.post {
            saveLastNixDevice(null)
            onStopDiscovery(true)
        }
    }

    fun updateActivity(context: Context) {
    }

    /**
     * Wraps one NixDevice connection. Its listener turns library events into onReady or
     * onDisconnected for NixColorSensor, and into sample or cancel results for the current colour
     * scan.
     */
    private class KnownDevice(private val context: Context,
                              private val device: BluetoothDevice,
                              private val _handler: Handler,
                              private val invokable: IInvokable,
                              private val onDisconnected: () -> Unit,
                              private val onReady: (KnownDevice) -> Unit) : NixColorSensorDevice() {
        private val TAG = "++ NIXDevice"
        private var _connection: NixDevice? = null

        init {
            _connection = NixDevice(context, device, object: IDeviceListener {
                override fun onDeviceReady() {
                    // Devices that fail canScan(SCAN_TYPE_D65) never reach onReady. This matches
                    // the mode used by runSingleScan in startColourScan.
                    val connection = _connection!!
                    // Devices that fail canScan(SCAN_TYPE_D65) never reach onReady. This matches the
                    // mode used by runSingleScan in startColourScan.
                    if (!connection.canScan(NixDevice.SCAN_TYPE_D65)) {
                        Crashlytics.log(Log.DEBUG, TAG, " advised ready but not capable ${device.address}")
                        disconnect()
                    } else {
                        Crashlytics.log(Log.DEBUG, TAG, " advised ready ${device.address}")
                        onReady(this@KnownDevice)
                    }
                }

                override fun onDeviceDisconnected() {
                    Crashlytics.log(Log.DEBUG, TAG, " advised disconnected ${device.address}")
                    onDisconnected()
                }

                override fun onApiLocked(message: String?) {
                    Crashlytics.log(Log.DEBUG, TAG, " advised API locked ${device.address}")
                }

                override fun onBatteryChanged() {
                    Crashlytics.log(Log.DEBUG, TAG, " advised battery level ${device.address} - ${_connection?.batteryStatus.toString()}")
                }

                override fun onBluetoothError(code: Int, message: String) {
                    Crashlytics.log(Log.DEBUG, TAG, " advised bluetooth error ${device.address} - ${message}")
                }

                override fun onConnectingStarted() {
                    Crashlytics.log(Log.DEBUG, TAG, " connecting started ${device.address}")
                }

                override fun onScanProgress(code: Int, message: String) {
                    Crashlytics.log(Log.DEBUG, TAG, " scan progress ${device.address} code: ${code.toString()} - ${message}")
                    // A scan blocked by ambient light is cancelled with false. A timeout cancels
                    // with true instead.
                    if (code == NixDevice.SCAN_STATUS_ERROR_AMBIENT_LIGHT) {
                        Crashlytics.log(Log.DEBUG, TAG, " ambient error for id=${_scanning.toString()}, now at ${_scanCounter.toString()}")
                        // Acts only if the failing scan is still the pending one, then bumps the
                        // counter so its timeout and any late result are ignored.
                        if (_scanning == _scanCounter) {
                            ++_scanCounter
                            val scan = _callbacks
                            if (scan != null) {
                                invokable.post {
                                    scan.onCancelled(false)
                                }
                            }
                        }
                    }
                }

                override fun onScanComplete(scannedColours: ArrayList<NixScannedColor>) {
                    Crashlytics.log(Log.DEBUG, TAG, " scan complete for id=${_scanning.toString()}, now at ${_scanCounter.toString()}")
                    // Bumping the counter retires this scan id, so its 10 s timeout finds a
                    // mismatch and cancels nothing.
                    if (_scanning == _scanCounter) {
                        // should only ever be one colour
                        ++_scanCounter
                        val scan = _callbacks
                        if (scan != null) {
                            invokable.post {
                                scan.onColourSample(ColourSample(scannedColours.get(0)))
                            }
                        }
                    }
                }

                override fun onUsbConnectionChanged() {
                }
            })
        }

        /**
         * The scan that should receive the next result or cancel. startColourScan replaces it.
         */
        var _callbacks: NixColorSensorScan? = null
        /**
         * Bumped when a scan starts and again when it completes, fails for ambient light or times
         * out. For example, a start sets both to 1, and completion makes this 2.
         */
        var _scanCounter = 0
        /**
         * Id of the most recently started scan. It equals _scanCounter only while that scan is
         * still pending.
         */
        var _scanning = 0

        fun getAddress() = device.address!!

        fun disconnect() {
            val connection = _connection!!
            connection.disconnect()
        }

        /**
         * A new scan retires any earlier pending one, because the counter moves past that scan's
         * id.
         */
        override fun startColourScan(scan: NixColorSensorScan) {
            _handler.post {
                ++_scanCounter
                _scanning = _scanCounter
                _callbacks = scan

                Crashlytics.log(Log.DEBUG, TAG, " starting scan id=${_scanning.toString()}")

                val timeoutScan = _scanning
                // 1000 * 10 = 10000 ms. The captured timeoutScan still matches only if no result
                // or error arrived in that time.
                _handler.postDelayed({
                    Crashlytics.log(Log.DEBUG, TAG, " scan timeout for id=${timeoutScan.toString()}, now at ${_scanCounter.toString()}")
                    if (timeoutScan == _scanCounter) {
                        ++_scanCounter
                        invokable.post {
                            scan.onCancelled(true)
                        }
                    }
                }, 1000 * 10.toLong())

                val connection = _connection!!
                connection.runSingleScan(NixDevice.SCAN_TYPE_D65, true);
            }
        }

        /**
         * Reports 0 when the connection gives no battery status.
         */
        override fun getPercentageBattery() = _connection?.batteryStatus ?: 0

    }

    /**
     * getRgb scales the 0–255 sRGB values to 0–1. For example, (255, 128, 0) becomes (1.0, about
     * 0.502, 0.0). getLab passes the Lab values through as Doubles without rescaling.
     */
    private class ColourSample(private val scannedColour: NixScannedColor) : NixColorSensorSample() {
        override fun getRgb(): ArrayList<Float> {
            val ss = scannedColour.tosRgbValue()
            var s = ArrayList<Float>()
            s.add(ss[0] / 255.0f)
            s.add(ss[1] / 255.0f)
            s.add(ss[2] / 255.0f)
            return s
        }
        override fun getLab(): ArrayList<Double> {
            val ss = scannedColour.toLabValue()
            var s = ArrayList<Double>()
            s.add(ss[0].toDouble())
            s.add(ss[1].toDouble())
            s.add(ss[2].toDouble())
            return s
        }
    }

}
