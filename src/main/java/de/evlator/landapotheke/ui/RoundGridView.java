/*
 * Lays out the children of a SimpleGridView in a staggered three-column pattern, walking from the
 * last child to the first. Rows are spaced by half of maxRowHeight plus the vertical padding, so
 * successive rows overlap vertically. The per-column width reported by the superclass is widened
 * by 20dp. When a layout changes the grid, an enclosing ScrollView of this package's type is
 * scrolled to a fixed offset.
 */
package de.evlator.landapotheke.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import de.evlator.landapotheke.ui.util.MetricUtil;
import de.evlator.landapotheke.ui.util.ViewUtil;

public final class RoundGridView extends SimpleGridView {
	private static final int COLUMNS = 3;

	/**
	 * 20dp converted to pixels at construction and added to every column width that the superclass
	 * calculates.
	 */
	private int columnWidthShift;

	public RoundGridView(Context context) {

		this(context, null);
	}

	public RoundGridView(Context context, AttributeSet attrs) {

		this(context, attrs, 0);
	}

	public RoundGridView(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);

		columnWidthShift = MetricUtil.dpToPx(20, context);
	}

	@Override
	protected int calculateColumnWidth(int width) {

		return super.calculateColumnWidth(width) + columnWidthShift;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		int width = r - l;
		int paddingHor = this.paddingHor;
		int paddingVer = this.paddingVer;

		int paddingLeft = getPaddingLeft();
		int paddingRight = getPaddingRight();

		// (containerWidth - 2*paddings) / 3
		int columnWidth = (width - paddingLeft - getPaddingRight()
				- paddingHor * (COLUMNS - 1)) / COLUMNS;

		int count = getChildCount();

		int y = getPaddingTop();
		int top, left;
		int columnWidthShift = this.columnWidthShift;

		int row = 0;
		int step = 1;

		// even rows hold one child in the middle column, odd rows one child left and one right
		for (int i = count - 1; i >= 0; i--) {
			// Iterating from the highest index means the last child takes the top middle slot and
			// the first child is placed last.
			final View child = getChildAt(i);

			int childWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();

			// With maxRowHeight 200 and paddingVer 10, row 1 starts 110 below y and row 2 starts
			// 220 below y, overlapping each full-height child by half.
			top = y + row * (maxRowHeight / 2) + paddingVer * row;

			if (row % 2 == 0) {
				left = paddingLeft + columnWidth * step + paddingHor * step;

				if (step == 1) {
					row++;
					step = 0;
				} else {
					step++;
				}

			} else if (++step == 1) {
				left = paddingLeft;
			} else {
				if (step == 2) {
					// The right-hand child is aligned to the right padding edge by its own
					// measured width, not by column position.
					left = width - paddingRight - childWidth;
				} else {
					left = paddingLeft + columnWidth * 2 + paddingHor * 2
							- columnWidthShift;
				}

				row++;
				step = 1;
			}

			child.layout(left, top, left + childWidth, top + childHeight);
		}

		// Only this package's ScrollView class is searched for, not the platform one.
		final ScrollView scrollView = ViewUtil.findParentViewByClass(this,
				ScrollView.class);

		if (scrollView != null && changed) {
			// A layout that moves or resizes the grid resets the enclosing ScrollView to 30dp. A
			// relayout in place keeps the user's scroll position.
			scrollView.scrollTo(0, MetricUtil.dpToPx(30, getContext()));
		}
	}

}
