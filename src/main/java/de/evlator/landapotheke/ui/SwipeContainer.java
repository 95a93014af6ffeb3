/*
 * Frame layout that passes every touch event to an optional swipe listener before normal dispatch,
 * and swallows all touches while blocked.
 */
package de.evlator.landapotheke.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import de.evlator.landapotheke.ui.util.OnSwipeTouchListener;

public class SwipeContainer extends FrameLayout {
    private OnSwipeTouchListener listener;
    private boolean blockTouchEvents;

    public SwipeContainer(Context context) {
        super(context);
    }

    public SwipeContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While blocked, every event is reported as consumed, so neither the listener nor the
        // children see it.
        if (blockTouchEvents) {
            return true;
        }
        if (listener != null) {
            // The listener's return value is ignored, and the children still get the event
            // afterwards.
            listener.onTouch(this, ev);
        }

        return super.dispatchTouchEvent(ev);
    }

    public void setOnSwipeTouchListener(OnSwipeTouchListener l) {
        listener = l;
    }

    public void setBlockTouchEvents(boolean disallowedTouch) {
        if (blockTouchEvents != disallowedTouch) {
            blockTouchEvents = disallowedTouch;
            // Asks ancestors not to intercept touches while blocked and allows it again when
            // unblocked; the request is sent only when the state changes.
            requestDisallowInterceptTouchEvent(disallowedTouch);
        }
    }
}
