// Stand-in for MPAndroidChart 3.0.x (not served by the registries here): only what the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * Draws each data set as a polyline with a dot per point, scaled to the x axis and the left y
 * axis, with as many x labels as fit at evenly spaced whole x values. Touch, zoom, legend and
 * description settings are kept, not used.
 */
public class LineChart extends View {
    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData mData = null;
    private boolean mTouchEnabled = true;
    private boolean mDragEnabled = true;
    private boolean mScaleEnabled = true;
    private boolean mPinchZoom = false;
    private boolean mDoubleTapToZoomEnabled = true;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        mDoubleTapToZoomEnabled = enabled;
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setData(LineData data) {
        mData = data;
        notifyDataSetChanged();
    }

    public LineData getData() {
        return mData;
    }

    /** Takes the axes' ranges from the entries, where they were not set. */
    public void notifyDataSetChanged() {
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
        if (mData != null) {
            for (ILineDataSet dataSet : mData.getDataSets()) {
                for (int i = 0; i < dataSet.getEntryCount(); i++) {
                    Entry entry = dataSet.getEntryForIndex(i);
                    xMin = Math.min(xMin, entry.getX());
                    xMax = Math.max(xMax, entry.getX());
                    yMin = Math.min(yMin, entry.getY());
                    yMax = Math.max(yMax, entry.getY());
                }
            }
        }
        if (xMin > xMax) {
            xMin = xMax = yMin = yMax = 0;
        }
        mXAxis.calculate(xMin, xMax);
        mAxisLeft.calculate(yMin, yMax);
        mAxisRight.calculate(yMin, yMax);
        invalidate();
    }

    /** The whole range is drawn, so the newest x is always in view. */
    public void moveViewToX(float xValue) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        float textSize = mXAxis.getTextSize() * density;
        float left = textSize, right = getWidth() - textSize, top = textSize, bottom = getHeight() - 2 * textSize;
        float xMin = mXAxis.getAxisMinimum(), xSpan = Math.max(mXAxis.getAxisMaximum() - xMin, 1);
        float yMin = mAxisLeft.getAxisMinimum(), ySpan = Math.max(mAxisLeft.getAxisMaximum() - yMin, 1);
        for (ILineDataSet dataSet : mData.getDataSets()) {
            // Each point's position on the screen, x then y, taken once for the line and the dots.
            float[] points = new float[2 * dataSet.getEntryCount()];
            Path path = new Path();
            for (int i = 0; i < dataSet.getEntryCount(); i++) {
                Entry entry = dataSet.getEntryForIndex(i);
                points[2 * i] = left + (entry.getX() - xMin) / xSpan * (right - left);
                points[2 * i + 1] = bottom - (entry.getY() - yMin) / ySpan * (bottom - top);
                if (i == 0) {
                    path.moveTo(points[0], points[1]);
                } else {
                    path.lineTo(points[2 * i], points[2 * i + 1]);
                }
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(dataSet.getLineWidth() * density);
            mPaint.setColor(dataSet.getColor());
            canvas.drawPath(path, mPaint);
            if (dataSet.isDrawCirclesEnabled()) {
                mPaint.setStyle(Paint.Style.FILL);
                for (int i = 0; i < dataSet.getEntryCount(); i++) {
                    mPaint.setColor(dataSet.getCircleColor(i));
                    canvas.drawCircle(points[2 * i], points[2 * i + 1], dataSet.getCircleRadius() * density, mPaint);
                }
            }
        }
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.DKGRAY);
        mPaint.setTextSize(textSize);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // As many labels as fit side by side a text size apart, at evenly spaced whole x values,
        // each kept whole inside the view.
        float labelWidth = 0, unit = (right - left) / xSpan;
        for (int x = (int) Math.ceil(xMin); x <= mXAxis.getAxisMaximum(); x++) {
            labelWidth = Math.max(labelWidth, mPaint.measureText(mXAxis.getFormattedLabel(x)));
        }
        int step = Math.max(1, (int) Math.ceil((labelWidth + textSize) / unit));
        for (int x = (int) Math.ceil(xMin); x <= mXAxis.getAxisMaximum(); x += step) {
            String label = mXAxis.getFormattedLabel(x);
            float half = mPaint.measureText(label) / 2;
            float center = Math.min(Math.max(left + (x - xMin) * unit, half), getWidth() - half);
            canvas.drawText(label, center, getHeight() - textSize / 2, mPaint);
        }
    }
}
