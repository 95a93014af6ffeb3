/*
 * Builds slide animations that move a view out of its place or in to it, by a distance of one view
 * width or height in pixels, and starts them through the shared animate helper. Each "From" method
 * is an alias for the "To" method of the opposite direction, so moveOutFromNorth slides south.
 * Move-out animations run from 0 to the distance and move-in animations run from the distance back
 * to 0, so the view ends at its laid-out position. The flags select whether the view's screen
 * position is added to the distance.
 */
package de.evlator.landapotheke.ui.animation;

import android.view.View;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;

/**
 * @see AnimationUtils
 */
public class TranslateAnimationUtils extends AnimationUtils {
	public static final int NONE = 0;
	/**
	 * Bit flag checked in selectWidth and selectHeight; when set, the view's on-screen x or y is
	 * added to the distance, so the slide covers the gap to the screen edge as well.
	 */
	public static final int MAP_TO_SCREEN = 1 << 0;
	public static final int DEFAULT = NONE;

	/**
	 * binaerer ein/aus raus/rein animator
	 */
	private TranslateAnimationUtils() {
		// no instances
	}

	/**
	 * Returns the horizontal slide distance, or 0 for a null view. Example: a view 300 px wide at
	 * screen x 40 yields 340 with MAP_TO_SCREEN and 300 with NONE.
	 */
	private static int selectWidth(View v, int flags) {
		if (null != v) {
			int mapToScreen = 0;
			if ((flags & MAP_TO_SCREEN) != 0) {
				int[] loc = new int[2];
				v.getLocationOnScreen(loc);
				mapToScreen = loc[0];
			}
			// Before the first layout getWidth() is 0, so the measured width is used instead; this
			// lets a view that has only been measured still slide by its full width.
			return mapToScreen + (v.getWidth() > 0 ? v.getWidth() : v.getMeasuredWidth());
		}
		return 0;
	}

	private static int selectHeight(View v, int flags) {
		if (null != v) {
			int mapToScreen = 0;
			if ((flags & MAP_TO_SCREEN) != 0) {
				int[] loc = new int[2];
				v.getLocationOnScreen(loc);
				mapToScreen = loc[1];
			}
			return mapToScreen + (v.getHeight() > 0 ? v.getHeight() : v.getMeasuredHeight());
		}
		return 0;
	}

	/**
	 * Leaving from the north edge means moving toward the south, so the call is passed to
	 * moveOutToSouth; the next three methods pair up the same way.
	 */
	public static TranslateAnimation moveOutFromNorth(View v, int flags, AnimationListener listener) {
		return moveOutToSouth(v, flags, listener);
	}

	public static TranslateAnimation moveOutFromEast(View v, int flags, AnimationListener listener) {
		return moveOutToWest(v, flags, listener);
	}

	public static TranslateAnimation moveOutFromSouth(View v, int flags, AnimationListener listener) {
		return moveOutToNorth(v, flags, listener);
	}

	public static TranslateAnimation moveOutFromWest(View v, int flags, AnimationListener listener) {
		return moveOutToEast(v, flags, listener);
	}

	public static TranslateAnimation moveOutToNorth(View v, int flags, AnimationListener listener) {
		// The y delta is negative, so the view moves upward by its height; with a height of 200
		// and no flags it ends 200 px above its place.
		return animate(v, listener, new TranslateAnimation(0, 0, 0, -selectHeight(v, flags)));
	}

	public static TranslateAnimation moveOutToEast(View v, int flags, AnimationListener listener) {
		return animate(v, listener, new TranslateAnimation(0, selectWidth(v, flags), 0, 0));
	}

	public static TranslateAnimation moveOutToSouth(View v, int flags, AnimationListener listener) {
		return animate(v, listener, new TranslateAnimation(0, 0, 0, selectHeight(v, flags)));
	}

	public static TranslateAnimation moveOutToWest(View v, int flags, AnimationListener listener) {
		return animate(v, listener, new TranslateAnimation(0, -selectWidth(v, flags), 0, 0));
	}

	public static TranslateAnimation moveInFromNorth(View v, int flags, AnimationListener listener) {
		return moveInToSouth(v, flags, listener);
	}

	public static TranslateAnimation moveInFromNorth(View v, int offset, int flags, AnimationListener listener) {
		return moveInToSouth(v, offset, flags, listener);
	}

	public static TranslateAnimation moveInFromEast(View v, int flags, AnimationListener listener) {
		return moveInToWest(v, flags, listener);
	}

	public static TranslateAnimation moveInFromSouth(View v, int flags, AnimationListener listener) {
		return moveInToNorth(v, flags, listener);
	}

	public static TranslateAnimation moveInFromSouth(View v, int offset, int flags, AnimationListener listener) {
		return moveInToNorth(v, offset, flags, listener);
	}

	public static TranslateAnimation moveInFromWest(View v, int flags, AnimationListener listener) {
		return moveInToEast(v, flags, listener);
	}

	public static TranslateAnimation moveInToNorth(View v, int flags, AnimationListener listener) {
		return moveInToNorth(v, 0, flags, listener);
	}

	/**
	 * Starts the view offset plus its height below its place and slides it up to 0; for example, a
	 * height of 200 and an offset of 50 start it 250 px lower.
	 */
	public static TranslateAnimation moveInToNorth(View v, int offset, int flags, AnimationListener listener) {
		return animate(v, listener, new TranslateAnimation(0, 0, offset + selectHeight(v, flags), 0));
	}

	public static TranslateAnimation moveInToNorth(View v, int offset, int flags, AnimationListener listener, long duration) {
		return animate(v, listener, new TranslateAnimation(0, 0, offset + selectHeight(v, flags), 0), duration);
	}

	public static TranslateAnimation moveInToEast(View v, int flags, AnimationListener listener) {
		return animate(v, listener, new TranslateAnimation(-selectWidth(v, flags), 0, 0, 0));
	}

	public static TranslateAnimation moveInToSouth(View v, int flags, AnimationListener listener) {
		return moveInToSouth(v, 0, flags, listener);
	}

	public static TranslateAnimation moveInToSouth(View v, int offset, int flags, AnimationListener listener) {
		// Mirrors moveInToNorth from above: for a height of 200 and an offset of 50 the view
		// starts at -250 and slides down to 0.
		return animate(v, listener, new TranslateAnimation(0, 0, -selectHeight(v, flags) - offset, 0));
	}

	public static TranslateAnimation moveInToSouth(View v, int offset, int flags, AnimationListener listener, long duration) {
		return animate(v, listener, new TranslateAnimation(0, 0, -selectHeight(v, flags) - offset, 0), duration);
	}

	public static TranslateAnimation moveInToWest(View v, int flags, AnimationListener listener) {
		return animate(v, listener, new TranslateAnimation(selectWidth(v, flags), 0, 0, 0));
	}

}
