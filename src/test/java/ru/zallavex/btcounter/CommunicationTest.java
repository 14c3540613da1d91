/*
 * Tests Communication on its own, without an activity. A dynamic proxy stands as its Callback and
 * records each callback name with its arguments in mCalls, so the order and content of reports can
 * be compared as strings. The tests cover the one-request-at-a-time queue, failed connection
 * attempts, disconnect clearing waiting requests, and requests issued while no link exists.
 */
package ru.zallavex.btcounter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class CommunicationTest extends AppTest {
    /** Each callback as "name(arguments)". */
    private final List<String> mCalls = new ArrayList<>();
    /**
     * Arrays.deepToString prints the argument array, so a call onConnectionStateChanged(true) is
     * recorded as "onConnectionStateChanged[true]".
     */
    private final Communication mCommunication = new Communication(RuntimeEnvironment.getApplication(),
            (Communication.Callback) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Communication.Callback.class},
                    (proxy, method, args) -> mCalls.add(method.getName() + Arrays.deepToString(args))));

    @Test
    public void runsOneRequestAtATimeAndTheNextWhenAnyAnswerArrives() {
        mCommunication.connect(NAME);
        idle();
        assertEquals(Arrays.asList("onConnectionStateChanged[true]"), mCalls);
        BluetoothGatt gatt = counter.gatt;
        // The stack takes the write but does not answer it yet.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        mCommunication.writeWorkingTime(new CounterGatt.SettingsService.WorkingTimeCharacteristic.WorkingTime());
        mCommunication.readDayStat();
        idle();
        // The write is still waiting for its answer, so the queued day-stat read must not have
        // reached the stack yet.
        assertNull(shadowOf(gatt).getLatestReadBytes());

        BluetoothGattCharacteristic unlisted = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
        // An answer for a characteristic Communication never asked about still ends the pending
        // request, which lets the queued read go out.
        shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt, unlisted, BluetoothGatt.GATT_SUCCESS);
        idle();
        assertArrayEquals(counter.dayStat.getValue(), shadowOf(gatt).getLatestReadBytes());
        // Two calls in all, the connection report and the day-stat result; neither the unanswered
        // write nor the unlisted read is reported.
        assertEquals(2, mCalls.size());
        assertTrue(mCalls.get(1).startsWith("onDayStatRead[true"));
    }

    @Test
    public void aMissingServiceOrAFailedScanReportsNoConnection() {
        // Without one of the Counter's services, service discovery comes back incomplete, and
        // Communication reports the connection as failed.
        counter.services.remove(3);
        mCommunication.connect(NAME);
        idle();
        assertEquals(Arrays.asList("onConnectionStateChanged[false]"), mCalls);
        assertFalse(mCommunication.isConnected());

        // No device carries this name, so the scan stays open until the test fails it through the
        // scanner's single registered callback.
        mCommunication.connect("BTC-0099");
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next().onScanFailed(2);
        idle();
        assertEquals(Arrays.asList("onConnectionStateChanged[false]", "onConnectionStateChanged[false]"), mCalls);
    }

    @Test
    public void disconnectingDropsWaitingRequestsAndClosesAnAttemptStillUnderWay() {
        mCommunication.connect(NAME);
        idle();
        // The stack takes the write but never answers it before the link drops.
        shadowOf(counter.gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        mCommunication.writeWorkingTime(new CounterGatt.SettingsService.WorkingTimeCharacteristic.WorkingTime());
        mCommunication.readDayStat();
        // The link drops while a write and a read are still waiting.
        counter.drop();
        idle();
        mCommunication.connect(NAME);
        idle();
        mCommunication.readWeekStat();
        idle();
        // After reconnecting, a new read goes out at once, so the requests queued before the drop
        // no longer hold up the queue.
        assertArrayEquals(counter.weekStat.getValue(), shadowOf(counter.gatt).getLatestReadBytes());

        // With the Counter out of reach, connect leaves an attempt pending; disconnect must close
        // that attempt's gatt object, not only a live link.
        counter.inReach = false;
        mCommunication.connect(NAME);
        idle();
        BluetoothGatt attempt = counter.gatt;
        mCommunication.disconnect();
        assertTrue(shadowOf(attempt).isClosed());
    }

    @Test
    public void requestsWithoutALinkDoNothing() {
        // None of these calls produces a callback or a connection while no link exists.
        mCommunication.readCurrentCount();
        mCommunication.readWeekStat();
        mCommunication.readBatteryLevel();
        mCommunication.writeCurrentTime(new CounterGatt.SettingsService.Time(1, 2, 3));
        mCommunication.setSampleNotificationEnabled(true);
        idle();
        assertTrue(mCalls.isEmpty());
        assertFalse(mCommunication.isConnected());
    }
}
