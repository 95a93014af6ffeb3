/*
 * Draws one bitmap from a BitmapCache entry, either a single bitmap or a grid of 512-pixel tiles,
 * fitted into its bounds as plain, padded or cropped according to the flags. Until the entry is
 * LOADED, prepare and draw ask the cache to load it, either by queueing this drawable or by
 * loading at once. The transform matrix is rebuilt only after the bounds change or after a queued
 * load is noticed by pulse. When the drawable is finalized, it is released from the cache.
 */
package de.evlator.landapotheke.graphics;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;

class EntryDrawable extends PrepareableDrawable {
    /**
     * Width and height in pixels of each tile in a multi-bitmap entry; tiles are placed at
     * multiples of this size.
     */
    static final int TILE_SIZE = 512;
    static final int TILE_MINIMUM = 2048;

    /**
     * Bit set of BitmapCache FLAG_ values that choose pad, crop or queued loading.
     */
    int aFlags;
    final BitmapCache.Entry aEntry;

    private final BitmapCache aBitmapCache;
    private Paint aPaint;
    private Rect aRect;
    private Matrix aMatrix;
    private RectF aRectSource;
    private RectF aRectTarget;
    /**
     * Set by onBoundsChange, and by pulse after a queued load; draw rebuilds aMatrix only while
     * this is true.
     */
    private boolean aDirty;
    /**
     * True while this drawable waits in the cache's queue, so it is never queued twice.
     */
    private boolean aEnqueued;

    /**
     * Shared by every instance; setAlpha and setColorFilter copy it before changing anything.
     */
    private static final Paint PAINT_DEFAULT = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);

    static {
        PAINT_DEFAULT.setDither(true);
        PAINT_DEFAULT.setFilterBitmap(true);
        PAINT_DEFAULT.setAntiAlias(true);
    }


    EntryDrawable(BitmapCache pBitmapCache, BitmapCache.Entry pBitmapCacheEntry, int pFlags) {
        aBitmapCache = pBitmapCache;
        aEntry = pBitmapCacheEntry;
        aFlags = pFlags;

        aPaint = PAINT_DEFAULT;
        // The request is stored on the shared entry, so one cropping drawable sets it for every
        // user of that entry.
        if ((pFlags & BitmapCache.FLAG_CROP) == BitmapCache.FLAG_CROP) {
            pBitmapCacheEntry.flags |= BitmapCache.ENTRY_FLAG_CROP_REQUEST;
        }
    }


    protected void finalize() throws Throwable {
        aBitmapCache.release(this);

        super.finalize();
    }


    public boolean canDraw() {
        return (aEntry.state == BitmapCache.EntryState.LOADED);
    }

    /**
     * Returns true when the entry is loaded and false when it is broken. For queued or
     * still-loading entries it returns whether this drawable is in the queue. Otherwise it returns
     * the result of a synchronous load into the cache's temporary storage.
     */
    public boolean prepare() {
        if (aEntry.state == BitmapCache.EntryState.LOADED) {
            aEnqueued = false;
            return true;
        } else if (aEntry.state == BitmapCache.EntryState.BROKEN) {
            aEnqueued = false;

            return false;
        } else if (((aFlags & BitmapCache.FLAG_QUEUED) != 0) || (aEntry.state == BitmapCache.EntryState.LOADING)) {
            if (! aEnqueued) {
                aEnqueued = aBitmapCache.enqueue(aEntry, this);
            }

            return aEnqueued;
        }

        return aBitmapCache.load(aEntry, aBitmapCache.aTempStorage);
    }

    public void draw(Canvas pCanvas) {
        if (isVisible()) {
            if (aEntry.state == BitmapCache.EntryState.LOADED) {
                if (aDirty) {
                    if (aMatrix != null) {
                        aMatrix.reset();
                    }

                    if (aRect != null) {
                        copyBounds(aRect);
                    } else {
                        aRect = copyBounds();
                    }

                    // Padding wins over cropping when both flags are set, which matches
                    // getIntrinsicWidth.
                    if ((aFlags & BitmapCache.FLAG_PAD) != 0) {
                        // When the bounds have exactly the padded size, no scaling is needed, only
                        // a shift to the bounds' corner; at the origin the matrix stays as it was
                        // reset.
                        if ((aRect.width() == aEntry.realPadWidth) && (aRect.height() == aEntry.realPadHeight)) {
                            if ((aRect.left != 0) || (aRect.top != 0)) {
                                if (aMatrix == null) {
                                    aMatrix = new Matrix();
                                }

                                aMatrix.setTranslate(aRect.left, aRect.top);
                            }
                        } else {
                            if (aRectSource == null) {
                                // A new Matrix here also replaces one made earlier for a plain
                                // translation.
                                aMatrix = new Matrix();

                                aRectSource = new RectF(0, 0, aEntry.realPadWidth, aEntry.realPadHeight);
                                aRectTarget = new RectF(aRect);
                            } else {
                                aRectSource.set(0, 0, aEntry.realPadWidth, aEntry.realPadHeight);
                                aRectTarget.set(aRect);
                            }

                            // FILL scales each axis on its own; for example, a 200x100 source in
                            // 400x100 bounds gives a scale of 2 by 1, so the aspect ratio can
                            // change.
                            aMatrix.setRectToRect(aRectSource, aRectTarget, Matrix.ScaleToFit.FILL);
                        }
                    } else if ((aFlags & BitmapCache.FLAG_CROP) != 0) {
                        if ((aRect.width() == aEntry.realCropWidth) && (aRect.height() == aEntry.realCropHeight)) {
                            if ((aRect.left != 0) || (aRect.top != 0)) {
                                if (aMatrix == null) {
                                    aMatrix = new Matrix();
                                }

                                aMatrix.setTranslate(aRect.left, aRect.top);
                                // The crop offset is applied before the bounds offset, giving a
                                // total shift of (left - cropX, top - cropY).
                                aMatrix.preTranslate(-aEntry.cropX, -aEntry.cropY);
                            } else if ((aEntry.cropX != 0) || (aEntry.cropY != 0)) {
                                if (aMatrix == null) {
                                    aMatrix = new Matrix();
                                }

                                // For example, cropX 10 and cropY 20 with bounds at the origin
                                // shift the bitmap 10 left and 20 up, so the crop region starts at
                                // (0, 0).
                                aMatrix.setTranslate(-aEntry.cropX, -aEntry.cropY);
                            }
                        } else {
                            if (aRectSource == null) {
                                aMatrix = new Matrix();

                                // The source is the crop window inside the bitmap, so that window
                                // maps onto the bounds and the rest of the bitmap lands outside
                                // them.
                                aRectSource = new RectF(aEntry.cropX, aEntry.cropY, aEntry.cropX + aEntry.realCropWidth, aEntry.cropY + aEntry.realCropHeight);
                                aRectTarget = new RectF(aRect);
                            } else {
                                aRectSource.set(aEntry.cropX, aEntry.cropY, aEntry.cropX + aEntry.realCropWidth, aEntry.cropY + aEntry.realCropHeight);
                                aRectTarget.set(aRect);
                            }

                            aMatrix.setRectToRect(aRectSource, aRectTarget, Matrix.ScaleToFit.FILL);
                        }
                    } else {
                        if ((aRect.width() == aEntry.realWidth) && (aRect.height() == aEntry.realHeight)) {
                            if ((aRect.left != 0) || (aRect.top != 0)) {
                                if (aMatrix == null) {
                                    aMatrix = new Matrix();
                                }

                                aMatrix.setTranslate(aRect.left, aRect.top);
                            }
                        } else {
                            if (aRectSource == null) {
                                aMatrix = new Matrix();

                                aRectSource = new RectF(0, 0, aEntry.realWidth, aEntry.realHeight);
                                aRectTarget = new RectF(aRect);
                            } else {
                                aRectSource.set(0, 0, aEntry.realWidth, aEntry.realHeight);
                                aRectTarget.set(aRect);
                            }

                            aMatrix.setRectToRect(aRectSource, aRectTarget, Matrix.ScaleToFit.FILL);
                        }
                    }

                    aDirty = false;
                }

                // The canvas is saved only for a non-identity matrix, and the same test guards
                // restore, so save and restore stay paired.
                if ((aMatrix != null) && (aMatrix.isIdentity() == false)) {
                    pCanvas.save();
                    pCanvas.concat(aMatrix);
                }

                if (aEntry.bitmaps.length != 1) {
                    final int aCols = aEntry.columns;

                    int aY = 0;
                    // Tiles are stored row by row, aCols per row; for example, 6 bitmaps in 3
                    // columns draw at x 0, 512 and 1024 on rows y 0 and 512.
                    for (int i = 0; i < aEntry.bitmaps.length; i += aCols, aY += TILE_SIZE) {
                        for (int ii = 0, aX = 0; ii < aCols; ii++, aX += TILE_SIZE) {
                            pCanvas.drawBitmap(aEntry.bitmaps[i + ii], aX, aY, aPaint);
                        }
                    }
                } else {
                    pCanvas.drawBitmap(aEntry.bitmaps[0], 0, 0, aPaint);
                }

                if ((aMatrix != null) && (aMatrix.isIdentity() == false)) {
                    pCanvas.restore();
                }
            } else {
                // Nothing is drawn in this frame while the entry is not loaded; the load is
                // started instead.
                if ((aFlags & BitmapCache.FLAG_QUEUED) != 0) {
                    if (! aEnqueued) {
                        aEnqueued = aBitmapCache.enqueue(aEntry, this);
                    }
                } else {
                    // Registers this drawable on the entry, then loads it synchronously.
                    BitmapCache.addHolder(aEntry, this);

                    aBitmapCache.load(aEntry, aBitmapCache.aTempStorage);
                }
            }
        }
    }


    /**
     * Pad size wins over crop size, and the plain size applies when neither flag is set.
     */
    public int getIntrinsicWidth() {
        if ((aFlags & BitmapCache.FLAG_PAD) != 0) {
            return aEntry.padWidth;
        }

        if ((aFlags & BitmapCache.FLAG_CROP) != 0) {
            return aEntry.cropWidth;
        }

        return aEntry.width;
    }


    public int getIntrinsicHeight() {
        if ((aFlags & BitmapCache.FLAG_PAD) != 0) {
            return aEntry.padHeight;
        }

        if ((aFlags & BitmapCache.FLAG_CROP) != 0) {
            return aEntry.cropHeight;
        }

        return aEntry.height;
    }


    protected void onBoundsChange(Rect pRect) {
        super.onBoundsChange(pRect);

        aDirty = true;
    }


    public void setAlpha(int pAlpha) {
        // The shared default paint is copied before its first change, so other drawables keep the
        // original. An alpha of 255 on the default paint changes nothing, so the method returns
        // early.
        if (aPaint == PAINT_DEFAULT) {
            if (pAlpha == 0xFF) {
                return;
            }

            aPaint = new Paint(PAINT_DEFAULT);
        }

        aPaint.setAlpha(pAlpha);

        invalidateSelf();
    }


    public void setColorFilter(ColorFilter pColorFilter) {
        // Same copy-on-change rule as setAlpha; clearing the filter on the default paint does
        // nothing.
        if (aPaint == PAINT_DEFAULT) {
            if (pColorFilter == null) {
                return;
            }

            aPaint = new Paint(PAINT_DEFAULT);
        }

        aPaint.setColorFilter(pColorFilter);

        invalidateSelf();
    }


    public int getOpacity() {
        // Returns OPAQUE only when the entry has been tested for alpha, has none, and the paint
        // alpha is 255; otherwise it returns TRANSLUCENT.
        return (((aEntry.flags & BitmapCache.ENTRY_FLAG_ALPHA_TESTED) != 0) && ((aEntry.flags & BitmapCache.ENTRY_FLAG_HAS_ALPHA) == 0) && (aPaint.getAlpha() >= 0xFF) ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT);
    }


    /**
     * Does nothing until the entry is loaded. After a queued load it clears the queued mark and
     * forces the matrix to be rebuilt; in either case it then requests a redraw.
     */
    void pulse() {
        if (aEntry.state == BitmapCache.EntryState.LOADED) {
            if (aEnqueued) {
                aDirty = true;

                aEnqueued = false;
            }

            invalidateSelf();
        }
    }
}
