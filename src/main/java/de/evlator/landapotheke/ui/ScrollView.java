/*
 * Platform ScrollView whose vertical overscroll distance is replaced by ListView.MAX_OVERSCROLL_DP
 * converted to pixels at construction, while horizontal overscroll passes through unchanged.
 */
package de.evlator.landapotheke.ui;

import android.content.Context;
import android.util.AttributeSet;

import de.evlator.landapotheke.ui.util.MetricUtil;

public final class ScrollView extends android.widget.ScrollView {
	private int maxOverScroll;

	public ScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public ScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ScrollView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		maxOverScroll = MetricUtil.dpToPx(ListView.MAX_OVERSCROLL_DP, context);
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX,
			int scrollY, int scrollRangeX, int scrollRangeY,
			int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {

		// The maxOverScrollY supplied by the platform is ignored in favour of the fixed pixel
		// limit.
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY,
				scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScroll, isTouchEvent);
	}
	
}
