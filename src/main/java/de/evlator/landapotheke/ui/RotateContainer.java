/*
 * Hosts a single child and rotates it by a degree value that the container stores for itself
 * instead of applying it to its own View rotation. setRotation stores the value modulo 360 and,
 * when a child is present, switches that child's layer type and requests a new layout. onMeasure
 * copies the rotation onto the child and measures it, then remeasures it at an adjusted exact
 * width taken from its rotated corner points. onLayout centres the child in the padded area.
 */
package de.evlator.landapotheke.ui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import de.evlator.util.Helper;

/**
 * Exactly one direct child is allowed, and each addView overload throws IllegalStateException when
 * a child is already present.
 */
public class RotateContainer extends ViewGroup {

  private Paint aPaint;
  /**
   * Degrees applied to the child. Java's remainder keeps the sign, so the stored value lies
   * between -360 and 360, for example 450 becomes 90 and -30 stays -30.
   */
  private float aRotation;

  /**
   * Reusable buffer holding the child's four corners as x,y pairs, mapped through the child's
   * matrix during measurement.
   */
  private float[] aPts = new float[8];

  public RotateContainer(Context context) {

    this(context, null);
  }

  public RotateContainer(Context context, AttributeSet attrs) {

    this(context, attrs, 0);
  }

  public RotateContainer(Context context, AttributeSet attrs, int defStyle) {

    super(context, attrs, defStyle);
  }

  @Override
  public void addView(View child) {

    if (getChildCount() > 0) {
      throw new IllegalStateException("RotateContainer can host only one direct child");
    }

    super.addView(child);
  }

  @Override
  public void addView(View child, int index) {

    if (getChildCount() > 0) {
      throw new IllegalStateException("RotateContainer can host only one direct child");
    }

    super.addView(child, index);
  }

  @Override
  public void addView(View child, LayoutParams params) {

    if (getChildCount() > 0) {
      throw new IllegalStateException("RotateContainer can host only one direct child");
    }

    super.addView(child, params);
  }

  @Override
  public void addView(View child, int index, LayoutParams params) {

    if (getChildCount() > 0) {
      throw new IllegalStateException("RotateContainer can host only one direct child");
    }

    super.addView(child, index, params);

    // Matches the new child's layer type to the current rotation.
    refreshChildLayerType();
  }

  @Override
  public float getRotation() {
    
    return aRotation;
  }

  @Override
  public void setRotation(float value) {
    
    // The raw argument is compared with the reduced stored value, so 370 following 10 counts as a
    // change and stores 10 again.
    if (aRotation != value) {
      
      aRotation = value % 360;
      
      // Without a child only the value is kept, and onMeasure hands it to a child added later.
      if (getChildCount() > 0) {        
        refreshChildLayerType();
        requestLayout();
      }
    }
  }
  
  /**
   * X and Y rotation stay at 0 and their setters ignore input, so only in-plane rotation ever
   * reaches the child.
   */
  @Override
  public float getRotationX() {
    return 0;
  }

  @Override
  public void setRotationX(float rotationX) {}
  
  @Override
  public float getRotationY() {
    return 0;
  }

  @Override
  public void setRotationY(float rotationY) {}
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    if (getChildCount() > 0) {

      final View child = getChildAt(0);
  
      // Measure the child view
      int childWidthSpec = getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight(), child.getLayoutParams().width);
      int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), child.getLayoutParams().height);  
      // The rotation must be set before measuring so that child.getMatrix() below already includes
      // it.
      child.setRotation(aRotation);
      child.measure(childWidthSpec, childHeightSpec);
      
      // These first-pass sizes decide the container's own measured size below, even when the child
      // is remeasured.
      int childWidth = child.getMeasuredWidth();
      int childHeight = child.getMeasuredHeight();

      if (childWidth > 0 && childHeight > 0 && aRotation != 0) {
        
        // Measure rotated child bounds
        aPts[0] = 0; aPts[1] = 0; aPts[2] = childWidth - 1; aPts[3] = 0; aPts[4] = 0; aPts[5] = childHeight - 1; aPts[6] = childWidth - 1; aPts[7] = childHeight - 1;
        child.getMatrix().mapPoints(aPts);
        // Only the horizontal spread of the mapped corners is used. For a 100x50 child at 45
        // degrees the spread is about 104.6, so the width becomes 100 - (104 - 100) = 96. At 90
        // degrees the spread is 49, which gives 151.
        float maxX = Helper.max(aPts[0], aPts[2], aPts[4], aPts[6]);
        float minX = Helper.min(aPts[0], aPts[2], aPts[4], aPts[6]);
        
        // Remeasure the child, narrowed by the extra width of its rotated bounds, but not below 0
        childWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, childWidth - ((int) (maxX - minX) - childWidth)), MeasureSpec.EXACTLY);        
        // Height is unconstrained in the second pass, so the child at its new width takes whatever
        // height it measures to.
        childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(childWidthSpec, childHeightSpec);

      }

      // Set measured view dimension based on that child view
      setMeasuredDimension(childWidth + getPaddingLeft() + getPaddingRight(), childHeight + getPaddingTop() + getPaddingBottom());

    } else {
      
      // Without a child, the default View measurement applies.
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      
    }
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {

    if (getChildCount() > 0) {

      final View child = getChildAt(0);
      
      int width = r - l - (getPaddingLeft() + getPaddingRight());
      int height = b - t - (getPaddingTop() + getPaddingBottom());
      
      // The child is centred in the padded area. For example, width 300, child 200 and left
      // padding 10 give l = 60. A child wider than the area gets a negative offset and overflows
      // evenly on both sides.
      l = (width - child.getMeasuredWidth()) / 2 + getPaddingLeft();
      t = (height - child.getMeasuredHeight()) / 2 + getPaddingTop();
      r = l + child.getMeasuredWidth();
      b = t + child.getMeasuredHeight();  

      child.layout(l, t, r, b);

    }
  }
  
  /**
   * Determines whether to use software rendering if there is a rotation
   */
  private void refreshChildLayerType() {

    if (getChildCount() > 0) {
  
      // Ensure Paint object
      
      Paint paint = null;
      // Creates the Paint once and reuses it. While the rotation is 0 a null paint is passed and
      // the child gets a hardware layer.
      if (aRotation != 0) paint = aPaint != null ? aPaint : (aPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG));
      
      // Set layer type hardware or software depending on rotation
      
      getChildAt(0).setLayerType(aRotation != 0 ? LAYER_TYPE_SOFTWARE : LAYER_TYPE_HARDWARE, paint);
  
    }
  }
}
