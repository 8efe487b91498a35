/*
 * Stand-in for MPAndroidChart, which Maven Central does not serve: the classes and members the app
 * calls, under the library's own names, doing their work plainly (see charts/LineChart.java).
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** The base of the charts. */
public abstract class Chart extends View {
    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
