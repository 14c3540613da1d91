/*
 * Maps the counter's GATT services and characteristics to UUID constants, and converts
 * characteristic bytes to and from ints, Time and WorkingTime objects. Each characteristic class
 * pairs its UUID with static getValue helpers, and setValue helpers where it is written. These
 * helpers read or write fixed offsets of the characteristic's current value, so callers pass a
 * characteristic here after a read or notification, or before a write. Readers never throw on
 * short values: any field that cannot be read stays 0. Time adds range checking and a difference
 * that wraps across midnight.
 */
package ru.zallavex.btcounter;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

class CounterGatt {
    static class BatteryService {
        static final UUID SERVICE_UUID = UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB");

        static class LevelCharacteristic {
            static final UUID CHAR_UUID = UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB");

            /**
             * Reads byte 0 as unsigned, 0 to 255. getIntValue yields null when the value is too
             * short, for example empty, and that is reported as 0.
             */
            static int getValue(BluetoothGattCharacteristic characteristic) {
                Integer value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                return (value == null)? 0 : value;
            }
        }
    }

    static class DebugService {
        static final UUID SERVICE_UUID = UUID.fromString("99760000-1a1f-4245-8b59-13fbe2e6ef93");

        static class SampleCharacteristic {
            static final UUID CHAR_UUID = UUID.fromString("99760001-1a1f-4245-8b59-13fbe2e6ef93");
            static final int SAMPLES_PER_SECOND = 25;

            static int getValue(BluetoothGattCharacteristic characteristic) {
                // Reads the first two bytes as a signed little-endian 16-bit number, -32768 to
                // 32767, with the same 0 fallback for a value shorter than two bytes.
                Integer value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 0);
                return (value == null)? 0 : value;
            }
        }
    }

    static class SettingsService {
        static final UUID SERVICE_UUID = UUID.fromString("27A10000-2D4C-42D7-A648-09AC6EF052F0");

        static class CurrentTimeCharacteristic {
            static final UUID CHAR_UUID = UUID.fromString("27A10003-2D4C-42D7-A648-09AC6EF052F0");

            /**
             * The layout is three unsigned bytes: hours at offset 0, minutes at 1, seconds at 2.
             * Each field is filled on its own, so a two-byte value gives hours and minutes with
             * seconds left at 0. The result is not range checked; isValid does that.
             */
            static Time getValue(BluetoothGattCharacteristic characteristic) {
                Time value = new Time();
                Integer temp = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                if (temp != null) {
                    value.hours = temp;
                }
                temp = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
                if (temp != null) {
                    value.minutes = temp;
                }
                temp = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);
                if (temp != null) {
                    value.seconds = temp;
                }
                return value;
            }

            static void setValue(BluetoothGattCharacteristic characteristic, Time value) {
                // The value is first replaced with three zero bytes because setValue with an
                // offset writes into the existing array and fails when that array is too short.
                // This also trims any longer earlier value to exactly three bytes.
                characteristic.setValue(new byte[] {0x00, 0x00, 0x00});
                // Written as UINT8, so only the low eight bits of each field reach the device.
                characteristic.setValue(value.hours, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                characteristic.setValue(value.minutes, BluetoothGattCharacteristic.FORMAT_UINT8, 1);
                characteristic.setValue(value.seconds, BluetoothGattCharacteristic.FORMAT_UINT8, 2);
            }
        }

        /**
         * Mutable clock time with package-visible fields; it defaults to 00:00:00.
         */
        static class Time {
            int hours = 0;
            int minutes = 0;
            int seconds = 0;

            Time() {}

            Time(int hours, int minutes, int seconds) {
                this.hours = hours;
                this.minutes = minutes;
                this.seconds = seconds;
            }

            /**
             * Accepts hours 0 to 24 inclusive, and minutes and seconds 0 to 59.
             */
            boolean isValid() {
                return (hours >= 0) && (hours <= 24) && (minutes >= 0) && (minutes <= 59) && (seconds >= 0) && (seconds <= 59);
            }

            /**
             * Returns the shorter distance between the two clock times on a 24-hour circle, so the
             * result lies between 0 and 12:00:00 whichever time is this. Example: 23:00:00 and
             * 01:00:00 give 82800 and 3600 seconds. After ordering, the direct gap is 79200 and
             * the gap through midnight is 86400-82800+3600=7200, so 02:00:00 is returned.
             */
            Time getDifference(Time time) {
                int t1InSeconds = this.hours*60*60 + this.minutes*60 + this.seconds;
                int t2InSeconds = time.hours*60*60 + time.minutes*60 + time.seconds;
                // Ordering makes t2 the later time, so both candidate gaps below are non-negative
                // for inputs within one day.
                if (t1InSeconds > t2InSeconds) {
                    int temp = t1InSeconds;
                    t1InSeconds = t2InSeconds;
                    t2InSeconds = temp;
                }
                int diff = Math.min(t2InSeconds-t1InSeconds, 24*60*60-t2InSeconds+t1InSeconds);
                // Splits the seconds into hours, minutes and seconds; for example 7265 gives 2, 1,
                // 5.
                int hours = diff / 60 / 60;
                int minutes = (diff / 60) % 60;
                int seconds = diff % 60;
                return new Time(hours, minutes, seconds);
            }
        }

        static class WorkingTimeCharacteristic {
            static final UUID CHAR_UUID = UUID.fromString("27A10002-2D4C-42D7-A648-09AC6EF052F0");

            /**
             * Four unsigned bytes: opening hours and minutes at offsets 0 and 1, closing hours and
             * minutes at 2 and 3. Seconds are not carried and stay 0, and bytes missing from a
             * short value leave their field at 0.
             */
            static WorkingTime getValue(BluetoothGattCharacteristic characteristic) {
                WorkingTime value = new WorkingTime();
                Integer temp = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                if (temp != null) {
                    value.openTime.hours = temp;
                }
                temp = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
                if (temp != null) {
                    value.openTime.minutes = temp;
                }
                temp = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);
                if (temp != null) {
                    value.closeTime.hours = temp;
                }
                temp = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3);
                if (temp != null) {
                    value.closeTime.minutes = temp;
                }
                return value;
            }

            static void setValue(BluetoothGattCharacteristic characteristic, WorkingTime value) {
                // Pre-sized to four bytes for the same reason as in
                // CurrentTimeCharacteristic.setValue; the seconds of both times are dropped.
                characteristic.setValue(new byte[] {0x00, 0x00, 0x00, 0x00});
                characteristic.setValue(value.openTime.hours, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                characteristic.setValue(value.openTime.minutes, BluetoothGattCharacteristic.FORMAT_UINT8, 1);
                characteristic.setValue(value.closeTime.hours, BluetoothGattCharacteristic.FORMAT_UINT8, 2);
                characteristic.setValue(value.closeTime.minutes, BluetoothGattCharacteristic.FORMAT_UINT8, 3);
            }

            /**
             * Both times are created eagerly so getValue can assign their fields without null
             * checks.
             */
            static class WorkingTime {
                Time openTime = new Time();
                Time closeTime = new Time();
            }
        }
    }

    static class DataService {
        static final UUID SERVICE_UUID = UUID.fromString("FE310000-3568-4186-9302-305D2C5730C4");

        static class CurrentCountCharacteristic {
            static final UUID CHAR_UUID = UUID.fromString("FE310001-3568-4186-9302-305D2C5730C4");

            static int getValue(BluetoothGattCharacteristic characteristic) {
                // Unsigned 32-bit little-endian count from offset 0; a value shorter than four
                // bytes reads as 0.
                Integer value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
                return (value == null)? 0 : value;
            }
        }

        static class DayStatCharacteristic {
            static final UUID CHAR_UUID = UUID.fromString("FE310002-3568-4186-9302-305D2C5730C4");
            static final int VALUE_LENGTH = 24;

            /**
             * Reads 24 consecutive four-byte unsigned numbers at offsets 0, 4, ..., 92, so a full
             * value is 96 bytes. Each entry past the end of a shorter value is 0; for example a
             * 40-byte value fills entries 0 to 9 only.
             */
            static int[] getValue(BluetoothGattCharacteristic characteristic) {
                int[] value = new int[VALUE_LENGTH];
                for (int i=0; i<value.length; i++) {
                    Integer item = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, i*4);
                    value[i] = (item == null)? 0 : item;
                }
                return value;
            }
        }

        static class WeekStatCharacteristic {
            static final UUID CHAR_UUID = UUID.fromString("FE310003-3568-4186-9302-305D2C5730C4");
            static final int VALUE_LENGTH = 7;

            /**
             * Same layout as the day statistics but with 7 entries at offsets 0 to 24, 28 bytes in
             * all.
             */
            static int[] getValue(BluetoothGattCharacteristic characteristic) {
                int[] value = new int[VALUE_LENGTH];
                for (int i=0; i<value.length; i++) {
                    Integer item = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, i*4);
                    value[i] = (item == null)? 0 : item;
                }
                return value;
            }
        }

    }
}
