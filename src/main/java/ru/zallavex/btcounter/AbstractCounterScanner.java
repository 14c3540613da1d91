/*
 * Base class for the device scanners. start and stop flip a shared flag and call the subclass
 * hooks startScan and stopScan. Subclasses report results through the Callback returned by
 * getCallback.
 */
package ru.zallavex.btcounter;

import android.bluetooth.BluetoothDevice;
import android.support.annotation.NonNull;

abstract class AbstractCounterScanner {
    private Callback mCallback;
    private boolean mIsScanning = false;

    AbstractCounterScanner(@NonNull Callback callback) {
        mCallback = callback;
    }

    /**
     * A second start while scanning is ignored, even with a different name, until stop has run.
     */
    void start(@NonNull String deviceName) {
        if (!mIsScanning) {
            mIsScanning = true;
            startScan(deviceName);
        }
    }

    void stop() {
        if (mIsScanning) {
            mIsScanning = false;
            stopScan();
        }
    }

    protected abstract void startScan(@NonNull String deviceName);
    protected abstract void stopScan();

    protected Callback getCallback() {
        return mCallback;
    }

    interface Callback {
        void onSuccess(@NonNull BluetoothDevice device);
        void onFail();
    }
}
