package ru.zallavex.btcounter;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Stand-in for the BLE people counter (a device, not rebuilt), played on Robolectric's Bluetooth
 * shadows. It advertises its name to every LE scan, offers the four services of CounterGatt when
 * the app connects GATT to it, and keeps its state in its characteristics' values, written here in
 * the device's own byte layouts (little-endian).
 */
class Counter {
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    private static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;
    private static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;

    final BluetoothDevice device;
    final BluetoothGattCharacteristic count = characteristic(CounterGatt.DataService.CurrentCountCharacteristic.CHAR_UUID, READ | NOTIFY);
    final BluetoothGattCharacteristic dayStat = characteristic(CounterGatt.DataService.DayStatCharacteristic.CHAR_UUID, READ);
    final BluetoothGattCharacteristic weekStat = characteristic(CounterGatt.DataService.WeekStatCharacteristic.CHAR_UUID, READ);
    final BluetoothGattCharacteristic workingTime = characteristic(CounterGatt.SettingsService.WorkingTimeCharacteristic.CHAR_UUID, READ | WRITE);
    final BluetoothGattCharacteristic clock = characteristic(CounterGatt.SettingsService.CurrentTimeCharacteristic.CHAR_UUID, READ | WRITE);
    final BluetoothGattCharacteristic sample = characteristic(CounterGatt.DebugService.SampleCharacteristic.CHAR_UUID, NOTIFY);
    final BluetoothGattCharacteristic battery = characteristic(CounterGatt.BatteryService.LevelCharacteristic.CHAR_UUID, READ);
    /** The services offered on connection: Data, Settings, Debug and Battery. */
    final List<BluetoothGattService> services = new ArrayList<>(Arrays.asList(
            service(CounterGatt.DataService.SERVICE_UUID, count, dayStat, weekStat),
            service(CounterGatt.SettingsService.SERVICE_UUID, workingTime, clock),
            service(CounterGatt.DebugService.SERVICE_UUID, sample),
            service(CounterGatt.BatteryService.SERVICE_UUID, battery)));
    /** The app's side of the latest link or attempt to connect, or null before the first. */
    BluetoothGatt gatt = null;
    /** While false, an attempt to connect gets no answer, as with a counter out of reach. */
    boolean inReach = true;

    Counter(String name, String address) {
        setCount(0);
        setDayStat(new int[24]);
        setWeekStat(new int[7]);
        workingTime.setValue(new byte[] {9, 0, 18, 0});
        clock.setValue(new byte[3]);
        setBattery(100);
        sample.setValue(new byte[2]);

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[nameBytes.length + 2];
        record[0] = (byte) (nameBytes.length + 1);
        record[1] = 0x09; // complete local name
        System.arraycopy(nameBytes, 0, record, 2, nameBytes.length);
        // Robolectric hands a stored result to every scan started later whose filters it matches.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(record), -60, SystemClock.elapsedRealtimeNanos()));
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            for (BluetoothGattService service : services) {
                shadowOf(newGatt).addDiscoverableService(service);
            }
            if (inReach) {
                shadowOf(newGatt).notifyConnection(address);
            }
        });
    }

    void setCount(int value) {
        count.setValue(uint32(value));
        notifyChanged(count);
    }

    void setDayStat(int[] values) {
        dayStat.setValue(uint32(values));
    }

    void setWeekStat(int[] values) {
        weekStat.setValue(uint32(values));
    }

    void setBattery(int level) {
        battery.setValue(new byte[] {(byte) level});
    }

    void addSample(int value) {
        sample.setValue(new byte[] {(byte) value, (byte) (value >> 8)});
        notifyChanged(sample);
    }

    void drop() {
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        }
    }

    /** The clock and the working time as the device holds them: "HH:MM:SS, HH:MM-HH:MM". */
    String describeClock() {
        byte[] time = clock.getValue();
        byte[] hours = workingTime.getValue();
        return String.format(Locale.ROOT, "%02d:%02d:%02d, %02d:%02d-%02d:%02d",
                time[0] & 0xff, time[1] & 0xff, time[2] & 0xff, hours[0] & 0xff, hours[1] & 0xff, hours[2] & 0xff, hours[3] & 0xff);
    }

    /** Sends the value while the link is up and the app has switched notifications on. */
    private void notifyChanged(BluetoothGattCharacteristic characteristic) {
        byte[] cccd = characteristic.getDescriptor(CCCD_UUID).getValue();
        if (gatt != null && shadowOf(gatt).isConnected()
                && Arrays.equals(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }
    }

    private static byte[] uint32(int... values) {
        byte[] bytes = new byte[values.length * 4];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (values[i / 4] >> (8 * (i % 4)));
        }
        return bytes;
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return characteristic;
    }

    private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            service.addCharacteristic(characteristic);
        }
        return service;
    }
}
