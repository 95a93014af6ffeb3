/*
 * A scroll view whose single inner container arranges its children in rows that wrap when full,
 * centres each row horizontally and stacks the rows from the bottom upward. Items are added to the
 * container returned by getContainer, not to the scroll view itself. The container's measure pass
 * adds up row heights from top to bottom, and its layout pass places the same rows from its bottom
 * edge up, so the rows exactly fill the measured height. getViewAt and getViewIndexAt hit-test a
 * point given in scroll view coordinates against the container's children.
 */
package de.evlator.landapotheke.ui.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

public class NavigationMoreBar extends ScrollView {

    /**
     * The scroll view's only child, created in initialize; both constructors call it, so the field
     * is set once construction ends.
     */
    private NavigationBottomMoreBarContainer container;

    public NavigationMoreBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public NavigationMoreBar(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * ScrollView holds one direct child, so the container takes that place and every item must be
     * added through getContainer.
     */
    private void initialize() {
        addView(container = new NavigationBottomMoreBarContainer(getContext()));
    }

    public ViewGroup getContainer() {
        return container;
    }

    /**
     * Adding the scroll offset turns a point in this view into container coordinates; y 50 with
     * scrollY 200 tests container y 250. Left and top edges count as inside, right and bottom
     * edges do not, and GONE children are skipped. Returns the first matching child, or null when
     * none contains the point.
     */
    protected View getViewAt(final int x, final int y) {
        final int scrollX = x + getScrollX();
        final int scrollY = y + getScrollY();

        final int count = container.getChildCount();
        View child;
        for (int i = 0; i < count; i++) {
            child = container.getChildAt(i);
            if (child.getVisibility() == View.GONE) continue;

            if ((child.getLeft() <= scrollX) && (child.getRight() > scrollX)
                    && (child.getTop() <= scrollY) && (child.getBottom() > scrollY)) {
                return child;
            }
        }

        return null;
    }

    /**
     * Runs the same test as getViewAt but returns the matching child's position in the container,
     * counting GONE children too, or -1 when no child contains the point.
     */
    protected int getViewIndexAt(final int x, final int y) {
        final int scrollX = x + getScrollX();
        final int scrollY = y + getScrollY();

        final int count = container.getChildCount();
        View child;
        for (int i = 0; i < count; i++) {
            child = container.getChildAt(i);
            if (child.getVisibility() == View.GONE) continue;

            if ((child.getLeft() <= scrollX) && (child.getRight() > scrollX)
                    && (child.getTop() <= scrollY) && (child.getBottom() > scrollY)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Arranges children in wrapping rows; measuring and layout use the same wrap rule, so both
     * passes agree on where the rows break.
     */
    private class NavigationBottomMoreBarContainer extends ViewGroup {

        public NavigationBottomMoreBarContainer(Context context) {
            super(context);
        }

        /**
         * Returns true whatever the superclass returns, so the container claims every touch that
         * reaches it, including touches between children.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            super.onTouchEvent(event);
            return true;
        }

        @Override
        protected void onMeasure(final int widthMeasureSpec,
                final int heightMeasureSpec) {
            // Children are measured first, because the row widths below read each child's measured
            // size.
            measureChildren(widthMeasureSpec, heightMeasureSpec);

            // The width is the spec's size whatever its mode, so the container always takes the
            // full width it is offered.
            final int WIDTH = MeasureSpec.getSize(widthMeasureSpec);

            final int count = getChildCount();
            View child;
            int lineX = 0;
            int lineY = 0;
            int childW;
            int childH;

            int maxLineY = 0;

            for (int i = 0; i < count; i++) {
                child = getChildAt(i);
                if (child.getVisibility() != GONE) {
                    childW = child.getMeasuredWidth();
                    childH = child.getMeasuredHeight();

                    // A child starts a new row when it would pass the width. With WIDTH 300 and
                    // widths 120, 120, 120, the first row holds 240 and the third child wraps.
                    // Each wrap adds the tallest height of the row it ends.
                    if (lineX + childW > WIDTH) {
                        lineX = 0;
                        lineY += maxLineY;
                        maxLineY = 0;
                    }

                    lineX += childW;
                    maxLineY = Math.max(childH, maxLineY);
                }
            }

            // The height is the completed rows plus the open last row; with no visible children
            // both are 0.
            setMeasuredDimension(WIDTH, lineY + maxLineY);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            final int WIDTH = r - l;
            final int HEIGHT = b - t;

            final int count = getChildCount();
            View child;
            int lineX;
            // lineY starts at the bottom edge and drops by each row's height, so the first row
            // sits lowest.
            int lineY = HEIGHT;
            int lineW;
            int lineH;
            int index;

            // i is advanced only by the inner loop and is left on the first child that did not
            // fit, which begins the next row. The child that begins a row is placed even when it
            // is wider than the row, so every row advances i.
            for (int i = 0; i < count;) {
                lineX = 0;
                lineW = 0;
                lineH = 0;
                index = i;

                for (; i < count; i++) {
                    child = getChildAt(i);
                    if (child.getVisibility() != GONE) {
                        lineW = lineX + child.getMeasuredWidth();
                        if (lineW > WIDTH && i > index) break;

                        lineH = Math.max(lineH, child.getMeasuredHeight());

                        lineX = lineW;
                    }
                }

                // center the row horizontally
                lineX = (WIDTH - lineX) / 2;

                // rows are stacked from the bottom upwards
                lineY -= lineH;
                // Places children from index up to i - 1 left to right, each with its top on
                // lineY, so shorter children line up along the row's top. With WIDTH 300 and a row
                // 240 wide, the offset is 30.
                for (; index < i; index++) {
                    child = getChildAt(index);
                    if (child.getVisibility() != GONE) {
                        lineW = lineX + child.getMeasuredWidth();

                        child.layout(lineX, lineY, lineW, lineY + child.getMeasuredHeight());

                        lineX = lineW;
                    }
                }
            }
        }
    }
}
