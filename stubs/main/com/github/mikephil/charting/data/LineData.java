/*
 * Stand-in for MPAndroidChart, which Maven Central does not serve: the classes and members the app
 * calls, under the library's own names, doing their work plainly (see charts/LineChart.java).
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/** The lines of a chart. */
public class LineData {
    private final List<LineDataSet> mDataSets;

    public LineData(List<? extends LineDataSet> dataSets) {
        mDataSets = new ArrayList<>(dataSets);
    }

    public List<LineDataSet> getDataSets() { return mDataSets; }
    public int getDataSetCount() { return mDataSets.size(); }
    public LineDataSet getDataSetByIndex(int index) { return mDataSets.get(index); }
}
