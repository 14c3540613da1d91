/*
 * Shows a live line chart of debug samples and a button that toggles debug mode. The host activity
 * must implement Listener, and every toggle is reported to it, as is the forced switch-off in
 * onStart and onStop. Samples pushed through addSample go into the chart's single data set, which
 * keeps at most the last 250. A Handler loop started while the view is created scrolls the chart
 * to the newest sample every 100 ms. addSample and setDebugEnabled use views created in
 * onCreateView, so they rely on the view existing.
 */
package ru.zallavex.btcounter;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;

public class DebugFragment extends Fragment {
    private static final int MAX_SAMPLES_COUNT = 250;

    interface Listener {
        void onDebugEnabledChanged(boolean enabled);
    }

    /**
     * Created with no Looper argument, so it posts to the looper of the thread that builds the
     * fragment.
     */
    final Handler mHandler = new Handler();

    Listener mListener;

    LineChart mLineChart;
    Button mButton;

    /**
     * True from a start press until the next stop press, onStart or onStop; each start clears the
     * chart.
     */
    boolean mDebugEnabled = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_debug, container, false);

        mLineChart = view.findViewById(R.id.debug_chart);
        initChart();

        mButton = view.findViewById(R.id.debug_button);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDebugEnabled(!mDebugEnabled);
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        Activity activity = getActivity();
        try {
            // The listener is taken in onStart, before setDebugEnabled below calls it. A host that
            // does not implement Listener makes this throw, with the host named in the message.
            mListener = (Listener) activity;
        } catch (ClassCastException ignored) {
            throw new ClassCastException(activity.toString() + " must implement SettingsFragment.Listener");
        }

        setDebugEnabled(false);
    }

    @Override
    public void onStop() {
        super.onStop();

        setDebugEnabled(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends the refresh loop that onCreateView started; a new view starts its own.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Each sample gets an x one greater than the last entry, or 0 on an empty set, so x keeps
     * rising even as old entries are dropped. Example: the 251st sample since clearing gets x=250,
     * the count becomes 251, and the x=0 entry is removed.
     */
    public void addSample(int sample) {
        LineData data = mLineChart.getData();
        ILineDataSet dataSet = data.getDataSetByIndex(0);
        float x = 0;
        if (dataSet.getEntryCount() > 0) {
            x = dataSet.getEntryForIndex(dataSet.getEntryCount()-1).getX() + 1;
        }
        Entry entry = new Entry(x, sample);
        data.addEntry(entry, 0);
        if (dataSet.getEntryCount() > MAX_SAMPLES_COUNT) {
            dataSet.removeFirst();
        }
        data.notifyDataChanged();
        // Once the window is full, the fixed 0 to 250 x range set by clearChart is released so the
        // axis follows the remaining entries. This also runs on every later sample, since the
        // count stays at 250.
        if (dataSet.getEntryCount() == MAX_SAMPLES_COUNT) {
            mLineChart.getXAxis().resetAxisMinimum();
            mLineChart.getXAxis().resetAxisMaximum();
        }
        mLineChart.notifyDataSetChanged();
    }

    private void initChart() {
        mLineChart.setTouchEnabled(false);
        mLineChart.setDragEnabled(false);
        mLineChart.setScaleEnabled(false);
        mLineChart.setPinchZoom(false);
        mLineChart.setDoubleTapToZoomEnabled(false);
        mLineChart.getDescription().setEnabled(false);
        mLineChart.getLegend().setEnabled(false);
        mLineChart.getXAxis().setTextSize(11);
        mLineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTH_SIDED);
        mLineChart.getAxisLeft().setTextSize(11);
        // Both y axes are fixed to 100 to 700 so the scale does not jump as samples arrive.
        mLineChart.getAxisLeft().setAxisMinimum(100);
        mLineChart.getAxisLeft().setAxisMaximum(700);
        mLineChart.getAxisRight().setTextSize(11);
        mLineChart.getAxisRight().setAxisMinimum(100);
        mLineChart.getAxisRight().setAxisMaximum(700);
        LineDataSet lineDataSet = new LineDataSet(null, "");
        lineDataSet.setLineWidth(2);
        lineDataSet.setColor(Color.BLACK);
        lineDataSet.setDrawHighlightIndicators(false);
        lineDataSet.setHighlightEnabled(false);
        lineDataSet.setDrawCircles(false);
        lineDataSet.setDrawIcons(false);
        lineDataSet.setDrawFilled(false);
        lineDataSet.setFillColor(Color.GRAY);
        lineDataSet.setDrawValues(false);
        ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
        dataSets.add(lineDataSet);
        LineData data = new LineData(dataSets);
        mLineChart.setData(data);

        // clearChart sets the starting x range, and refreshChart starts the 100 ms loop.
        clearChart();

        refreshChart();
    }

    /**
     * Posts itself again every 100 ms until the view is destroyed, and scrolls the view to the
     * newest x each time.
     */
    private void refreshChart() {
        ILineDataSet dataSet = mLineChart.getData().getDataSetByIndex(0);
        if (dataSet.getEntryCount() > 0) {
            float x = dataSet.getEntryForIndex(dataSet.getEntryCount()-1).getX();
            mLineChart.moveViewToX(x);
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshChart();
            }
        }, 100);
    }

    private void setDebugEnabled(boolean enabled) {
        mDebugEnabled = enabled;
        // The listener is told even when the state does not change, for example onStop after a
        // stop press.
        mListener.onDebugEnabledChanged(mDebugEnabled);
        if (mDebugEnabled) {
            clearChart();
            mButton.setText(getString(R.string.debug_stop_text));
        } else {
            mButton.setText(getString(R.string.debug_start_text));
        }
    }

    private void clearChart() {
        mLineChart.getData().getDataSetByIndex(0).clear();
        // With the x axis pinned to 0 to 250, an emptied chart fills from the left until addSample
        // releases the limits.
        mLineChart.getXAxis().setAxisMinimum(0);
        mLineChart.getXAxis().setAxisMaximum(MAX_SAMPLES_COUNT);
        mLineChart.notifyDataSetChanged();
    }

}
