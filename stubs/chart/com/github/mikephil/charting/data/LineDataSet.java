// Stand-in for MPAndroidChart 3.0.x (not served by the registries here): only what the app calls.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A line's entries and how it is drawn; fill, values, icons and highlights are kept, not drawn. */
public class LineDataSet implements ILineDataSet {
    private final List<Entry> mEntries;
    private final String mLabel;
    /**
     * Defaults differ from MPAndroidChart's LineDataSet, which starts with colour, circle colour
     * and fill at rgb(140, 234, 255), a 2.5 line width and an 8 circle radius.
     */
    private int mColor = Color.BLUE;
    private float mLineWidth = 1;
    private List<Integer> mCircleColors = Collections.singletonList(Color.BLUE);
    private float mCircleRadius = 4;
    private boolean mDrawCircles = true;
    private int mFillColor = Color.BLUE;
    private boolean mDrawFilled = false;
    private boolean mDrawValues = true;
    private boolean mDrawIcons = true;
    private boolean mDrawHighlightIndicators = true;
    private boolean mHighlightEnabled = true;

    public LineDataSet(List<Entry> entries, String label) {
        mEntries = (entries != null) ? entries : new ArrayList<Entry>();
        mLabel = label;
    }

    @Override
    public int getEntryCount() {
        return mEntries.size();
    }

    @Override
    public Entry getEntryForIndex(int index) {
        return mEntries.get(index);
    }

    @Override
    public boolean addEntry(Entry entry) {
        // Takes a null entry too; MPAndroidChart's DataSet returns false for null and updates its
        // cached minimum and maximum.
        return mEntries.add(entry);
    }

    @Override
    public boolean removeFirst() {
        return !mEntries.isEmpty() && (mEntries.remove(0) != null);
    }

    @Override
    public void clear() {
        mEntries.clear();
    }

    public void setColor(int color) {
        mColor = color;
    }

    @Override
    public int getColor() {
        return mColor;
    }

    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    @Override
    public float getLineWidth() {
        return mLineWidth;
    }

    public void setDrawCircles(boolean enabled) {
        mDrawCircles = enabled;
    }

    @Override
    public boolean isDrawCirclesEnabled() {
        return mDrawCircles;
    }

    public void setCircleColor(int color) {
        mCircleColors = Collections.singletonList(color);
    }

    public void setCircleColors(List<Integer> colors) {
        mCircleColors = colors;
    }

    /** The colours repeat where there are fewer of them than points. */
    @Override
    public int getCircleColor(int index) {
        return mCircleColors.get(index % mCircleColors.size());
    }

    public void setCircleRadius(float radius) {
        mCircleRadius = radius;
    }

    @Override
    public float getCircleRadius() {
        return mCircleRadius;
    }

    public void setFillColor(int color) {
        mFillColor = color;
    }

    public void setDrawFilled(boolean enabled) {
        mDrawFilled = enabled;
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    public void setDrawIcons(boolean enabled) {
        mDrawIcons = enabled;
    }

    public void setDrawHighlightIndicators(boolean enabled) {
        mDrawHighlightIndicators = enabled;
    }

    public void setHighlightEnabled(boolean enabled) {
        mHighlightEnabled = enabled;
    }
}
