/*
 * Draws the counts for the last seven days as a line chart whose last point is marked in the
 * accent colour, with X-axis labels giving weekday names counted back from today. Statistics are
 * pushed in through setWeekStat and kept in mWeekStat, so onStart can redraw them when the
 * fragment is shown again. displayWeekStat finds the chart through the host activity and does
 * nothing while detached or while the chart is absent. The inner formatter turns each point index
 * into a weekday name relative to the current day.
 */
package ru.zallavex.btcounter;

import android.app.Activity;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.zallavex.btcounter.CounterGatt.DataService.WeekStatCharacteristic;

public class WeekFragment extends Fragment {

    //
    // Statistics for the last seven days. The last element corresponds to today.
    //
    private int[] mWeekStat = new int[WeekStatCharacteristic.VALUE_LENGTH];

    public WeekFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_week, container, false);

        LineChart lineChart = view.findViewById(R.id.week_chart);
        initChart(lineChart);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        displayWeekStat();
    }

    public void setWeekStat(@NonNull int[] stat) {
        // Kept as passed, not copied, and redrawn at once.
        mWeekStat = stat;

        displayWeekStat();
    }

    private void initChart(LineChart lineChart) {
        if (lineChart != null) {
            lineChart.setTouchEnabled(false);
            lineChart.setDragEnabled(false);
            lineChart.setScaleEnabled(false);
            lineChart.setPinchZoom(false);
            lineChart.setDoubleTapToZoomEnabled(false);
            lineChart.getDescription().setEnabled(false);
            lineChart.getLegend().setEnabled(false);
            lineChart.getXAxis().setTextSize(11);
            lineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTH_SIDED);
            lineChart.getXAxis().setAxisMinimum(0);
            // Labels come from XAxisValueFormatter, which reads each x value as a point index as
            // set in displayWeekStat.
            lineChart.getXAxis().setValueFormatter(new XAxisValueFormatter());
            lineChart.getAxisLeft().setTextSize(11);
            lineChart.getAxisLeft().setAxisMinimum(0);
            lineChart.getAxisRight().setTextSize(11);
            lineChart.getAxisRight().setAxisMinimum(0);
        }
    }

    /**
     *
     * The week statistics view.
     * Week statistics is 7 points of the line chart.
     * Right point corresponds to "Today" and is drawn with the accent color.
     */
    private void displayWeekStat() {
        Activity activity = getActivity();
        if (activity != null) {
            LineChart lineChart = activity.findViewById(R.id.week_chart);
            if (lineChart != null) {
                ArrayList<Entry> entries = new ArrayList<>();
                for (int i = 0; i < mWeekStat.length; i++) {
                    entries.add(new Entry(i, mWeekStat[i]));
                }

                // One circle colour per entry: primary for every point but the last, accent for
                // the last. With seven points, indexes 0 to 5 get the primary colour and index 6
                // the accent.
                List<Integer> circleColors = new ArrayList<>(mWeekStat.length);
                for (int i = 0; i < mWeekStat.length - 1; i++) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        circleColors.add(activity.getColor(R.color.colorPrimary));
                    } else {
                        circleColors.add(activity.getResources().getColor(R.color.colorPrimary));
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    circleColors.add(activity.getColor(R.color.colorAccent));
                } else {
                    circleColors.add(activity.getResources().getColor(R.color.colorAccent));
                }

                LineDataSet globalDataSet = new LineDataSet(entries, "");
                globalDataSet.setLineWidth(2);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    globalDataSet.setColor(activity.getColor(R.color.colorPrimary));
                    globalDataSet.setFillColor(activity.getColor(R.color.colorPrimary));
                } else {
                    globalDataSet.setColor(activity.getResources().getColor(R.color.colorPrimary));
                    globalDataSet.setFillColor(activity.getResources().getColor(R.color.colorPrimary));
                }
                globalDataSet.setCircleColors(circleColors);
                globalDataSet.setCircleRadius(4);
                globalDataSet.setDrawHighlightIndicators(false);
                globalDataSet.setHighlightEnabled(false);
                globalDataSet.setDrawIcons(false);
                globalDataSet.setDrawFilled(true);
                globalDataSet.setDrawValues(false);

                ArrayList<ILineDataSet> dataSets = new ArrayList<>();
                dataSets.add(globalDataSet);

                LineData lineData = new LineData(dataSets);

                lineChart.setData(lineData);

                lineChart.invalidate();
            }
        }
    }

    private class XAxisValueFormatter implements IAxisValueFormatter {
        private SparseArray<String> mDayNames = makeDayNames();

        private SparseArray<String> makeDayNames() {
            // getDisplayNames maps each short weekday name to its DAY_OF_WEEK number, and the loop
            // inverts that map so names can be looked up by number. It runs once, with the default
            // locale of the moment the formatter is created.
            Map<String, Integer> nameToDay = Calendar.getInstance().getDisplayNames(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
            SparseArray<String> dayNames = new SparseArray<>(nameToDay.size());
            for (Map.Entry<String, Integer> entry : nameToDay.entrySet()) {
                dayNames.append(entry.getValue(), entry.getKey());
            }
            return dayNames;
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            // currentDay is read on every call, so the labels follow the clock on each redraw.
            int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
            //
            // In Calendar.DAY_OF_WEEK values from SUNDAY to SATURDAY correspond to int values from 1 to 7.
            //
            int day = currentDay - (6 - (int)value);
            // Index 6 maps to today and each lower index one day earlier. Example: on Wednesday
            // (4), index 6 gives 4, index 3 gives 1 (Sunday), and index 0 gives -2, which wraps to
            // 5 (Thursday). For indexes 0 to 6 the value is at least currentDay minus 6, so one
            // addition of 7 brings it into 1 to 7.
            if (day <= 0) {
                day += 7;
            }
            // The point for today shows the localized "today" string instead of a weekday name.
            return (day == currentDay) ? getActivity().getString(R.string.week_fragment_today) : mDayNames.get(day);
        }
    }
}
