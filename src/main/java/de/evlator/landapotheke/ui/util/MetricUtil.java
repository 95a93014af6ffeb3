/*
 * Converts density-independent pixels to physical pixels and reports the shorter and longer side
 * of the default display in real pixels, cached per Context. The two screen-size methods share a
 * pair of WeakHashMaps under a class-wide lock. Whichever method runs first fills both entries, so
 * the other then reads from the cache. A result of -1 means no window manager was available; it is
 * not stored, so a later call tries again.
 */
package de.evlator.landapotheke.ui.util;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.WeakHashMap;

public class MetricUtil {

    /**
     * Keys are held weakly, so a cached size does not keep its Context alive; both maps are
     * created lazily inside the synchronized blocks.
     */
    private static WeakHashMap<Context, Integer> aSmallestScreenSize;
    private static WeakHashMap<Context, Integer> aLargestScreenSize;

    private MetricUtil() {
    }

    static public int dpToPx(int dp, final Context context) {
        return dpToPx(dp, context.getResources().getDisplayMetrics());
    }

    static public int dpToPx(int dp, final DisplayMetrics metrics) {
        // Rounds to the nearest pixel; e.g. 10 dp at density 1.5 gives 15, and 3 dp gives 4.5,
        // rounded to 5.
        return Math.round(dp * metrics.density);
    }

    static public int dpToPx(float dp, final Context context) {
        return dpToPx(dp, context.getResources().getDisplayMetrics());
    }

    static public int dpToPx(float dp, final DisplayMetrics metrics) {
        return Math.round(dp * metrics.density);
    }

    static public int measureSmallestScreenSize(Context aContext) {
        DisplayMetrics lDm;

        // Both maps are created here, not only the one read, because a cache miss fills both.
        synchronized(MetricUtil.class) {
            if (aSmallestScreenSize == null) {
                aSmallestScreenSize = new WeakHashMap<Context, Integer>();
            }
            if (aLargestScreenSize == null) {
                aLargestScreenSize = new WeakHashMap<Context, Integer>();
            }
            Integer lSize = aSmallestScreenSize.get(aContext);
            // A missing entry triggers a fresh measurement.
            if ((lSize == null) || (lSize == -1)) {
                WindowManager lWm = (WindowManager)aContext.getSystemService(Context.WINDOW_SERVICE);
                if (lWm != null) {
                    lDm = aContext.getResources().getDisplayMetrics();
                    Display lDisplay = lWm.getDefaultDisplay();
                    Point lOut = new Point();
                    // getRealSize gives the full display size; the resource metrics serve only to
                    // tell portrait from landscape.
                    lDisplay.getRealSize(lOut);
                    // portrait: swap so that x holds the larger and y the smaller side
                    if (lDm.widthPixels <= lDm.heightPixels) {
                        lOut = new Point(lOut.y, lOut.x);
                    }
                    // On a portrait 1080x1920 display the real size (1080, 1920) is swapped to
                    // (1920, 1080), so smallest is 1080 and largest is 1920.
                    aSmallestScreenSize.put(aContext, lOut.y);
                    aLargestScreenSize.put(aContext, lOut.x);
                    return lOut.y;
                }
                return -1;
            }

            return lSize;
        }
    }

    static public int measureLargestScreenSize(Context aContext) {
        DisplayMetrics lDm;

        synchronized(MetricUtil.class) {
            if (aSmallestScreenSize == null) {
                aSmallestScreenSize = new WeakHashMap<Context, Integer>();
            }
            if (aLargestScreenSize == null) {
                aLargestScreenSize = new WeakHashMap<Context, Integer>();
            }
            Integer lSize = aLargestScreenSize.get(aContext);
            if ((lSize == null) || (lSize == -1)) {
                WindowManager lWm = (WindowManager)aContext.getSystemService(Context.WINDOW_SERVICE);
                if (lWm != null) {
                    lDm = aContext.getResources().getDisplayMetrics();
                    Display lDisplay = lWm.getDefaultDisplay();
                    Point lOut = new Point();
                    lDisplay.getRealSize(lOut);
                    // portrait: swap so that x holds the larger and y the smaller side
                    if (lDm.widthPixels <= lDm.heightPixels) {
                        lOut = new Point(lOut.y, lOut.x);
                    }
                    aSmallestScreenSize.put(aContext, lOut.y);
                    aLargestScreenSize.put(aContext, lOut.x);
                    // Mirrors measureSmallestScreenSize but yields the longer side.
                    lSize = lOut.x;
                } else {
                    lSize = -1;
                }
            }

            return lSize;
        }
    }

}
