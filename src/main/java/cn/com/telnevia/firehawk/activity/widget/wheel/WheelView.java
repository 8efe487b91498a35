/*
 * Draws the rows around currentItem from a WheelArrayAdapter, with the middle row framed by two
 * lines. A drag moves currentItem by whole rows as they pass and keeps the leftover in dragOffset;
 * release snaps to the nearest row. setData wraps texts in a new adapter that keeps any colour set
 * earlier. Scrolling listeners hear only when a drag begins and ends.
 */
package cn.com.telnevia.firehawk.activity.widget.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import java.util.ArrayList;
import java.util.List;
import wheel.OnWheelScrollListener;
import wheel.WheelArrayAdapter;

/**
 * The app's scrolling picker: shows the items of its adapter in rows, the current one in the
 * middle between two lines, and follows a drag, settling on the nearest item when released.
 */
public class WheelView extends View {
    /**
     * The number of rows the measured height holds; drawing also covers one extra row beyond each
     * edge, for rows sliding in during a drag.
     */
    private static final int VISIBLE_ROWS = 5;
    private WheelArrayAdapter<?> viewAdapter;
    private int currentItem;
    /**
     * Pixels the rows sit away from rest, positive when dragged down; each move leaves it under
     * one row, and release or setCurrentItem resets it to 0.
     */
    private float dragOffset;
    private float lastY;
    private boolean dragging;
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The list last passed to setData, compared by identity in setSelected.
     */
    private List<String> data;
    /**
     * Null until setTextColor is called; kept so an adapter made later by setData starts in that
     * colour.
     */
    private Integer textColor;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public WheelArrayAdapter<?> getViewAdapter() {
        return viewAdapter;
    }

    public void setViewAdapter(WheelArrayAdapter<?> adapter) {
        viewAdapter = adapter;
        // Clamps the current item into the new adapter's range, and asks for layout because the
        // row height, and with it the measured height, may change.
        setCurrentItem(currentItem);
        requestLayout();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /** Moves to the item, kept inside the adapter's range. */
    public void setCurrentItem(int index, boolean animated) {
        int count = viewAdapter == null ? 0 : viewAdapter.getItemsCount();
        // Example: with 10 items, index 12 gives 9 and -1 gives 0; with no adapter or no items it
        // is 0.
        currentItem = count == 0 ? 0 : Math.max(0, Math.min(index, count - 1));
        dragOffset = 0;
        invalidate();
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    /** Drops every scrolling listener, so a view bound again keeps only its new one. */
    public void clearScrollingListeners() {
        scrollingListeners.clear();
    }

    /** Shows these texts as the items. */
    public void setData(List<String> items) {
        data = items;
        WheelArrayAdapter<String> adapter = new WheelArrayAdapter<>(getContext(), items.toArray(new String[0]));
        if (textColor != null) adapter.setTextColor(textColor);
        setViewAdapter(adapter);
    }

    /** Selects the item at index of these texts. */
    public void setSelected(int index, List<String> items) {
        // A different list object, even with equal contents, rebuilds the adapter.
        if (items != data) setData(items);
        setCurrentItem(index);
    }

    public int getCurrentSelected() {
        return currentItem;
    }

    public void setTextColor(int color) {
        textColor = color;
        if (viewAdapter != null) viewAdapter.setTextColor(color);
        invalidate();
    }

    private float rowHeight() {
        int dp = viewAdapter == null ? 40 : viewAdapter.getItemHeight();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: 40 dp rows at density 2 are 80 px, so five rows ask for 400 px, which
        // resolveSize fits to the parent's limit.
        int height = (int) (rowHeight() * VISIBLE_ROWS);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (viewAdapter == null) return;
        float row = rowHeight();
        float middle = getHeight() / 2f;
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, viewAdapter.getTextSize(),
                getResources().getDisplayMetrics()));
        int color = isEnabled() ? viewAdapter.getTextColor() : Color.GRAY;
        // With five rows, i runs from -3 to 3, skipping indices outside the adapter.
        for (int i = -VISIBLE_ROWS / 2 - 1; i <= VISIBLE_ROWS / 2 + 1; i++) {
            int item = currentItem + i;
            if (item < 0 || item >= viewAdapter.getItemsCount()) continue;
            float y = middle + i * row + dragOffset;
            paint.setColor(color);
            paint.setAlpha(i == 0 ? 255 : 110);
            // Subtracting half of ascent plus descent centres the text on y instead of sitting it
            // on its baseline.
            canvas.drawText(viewAdapter.getItemText(item).toString(), getWidth() / 2f, y - (paint.descent() + paint.ascent()) / 2, paint);
        }
        paint.setColor(color);
        paint.setAlpha(160);
        canvas.drawLine(0, middle - row / 2, getWidth(), middle - row / 2, paint);
        canvas.drawLine(0, middle + row / 2, getWidth(), middle + row / 2, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || viewAdapter == null) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    dragging = true;
                    // Started fires on the first move, so a tap alone tells no listener; the copy
                    // lets listeners change the list while being notified.
                    for (OnWheelScrollListener l : new ArrayList<>(scrollingListeners)) l.onScrollingStarted(this);
                }
                dragOffset += event.getY() - lastY;
                lastY = event.getY();
                // whole rows dragged past the middle change the current item
                int rows = (int) (dragOffset / rowHeight());
                if (rows != 0) {
                    // Example: with 80 px rows, offset 170 and item 5 give rows 2, then item 3
                    // with 10 px left; at item 1 the target -1 clamps to 0 and the offset drops to
                    // 0.
                    int target = currentItem - rows;
                    int clamped = Math.max(0, Math.min(target, viewAdapter.getItemsCount() - 1));
                    dragOffset -= (currentItem - clamped) * rowHeight();
                    currentItem = clamped;
                    if (clamped != target) dragOffset = 0;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A leftover of more than half a row moves one more item in the drag direction: 50
                // px down with 80 px rows goes to the previous item.
                if (Math.abs(dragOffset) > rowHeight() / 2) {
                    setCurrentItem(currentItem - (int) Math.signum(dragOffset));
                }
                dragOffset = 0;
                invalidate();
                // Finished is told only when a move has already told started.
                if (dragging) {
                    dragging = false;
                    for (OnWheelScrollListener l : new ArrayList<>(scrollingListeners)) l.onScrollingFinished(this);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
