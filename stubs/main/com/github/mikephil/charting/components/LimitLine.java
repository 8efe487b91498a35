/*
 * Stand-in for MPAndroidChart, which Maven Central does not serve: the classes and members the app
 * calls, under the library's own names, doing their work plainly (see charts/LineChart.java).
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

/** A horizontal line across the chart at a value, with a label. */
public class LimitLine extends ComponentBase {
    private final float mLimit;
    private final String mLabel;
    private float mLineWidth = 2f;
    private int mLineColor = Color.RED;

    public LimitLine(float limit, String label) {
        mLimit = limit;
        mLabel = label;
    }

    public float getLimit() { return mLimit; }
    public String getLabel() { return mLabel; }
    /**
     * Stored as given; the library clamps to 0.2–12 and converts dp to pixels.
     */
    public void setLineWidth(float width) { mLineWidth = width; }
    public float getLineWidth() { return mLineWidth; }
    public void setLineColor(int color) { mLineColor = color; }
    public int getLineColor() { return mLineColor; }
}
