/*
 * Stand-in for MPAndroidChart, which Maven Central does not serve: the classes and members the app
 * calls, under the library's own names, doing their work plainly (see charts/LineChart.java).
 */
package com.github.mikephil.charting.components;

/**
 * None of the library's side or inversion settings.
 */
public class YAxis extends AxisBase {
}
