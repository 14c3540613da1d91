/*
 * Tests the start and stop bookkeeping of AbstractCounterScanner and the name filtering of
 * LegacyCounterScanner. A shared Callback records each found device's name, or "failed", in
 * mFound.
 */
package ru.zallavex.btcounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.support.annotation.NonNull;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class CounterScannerTest extends AppTest {
    private final List<String> mFound = new ArrayList<>();
    private final AbstractCounterScanner.Callback mCallback = new AbstractCounterScanner.Callback() {
        @Override
        public void onSuccess(@NonNull BluetoothDevice device) {
            mFound.add(device.getName());
        }

        @Override
        public void onFail() {
            mFound.add("failed");
        }
    };

    @Test
    public void startAndStopAreBalanced() {
        // calls[0] counts startScan and calls[1] counts stopScan; an array so the anonymous
        // subclass can change them.
        int[] calls = new int[2];
        AbstractCounterScanner scanner = new AbstractCounterScanner(mCallback) {
            @Override
            protected void startScan(@NonNull String deviceName) {
                calls[0]++;
            }

            @Override
            protected void stopScan() {
                calls[1]++;
            }
        };
        // A stop before any start must not reach stopScan, and a second start while scanning must
        // not start another scan.
        scanner.stop();
        scanner.start(NAME);
        scanner.start(NAME);
        assertEquals(1, calls[0]);
        assertEquals(0, calls[1]);
        scanner.stop();
        // Only the first stop after a start reaches stopScan.
        scanner.stop();
        assertEquals(1, calls[1]);
    }

    @Test
    @SuppressWarnings("deprecation")
    public void legacyScannerReportsOnlyTheNamedDeviceOnceAndStops() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        new LegacyCounterScanner(adapter, mCallback).start(NAME);
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        BluetoothDevice other = adapter.getRemoteDevice("0C:61:CF:00:00:02");
        shadowOf(other).setName("BTC-0099");
        // A device with another name and one with no name set are both passed over without a
        // callback.
        scan.onLeScan(other, -60, new byte[0]);
        scan.onLeScan(adapter.getRemoteDevice("0C:61:CF:00:00:03"), -60, new byte[0]);
        assertTrue(mFound.isEmpty());

        scan.onLeScan(counter.device, -60, new byte[0]);
        assertEquals(1, mFound.size());
        assertEquals(NAME, mFound.get(0));
        // After reporting the match the scanner unregisters its scan callback, so the same device
        // cannot be reported again.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }
}
