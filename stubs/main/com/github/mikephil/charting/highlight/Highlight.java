/*
 * Stand-in for MPAndroidChart, which Maven Central does not serve: the classes and members the app
 * calls, under the library's own names, doing their work plainly (see charts/LineChart.java).
 */
package com.github.mikephil.charting.highlight;

/** The selected entry: its values and its data set. */
public class Highlight {
    private final float mX;
    private final float mY;
    private final int mDataSetIndex;

    public Highlight(float x, float y, int dataSetIndex) {
        mX = x;
        mY = y;
        mDataSetIndex = dataSetIndex;
    }

    public float getX() { return mX; }
    public float getY() { return mY; }
    public int getDataSetIndex() { return mDataSetIndex; }

    @Override
    public String toString() { return "Highlight, x: " + mX + ", y: " + mY + ", dataSetIndex: " + mDataSetIndex; }
}
