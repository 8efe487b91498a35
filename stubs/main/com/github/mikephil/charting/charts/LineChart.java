/*
 * Stand-in for MPAndroidChart, which Maven Central does not serve: the classes and members the app
 * calls, under the library's own names, doing their work plainly. A LineChart draws the lines of
 * its LineData over the axes' ranges, the axes' limit lines and labels, its description, and, when
 * a tap selects an entry, its marker there; it tells its value-selected listener.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class LineChart extends Chart {
    private static final float AXIS_SPACE = 48f;
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Legend mLegend = new Legend();
    private final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Description mDescription = new Description();
    private LineData mData;
    private IMarker mMarker;
    private boolean mDrawMarkers = true;
    private boolean mTouchEnabled = true;
    private boolean mDragEnabled = true;
    private boolean mScaleXEnabled = true;
    private boolean mScaleYEnabled = true;
    private boolean mHighlightPerTapEnabled = true;
    private OnChartValueSelectedListener mSelectionListener;
    private Highlight mHighlight;
    private Entry mHighlightedEntry;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() { return mXAxis; }
    public YAxis getAxisLeft() { return mAxisLeft; }
    public YAxis getAxisRight() { return mAxisRight; }
    public Legend getLegend() { return mLegend; }
    public ViewPortHandler getViewPortHandler() { return mViewPortHandler; }
    public Description getDescription() { return mDescription; }
    public void setDescription(Description description) { mDescription = description; }
    public LineData getData() { return mData; }
    public IMarker getMarker() { return mMarker; }
    public void setMarker(IMarker marker) { mMarker = marker; }
    public void setDrawMarkers(boolean enabled) { mDrawMarkers = enabled; }
    public void setTouchEnabled(boolean enabled) { mTouchEnabled = enabled; }
    /**
     * The flag is stored only; this stub never pans or pinch-zooms, whatever these flags say.
     * MPAndroidChart does both when they are on.
     */
    public void setDragEnabled(boolean enabled) { mDragEnabled = enabled; }
    public boolean isDragEnabled() { return mDragEnabled; }
    public void setScaleXEnabled(boolean enabled) { mScaleXEnabled = enabled; }
    public boolean isScaleXEnabled() { return mScaleXEnabled; }
    public void setScaleYEnabled(boolean enabled) { mScaleYEnabled = enabled; }
    public boolean isScaleYEnabled() { return mScaleYEnabled; }
    /**
     * Ignored in this stub; in the library it lets a drag move the highlight along with the
     * finger.
     */
    public void setHighlightPerDragEnabled(boolean enabled) { }
    public void setHighlightPerTapEnabled(boolean enabled) { mHighlightPerTapEnabled = enabled; }
    /**
     * Ignored in this stub; in the library it refits the Y axis to the entries in view on each
     * redraw.
     */
    public void setAutoScaleMinMaxEnabled(boolean enabled) { }
    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) { mSelectionListener = listener; }

    /** Draws at once; the library fades the lines in over the duration. */
    public void animateX(int durationMillis) {
        invalidate();
    }

    public void setData(LineData data) {
        mData = data;
        mHighlight = null;
        mHighlightedEntry = null;
        invalidate();
    }

    /** Selects the entry of the first line nearest to x, as a tap there does. */
    public void highlightValue(float x) {
        if (mData == null || mData.getDataSetCount() == 0 || mData.getDataSetByIndex(0).getEntryCount() == 0) {
            mHighlight = null;
            mHighlightedEntry = null;
            if (mSelectionListener != null) mSelectionListener.onNothingSelected();
        } else {
            Entry nearest = null;
            for (Entry e : mData.getDataSetByIndex(0).getEntries()) {
                if (nearest == null || Math.abs(e.getX() - x) < Math.abs(nearest.getX() - x)) nearest = e;
            }
            mHighlightedEntry = nearest;
            mHighlight = new Highlight(nearest.getX(), nearest.getY(), 0);
            if (mSelectionListener != null) mSelectionListener.onValueSelected(nearest, mHighlight);
        }
        invalidate();
    }

    /**
     * Without a custom minimum, the X range starts at 0 in this stub; the library starts it at the
     * data's smallest x.
     */
    private float minX() { return mXAxis.isAxisMinimumCustom() ? mXAxis.getAxisMinimum() : 0f; }
    private float maxX() { return mXAxis.isAxisMaximumCustom() ? mXAxis.getAxisMaximum() : Math.max(1f, dataMaxX()); }
    private float minY() { return mAxisLeft.getAxisMinimum(); }
    private float maxY() { return mAxisLeft.getAxisMaximum(); }

    private float dataMaxX() {
        float max = 0f;
        if (mData != null) for (LineDataSet set : mData.getDataSets()) for (Entry e : set.getEntries()) max = Math.max(max, e.getX());
        return max;
    }

    private float px(float x) {
        float range = Math.max(1e-6f, maxX() - minX());
        return AXIS_SPACE + (x - minX()) / range * (getWidth() - 2 * AXIS_SPACE);
    }

    private float py(float y) {
        float range = Math.max(1e-6f, maxY() - minY());
        return getHeight() - AXIS_SPACE - (y - minY()) / range * (getHeight() - 2 * AXIS_SPACE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(mXAxis.getTextSize() * getResources().getDisplayMetrics().scaledDensity);
        mPaint.setColor(mXAxis.getTextColor());
        // In this stub, X labels are drawn even with the X axis disabled, and the right axis and
        // the legend are never drawn. The library draws each only when enabled, and all are
        // enabled by default.
        int xLabels = Math.max(1, mXAxis.getLabelCount());
        for (int i = 0; i <= xLabels; i++) {
            float x = minX() + (maxX() - minX()) * i / xLabels;
            canvas.drawText(mXAxis.getFormattedLabel(x), px(x), getHeight() - AXIS_SPACE / 3, mPaint);
        }
        if (mAxisLeft.isEnabled()) {
            mPaint.setTextAlign(Paint.Align.RIGHT);
            mPaint.setColor(mAxisLeft.getTextColor());
            int yLabels = Math.max(1, mAxisLeft.getLabelCount());
            for (int i = 0; i <= yLabels; i++) {
                float y = minY() + (maxY() - minY()) * i / yLabels;
                canvas.drawText(mAxisLeft.getFormattedLabel(y), AXIS_SPACE - 4, py(y), mPaint);
            }
        }
        for (LimitLine line : mAxisLeft.getLimitLines()) {
            mPaint.setColor(line.getLineColor());
            mPaint.setStrokeWidth(line.getLineWidth());
            canvas.drawLine(AXIS_SPACE, py(line.getLimit()), getWidth() - AXIS_SPACE, py(line.getLimit()), mPaint);
            mPaint.setColor(line.getTextColor());
            mPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(line.getLabel(), getWidth() - AXIS_SPACE, py(line.getLimit()) - 4, mPaint);
        }
        if (mData != null) {
            canvas.save();
            canvas.concat(mViewPortHandler.getMatrixTouch());
            mPaint.setStyle(Paint.Style.STROKE);
            for (LineDataSet set : mData.getDataSets()) {
                Path path = new Path();
                for (int i = 0; i < set.getEntryCount(); i++) {
                    Entry e = set.getEntryForIndex(i);
                    if (i == 0) path.moveTo(px(e.getX()), py(e.getY()));
                    else path.lineTo(px(e.getX()), py(e.getY()));
                }
                mPaint.setColor(set.getColor());
                mPaint.setStrokeWidth(set.getLineWidth() * getResources().getDisplayMetrics().density);
                canvas.drawPath(path, mPaint);
            }
            canvas.restore();
        }
        if (mDescription.isEnabled() && !mDescription.getText().isEmpty()) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mDescription.getTextColor());
            mPaint.setTextAlign(mDescription.getTextAlign());
            mPaint.setTextSize(mDescription.getTextSize());
            float x = mDescription.getX() != null ? mDescription.getX() : getWidth() - AXIS_SPACE;
            float y = mDescription.getY() != null ? mDescription.getY() : getHeight() - AXIS_SPACE;
            canvas.drawText(mDescription.getText(), x, y, mPaint);
        }
        if (mDrawMarkers && mMarker != null && mHighlightedEntry != null) {
            mPaint.setColor(mData.getDataSetByIndex(0).getHighLightColor());
            mPaint.setStrokeWidth(1f);
            float x = px(mHighlightedEntry.getX());
            canvas.drawLine(x, AXIS_SPACE, x, getHeight() - AXIS_SPACE, mPaint);
            mMarker.refreshContent(mHighlightedEntry, mHighlight);
            mMarker.draw(canvas, x, py(mHighlightedEntry.getY()));
        }
        mPaint.setColor(Color.BLACK);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled) return false;
        // In this stub, any gesture ending in ACTION_UP selects, and tapping the selected entry
        // keeps it. The library selects only on a tap, and a second tap on the same entry clears
        // the selection.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && mHighlightPerTapEnabled) {
            float range = getWidth() - 2 * AXIS_SPACE;
            highlightValue(minX() + (event.getX() - AXIS_SPACE) / Math.max(1f, range) * (maxX() - minX()));
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
