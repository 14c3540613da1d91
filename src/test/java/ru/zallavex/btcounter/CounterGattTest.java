/*
 * Tests the static value codecs in CounterGatt against characteristics holding hand-made bytes.
 * Reads from values shorter than expected, writes of times, and the Time validity and difference
 * rules are checked. No activity or Counter is involved.
 */
package ru.zallavex.btcounter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

import ru.zallavex.btcounter.CounterGatt.SettingsService.Time;
import ru.zallavex.btcounter.CounterGatt.SettingsService.WorkingTimeCharacteristic.WorkingTime;

@RunWith(RobolectricTestRunner.class)
public class CounterGattTest {
    /**
     * Each int is narrowed to a byte, so only its low eight bits are kept; the UUID is random
     * because only the value matters to the codecs.
     */
    private static BluetoothGattCharacteristic value(int... bytes) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        characteristic.setValue(value);
        return characteristic;
    }

    @Test
    public void shortValuesReadAsZero() {
        // Three bytes are too few for the current count, which then reads as zero rather than from
        // a partial value.
        assertEquals(0, CounterGatt.DataService.CurrentCountCharacteristic.getValue(value(1, 2, 3)));
        // Nine bytes hold two whole four-byte values, little-endian 1 and 2; the odd ninth byte is
        // not read and the remaining days read as zero.
        assertArrayEquals(new int[] {1, 2, 0, 0, 0, 0, 0},
                CounterGatt.DataService.WeekStatCharacteristic.getValue(value(1, 0, 0, 0, 2, 0, 0, 0, 3)));
        // Even from one byte, the day statistics array keeps its 24 entries.
        assertEquals(24, CounterGatt.DataService.DayStatCharacteristic.getValue(value(5)).length);
        assertEquals(0, CounterGatt.BatteryService.LevelCharacteristic.getValue(value()));
        assertEquals(0, CounterGatt.DebugService.SampleCharacteristic.getValue(value(7)));
        // Missing bytes of a time read as zero: two bytes give hours 5, minutes 6, seconds 0.
        Time time = CounterGatt.SettingsService.CurrentTimeCharacteristic.getValue(value(5, 6));
        assertEquals(5, time.hours);
        assertEquals(6, time.minutes);
        assertEquals(0, time.seconds);
        // Three bytes fill the open time and the close hour; the close minutes, lacking a fourth
        // byte, are 0.
        WorkingTime workingTime = CounterGatt.SettingsService.WorkingTimeCharacteristic.getValue(value(8, 30, 18));
        assertEquals(30, workingTime.openTime.minutes);
        assertEquals(18, workingTime.closeTime.hours);
        assertEquals(0, workingTime.closeTime.minutes);
    }

    @Test
    public void timesAreWrittenInExactlyTheirBytes() {
        // Six non-zero bytes first, so the test shows that the write replaces the whole value with
        // exactly three bytes rather than overwriting a prefix.
        BluetoothGattCharacteristic characteristic = value(9, 9, 9, 9, 9, 9);
        CounterGatt.SettingsService.CurrentTimeCharacteristic.setValue(characteristic, new Time(1, 2, 3));
        assertArrayEquals(new byte[] {1, 2, 3}, characteristic.getValue());
        WorkingTime workingTime = new WorkingTime();
        workingTime.openTime = new Time(8, 30, 0);
        workingTime.closeTime = new Time(20, 15, 0);
        // Working time takes four bytes, open hour and minute then close hour and minute; seconds
        // are not written.
        CounterGatt.SettingsService.WorkingTimeCharacteristic.setValue(characteristic, workingTime);
        assertArrayEquals(new byte[] {8, 30, 20, 15}, characteristic.getValue());
    }

    @Test
    public void timeRules() {
        // Hour 24 is accepted and 25 is not; minutes stop at 59.
        assertTrue(new Time(24, 0, 0).isValid());
        assertFalse(new Time(25, 0, 0).isValid());
        assertFalse(new Time(12, 60, 0).isValid());
        // The difference wraps past midnight and is the same in either order: 23:50 and 00:10 are
        // 20 minutes apart.
        for (Time difference : new Time[] {new Time(23, 50, 0).getDifference(new Time(0, 10, 0)),
                new Time(0, 10, 0).getDifference(new Time(23, 50, 0))}) {
            assertEquals(0, difference.hours);
            assertEquals(20, difference.minutes);
            assertEquals(0, difference.seconds);
        }
    }
}
