/*
 * Stand-in for MPAndroidChart, which Maven Central does not serve: the classes and members the app
 * calls, under the library's own names, doing their work plainly (see charts/LineChart.java).
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;
import java.util.List;

/** A line: its entries and how it is drawn. */
public class LineDataSet {
    private final List<Entry> mEntries;
    private final String mLabel;
    private float mLineWidth = 1f;
    private int mColor = Color.BLUE;
    private int mCircleColor = Color.BLUE;
    private boolean mDrawCircles = true;
    private boolean mDrawCircleHole = true;
    private boolean mDrawValues = true;
    private int mHighLightColor = Color.BLACK;

    public LineDataSet(List<Entry> entries, String label) {
        mEntries = entries;
        mLabel = label;
    }

    public List<Entry> getEntries() { return mEntries; }
    public int getEntryCount() { return mEntries.size(); }
    public Entry getEntryForIndex(int index) { return mEntries.get(index); }
    public String getLabel() { return mLabel; }
    /**
     * Stored as given; the library clamps to 0–10, converts dp to pixels and starts at 2.5, not 1.
     */
    public void setLineWidth(float width) { mLineWidth = width; }
    public float getLineWidth() { return mLineWidth; }
    public void setColor(int color) { mColor = color; }
    public int getColor() { return mColor; }
    public void setCircleColor(int color) { mCircleColor = color; }
    public int getCircleColor() { return mCircleColor; }
    public void setDrawCircles(boolean enabled) { mDrawCircles = enabled; }
    public boolean isDrawCirclesEnabled() { return mDrawCircles; }
    public void setDrawCircleHole(boolean enabled) { mDrawCircleHole = enabled; }
    public void setDrawValues(boolean enabled) { mDrawValues = enabled; }
    public boolean isDrawValuesEnabled() { return mDrawValues; }
    public void setHighLightColor(int color) { mHighLightColor = color; }
    public int getHighLightColor() { return mHighLightColor; }
}
