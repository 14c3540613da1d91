/*
 * Finds the counter by its advertised name with the BluetoothLeScanner API. startScan hands the OS
 * a single device-name filter and balanced settings, and mScanCallback reports the first matching
 * device, or a failure, to the callback held by the base class. The same mScanCallback instance is
 * passed to startScan and stopScan, which is how the scanner identifies the scan to stop.
 */
package ru.zallavex.btcounter;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

class CounterScanner extends AbstractCounterScanner {
    private final BluetoothLeScanner mBluetoothLeScanner;

    CounterScanner(@NonNull BluetoothLeScanner bluetoothLeScanner, @NonNull Callback callback) {
        super(callback);
        mBluetoothLeScanner = bluetoothLeScanner;
    }

    @Override
    protected void startScan(@NonNull String deviceName) {
        ScanFilter.Builder filterBuilder = new ScanFilter.Builder();
        filterBuilder.setDeviceName(deviceName);
        ScanFilter filter = filterBuilder.build();
        List<ScanFilter> filters = new ArrayList<>();
        filters.add(filter);

        ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
        // The callback-type setter exists only from API 23, so older devices keep the default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            settingsBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
        }
        settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
        ScanSettings settings = settingsBuilder.build();

        mBluetoothLeScanner.startScan(filters, settings, mScanCallback);
    }

    @Override
    protected void stopScan() {
        mBluetoothLeScanner.stopScan(mScanCallback);
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Name matching is done by the filter, so any device arriving here is reported. stop()
            // is called before onSuccess, the opposite order to LegacyCounterScanner.
            BluetoothDevice device = result.getDevice();
            if (device != null) {
                stop();
                getCallback().onSuccess(device);
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {}

        @Override
        public void onScanFailed(int errorCode) {
            // The error code is dropped; the callback only learns that the scan failed.
            getCallback().onFail();
        }
    };

}
