/*
 * Static geometry helpers for touch and image code: straight-line and per-axis distances between
 * points and motion events, midpoints, fit and cover scale factors for an image in a view, a
 * power-of-two decode sample size, and trimming of fully transparent borders from a bitmap. The
 * distance, distanceX and distanceY overloads funnel into the four-float or two-float form. The
 * int measureScale variants convert to float and delegate to the float versions further down. The
 * class keeps no state.
 */
package de.evlator.landapotheke.ui.util;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.MotionEvent;

public class GraphicUtils {

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private GraphicUtils() {
    }

    /**
     * a bunch of distance measure utility methods
     */
    public static float distance(final PointF p0, final PointF p1) {
        return distance(p0.x, p0.y, p1.x, p1.y);
    }

    public static float distance(final PointF p0, float x, float y) {
        return distance(p0.x, p0.y, x, y);
    }

    public static float distance(final MotionEvent e, float x, float y) {
        return distance(e.getX(), e.getY(), x, y);
    }

    public static float distance(final PointF p0, MotionEvent e1) {
        return distance(p0.x, p0.y, e1.getX(), e1.getY());
    }

    /**
     * Pythagorean distance, e.g. (0,0) to (3,4) gives sqrt(9 + 16) = 5.
     */
    public static float distance(final float x0, final float y0, final float x1, final float y1) {
        float x = x0 - x1;
        float y = y0 - y1;

        return (float)Math.abs(Math.sqrt(x * x + y * y));
    }

    /**
     * Absolute difference along one axis, used by every distanceX and distanceY overload; e.g. 7
     * and 10 give 3.
     */
    public static float distance(final float a, final float b) {
        return Math.abs(a - b);
    }

    public static float distanceX(final PointF p0, final PointF p1) {
        return distance(p0.x, p1.x);
    }

    public static float distanceX(final PointF p0, final MotionEvent e1) {
        return distance(p0.x, e1.getX());
    }

    public static float distanceX(final MotionEvent e0, final float x1) {
        return distance(e0.getX(), x1);
    }

    public static float distanceX(final PointF p0, final float x1) {
        return distance(p0.x, x1);
    }

    public static float distanceY(final PointF p0, final PointF p1) {
        return distance(p0.y, p1.y);
    }

    public static float distanceY(final PointF p0, final MotionEvent e1) {
        return distance(p0.y, e1.getY());
    }

    public static float distanceY(final MotionEvent e0, final float y1) {
        return distance(e0.getY(), y1);
    }

    public static float distanceY(final PointF p0, final float y1) {
        return distance(p0.y, y1);
    }

    /**
     * Writes the midpoint into the caller's out point and returns that same object, so one PointF
     * can be reused; e.g. (0,0) and (4,2) give (2,1).
     */
    public static PointF center(final float x0, final float y0, final float x1, final float y1, final PointF out) {
        out.x = (x0 + x1) / 2.0f;
        out.y = (y0 + y1) / 2.0f;

        return out;
    }

    /**
     * Allocates a fresh PointF on each call.
     */
    public static PointF center(final float x0, final float y0, final float x1, final float y1) {
        final PointF ptf = new PointF();

        return center(x0, y0, x1, y1, ptf);
    }

    /**
     * Only the width is cast, but Java promotes the other ints to float, so this resolves to the
     * four-float fit calculation.
     */
    public static float measureScale(int aViewWidth, int aViewHeight, int aImageWidth, int aImageHeight) {
        return measureScale((float)aViewWidth, aViewHeight, aImageWidth, aImageHeight);
    }

    /**
     * Clamped to at least 1, so the image is only enlarged or kept; e.g. a 200-wide image in a
     * 100-wide view gives 0.5, raised to 1.
     */
    public static float measureScaleUp(final int aViewWidth, final int aViewHeight, final int aImageWidth, final int aImageHeight) {
        return Math.max(1.0f, measureScale((float)aViewWidth, (float)aViewHeight, (float)aImageWidth, (float)aImageHeight));
    }

    /**
     * Clamped to at most 1, so the image is only shrunk or kept.
     */
    public static float measureScaleDown(final int aViewWidth, final int aViewHeight, final int aImageWidth, final int aImageHeight) {
        return Math.min(1.0f, measureScale((float)aViewWidth, (float)aViewHeight, (float)aImageWidth, (float)aImageHeight));
    }

    public static float measureScaleOverscan(final int aViewWidth, final int aViewHeight, final int aImageWidth, final int aImageHeight) {
        return measureScaleOverscan((float)aViewWidth, (float)aViewHeight, (float)aImageWidth, (float)aImageHeight);
    }

    public static float spacing(float x0, float y0, float x1, float y1) {
        float x = x0 - x1;
        float y = y0 - y1;

        return (float)Math.sqrt(x * x + y * y);
    }

    /**
     * crop a bitmap when there are a transparent border surrounding it
     */
    public static Bitmap cropBitmapByAlpha(final Bitmap source) {
        // Without an alpha channel the bitmap is returned unchanged.
        if (source.hasAlpha()) {
            int lWidth = source.getWidth();
            int lHeight = source.getHeight();
            int lLeft = 0;
            int lTop = 0;
            int lBottom = lHeight;
            int lRight = lWidth;
            int lLoop;
            boolean lIsEmpty = true;

            // Top edge: counts rows from the top while every pixel in the row has a zero alpha
            // byte. The first row with any visible pixel clears the flag, which stops both loops
            // without counting that row.
            for (lLoop = 0; lIsEmpty && lLoop < lHeight; lLoop++) {
                for (int x = 0; lIsEmpty && x < lWidth; x++) {
                    lIsEmpty = (source.getPixel(x, lLoop) & 0xff000000) == 0;
                }

                lTop += lIsEmpty ? 1 : 0;
            }

            lIsEmpty = true;

            // Bottom edge: tests the row at lBottom - 1 and moves lBottom up while it is fully
            // transparent; starting at lTop limits the scan to rows not already trimmed.
            for (lLoop = lTop; lIsEmpty && lLoop < lHeight; lLoop++) {
                for (int y = 0; lIsEmpty && y < lWidth; y++) {
                    lIsEmpty = (source.getPixel(y, lBottom - 1) & 0xff000000) == 0;
                }

                lBottom -= lIsEmpty ? 1 : 0;
            }

            lIsEmpty = true;

            // Left edge: scans columns only within rows lTop to lBottom - 1, the rows already
            // known to hold content.
            for (lLoop = 0; lIsEmpty && lLoop < lWidth; lLoop++) {
                for (int y = lTop; lIsEmpty && y < lBottom; y++) {
                    lIsEmpty = (source.getPixel(lLoop, y) & 0xff000000) == 0;
                }

                lLeft += lIsEmpty ? 1 : 0;
            }

            lIsEmpty = true;

            // Right edge: tests the column at lRight - 1 within the same rows and moves lRight
            // left while it is transparent.
            for (lLoop = lLeft; lIsEmpty && lLoop < lWidth; lLoop++) {
                for (int y = lTop; lIsEmpty && y < lBottom; y++) {
                    lIsEmpty = (source.getPixel(lRight - 1, y) & 0xff000000) == 0;
                }

                lRight -= lIsEmpty ? 1 : 0;
            }

            if (lLeft == 0 && lTop == 0 && lRight == source.getWidth() && lBottom == source.getHeight()) {
                // do nothing
            } else if (lLeft == lRight || lTop == lBottom) { // entire image is empty
                // For a fully transparent image the top scan reaches lHeight, so the bottom and
                // right scans never run and lTop equals lBottom. The source is recycled and null
                // returned, so callers must handle null.
                source.recycle();
                return null;
            } else {
                // Bounds are half-open: lLeft and lTop are the first kept column and row, and
                // lRight and lBottom are one past the last. For example, a 10x10 bitmap with two
                // clear rows on top and one at the bottom gives lTop 2, lBottom 9 and height 7.
                final int width = lRight - lLeft;
                final int height = lBottom - lTop;

                // The source is recycled in finally either way, so callers must use only the
                // returned bitmap once trimming happens.
                try {
                    return android.graphics.Bitmap.createBitmap(source, lLeft, lTop, width, height);
                } finally {
                    source.recycle();
                }
            }
        }

        return source;
    }

    public static int calculateBitmapSampleSize(final int srcWidth, final int srcHeight, final int dstWidth, final int dstHeight) {
        // Any non-positive size yields 1, meaning no downsampling.
        if(srcWidth <= 0 || srcHeight <= 0 || dstWidth <= 0 || dstHeight <= 0) {
            return 1;
        }

        // These are integer ratios of source to destination, and the larger one is reduced to a
        // power of two. Example: 500 / 100 = 5 gives 4, and a ratio below 2 gives 1.
        int assistInt1 = srcWidth / dstWidth;
        int assistInt2 = srcHeight / dstHeight;
        int assistInt3 = Math.max(assistInt1, assistInt2);

        if(assistInt3 > 1) {
            // highest set bit of the ratio, i.e. the largest power of two not above it
            for(assistInt1 = Integer.MIN_VALUE; (assistInt1 & assistInt3) == 0; assistInt1 >>= 1) {
                continue;
            }

            // The signed shift copies the sign bit, so the mask grows as a run of ones from bit 31
            // downward. The loop stops at the first bit shared with the ratio, and because the
            // ratio has no higher bits the AND keeps only that bit; e.g. 5 (binary 101) gives 4.
            return assistInt1 & assistInt3;
        }

        return 1;
    }

    /**
     * calculate scale factor
     */
    public static float measureScale(final float viewWidth, final float viewHeight, final float imgWidth, final float imgHeight) {
        // Fit scale: the width factor is used unless it would make the image taller than the view,
        // in which case the height factor is taken. For a 100x100 view and a 200x400 image, the
        // width factor is 0.5 and 100 / 0.5 = 200 < 400, so the result is 100 / 400 = 0.25.
        float lScale = viewWidth / imgWidth;

        return viewHeight / lScale < imgHeight ? viewHeight / imgHeight : lScale;
    }

    public static float measureScale(final float viewWidth, final float imgWidth) {
        // Single-axis ratio of available to source size.
        return viewWidth / imgWidth;
    }

    public static float measureScaleOverscan(final float viewWidth, final float viewHeight, final float imgWidth, final float imgHeight) {
        // Cover scale: the reversed comparison keeps the factor that fills both sides. For the
        // same 100x100 view and 200x400 image, 200 > 400 is false, so 0.5 is kept and the scaled
        // height of 200 overflows the view.
        float lScale = viewWidth / imgWidth;

        return viewHeight / lScale > imgHeight ? viewHeight / imgHeight : lScale;
    }

}
