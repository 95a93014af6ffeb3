/*
 * Draws one Drawable scaled into the padded area of the view, and measures the view to keep the
 * drawable's aspect ratio, optionally capped by a maximum width and height. At each layout,
 * updateDrawable picks a scale from GraphicUtils according to adjustViewBounds, places the scaled
 * size inside the padded rectangle by gravity and stores the result as the drawable's bounds.
 * onDraw clips to the padding and draws. Replacing the drawable moves the callback and colour
 * filter to the new one, and a bitmap given through setImageBitmap is recycled on replacement only
 * when recycling is enabled.
 */
package de.evlator.landapotheke.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import de.evlator.landapotheke.ui.util.GraphicUtils;
import de.evlator.landapotheke.ui.util.MeasureUtils;
import de.evlator.landapotheke.ui.util.ViewUtil;

import java.util.Arrays;

public class ScaleFitImageView extends View implements IViewMaxSize {

  /**
   * obtainStyledAttributes needs the attribute ids in ascending order, so the static block sorts
   * this array and finds each index by binary search in the sorted order.
   */
  private static final int[] ATTRS       = new int[] { android.R.attr.gravity, android.R.attr.src, android.R.attr.adjustViewBounds };

  private static final int   ATTR_SRC;
  private static final int   ATTR_GRAVITY;
  private static final int   ATTR_ADJUST_VIEW_BOUNDS;

  static {
    Arrays.sort(ATTRS);
    ATTR_SRC  = Arrays.binarySearch(ATTRS, android.R.attr.src);
    ATTR_GRAVITY = Arrays.binarySearch(ATTRS, android.R.attr.gravity);
    ATTR_ADJUST_VIEW_BOUNDS = Arrays.binarySearch(ATTRS, android.R.attr.adjustViewBounds);
  }

  private Drawable    aDrawable;
  private ColorFilter aColorFilter;
  private int         aGravity = Gravity.CENTER;

  private final Point aDimension = new Point();
  private final Rect  aContainer = new Rect();

  /**
   * -1 means no limit, and the setters clamp any smaller value to -1.
   */
  private int         mMaxWidth = -1;
  private int         mMaxHeight = -1;
  private boolean     aAdjustViewBounds = true;

  /**
   * Off by default. aRecycle marks that the current drawable wraps a bitmap from setImageBitmap,
   * and both flags must be true before recycle() frees that bitmap.
   */
  private boolean     mRecycleEnabled = false;
  private boolean     aRecycle = false;

  public ScaleFitImageView(Context context) {

    this(context, null);
  }

  public ScaleFitImageView(Context context, AttributeSet attrs) {

    this(context, attrs, 0);
  }

  public ScaleFitImageView(Context context, AttributeSet attrs, int defStyle) {

    super(context, attrs, defStyle);

    if (attrs != null) {

      ViewUtil.parseAttributes(this, attrs, defStyle);

      final TypedArray a = getContext().obtainStyledAttributes(attrs, ATTRS);

      aDrawable = a.getDrawable(ATTR_SRC);
      aGravity = a.getInt(ATTR_GRAVITY, Gravity.CENTER);
      aAdjustViewBounds = a.getBoolean(ATTR_ADJUST_VIEW_BOUNDS, true);

      a.recycle();
    }
  }

  @Override
  protected void drawableStateChanged() {

    super.drawableStateChanged();

    if (aDrawable != null && aDrawable.isStateful()) {
      aDrawable.setState(getDrawableState());
    }
  }

  @Override
  public void invalidateDrawable(Drawable drawable) {

    // A drawable whose bounds are still empty gets them from the current size before the relayout,
    // so it can draw without waiting for onLayout.
    if (verifyDrawable(drawable)) {

      if (drawable == aDrawable) {

        if (drawable.getBounds().isEmpty()) {
          updateDrawable(getWidth(), getHeight());
        }

        requestLayout();
      }
    }
    super.invalidateDrawable(drawable);

  }

  @Override
  protected boolean verifyDrawable(Drawable dr) {

    // A null drawable is never accepted, and any drawable other than aDrawable is left to the View
    // implementation.
    if (dr != null) {

      if (dr == aDrawable) {
        return true;
      } else {
        return super.verifyDrawable(dr);
      }

    } else {
      return false;
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    int maxWidth = -1;
    int maxHeight = -1;
    // A maximum applies only when the parent gives no exact size. It then replaces the parent's
    // spec with AT_MOST the smaller of max and the parent's bound. With max 300, AT_MOST 500
    // becomes AT_MOST 300, and AT_MOST 200 stays AT_MOST 200.
    if (mMaxWidth != -1 && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
      maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST ? Math.min(mMaxWidth, MeasureSpec.getSize(widthMeasureSpec)) : mMaxWidth;
    }
    if (mMaxHeight != -1 && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
      maxHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ? Math.min(mMaxHeight, MeasureSpec.getSize(heightMeasureSpec)) : mMaxHeight;
    }

    if (maxWidth != -1) widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
    if (maxHeight != -1) heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);

    // The drawable sizes the view only when both intrinsic dimensions are known, that is neither
    // is -1. Otherwise, or with no drawable, the default measurement runs on the possibly capped
    // specs.
    if (aDrawable != null) {

      int w = aDrawable.getIntrinsicWidth();
      int h = aDrawable.getIntrinsicHeight();

      if (w != -1 && h != -1) {

        // The measuring helper follows adjustViewBounds, in the same way as the choice of scale
        // function in updateDrawable.
        if (aAdjustViewBounds) {
          MeasureUtils.measureDimensionWithAspectRatio(w, h, getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom(), widthMeasureSpec, heightMeasureSpec, aDimension);
        } else {
          MeasureUtils.measureDimensionWithAspectRatioOverscan(w, h, getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom(), widthMeasureSpec, heightMeasureSpec, aDimension);
        }

        w = aDimension.x;
        h = aDimension.y;

        setMeasuredDimension(w, h);
        return;
      }
    }

    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

    super.onLayout(changed, left, top, right, bottom);

    // The drawable bounds are recomputed from the new size on every layout, even when changed is
    // false.
    updateDrawable(right - left, bottom - top);
  }

  private void updateDrawable(int width, int height) {

    if (aDrawable != null) {

      int w = aDrawable.getIntrinsicWidth();
      int h = aDrawable.getIntrinsicHeight();

      aContainer.set(getPaddingLeft(), getPaddingTop(), width - getPaddingRight(), height - getPaddingBottom());

      // With an unknown intrinsic size, the drawable keeps its previous bounds.
      if (!(w == -1 || h == -1)) {

        float s;
        if (aAdjustViewBounds) {
          s = GraphicUtils.measureScale(aContainer.width(), aContainer.height(), w, h);
        } else {
          s = GraphicUtils.measureScaleOverscan(aContainer.width(), aContainer.height(), w, h);
        }

        int gravity = aGravity;

        // aContainer is both the input area and the output, so the padded rectangle is overwritten
        // by the placed one. For example, a padded area of 200x100 with a 50x50 drawable at scale
        // 2 gives 100x100, which centre gravity puts at x 50 to 150.
        Gravity.apply(gravity, Math.round(w * s), Math.round(h * s), aContainer, aContainer);
        aDrawable.setBounds(aContainer);
      }

    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    if (aDrawable != null) {

      canvas.save();
      // The clip keeps a drawable whose placed bounds are larger than the padded area from
      // painting over the padding.
      canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());

      aDrawable.draw(canvas);

      canvas.restore();
    }
  }

  public void setImageBitmap(Bitmap bitmap) {

    // Frees the previous bitmap first. The call inside setImageDrawable then finds the flag
    // already cleared.
    recycle();

    setImageDrawable(new BitmapDrawable(getResources(), bitmap));

    // Set after setImageDrawable because that call resets the flag. A null bitmap still gets a
    // BitmapDrawable but is never marked for recycling.
    aRecycle = bitmap != null;
  }

  public void setImageDrawable(Drawable drawable) {

    // Passing the current drawable again does nothing, so it causes no relayout and no recycling.
    if (aDrawable != drawable) {

      // A bitmap from setImageBitmap is recycled now, if enabled, and the flag no longer applies.
      recycle();
      aRecycle = false;

      if (aDrawable != null) {
        // Detaches the old drawable so that its invalidations no longer reach this view.
        aDrawable.setCallback(null);

        // The filter is cleared only when this view had applied one.
        if (aColorFilter != null) {
          aDrawable.clearColorFilter();
        }
      }

      aDrawable = drawable;

      if (aDrawable != null) {

        aDrawable.setCallback(this);

        if (aColorFilter != null) {
          aDrawable.setColorFilter(aColorFilter);
        }
      }

      requestLayout();
      invalidate();

    }
  }

  private void recycle() {

    if (aRecycle && mRecycleEnabled) {

      final Drawable drawable = getDrawable();
      // Only a BitmapDrawable has a bitmap to free, and one that is already recycled is skipped.
      if (drawable instanceof BitmapDrawable) {
        final Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
      }

      aRecycle = false;
    }
  }

  public boolean isRecycleEnabled() {

    return mRecycleEnabled;
  }

  public void setRecycleEnabled(boolean enabled) {

    mRecycleEnabled = enabled;
  }

  public Drawable getDrawable() {

    return aDrawable;
  }

  public ColorFilter getColorFilter() {

    return aColorFilter;
  }

  public void setColorFilter(ColorFilter colorFilter) {

    // Filters are compared by identity, so an equal but distinct filter is still applied again.
    if (aColorFilter != colorFilter) {

      aColorFilter = colorFilter;

      if (aDrawable != null) {
        if (colorFilter != null) {
          aDrawable.setColorFilter(colorFilter);
        } else {
          aDrawable.clearColorFilter();
        }
      }
    }
  }

  @Override
  public int getMaxWidth() {

    return mMaxWidth;
  }

  @Override
  public void setMaxWidth(int maxWidth) {

    // Values below -1 become -1, which means no limit. A change triggers a new measurement.
    maxWidth = Math.max(-1, maxWidth);

    if (mMaxWidth != maxWidth) {
      mMaxWidth = maxWidth;
      requestLayout();
    }
  }

  @Override
  public int getMaxHeight() {

    return mMaxHeight;
  }

  @Override
  public void setMaxHeight(int maxHeight) {

    maxHeight = Math.max(-1, maxHeight);

    if (mMaxHeight != maxHeight) {
      mMaxHeight = maxHeight;
      requestLayout();
    }
  }

  public boolean isAdjustViewBounds() {
      return aAdjustViewBounds;
  }

  public void setAdjustViewBounds(boolean adjustViewBounds) {
      if (aAdjustViewBounds != adjustViewBounds) {
    	  aAdjustViewBounds = adjustViewBounds;
          requestLayout();
      }
  }
}
