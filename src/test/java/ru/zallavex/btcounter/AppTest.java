/*
 * Base for the Robolectric tests that drive MainActivity. Before each test the default Bluetooth
 * adapter is switched on and a fresh Counter is built under NAME. start then launches MainActivity
 * for a chosen device name and runs the main looper until idle. The helpers read views, chart data
 * and descriptor values so subclasses can assert on what the screen and the Counter's
 * characteristics hold.
 */
package ru.zallavex.btcounter;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.UUID;

/** MainActivity as StartActivity opens it, with the counter stand-in on the other side. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String NAME = "BTC-0042";
    /**
     * Standard client characteristic configuration descriptor UUID; its value shows whether
     * notifications are switched on for a characteristic.
     */
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    Counter counter;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUpCounter() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        counter = new Counter(NAME, "0C:61:CF:00:00:01");
    }

    void start(String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.KEY_DEVICE_NAME, name);
        // setup() takes the activity through create, start and resume before the looper is idled.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    static void idle() {
        // Runs every task already due on the main looper, so posted Bluetooth callbacks and UI
        // updates land before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(int seconds) {
        // Advances the looper clock by the given seconds and runs the delayed tasks that fall due
        // in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    void tap(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    boolean isConnected() {
        // Connected means the content layout is visible and the connect layout is not.
        return activity.findViewById(R.id.main_content_layout).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.main_connect_layout).getVisibility() != View.VISIBLE;
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    ILineDataSet chartData(int id) {
        // Only the first data set is returned; getData() is null before any data was set, which
        // would throw here.
        return ((LineChart) activity.findViewById(id)).getData().getDataSetByIndex(0);
    }

    static byte[] cccd(BluetoothGattCharacteristic characteristic) {
        return characteristic.getDescriptor(CCCD).getValue();
    }
}
