/*
 * Configures and starts a view animation and chains its listeners: the caller's listener is
 * wrapped by a prefetch notifier when one is found for the view, then by an adapter that detaches
 * the animation from the view when it ends.
 */
package de.evlator.landapotheke.ui.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

import de.evlator.landapotheke.ui.util.ViewUtil;

class AnimationUtils {

	static <T extends Animation> T animate(View v, AnimationListener listener, T a) {
		return animate(v, listener, a, 250);
	}

	static <T extends Animation> T animate(View v, AnimationListener listener, T a, long duration) {
		a.setDuration(duration);
		// Filling before and after keeps the first frame applied until the start and the last
		// frame applied after the end, so the view does not jump back to its plain state while the
		// animation is attached.
		a.setFillEnabled(true);
		a.setFillBefore(true);
		a.setFillAfter(true);

		IAnimationPrefetch prefetch = ViewUtil.findViewByClass(v, IAnimationPrefetch.class);
		if (null != prefetch) {
			listener = new PrefetchAnimationDelegate(prefetch, listener);
		}

		a.setAnimationListener(new UnsetAnimationAdapter(v, listener));
		v.startAnimation(a);
		return a;
	}

	private static class UnsetAnimationAdapter extends AnimationWrapAdapter {

		final View mView;

		public UnsetAnimationAdapter(View view, AnimationListener delegate) {
			super(delegate);
			mView = view;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// The identity check leaves the view alone if a newer animation replaced this one, so
			// an older animation's end cannot cancel it; the view is detached before the caller's
			// listener runs.
			if (mView.getAnimation() == animation) mView.clearAnimation();
			super.onAnimationEnd(animation);
		}

	}

}
