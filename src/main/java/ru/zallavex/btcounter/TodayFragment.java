/*
 * Shows today's count as an animated number and the per-hour counts as a line chart, and keeps a
 * share intent holding the device name, the current date and the count. Values are pushed in
 * through setCount and setDayStat and kept in fields, so onStart can redraw them whenever the
 * fragment becomes visible again. The display methods find their views through the host activity
 * and do nothing while the fragment is detached or the views are absent. The device name comes
 * only from the arguments set by newInstance and is read in onCreateView.
 */
package ru.zallavex.btcounter;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import ru.zallavex.btcounter.CounterGatt.DataService.DayStatCharacteristic;

public class TodayFragment extends Fragment {
    private static final String ARG_KEY_DEVICE_NAME = "ru.zallavex.btcounter.TodayFragment.DeviceName";

    /**
     * Last count received; 0 until setCount is first called, and used to decide whether a new
     * value animates.
     */
    private int mCount = 0;

    //
    // Statistics for current day. Index is number of hour of day (from 0 to 23).
    //
    private int[] mDayStat = new int[DayStatCharacteristic.VALUE_LENGTH];

    private String mDeviceName;

    /**
     * Null until onCreateOptionsMenu runs, and setCountForShare skips the intent until then.
     */
    private ShareActionProvider mShareActionProvider;

    public TodayFragment() {
        // Without this the share item from today_toolbar_menu would never be inflated.
        setHasOptionsMenu(true);
    }

    /**
     * Stores the device name in the arguments bundle, where onCreateView reads it; a fragment
     * built with the plain constructor has no arguments.
     */
    public static TodayFragment newInstance(@NonNull String deviceName) {
        TodayFragment fragment = new TodayFragment();
        Bundle args = new Bundle();
        args.putString(ARG_KEY_DEVICE_NAME, deviceName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_today, container, false);

        TextSwitcher textSwitcher = view.findViewById(R.id.today_text_switcher);
        initTextSwitcher(textSwitcher);

        LineChart lineChart = view.findViewById(R.id.today_chart);
        initChart(lineChart);

        Bundle args = getArguments();
        // These checks rely on Java assertions, which run only when assertions are enabled for the
        // process.
        assert args != null;
        mDeviceName = args.getString(ARG_KEY_DEVICE_NAME);
        assert mDeviceName != null;

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // No animation here, so returning to the screen shows the stored count directly.
        displayCount(false);
        displayDayStat();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.today_toolbar_menu, menu);
        MenuItem item = menu.findItem(R.id.today_toolbar_menu_item_share);
        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);

        // The menu may be created after setCount has already run, so the stored count is applied
        // now.
        setCountForShare(mCount);
    }

    private void setCountForShare(int count) {
        //
        // Set share intent for share provider: text prepared with count, and current date.
        //
        if (mShareActionProvider != null) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);

            // The date is fixed when the intent is built, in the default locale's short format,
            // and changes only on the next setCount or menu creation. For example, device "D1"
            // with count 5 yields "D1 <share text> <date>: 5".
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
            String date = dateFormat.format(Calendar.getInstance().getTime());

            intent.putExtra(Intent.EXTRA_TEXT, mDeviceName + " " + getString(R.string.today_share_action_text) + " " + date + ": " + count);
            intent.setType("text/plain");
            mShareActionProvider.setShareIntent(intent);
        }
    }

    public void setCount(int count) {
        // Animates only on a change: setCount(5) followed by setCount(5) runs the in-animation
        // once and just replaces the text the second time.
        boolean animate = (mCount != count);
        mCount = count;

        displayCount(animate);
        setCountForShare(count);
    }

    private void displayCount(boolean animate) {
        Activity activity = getActivity();
        if (activity != null) {
            TextSwitcher textSwitcher = activity.findViewById(R.id.today_text_switcher);
            if (textSwitcher != null) {
                // Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
                String newText = String.format(Locale.ENGLISH, "%d", mCount);
                if (animate) {
                    textSwitcher.setText(newText);
                } else {
                    textSwitcher.setCurrentText(newText);
                }
            }
        }
    }

    public void setDayStat(@NonNull int[] stat) {
        // The array is kept as passed, not copied; it is redrawn at once and again on every
        // onStart.
        mDayStat = stat;

        displayDayStat();
    }

    /**
     *
     * The day statistics view.
     * Day statistics is one point of the line chart per hour of the day.
     */
    private void displayDayStat() {
        Activity activity = getActivity();
        if (activity != null) {
            LineChart lineChart = activity.findViewById(R.id.today_chart);
            if (lineChart != null) {
                ArrayList<Entry> entries = new ArrayList<>();
                // X is the array index, the hour of the day, and Y is the count for that hour.
                for (int i = 0; i < mDayStat.length; i++) {
                    entries.add(new Entry(i, mDayStat[i]));
                }

                LineDataSet dataSet = new LineDataSet(entries, "");
                dataSet.setLineWidth(2);
                // Context.getColor exists from API 23; older versions use the deprecated
                // Resources.getColor.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    dataSet.setColor(activity.getColor(R.color.colorPrimary));
                    dataSet.setCircleColor(activity.getColor(R.color.colorPrimary));
                    dataSet.setFillColor(activity.getColor(R.color.colorPrimary));
                } else {
                    dataSet.setColor(activity.getResources().getColor(R.color.colorPrimary));
                    dataSet.setCircleColor(activity.getResources().getColor(R.color.colorPrimary));
                    dataSet.setFillColor(activity.getResources().getColor(R.color.colorPrimary));
                }
                // Values, icons and highlight lines are hidden, so each hour is drawn only as a
                // filled line with a circle marker.
                dataSet.setCircleRadius(4);
                dataSet.setDrawHighlightIndicators(false);
                dataSet.setDrawIcons(false);
                dataSet.setDrawFilled(true);
                dataSet.setDrawValues(false);

                ArrayList<ILineDataSet> dataSets = new ArrayList<>();
                dataSets.add(dataSet);

                LineData lineData = new LineData(dataSets);

                // Each call replaces the whole data set, and invalidate forces the redraw.
                lineChart.setData(lineData);

                lineChart.invalidate();
            }
        }
    }

    private void initTextSwitcher(TextSwitcher textSwitcher) {
        if (textSwitcher != null) {
            // The factory builds the TextViews that the switcher alternates between when its text
            // changes.
            textSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
                @Override
                public View makeView() {
                    TextView myText = new TextView(getActivity());
                    myText.setGravity(Gravity.CENTER);
                    myText.setTextColor(Color.BLACK);
                    myText.setTextSize(50);
                    myText.setPadding(10, 10, 10, 10);
                    return myText;
                }
            });
            // Only an in-animation is set, so the outgoing number has no animation of its own.
            textSwitcher.setInAnimation(getActivity(), R.anim.pass);
            textSwitcher.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
            textSwitcher.setPadding(0, 0, 0, 0);
        }
    }

    private void initChart(LineChart lineChart) {
        if (lineChart != null) {
            // The chart is display-only: touch, dragging and every zoom gesture are off.
            lineChart.setTouchEnabled(false);
            lineChart.setDragEnabled(false);
            lineChart.setScaleEnabled(false);
            lineChart.setPinchZoom(false);
            lineChart.setDoubleTapToZoomEnabled(false);
            lineChart.getDescription().setEnabled(false);
            lineChart.getLegend().setEnabled(false);
            lineChart.getXAxis().setTextSize(11);
            lineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTH_SIDED);
            // All axes start at zero so that low counts are not stretched to fill the chart.
            lineChart.getXAxis().setAxisMinimum(0);
            lineChart.getAxisLeft().setTextSize(11);
            lineChart.getAxisLeft().setAxisMinimum(0);
            lineChart.getAxisRight().setTextSize(11);
            lineChart.getAxisRight().setAxisMinimum(0);
        }
    }
}
