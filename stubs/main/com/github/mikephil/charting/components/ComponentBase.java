/*
 * Stand-in for MPAndroidChart, which Maven Central does not serve: the classes and members the app
 * calls, under the library's own names, doing their work plainly (see charts/LineChart.java).
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

/** What every chart component has: whether it is drawn, its text colour and size. */
public abstract class ComponentBase {
    protected boolean mEnabled = true;
    protected int mTextColor = Color.BLACK;
    protected float mTextSize = 10f;

    public void setEnabled(boolean enabled) { mEnabled = enabled; }
    public boolean isEnabled() { return mEnabled; }
    public void setTextColor(int color) { mTextColor = color; }
    public int getTextColor() { return mTextColor; }
    /**
     * Stored as given; the library clamps to 6–24 and converts dp to pixels.
     */
    public void setTextSize(float size) { mTextSize = size; }
    public float getTextSize() { return mTextSize; }
}
