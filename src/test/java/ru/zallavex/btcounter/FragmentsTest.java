/*
 * Tests the content fragments inside a running MainActivity. Today's count and hourly chart are
 * checked along with the share text, and the week chart with its labels and colours. The working
 * time is edited and saved through the time picker, and the debug chart shows notified samples
 * with its cap and its stop on leaving. Data is set on the Counter, then the looper is idled so
 * the changes reach the views.
 */
package ru.zallavex.btcounter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.TimePickerDialog;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Bundle;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FragmentsTest extends AppTest {
    /**
     * Returns 0, factor, 2 * factor and so on; e.g. values(24, 3) ends with 69, which gives a
     * predictable last entry.
     */
    private static int[] values(int count, int factor) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = i * factor;
        }
        return values;
    }

    @Test
    public void todayShowsTheCountAndHoursAndSharesThem() throws Exception {
        start(NAME);
        // Changed after the connection is up; the idle lets the app's reaction reach the views.
        counter.setDayStat(values(24, 3));
        counter.setCount(7);
        idle();
        TextSwitcher count = activity.findViewById(R.id.today_text_switcher);
        assertEquals("7", ((TextView) count.getCurrentView()).getText().toString());
        ILineDataSet hours = chartData(R.id.today_chart);
        assertEquals(24, hours.getEntryCount());
        assertEquals(23, hours.getEntryForIndex(23).getX(), 0);
        // Hour 23 holds 23 * 3 = 69.
        assertEquals(69, hours.getEntryForIndex(23).getY(), 0);
        // The share text is the device name, the localized action text, today's short date and the
        // count.
        assertEquals(NAME + " " + activity.getString(R.string.today_share_action_text) + " "
                + DateFormat.getDateInstance(DateFormat.SHORT).format(new Date()) + ": 7", Launcher.shareText(activity));
    }

    @Test
    public void weekShowsSevenDaysEndingWithTodayInTheAccentColour() {
        // Set before start, so the week values are already in place when the app first reads them.
        counter.setWeekStat(values(7, 10));
        start(NAME);
        tap(R.id.main_navigation_week);
        ILineDataSet days = chartData(R.id.week_chart);
        assertEquals(7, days.getEntryCount());
        // The last day holds 6 * 10 = 60.
        assertEquals(60, days.getEntryForIndex(6).getY(), 0);
        // Only the last point, today, uses the accent colour; the earlier days use the primary
        // colour.
        assertEquals(activity.getColor(R.color.colorPrimary), days.getCircleColor(5));
        assertEquals(activity.getColor(R.color.colorAccent), days.getCircleColor(6));
        XAxis axis = ((LineChart) activity.findViewById(R.id.week_chart)).getXAxis();
        assertEquals("Today", axis.getFormattedLabel(6));
        // Label i names the weekday 6 - i days back; e.g. label 5 is yesterday's short name in the
        // default locale.
        for (int i = 0; i < 6; i++) {
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DATE, i - 6);
            assertEquals(day.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()), axis.getFormattedLabel(i));
        }
    }

    @Test
    public void settingsEditAndSaveTheWorkingTime() {
        start(NAME);
        tap(R.id.main_navigation_settings);
        assertFalse(activity.findViewById(R.id.settings_save_button).isEnabled());
        tap(R.id.settings_open_time_textview);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's saved state exposes the hour and minute it was opened with, 09:00 here.
        Bundle shown = picker.onSaveInstanceState();
        assertEquals(9, shown.getInt("hour"));
        assertEquals(0, shown.getInt("minute"));
        picker.updateTime(8, 30);
        // button1 is the positive button; pressing it sends 08:30 back through the picker's
        // listener.
        picker.findViewById(android.R.id.button1).performClick();
        idle();
        assertEquals("08:30", text(R.id.settings_open_time_textview));
        assertEquals("18:00", text(R.id.settings_close_time_textview));
        // The close time is untouched, and Save becomes enabled once a time has been edited.
        assertTrue(activity.findViewById(R.id.settings_save_button).isEnabled());

        tap(R.id.settings_save_button);
        // Four bytes, open 08:30 and the unchanged close 18:00; after the write Save is disabled
        // again.
        assertArrayEquals(new byte[] {8, 30, 18, 0}, counter.workingTime.getValue());
        assertFalse(activity.findViewById(R.id.settings_save_button).isEnabled());
    }

    @Test
    public void debugPlotsSamplesBetweenStartAndStop() {
        start(NAME);
        tap(R.id.main_navigation_debug);
        tap(R.id.debug_button);
        assertEquals(activity.getString(R.string.debug_stop_text), text(R.id.debug_button));
        // Starting writes the enable-notification value into the sample characteristic's
        // configuration descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, cccd(counter.sample));
        counter.addSample(300);
        idle();
        counter.addSample(650);
        idle();
        ILineDataSet samples = chartData(R.id.debug_chart);
        assertEquals(2, samples.getEntryCount());
        // Samples are numbered 0, 1, ... in arrival order, so the second sample sits at x = 1.
        assertEquals(1, samples.getEntryForIndex(1).getX(), 0);
        assertEquals(650, samples.getEntryForIndex(1).getY(), 0);

        tap(R.id.debug_button);
        assertEquals(activity.getString(R.string.debug_start_text), text(R.id.debug_button));
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, cccd(counter.sample));
    }

    @Test
    public void debugKeepsTheNewest250SamplesAndStopsWhenLeft() {
        start(NAME);
        tap(R.id.main_navigation_debug);
        tap(R.id.debug_button);
        // 251 samples, 100 to 350, one more than the cap.
        for (int i = 0; i <= 250; i++) {
            counter.addSample(100 + i);
            idle();
        }
        ILineDataSet samples = chartData(R.id.debug_chart);
        assertEquals(250, samples.getEntryCount());
        // The oldest sample, x = 0 with value 100, was dropped: the first kept entry is x = 1 with
        // value 101, and the last is x = 250.
        assertEquals(1, samples.getEntryForIndex(0).getX(), 0);
        assertEquals(101, samples.getEntryForIndex(0).getY(), 0);
        assertEquals(250, samples.getEntryForIndex(249).getX(), 0);

        // Taken before navigating, because afterwards the container holds the today fragment.
        DebugFragment debug = (DebugFragment) activity.getFragmentManager().findFragmentById(R.id.main_content_fragment_layout);
        tap(R.id.main_navigation_today);
        // Leaving the debug tab switches notifications off even though Stop was never pressed.
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, cccd(counter.sample));
        // The chart's refresh loop ends with its view.
        assertFalse(debug.mHandler.hasMessages(0));
    }
}
