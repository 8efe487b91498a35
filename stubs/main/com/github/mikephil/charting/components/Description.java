/*
 * Stand-in for MPAndroidChart, which Maven Central does not serve: the classes and members the app
 * calls, under the library's own names, doing their work plainly (see charts/LineChart.java).
 */
package com.github.mikephil.charting.components;

import android.graphics.Paint;

/** A text drawn on the chart, at a position or at its lower right corner. */
public class Description extends ComponentBase {
    private String text = "Description Label";
    private Paint.Align mTextAlign = Paint.Align.RIGHT;
    private Float mX;
    private Float mY;

    public void setText(String text) { this.text = text; }
    public String getText() { return text; }
    public void setTextAlign(Paint.Align align) { mTextAlign = align; }
    public Paint.Align getTextAlign() { return mTextAlign; }
    public void setPosition(float x, float y) { mX = x; mY = y; }
    /**
     * Null until set; the library gives the position as one point from getPosition instead.
     */
    public Float getX() { return mX; }
    public Float getY() { return mY; }
}
