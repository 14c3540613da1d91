/*
 * Tests MainActivity's connection lifecycle against the Counter. The tests cover connecting only
 * to the named device and the reads and writes after it, the low battery alert, an invalid read
 * and a failed write, reconnection while started, the delayed disconnect after stop, a link that
 * comes up while stopped, and recreation.
 */
package ru.zallavex.btcounter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

public class MainActivityTest extends AppTest {
    @Test
    public void connectsOnlyToTheScannedNameThenSubscribesReadsAndSetsTheClock() {
        // No device carries this name, so nothing connects and no gatt object is created on the
        // Counter.
        start("BTC-0099");
        assertFalse(isConnected());
        assertNull(counter.gatt);

        counter.setCount(12);
        start(NAME);
        assertTrue(isConnected());
        // After connecting, count notifications are on and the count set earlier is shown.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, cccd(counter.count));
        assertEquals("12", ((TextView) ((android.widget.TextSwitcher) activity.findViewById(R.id.today_text_switcher)).getCurrentView()).getText().toString());
        // The clock characteristic holds hours, minutes and seconds of the phone's time at
        // connection.
        byte[] clock = counter.clock.getValue();
        Calendar now = Calendar.getInstance();
        // Both times become seconds of the day, and the gap is taken both ways round midnight;
        // e.g. 86390 and 5 are 15 seconds apart. It must be under a minute.
        int difference = Math.abs((clock[0] * 3600 + clock[1] * 60 + clock[2])
                - (now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND)));
        assertTrue(Math.min(difference, 86400 - difference) < 60);
    }

    @Test
    public void batteryBelowFifteenPercentWarns() {
        // 15 percent is the lowest level that shows no alert.
        counter.setBattery(15);
        start(NAME);
        assertNull(ShadowDialog.getLatestDialog());

        counter.setBattery(14);
        // Dropping the link leads to a new connection, whose battery read sees 14 and raises the
        // alert.
        counter.drop();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.main_battery_alert_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // button1 is the positive button, and it dismisses the alert.
        dialog.findViewById(android.R.id.button1).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void anInvalidWorkingTimeReadIsIgnored() {
        // Hour 25 fails Time.isValid, so the read working time is not shown and both fields keep
        // 00:00.
        counter.workingTime.setValue(new byte[] {25, 0, 18, 0});
        start(NAME);
        tap(R.id.main_navigation_settings);
        assertEquals("00:00", text(R.id.settings_open_time_textview));
        assertEquals("00:00", text(R.id.settings_close_time_textview));
    }

    @Test
    public void aFailedWorkingTimeWriteLeavesSaveEnabled() {
        start(NAME);
        tap(R.id.main_navigation_settings);
        tap(R.id.settings_close_time_textview);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(20, 0);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // The stack takes the write, then reports that it failed.
        shadowOf(counter.gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        tap(R.id.settings_save_button);
        // The failure arrives through the gatt callback, as the stack reports it.
        shadowOf(counter.gatt).getGattCallback().onCharacteristicWrite(counter.gatt, counter.workingTime, BluetoothGatt.GATT_FAILURE);
        idle();
        // The write failed, so Save stays enabled and the edit can be sent again.
        assertTrue(activity.findViewById(R.id.settings_save_button).isEnabled());
    }

    @Test
    public void aLostLinkReconnectsWhileStartedOnly() {
        start(NAME);
        BluetoothGatt first = counter.gatt;
        // While started, a drop leads at once to a new gatt object and a connected screen.
        counter.drop();
        idle();
        assertNotSame(first, counter.gatt);
        assertTrue(isConnected());

        // Once stopped, a drop leads to no new attempt, and the gatt object stays the same.
        controller.pause().stop();
        BluetoothGatt second = counter.gatt;
        counter.drop();
        idle();
        assertSame(second, counter.gatt);
    }

    @Test
    public void theLinkDropsTwoMinutesAfterStopUnlessTheActivityStartsAgain() {
        start(NAME);
        BluetoothGatt gatt = counter.gatt;
        controller.pause().stop();
        // Started again after 60 seconds stopped; the pending disconnect is cancelled, so another
        // 180 seconds pass with the link kept.
        idleFor(60);
        controller.restart().resume();
        idleFor(180);
        assertSame(gatt, counter.gatt);
        assertFalse(shadowOf(gatt).isClosed());

        controller.pause().stop();
        // After a new stop the link is still open at 119 seconds and closed by 121, so the two
        // minutes count from that stop.
        idleFor(119);
        assertFalse(shadowOf(gatt).isClosed());
        idleFor(2);
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void aLinkThatComesUpAfterLeavingShowsTodayOnReturn() {
        // Out of reach, the attempt stays pending, and the state is saved and the activity stopped
        // before the link comes up.
        counter.inReach = false;
        start(NAME);
        controller.pause().saveInstanceState(new Bundle()).stop();
        // notifyConnection reports the link up through the gatt callback while the activity is
        // stopped.
        shadowOf(counter.gatt).notifyConnection(counter.device.getAddress());
        idle();
        controller.restart().resume();
        idle();
        assertTrue(isConnected());
        // On return the connected screen shows, with the today fragment in the content container.
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.main_content_fragment_layout) instanceof TodayFragment);
    }

    @Test
    public void theDeviceNameAndTabSurviveRecreation() {
        start(NAME);
        tap(R.id.main_navigation_week);
        BluetoothGatt gatt = counter.gatt;
        // recreate builds a new activity instance; the selected tab comes back from saved state
        // and a new link is made under the same name.
        controller.recreate();
        activity = controller.get();
        idle();
        assertEquals(R.id.main_navigation_week, ((BottomNavigationView) activity.findViewById(R.id.main_navigation)).getSelectedItemId());
        assertNotSame(gatt, counter.gatt);
        assertTrue(isConnected());
    }
}
