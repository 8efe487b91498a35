/*
 * Both calls pass the wheel concerned, so one listener can serve several wheels.
 */
package wheel;

import cn.com.telnevia.firehawk.activity.widget.wheel.WheelView;

/** Told when the user starts dragging a wheel and when it has settled on an item. */
public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
