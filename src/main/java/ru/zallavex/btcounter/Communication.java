/*
 * Runs a Bluetooth LE link to a counter device. connect first scans for a device by name, then
 * opens a GATT client to the match and discovers its services; the link counts as up only if all
 * four expected services are present. Reads, writes and notification toggles become
 * BluetoothOperation objects in a queue, so only one GATT request is in flight, and each
 * completion callback removes it and starts the next. The GATT and scanner callbacks post every
 * state change and every Callback call to a Handler on the main looper. A scan failure, a failed
 * or incomplete discovery, or a dropped link all go through disconnectAndNotify, which tears
 * everything down and reports false.
 */
package ru.zallavex.btcounter;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

class Communication {
    private static final String LOG_TAG = "Communication";
    /**
     * The Client Characteristic Configuration descriptor. Writing it turns the peripheral's
     * notifications on or off for its characteristic, and setCharacteristicNotificationEnabled
     * pairs that write with the local setCharacteristicNotification switch.
     */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private Context mContext;
    /**
     * Receives every result, always through a Runnable posted to mHandler.
     */
    private Callback mCallback = null;
    /**
     * Set only once the link reports connected, in a Runnable posted after STATE_CONNECTED. Every
     * request method checks it for null and does nothing while it is unset.
     */
    private BluetoothGatt mGatt = null;
    /**
     * The client from connectGatt, kept from the attempt on so that disconnect also closes one
     * whose link never came up.
     */
    private BluetoothGatt mConnectingGatt = null;
    /**
     * Bound to the context's main looper. The GATT and scanner callbacks re-post their work here,
     * so field updates and mCallback calls from that side happen on the main thread.
     */
    private final Handler mHandler;

    /**
     * Chosen in the constructor by API level, CounterScanner or LegacyCounterScanner, and both
     * report to the same scanner callback.
     */
    private final AbstractCounterScanner mCounterScanner;

    /**
     * A single callback object is shared by every connectGatt call made by this instance. Each
     * override posts its state changes and Callback calls to mHandler rather than acting directly.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            Log.d(LOG_TAG, "onConnectionStateChange: " + status + ", " + newState);
            // A connected state is not yet usable. mGatt is assigned and service discovery begins,
            // and only onServicesDiscovered moves mConnectionState to connected.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mGatt = gatt;
                        mGatt.discoverServices();
                    }
                });
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A drop at any stage, during discovery or long after it, tears the link down and
                // reports false.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        disconnectAndNotify();
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d(LOG_TAG, "onServiceDiscovered: " + status);
            // All four services must be present, because the request methods look them up later. A
            // failed status or any missing service tears the link down and reports false.
            if (status == BluetoothGatt.GATT_SUCCESS
                    && mGatt.getService(CounterGatt.DataService.SERVICE_UUID) != null
                    && mGatt.getService(CounterGatt.SettingsService.SERVICE_UUID) != null
                    && mGatt.getService(CounterGatt.DebugService.SERVICE_UUID) != null
                    && mGatt.getService(CounterGatt.BatteryService.SERVICE_UUID) != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mConnectionState = ConnectionState.CONNECTION_STATE_CONNECTED;
                        mCallback.onConnectionStateChanged(true);
                    }
                });
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        disconnectAndNotify();
                    }
                });
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
            Log.d(LOG_TAG, "onCharacteristicRead: " + characteristic.getUuid().toString() + status);
            // A failed read still reaches its callback, with success false, together with whatever
            // getValue decodes from the characteristic.
            final boolean wasSuccessful = (status == BluetoothGatt.GATT_SUCCESS);
            // Dispatch is by characteristic UUID. A UUID not listed here gets no callback, but it
            // still frees the queue below.
            if (characteristic.getUuid().equals(CounterGatt.DataService.CurrentCountCharacteristic.CHAR_UUID)) {
                Log.d(LOG_TAG, "onCurrentCountRead");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onCurrentCountRead(
                                wasSuccessful,
                                CounterGatt.DataService.CurrentCountCharacteristic.getValue(characteristic)
                        );
                    }
                });
            } else if (characteristic.getUuid().equals(CounterGatt.DataService.DayStatCharacteristic.CHAR_UUID)) {
                Log.d(LOG_TAG, "onDayStatRead");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onDayStatRead(
                                wasSuccessful,
                                CounterGatt.DataService.DayStatCharacteristic.getValue(characteristic)
                        );
                    }
                });
            } else if (characteristic.getUuid().equals(CounterGatt.DataService.WeekStatCharacteristic.CHAR_UUID)) {
                Log.d(LOG_TAG, "onWeekStatRead");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onWeekStatRead(
                                wasSuccessful,
                                CounterGatt.DataService.WeekStatCharacteristic.getValue(characteristic)
                        );
                    }
                });
            } else if (characteristic.getUuid().equals(CounterGatt.SettingsService.WorkingTimeCharacteristic.CHAR_UUID)) {
                Log.d(LOG_TAG, "onWorkingTimeRead");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onWorkingTimeRead(
                                wasSuccessful,
                                CounterGatt.SettingsService.WorkingTimeCharacteristic.getValue(characteristic)
                        );
                    }
                });
            } else if (characteristic.getUuid().equals(CounterGatt.SettingsService.CurrentTimeCharacteristic.CHAR_UUID)) {
                Log.d(LOG_TAG, "onCurrentTimeRead");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onCurrentTimeRead(
                                wasSuccessful,
                                CounterGatt.SettingsService.CurrentTimeCharacteristic.getValue(characteristic)
                        );
                    }
                });
            } else if (characteristic.getUuid().equals(CounterGatt.BatteryService.LevelCharacteristic.CHAR_UUID)) {
                Log.d(LOG_TAG, "onBatteryLevelRead");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onBatteryLevelRead(
                                wasSuccessful,
                                CounterGatt.BatteryService.LevelCharacteristic.getValue(characteristic)
                        );
                    }
                });
            }

            // Runs for every read, matched or not, because the in-flight request stays at the head
            // of mWaitingOperations until this removes it. Skipping it would stall every later
            // request.
            finishBluetoothOperation();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
            Log.d(LOG_TAG, "onCharacteristicWrite: " + characteristic.getUuid().toString() + status);
            final boolean wasSuccessful = (status == BluetoothGatt.GATT_SUCCESS);

            // Only the two settings characteristics are written by this class, so only they are
            // matched here.
            if (characteristic.getUuid().equals(CounterGatt.SettingsService.WorkingTimeCharacteristic.CHAR_UUID)) {
                Log.d(LOG_TAG, "onWorkingTimeWrite");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onWorkingTimeWrite(wasSuccessful);
                    }
                });
            } else if (characteristic.getUuid().equals(CounterGatt.SettingsService.CurrentTimeCharacteristic.CHAR_UUID)) {
                Log.d(LOG_TAG, "onCurrentTimeWrite");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onCurrentTimeWrite(wasSuccessful);
                    }
                });
            }

            // As with reads, every write completion releases the queue head, whether or not the
            // UUID matched.
            finishBluetoothOperation();
        }

        // Notifications are not queued requests, so unlike reads and writes this handler does not
        // call finishBluetoothOperation.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            if (characteristic.getUuid().equals(CounterGatt.DataService.CurrentCountCharacteristic.CHAR_UUID)) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onCurrentCountChanged(CounterGatt.DataService.CurrentCountCharacteristic.getValue(characteristic));
                    }
                });
            } else if (characteristic.getUuid().equals(CounterGatt.DebugService.SampleCharacteristic.CHAR_UUID)) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onSampleChanged(CounterGatt.DebugService.SampleCharacteristic.getValue(characteristic));
                    }
                });
            }
        }

        // Descriptor writes come only from setCharacteristicNotificationEnabled, and their
        // completion just advances the queue; no status reaches the Callback.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d(LOG_TAG, "onDescriptorWrite: " + status);
            finishBluetoothOperation();
        }
    };
    /**
     * FIFO of pending GATT requests whose head is the one currently running on the device; an
     * empty queue means nothing is in flight. Example: with the queue empty, readDayStat starts at
     * once and is stored as head, and a readWeekStat right after it waits until the day-stat read
     * completes.
     */
    private final Queue<BluetoothOperation> mWaitingOperations = new LinkedList<>();
    /**
     * Connecting from connect until services are discovered, connected after that; isConnected
     * tests only for the connected value.
     */
    private ConnectionState mConnectionState = ConnectionState.CONNECTION_STATE_DISCONNECTED;

    Communication(@NonNull Context context, @NonNull Callback callback) {
        mContext = context;
        mHandler = new Handler(mContext.getMainLooper());

        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Both branches post to mHandler, so connectGatt and the teardown run on the main looper.
        AbstractCounterScanner.Callback counterScannerCallback = new AbstractCounterScanner.Callback() {
            @Override
            public void onSuccess(@NonNull final BluetoothDevice device) {
                Log.d(LOG_TAG, "onScanSucceeded");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Passing autoConnect as false asks for a direct connection attempt rather
                        // than a background wait for the device to appear.
                        mConnectingGatt = device.connectGatt(mContext, false, mGattCallback);
                    }
                });
            }

            @Override
            public void onFail() {
                Log.d(LOG_TAG, "onScanFailed");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        disconnectAndNotify();
                    }
                });
            }
        };
        // BluetoothLeScanner exists only from Lollipop (API 21) onward, so older devices use the
        // adapter-based legacy scanner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mCounterScanner = new CounterScanner(bluetoothManager.getAdapter().getBluetoothLeScanner(), counterScannerCallback);
        } else {
            mCounterScanner = new LegacyCounterScanner(bluetoothManager.getAdapter(), counterScannerCallback);
        }
        mCallback = callback;
    }

    void connect(String deviceName) {
        Log.d(LOG_TAG, "connect");
        // Any previous scan, client and queued request are dropped first, so calling connect twice
        // restarts from scratch instead of holding two clients.
        disconnect();
        mCounterScanner.start(deviceName);
        // Set after the disconnect above, which resets the state to disconnected and would
        // otherwise undo this.
        mConnectionState = ConnectionState.CONNECTION_STATE_CONNECTING;
    }

    /**
     * Stops a running scan, closes the link and any attempt still under way, clears mGatt and
     * drops the queued requests. Later read, write and notification calls then do nothing.
     */
    void disconnect() {
        Log.d(LOG_TAG, "disconnect: " + (mGatt != null));
        // Harmless when no scan is running, since the scanner ignores stop unless its own flag is
        // set.
        mCounterScanner.stop();
        if (mGatt != null) {
            mGatt.close();
            mGatt.disconnect();
            mGatt = null;
        }
        if (mConnectingGatt != null) {
            mConnectingGatt.close();
            mConnectingGatt = null;
        }
        // Queued requests belong to the closed client, so they are discarded rather than replayed
        // on a later connection.
        mWaitingOperations.clear();
        mConnectionState = ConnectionState.CONNECTION_STATE_DISCONNECTED;
    }

    /**
     * The shared failure path. After the teardown, the owner hears
     * onConnectionStateChanged(false), whether the connect attempt failed or an established link
     * dropped.
     */
    private void disconnectAndNotify() {
        Log.d(LOG_TAG, "disconnectAndNotify: " + (mGatt != null));
        disconnect();
        mCallback.onConnectionStateChanged(false);
    }

    boolean isConnected() {
        return mConnectionState == ConnectionState.CONNECTION_STATE_CONNECTED;
    }

    /**
     * The new request starts only if the queue was empty, and is then appended so that it becomes
     * the head which the next completion removes. Appending first would make the queue non-empty,
     * and nothing would ever start.
     */
    private void addBluetoothOperation(BluetoothOperation bluetoothOperation) {
        Log.d(LOG_TAG, "addBluetoothOperation");
        if (mWaitingOperations.isEmpty()) {
            startBluetoothOperation(bluetoothOperation);
        }
        mWaitingOperations.add(bluetoothOperation);
    }

    /**
     * Issues the request on mGatt without waiting. The result comes back through the matching
     * mGattCallback method, which then calls finishBluetoothOperation.
     */
    private void startBluetoothOperation(BluetoothOperation bluetoothOperation) {
        Log.d(LOG_TAG, "startBluetoothOperation");
        switch (bluetoothOperation.type) {
            case READ_CHARACTERISTIC:
                mGatt.readCharacteristic(bluetoothOperation.characteristic);
                break;
            case WRITE_CHARACTERISTIC:
                mGatt.writeCharacteristic(bluetoothOperation.characteristic);
                break;
            case WRITE_DESCRIPTOR:
                mGatt.writeDescriptor(bluetoothOperation.descriptor);
                break;
        }
    }

    /**
     * The removal is posted to mHandler like the other state changes. Example: with the queue
     * holding read A then read B, A completes and is polled, so B becomes the head and is started.
     */
    private void finishBluetoothOperation() {
        Log.d(LOG_TAG, "finishBluetoothOperation");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mWaitingOperations.poll();
                if (!mWaitingOperations.isEmpty()) {
                    startBluetoothOperation(mWaitingOperations.peek());
                }
            }
        });
    }

    /**
     * Each read method looks up its service and characteristic on the current mGatt and queues a
     * read. The decoded value arrives later through the Callback method matched in
     * onCharacteristicRead; while mGatt is null, nothing is sent and no callback follows.
     */
    void readCurrentCount() {
        Log.d(LOG_TAG, "readCurrentCount");
        if (mGatt != null) {
            BluetoothGattService dataService = mGatt.getService(CounterGatt.DataService.SERVICE_UUID);
            BluetoothGattCharacteristic currentCountCharacteristic = dataService.getCharacteristic(CounterGatt.DataService.CurrentCountCharacteristic.CHAR_UUID);
            addBluetoothOperation(BluetoothOperation.newReadCharacteristicOperation(currentCountCharacteristic));
        }
    }

    /**
     * Toggles both the local delivery and the device-side descriptor, and values then arrive
     * through onCurrentCountChanged.
     */
    void setCurrentCountNotificationEnabled(boolean enabled) {
        Log.d(LOG_TAG, "setCurrentCountNotificationEnabled: " + enabled);
        if (mGatt != null) {
            BluetoothGattService dataService = mGatt.getService(CounterGatt.DataService.SERVICE_UUID);
            BluetoothGattCharacteristic currentCountCharacteristic = dataService.getCharacteristic(CounterGatt.DataService.CurrentCountCharacteristic.CHAR_UUID);
            setCharacteristicNotificationEnabled(currentCountCharacteristic, enabled);
        }
    }

    void readDayStat() {
        Log.d(LOG_TAG, "readDayStat");
        if (mGatt != null) {
            BluetoothGattService dataService = mGatt.getService(CounterGatt.DataService.SERVICE_UUID);
            BluetoothGattCharacteristic dayStatCharacteristic = dataService.getCharacteristic(CounterGatt.DataService.DayStatCharacteristic.CHAR_UUID);
            addBluetoothOperation(BluetoothOperation.newReadCharacteristicOperation(dayStatCharacteristic));
        }
    }

    void readWeekStat() {
        Log.d(LOG_TAG, "readWeekStat");
        if (mGatt != null) {
            BluetoothGattService dataService = mGatt.getService(CounterGatt.DataService.SERVICE_UUID);
            BluetoothGattCharacteristic weekStatCharacteristic = dataService.getCharacteristic(CounterGatt.DataService.WeekStatCharacteristic.CHAR_UUID);
            addBluetoothOperation(BluetoothOperation.newReadCharacteristicOperation(weekStatCharacteristic));
        }
    }

    void readCurrentTime() {
        Log.d(LOG_TAG, "readCurrentTime");
        if (mGatt != null) {
            BluetoothGattService settingsService = mGatt.getService(CounterGatt.SettingsService.SERVICE_UUID);
            BluetoothGattCharacteristic currentTimeCharacteristic = settingsService.getCharacteristic(CounterGatt.SettingsService.CurrentTimeCharacteristic.CHAR_UUID);
            addBluetoothOperation(BluetoothOperation.newReadCharacteristicOperation(currentTimeCharacteristic));
        }
    }

    /**
     * The time is encoded into the characteristic before queueing. The write goes out when the
     * request reaches the queue head, and onCurrentTimeWrite reports its status.
     */
    void writeCurrentTime(CounterGatt.SettingsService.Time currentTime) {
        Log.d(LOG_TAG, "writeCurrentTime");
        if (mGatt != null) {
            BluetoothGattService settingsService = mGatt.getService(CounterGatt.SettingsService.SERVICE_UUID);
            BluetoothGattCharacteristic currentTimeCharacteristic = settingsService.getCharacteristic(CounterGatt.SettingsService.CurrentTimeCharacteristic.CHAR_UUID);
            CounterGatt.SettingsService.CurrentTimeCharacteristic.setValue(currentTimeCharacteristic, currentTime);
            addBluetoothOperation(BluetoothOperation.newWriteCharacteristicOperation(currentTimeCharacteristic));
        }
    }

    void readWorkingTime() {
        Log.d(LOG_TAG, "readWorkingTime");
        if (mGatt != null) {
            BluetoothGattService settingsService = mGatt.getService(CounterGatt.SettingsService.SERVICE_UUID);
            BluetoothGattCharacteristic workingTimeCharacteristic = settingsService.getCharacteristic(CounterGatt.SettingsService.WorkingTimeCharacteristic.CHAR_UUID);
            addBluetoothOperation(BluetoothOperation.newReadCharacteristicOperation(workingTimeCharacteristic));
        }
    }

    /**
     * Follows the same pattern as writeCurrentTime: the value is encoded now, sent at the head of
     * the queue, and the outcome is reported by onWorkingTimeWrite.
     */
    void writeWorkingTime(CounterGatt.SettingsService.WorkingTimeCharacteristic.WorkingTime workingTime) {
        Log.d(LOG_TAG, "writeWorkingTime");
        if (mGatt != null) {
            BluetoothGattService settingsService = mGatt.getService(CounterGatt.SettingsService.SERVICE_UUID);
            BluetoothGattCharacteristic workingTimeCharacteristic = settingsService.getCharacteristic(CounterGatt.SettingsService.WorkingTimeCharacteristic.CHAR_UUID);
            CounterGatt.SettingsService.WorkingTimeCharacteristic.setValue(workingTimeCharacteristic, workingTime);
            addBluetoothOperation(BluetoothOperation.newWriteCharacteristicOperation(workingTimeCharacteristic));
        }
    }


    /**
     * Toggled like the current count notification, with values arriving through onSampleChanged.
     */
    void setSampleNotificationEnabled(boolean enabled) {
        Log.d(LOG_TAG, "setSampleNotificationEnabled: " + enabled);
        if (mGatt != null) {
            BluetoothGattService debugService = mGatt.getService(CounterGatt.DebugService.SERVICE_UUID);
            BluetoothGattCharacteristic sampleCharacteristic = debugService.getCharacteristic(CounterGatt.DebugService.SampleCharacteristic.CHAR_UUID);
            setCharacteristicNotificationEnabled(sampleCharacteristic, enabled);
        }
    }

    /**
     * A queued read whose result comes back through onBatteryLevelRead.
     */
    void readBatteryLevel() {
        Log.d(LOG_TAG, "readBatteryLevel");
        if (mGatt != null) {
            BluetoothGattService batteryService = mGatt.getService(CounterGatt.BatteryService.SERVICE_UUID);
            BluetoothGattCharacteristic batteryLevelCharacteristic = batteryService.getCharacteristic(CounterGatt.BatteryService.LevelCharacteristic.CHAR_UUID);
            addBluetoothOperation(BluetoothOperation.newReadCharacteristicOperation(batteryLevelCharacteristic));
        }
    }

    /**
     * Notifications need two steps. setCharacteristicNotification makes this client deliver
     * onCharacteristicChanged, and the CCCD write asks the peripheral to send the values. Only the
     * descriptor write goes through the queue, while the local switch takes effect at once.
     */
    private void setCharacteristicNotificationEnabled(BluetoothGattCharacteristic characteristic, boolean enabled) {
        mGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor cccd = characteristic.getDescriptor(CCCD_UUID);
        if (enabled) {
            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            cccd.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        addBluetoothOperation(BluetoothOperation.newWriteDescriptorOperation(cccd));
    }

    /**
     * The connecting state covers both the scan and the GATT setup that follows it.
     */
    private enum ConnectionState {
        CONNECTION_STATE_DISCONNECTED,
        CONNECTION_STATE_CONNECTING,
        CONNECTION_STATE_CONNECTED
    }

    /**
     * One queued GATT request. characteristic is set for the two characteristic types and
     * descriptor for WRITE_DESCRIPTOR, with the other left null, and the factory methods keep that
     * pairing.
     */
    private static class BluetoothOperation {
        enum Type {
            READ_CHARACTERISTIC,
            WRITE_CHARACTERISTIC,
            WRITE_DESCRIPTOR
        }

        BluetoothOperation.Type type;
        BluetoothGattCharacteristic characteristic;
        BluetoothGattDescriptor descriptor;

        @NonNull
        static BluetoothOperation newReadCharacteristicOperation(BluetoothGattCharacteristic characteristic) {
            return new BluetoothOperation(Type.READ_CHARACTERISTIC, characteristic, null);
        }

        @NonNull
        static BluetoothOperation newWriteCharacteristicOperation(BluetoothGattCharacteristic characteristic) {
            return new BluetoothOperation(Type.WRITE_CHARACTERISTIC, characteristic, null);
        }

        @NonNull static BluetoothOperation newWriteDescriptorOperation(BluetoothGattDescriptor descriptor) {
            return new BluetoothOperation(Type.WRITE_DESCRIPTOR, null, descriptor);
        }

        private BluetoothOperation(Type type, BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor) {
            this.type = type;
            this.characteristic = characteristic;
            this.descriptor = descriptor;
        }
    }

    /**
     * Every method here is invoked through mHandler on the main looper, and each success flag
     * mirrors GATT_SUCCESS for reads and writes.
     */
    interface Callback {
        /**
         * True once all four services have been discovered. False after any teardown caused by a
         * scan failure, a failed discovery or a lost link.
         */
        void onConnectionStateChanged(boolean success);
        void onCurrentCountRead(boolean success, int currentCount);
        void onCurrentCountChanged(int currentCount);
        void onDayStatRead(boolean success, int[] dayStat);
        void onWeekStatRead(boolean success, int[] weekStat);
        void onCurrentTimeRead(boolean success, CounterGatt.SettingsService.Time time);
        void onCurrentTimeWrite(boolean success);
        void onWorkingTimeRead(boolean success, CounterGatt.SettingsService.WorkingTimeCharacteristic.WorkingTime workingTime);
        void onWorkingTimeWrite(boolean success);
        void onSampleChanged(int sample);
        void onBatteryLevelRead(boolean success, int batteryLevel);
    }
}
