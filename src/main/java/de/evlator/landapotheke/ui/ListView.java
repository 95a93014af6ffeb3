/*
 * A list view whose vertical overscroll distance is capped at 100 dp, converted to pixels once at
 * construction.
 */
package de.evlator.landapotheke.ui;

import android.content.Context;
import android.util.AttributeSet;

import de.evlator.landapotheke.ui.util.MetricUtil;

public final class ListView extends android.widget.ListView {

	public static final int MAX_OVERSCROLL_DP = 100;
	
	private int maxOverScroll;

	public ListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public ListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ListView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		maxOverScroll = MetricUtil.dpToPx(MAX_OVERSCROLL_DP, context);
	}

	/**
	 * Only the vertical limit is replaced; the horizontal limit passed in by the framework is
	 * kept.
	 */
	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX,
			int scrollY, int scrollRangeX, int scrollRangeY,
			int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY,
				scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScroll,
				isTouchEvent);
	}

}
