/*
 * Stand-in for MPAndroidChart, which Maven Central does not serve: the classes and members the app
 * calls, under the library's own names, doing their work plainly (see charts/LineChart.java).
 */
package com.github.mikephil.charting.utils;

import android.graphics.Matrix;
import android.view.View;

/** The chart's zoom and pan: a matrix applied to the drawn lines. */
public class ViewPortHandler {
    private final Matrix mMatrixTouch = new Matrix();

    public Matrix refresh(Matrix newMatrix, View chart, boolean invalidate) {
        // No zoom or pan limits are applied, unlike the library.
        mMatrixTouch.set(newMatrix);
        if (invalidate) chart.invalidate();
        return newMatrix;
    }

    public Matrix getMatrixTouch() { return mMatrixTouch; }
}
