/*
 * Base listener that forwards start, repeat and end callbacks to a wrapped listener and ignores
 * them when that listener is null; subclasses override a callback, add their own step and call
 * super to keep forwarding.
 */
package de.evlator.landapotheke.ui.animation;

import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

/**
 * @see AnimationUtils
 */
public abstract class AnimationWrapAdapter implements AnimationListener {

	private final AnimationListener listener;

	public AnimationWrapAdapter(AnimationListener listener) {
		this.listener = listener;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		if (null != listener) {
			listener.onAnimationEnd(animation);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		if (null != listener) {
			listener.onAnimationRepeat(animation);
		}
	}

	@Override
	public void onAnimationStart(Animation animation) {
		if (null != listener) {
			listener.onAnimationStart(animation);
		}
	}

}
