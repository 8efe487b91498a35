/*
 * Supplies a wheel's item count, row text and drawing sizes from a fixed array given at
 * construction; the array is kept by reference, not copied.
 */
package wheel;

import android.content.Context;
import android.graphics.Color;

/** The items of a wheel and how they are drawn: text size (sp), colour and row height (dp). */
public class WheelArrayAdapter<T> {
    protected final Context context;
    private final T[] items;
    private int textSize = 18;
    private int textColor = Color.BLACK;
    private int itemHeight = 40;

    public WheelArrayAdapter(Context context, T[] items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Counts the array, so valid indexes run from 0 to length - 1.
     */
    public int getItemsCount() {
        return items.length;
    }

    public CharSequence getItemText(int index) {
        // Any index outside the array gives an empty string, and a null item becomes "null"
        // through String.valueOf.
        return index >= 0 && index < items.length ? String.valueOf(items[index]) : "";
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getItemHeight() {
        return itemHeight;
    }

    public void setItemHeight(int itemHeight) {
        this.itemHeight = itemHeight;
    }
}
