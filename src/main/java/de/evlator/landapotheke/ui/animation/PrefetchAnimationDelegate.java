/*
 * Listener wrapper that notifies an IAnimationPrefetch target once when it is constructed, which
 * is before the animation starts, and again after the wrapped listener has handled the animation's
 * end.
 */
package de.evlator.landapotheke.ui.animation;

import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

class PrefetchAnimationDelegate extends AnimationWrapAdapter {

	private final IAnimationPrefetch callback;

	PrefetchAnimationDelegate(IAnimationPrefetch callback, AnimationListener listener) {
		super(listener);
		this.callback = callback;
		this.callback.onAnimationScheduled();
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		super.onAnimationEnd(animation);
		callback.onAnimationDone();
	}

}
