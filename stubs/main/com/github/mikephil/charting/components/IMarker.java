/*
 * Stand-in for MPAndroidChart, which Maven Central does not serve: the classes and members the app
 * calls, under the library's own names, doing their work plainly (see charts/LineChart.java).
 */
package com.github.mikephil.charting.components;

import android.graphics.Canvas;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

/** What the chart shows at the selected entry. */
public interface IMarker {
    MPPointF getOffset();

    MPPointF getOffsetForDrawingAtPoint(float posX, float posY);

    void refreshContent(Entry e, Highlight highlight);

    void draw(Canvas canvas, float posX, float posY);
}
