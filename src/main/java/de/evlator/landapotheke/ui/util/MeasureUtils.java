/*
 * Turns a desired content size into measured sizes that honour Android MeasureSpec constraints,
 * for use inside onMeasure. getMeasuredSize resolves a single dimension. The two
 * measureDimensionWithAspectRatio methods resolve both dimensions while keeping an aspect ratio:
 * the plain one fits the aspect box inside the available space, and the Overscan one lets it cover
 * that space. Both take the scale factor from GraphicUtils and write into the caller's Point,
 * allocating one only when null is passed.
 */
package de.evlator.landapotheke.ui.util;

import android.graphics.Point;
import android.view.View;

public final class MeasureUtils {

    private MeasureUtils() {
    }

    /**
     * @param width is the requested size
     * @param measureSpec the MeasureSpec received by {@link View#onMeasure(int, int)}
     * @return the required size that is the best guess while taking into account the MeasureSpec
     *
     */
    public static int getMeasuredSize(final int width, final int measureSpec) {
        // EXACTLY forces the spec size, AT_MOST caps the request, and UNSPECIFIED or any other
        // mode keeps the request; e.g. a request of 300 under AT_MOST 200 gives 200.
        switch(View.MeasureSpec.getMode(measureSpec)) {
            case View.MeasureSpec.EXACTLY:
                return View.MeasureSpec.getSize(measureSpec);

            case View.MeasureSpec.AT_MOST:
                return Math.min(width, View.MeasureSpec.getSize(measureSpec));

            case View.MeasureSpec.UNSPECIFIED:
            default:
                return width;
        }
    }

    /**
     * Padding-free shortcut with all four paddings set to zero.
     */
    public static Point measureDimensionWithAspectRatio(final int aspectWidth, final int aspectHeight, final int widthSpec, final int heightSpec, final Point outSizeHolder) {
        return measureDimensionWithAspectRatio(aspectWidth, aspectHeight, 0, 0, 0, 0, widthSpec, heightSpec, outSizeHolder);
    }

    /**
     * Padding is subtracted from the available size before scaling and added back to the scaled
     * aspect size.
     */
    public static Point measureDimensionWithAspectRatio(final int aspectWidth,
            final int aspectHeight,
            final int paddingLeft,
            final int paddingTop,
            final int paddingRight,
            final int paddingBottom,
            final int widthSpec,
            final int heightSpec,
            Point outSizeHolder) {
        float lScale;
        int lWidthMode = View.MeasureSpec.getMode(widthSpec);
        int lWidthSize = View.MeasureSpec.getSize(widthSpec);
        int lHeightMode = View.MeasureSpec.getMode(heightSpec);
        int lHeightSize = View.MeasureSpec.getSize(heightSpec);

        // Size Holder
        if(outSizeHolder == null) {
            outSizeHolder = new Point();
        }

        // Calculate target dimensions.
        if(lWidthMode == View.MeasureSpec.EXACTLY && lHeightMode == View.MeasureSpec.EXACTLY) { // width and height are set exactly
            outSizeHolder.x = lWidthSize;
            outSizeHolder.y = lHeightSize;
        } else if(lWidthMode == View.MeasureSpec.UNSPECIFIED && lHeightMode == View.MeasureSpec.UNSPECIFIED) { // both sides are unspecified
            // With no constraint at all, the aspect size itself is taken as pixels, plus padding.
            outSizeHolder.x = aspectWidth + paddingLeft + paddingRight;
            outSizeHolder.y = aspectHeight + paddingTop + paddingBottom;
        } else { // scale the aspect size into the given bounds
            if(lWidthMode != View.MeasureSpec.UNSPECIFIED) {
                if(lHeightMode == View.MeasureSpec.UNSPECIFIED) {
                    // Only the width is bounded, so the width factor alone decides; e.g. a width
                    // of 400 with 20 padding each side and an aspect width of 180 gives 360 / 180
                    // = 2.
                    lScale = GraphicUtils.measureScale(lWidthSize - paddingLeft - paddingRight, aspectWidth);
                } else {
                    // Both sides bounded: the fit scale works out to the smaller of the two axis
                    // factors, so the box fits both ways.
                    lScale = GraphicUtils.measureScale(lWidthSize - paddingLeft - paddingRight, lHeightSize - paddingTop - paddingBottom, aspectWidth, aspectHeight);
                }
            } else {
                // Integer.MAX_VALUE makes the width factor very large, so for positive sizes the
                // height factor is chosen.
                lScale = GraphicUtils.measureScale(Integer.MAX_VALUE, lHeightSize - paddingTop - paddingBottom, aspectWidth, aspectHeight);
            }

            // width
            if(lWidthMode == View.MeasureSpec.EXACTLY) {
                outSizeHolder.x = lWidthSize;
            } else {
                // The scaled width is rounded to the nearest pixel before padding is added, then
                // capped by the spec size under AT_MOST.
                outSizeHolder.x = Math.round(aspectWidth * lScale) + paddingLeft + paddingRight;

                if(lWidthMode == View.MeasureSpec.AT_MOST) {
                    outSizeHolder.x = Math.min(lWidthSize, outSizeHolder.x);
                }
            }

            // height
            if(lHeightMode == View.MeasureSpec.EXACTLY) {
                outSizeHolder.y = lHeightSize;
            } else {
                // Same rounding and AT_MOST cap as the width.
                outSizeHolder.y = Math.round(aspectHeight * lScale) + paddingTop + paddingBottom;

                if(lHeightMode == View.MeasureSpec.AT_MOST) {
                    outSizeHolder.y = Math.min(lHeightSize, outSizeHolder.y);
                }
            }
        }
        return outSizeHolder;
    }

    /**
     * Same cases as the fit variant, except that when both sides are bounded the scale covers the
     * area, so one side can exceed its bound until the clamps below.
     */
    public static Point measureDimensionWithAspectRatioOverscan(final int aspectWidth,
            final int aspectHeight,
            final int paddingLeft,
            final int paddingTop,
            final int paddingRight,
            final int paddingBottom,
            final int widthSpec,
            final int heightSpec,
            Point outSizeHolder) {
        float lScale;
        int lWidthMode = View.MeasureSpec.getMode(widthSpec);
        int lWidthSize = View.MeasureSpec.getSize(widthSpec);
        int lHeightMode = View.MeasureSpec.getMode(heightSpec);
        int lHeightSize = View.MeasureSpec.getSize(heightSpec);

        // Size Holder
        if(outSizeHolder == null) {
            outSizeHolder = new Point();
        }

        // Calculate target dimensions.
        if(lWidthMode == View.MeasureSpec.EXACTLY && lHeightMode == View.MeasureSpec.EXACTLY) { // width and height are set exactly
            outSizeHolder.x = lWidthSize;
            outSizeHolder.y = lHeightSize;
        } else if(lWidthMode == View.MeasureSpec.UNSPECIFIED && lHeightMode == View.MeasureSpec.UNSPECIFIED) { // both sides are unspecified
            outSizeHolder.x = aspectWidth + paddingLeft + paddingRight;
            outSizeHolder.y = aspectHeight + paddingTop + paddingBottom;
        } else { // scale the aspect size so that it covers the given bounds
            if(lWidthMode != View.MeasureSpec.UNSPECIFIED) {
                if(lHeightMode == View.MeasureSpec.UNSPECIFIED) {
                    lScale = GraphicUtils.measureScale(lWidthSize - paddingLeft - paddingRight, aspectWidth);
                } else {
                    lScale = GraphicUtils.measureScaleOverscan(lWidthSize - paddingLeft - paddingRight, lHeightSize - paddingTop - paddingBottom, aspectWidth, aspectHeight);
                }
            } else {
                // Width is unspecified, so the scale follows the available height alone.
                lScale = GraphicUtils.measureScale(lHeightSize - paddingTop - paddingBottom, aspectHeight);
            }

            // get size
            outSizeHolder.x = Math.round(aspectWidth * lScale) + paddingLeft + paddingRight;
            outSizeHolder.y = Math.round(aspectHeight * lScale) + paddingTop + paddingBottom;

            if((lWidthMode == View.MeasureSpec.EXACTLY) || (lWidthMode == View.MeasureSpec.AT_MOST && (outSizeHolder.x > lWidthSize))) {
                outSizeHolder.x = lWidthSize;
            }
            if((lHeightMode == View.MeasureSpec.EXACTLY) || (lHeightMode == View.MeasureSpec.AT_MOST && (outSizeHolder.y > lHeightSize))) {
                outSizeHolder.y = lHeightSize;
            }
        }
        return outSizeHolder;
    }

}
