/*
 * Turns raw touch events on a view into swipe and single-tap callbacks. onTouch hands each event
 * to a GestureDetector, whose private listener classifies flings and confirmed taps and calls the
 * empty hook methods that subclasses override. Horizontal and vertical swipes can each be disabled
 * at construction. The value returned from onTouch decides whether the view consumes the event.
 */
package de.evlator.landapotheke.ui.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Detects swipes in all four directions and single taps on a view.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(final Context context, boolean handleHorizontalSwipe, boolean handleVerticalSwipe) {
        this.gestureDetector = new GestureDetector(context, new GestureListener(handleHorizontalSwipe, handleVerticalSwipe));
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        // Because onDown returns true, the down event is reported as handled, so the detector
        // keeps receiving the rest of the gesture.
        return this.gestureDetector.onTouchEvent(event);
    }

    /**
     * The hooks do nothing here; subclasses override only those they need.
     */
    public void onSingleTap() {
    }

    public void onSwipeDown() {
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }

    public void onSwipeUp() {
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Minimum travel in pixels and minimum fling speed in pixels per second.
         */
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        private boolean handleHorizontalSwipe;
        private boolean handleVerticalSwipe;

        public GestureListener(boolean handleHorizontalSwipe, boolean handleVerticalSwipe) {
            this.handleHorizontalSwipe = handleHorizontalSwipe;
            this.handleVerticalSwipe = handleVerticalSwipe;
        }

        @Override
        public boolean onDown(final MotionEvent e) {
            // Claiming the down event is what lets flings and taps be reported later for this
            // gesture.
            return true;
        }

        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
            // A missing start or end event yields no swipe.
            if(e1 == null || e2 == null) {
                return false;
            }

            final float diffY = e2.getY() - e1.getY();
            final float diffX = e2.getX() - e1.getX();

            // The dominant axis decides the direction, so a diagonal counts only along its larger
            // component. For example, dx 150 and dy -80 is horizontal and, at a speed over 100, a
            // right swipe. A fling on a disabled axis or below either threshold returns false and
            // is not tried on the other axis.
            if(Math.abs(diffX) > Math.abs(diffY)) {
                if(handleHorizontalSwipe && Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if(diffX > 0) {
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }
                    return true;
                }
            } else {
                if(handleVerticalSwipe && Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    if(diffY > 0) {
                        onSwipeDown();
                    } else {
                        onSwipeUp();
                    }
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Runs only once the detector has ruled out a double tap.
            onSingleTap();
            return false;
        }

    }
}
