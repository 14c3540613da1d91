/*
 * Finds the counter by name with the older BluetoothAdapter.startLeScan API, which takes no
 * filter. startScan therefore stores mDeviceName, and onLeScan compares each advertised device
 * name against it.
 */
package ru.zallavex.btcounter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.support.annotation.NonNull;

class LegacyCounterScanner extends AbstractCounterScanner {
    private final BluetoothAdapter mBluetoothAdapter;

    private String mDeviceName;

    LegacyCounterScanner(@NonNull BluetoothAdapter bluetoothAdapter, @NonNull Callback callback) {
        super(callback);
        mBluetoothAdapter = bluetoothAdapter;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void startScan(@NonNull String deviceName) {
        mDeviceName = deviceName;
        mBluetoothAdapter.startLeScan(mScanCallback);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void stopScan() {
        mBluetoothAdapter.stopLeScan(mScanCallback);
    }

    @SuppressWarnings("deprecation")
    private final BluetoothAdapter.LeScanCallback mScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Devices with no advertised name never match. On a match, onSuccess runs before
            // stop() is called, the reverse of CounterScanner's order.
            if ((device != null) && (device.getName() != null) && (device.getName().equals(mDeviceName))) {
                getCallback().onSuccess(device);
                stop();
            }
        }
    };

}
