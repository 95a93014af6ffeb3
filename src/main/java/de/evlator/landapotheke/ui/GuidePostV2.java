package de.evlator.landapotheke.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.Scroller;

import dalvodex.landapotheke.R;

/**
 * A container for views, which can be scrolled in and out of view.
 */
public class GuidePostV2 extends FrameLayout {

	/**
	 * Definition of the view border, to which the content should be clamped to.
	 * A clamp marks a border, which will remain a visible area of this view.
	 */
	public enum Clamp {
		/**
		 * Layout attributes are mapped to these values by ordinal, so reordering them changes what
		 * existing layouts mean.
		 */
		LEFT, TOP, RIGHT, BOTTOM;
	}

	/**
	 * Will hold the current clamp, which is used for vertical or horizontal
	 * scrolling.
	 */
	private Clamp aClamp;

	/**
	 * Animates scrolling in and out.
	 */
	private Scroller aScroller;

	public GuidePostV2(Context context) {
		this(context, null);
	}

	public GuidePostV2(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GuidePostV2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Read in the layout attributes: index 0 is the clamp, index 1 the
		// initial scrolled-out state
		final TypedArray lGuidePostAttrs = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.GuidePost, defStyle, 0);
		// An attribute value outside 0..3 throws ArrayIndexOutOfBoundsException.
		aClamp = Clamp.values()[lGuidePostAttrs.getInt(R.styleable.GuidePost_guidepostClamp,
				Clamp.LEFT.ordinal())];
		boolean scrollOut = lGuidePostAttrs.getBoolean(R.styleable.GuidePost_guidepostScrolledOut, false);
		lGuidePostAttrs.recycle();

		aScroller = new Scroller(context);

		// The size is unknown during construction, so the view is scrolled by only 1 px toward the
		// hidden side. computeScroll later snaps any nonzero offset to the full size: for LEFT,
		// scrollX 1 becomes getWidth().
		if (scrollOut) {
			switch (aClamp) {
			case LEFT:
				scrollTo(1, 0);
				break;
			case TOP:
				scrollTo(0, 1);
				break;
			case RIGHT:
				scrollTo(-1, 0);
				break;
			case BOTTOM:
				scrollTo(0, -1);
				break;
			}
		}
	}

	/**
	 * Lets the scroller do his job. When {@link Scroller#computeScrollOffset()}
	 * , then just compute the current scroller values. Otherwise ensure, that
	 * the current scroll positions aligns with the clamp border.
	 * 
	 * @see android.view.View#computeScroll()
	 */
	@Override
	public void computeScroll() {
		// While the animation runs, follow the scroller and invalidate so that further frames are
		// drawn.
		if (aScroller.computeScrollOffset()) {
			scrollTo(aScroller.getCurrX(), aScroller.getCurrY());
			invalidate();
		} else {
			// ensure, that the view is aligned to the border clamp
			int scrolledX = getScrollX();
			int scrolledY = getScrollY();
			// Vertical offsets are checked before horizontal ones. Each snap resets the other axis
			// to 0, and a resized view is re-snapped to its new size.
			if (scrolledY < 0 && scrolledY != -getHeight()) {
				scrollTo(0, -getHeight());
			} else if (scrolledY > 0 && scrolledY != getHeight()) {
				scrollTo(0, getHeight());
			} else if (scrolledX < 0 && scrolledX != -getWidth()) {
				scrollTo(-getWidth(), 0);
			} else if (scrolledX > 0 && scrolledX != getWidth()) {
				scrollTo(getWidth(), 0);
			}
		}
	}

	/**
	 * Toggle the current state of this scrollable view. Scroll out when
	 * currently scrolled in, scroll in when currently scrolled out.
	 * <P>
	 * If you need to scroll to a clear state, i.e. don't change the current
	 * state, but do a scroll-in or out on demand, use {@link #scrollIn()} or
	 * {@link #scrollOut()} directly.
	 */
	public void scrollToggle() {
		// During an animation, its target decides the direction, so toggling mid-scroll reverses
		// the scroll.
		if (!aScroller.isFinished()) {
			if (aScroller.getFinalX() == 0 && aScroller.getFinalY() == 0) {
				scrollOut();
			} else {
				scrollIn();
			}
		} else if (getScrollX() == 0 && getScrollY() == 0) {
			scrollOut();
		} else {
			scrollIn();
		}
	}

	/**
	 * Scrolls in this view independent of the current state.
	 */
	public void scrollIn() {
		startScroll(0, 0);
	}

	/**
	 * Scrolls out this view, independent of the current state.
	 */
	public void scrollOut() {
		switch (aClamp) {
		case LEFT:
			startScroll(getWidth(), 0);
			break;
		case TOP:
			startScroll(0, getHeight());
			break;
		case RIGHT:
			startScroll(-getWidth(), 0);
			break;
		case BOTTOM:
			startScroll(0, -getHeight());
			break;
		}
	}

	/**
	 * Starts an animated scroll to the given position, unless a scroll to it
	 * is already running or the view is already there.
	 * 
	 * @param targetX target horizontal scroll position, {@code 0} is scrolled in
	 * @param targetY target vertical scroll position, {@code 0} is scrolled in
	 */
	private void startScroll(int targetX, int targetY) {
		if (!aScroller.isFinished()) {
			// The same target is already being animated, so it is kept rather than restarted.
			if (aScroller.getFinalX() == targetX && aScroller.getFinalY() == targetY) {
				return;
			}
			aScroller.forceFinished(true);
		}
		int scrolledX = getScrollX();
		int scrolledY = getScrollY();
		// only start scrolling, if we will move
		if (scrolledX != targetX || scrolledY != targetY) {
			int duration;
			if (scrolledX == targetX) {
				// The duration scales with distance: a full width or height takes 750 ms, and half
				// of it takes 375 ms. Before the first layout the size is 0 and the scroll is
				// immediate.
				duration = getHeight() == 0 ? 0 : 750 * Math.abs(targetY - scrolledY) / getHeight();
			} else {
				duration = getWidth() == 0 ? 0 : 750 * Math.abs(targetX - scrolledX) / getWidth();
			}
			aScroller.startScroll(scrolledX, scrolledY, targetX - scrolledX, targetY - scrolledY,
					duration);
			invalidate();
		}
	}
}
