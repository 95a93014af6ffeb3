/*
 * Starts alpha fades on a view, 0 to 1 for fadeIn and 1 to 0 for fadeOut, through the shared
 * animate helper, which sets fill, wraps the listener and starts the animation at once; the
 * overloads without a duration use that helper's 250 ms default.
 */
package de.evlator.landapotheke.ui.animation;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation.AnimationListener;

/**
 * @see AnimationUtils
 */
public class AlphaAnimationUtils extends AnimationUtils {

	/**
	 * ein/aus /ausschalter
	 */
	private AlphaAnimationUtils() {
		// no instances
	}
	
	public static AlphaAnimation fadeIn(View v, AnimationListener listener, long duration) {
		return animate(v, listener, new AlphaAnimation(0f, 1f), duration);
	}
	
	public static AlphaAnimation fadeIn(View v, AnimationListener listener) {
		return animate(v, listener, new AlphaAnimation(0f, 1f));
	}
	
	public static AlphaAnimation fadeOut(View v, AnimationListener listener, long duration) {
		return animate(v, listener, new AlphaAnimation(1f, 0f), duration);
	}
	
	public static AlphaAnimation fadeOut(View v, AnimationListener listener) {
		return animate(v, listener, new AlphaAnimation(1f, 0f));
	}

}
