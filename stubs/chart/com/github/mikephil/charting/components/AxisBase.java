// Stand-in for MPAndroidChart 3.0.x (not served by the registries here): only what the app calls.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

/** An axis's text size, range and label formatter. A range end not set follows the data. */
public class AxisBase {
    private float mTextSize = 10;
    private boolean mCustomMinimum = false;
    private boolean mCustomMaximum = false;
    private float mAxisMinimum = 0;
    private float mAxisMaximum = 0;
    private IAxisValueFormatter mValueFormatter = null;

    public void setTextSize(float size) {
        mTextSize = size;
    }

    public float getTextSize() {
        return mTextSize;
    }

    public void setAxisMinimum(float min) {
        mCustomMinimum = true;
        mAxisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        mCustomMaximum = true;
        mAxisMaximum = max;
    }

    public void resetAxisMinimum() {
        mCustomMinimum = false;
    }

    public void resetAxisMaximum() {
        mCustomMaximum = false;
    }

    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    public float getAxisMaximum() {
        return mAxisMaximum;
    }

    /** Takes the data's minimum and maximum for each end of the range that was not set. */
    public void calculate(float dataMin, float dataMax) {
        if (!mCustomMinimum) {
            mAxisMinimum = dataMin;
        }
        if (!mCustomMaximum) {
            mAxisMaximum = dataMax;
        }
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    /** The label at a value: the formatter's text where one is set, else the number. */
    public String getFormattedLabel(float value) {
        return (mValueFormatter != null) ? mValueFormatter.getFormattedValue(value, this) : String.valueOf((int) value);
    }
}
