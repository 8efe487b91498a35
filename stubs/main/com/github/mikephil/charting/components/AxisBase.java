/*
 * Stand-in for MPAndroidChart, which Maven Central does not serve: the classes and members the app
 * calls, under the library's own names, doing their work plainly (see charts/LineChart.java).
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import java.util.ArrayList;
import java.util.List;

/** An axis: its range, how many labels, how they read, and its limit lines. */
public abstract class AxisBase extends ComponentBase {
    protected Float mAxisMinimum;
    protected Float mAxisMaximum;
    protected float mGranularity = 1f;
    protected int mLabelCount = 6;
    protected boolean mDrawGridLines = true;
    protected IAxisValueFormatter mAxisValueFormatter;
    protected final List<LimitLine> mLimitLines = new ArrayList<>();

    public void setAxisMinimum(float min) { mAxisMinimum = min; }
    public void setAxisMaximum(float max) { mAxisMaximum = max; }
    /**
     * Unset, this stub gives a minimum of 0 and a maximum of 100, where the library works the
     * range out from the data.
     */
    public float getAxisMinimum() { return mAxisMinimum == null ? 0f : mAxisMinimum; }
    public float getAxisMaximum() { return mAxisMaximum == null ? 100f : mAxisMaximum; }
    public boolean isAxisMaximumCustom() { return mAxisMaximum != null; }
    public boolean isAxisMinimumCustom() { return mAxisMinimum != null; }
    public void setGranularity(float granularity) { mGranularity = granularity; }
    public void setLabelCount(int count, boolean force) { mLabelCount = count; }
    public int getLabelCount() { return mLabelCount; }
    public void setDrawGridLines(boolean enabled) { mDrawGridLines = enabled; }
    public boolean isDrawGridLinesEnabled() { return mDrawGridLines; }
    public void setValueFormatter(IAxisValueFormatter formatter) { mAxisValueFormatter = formatter; }
    public void addLimitLine(LimitLine line) { mLimitLines.add(line); }
    public List<LimitLine> getLimitLines() { return mLimitLines; }

    /** The label of a value, through the formatter when there is one. */
    public String getFormattedLabel(float value) {
        // The library takes a label index here, not the value.
        if (mAxisValueFormatter != null) return mAxisValueFormatter.getFormattedValue(value, this);
        return value == Math.rint(value) ? String.valueOf((int) value) : String.valueOf(value);
    }
}
