/*
 * Pairs each doneness name with the temperature at the same index.
 */
package wheel;

import android.content.Context;

/** Doneness choices of a meat: each row its doneness name and its temperature. */
public class MeatWheelAdapter extends WheelArrayAdapter<String> {
    private final String[] temps;

    public MeatWheelAdapter(Context context, String[] names, String[] temps) {
        super(context, names);
        this.temps = temps;
    }

    @Override
    public CharSequence getItemText(int index) {
        // Names "Rare" and temps "52" give "Rare  52"; a row beyond temps ends in two bare spaces.
        return super.getItemText(index) + "  " + (index >= 0 && index < temps.length ? temps[index] : "");
    }
}
