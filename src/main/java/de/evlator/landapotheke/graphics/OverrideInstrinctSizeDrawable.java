/*
 * Wraps another drawable and passes drawing, alpha, color filter, bounds, level, state and padding
 * through to it. It reports a fixed intrinsic width and height given at construction instead of
 * the wrapped drawable's own size. So layout sizes by the given values, while drawing fills
 * whatever bounds are set.
 */
package de.evlator.landapotheke.graphics;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class OverrideInstrinctSizeDrawable extends Drawable
{
	private Drawable aDrawable;
	private int aInstrinctHeight;
	private int aInstrinctWidth;

	public OverrideInstrinctSizeDrawable (Drawable pDrawable,int pInstrinctWidth, int pInstrinctHeight)
	{
		aDrawable = pDrawable;
		aInstrinctWidth = pInstrinctWidth;
		aInstrinctHeight = pInstrinctHeight;
	}
	@Override
	public void draw(Canvas canvas)
	{
		aDrawable.draw(canvas);
	}

	@Override
	public void setAlpha(int alpha)
	{
		aDrawable.setAlpha(alpha);
		
	}

	@Override
	public void setColorFilter(ColorFilter cf)
	{

		aDrawable.setColorFilter(cf);
	}

	@Override
	public int getOpacity()
	{
		return aDrawable.getOpacity();
	}
	
	@Override
	protected void onBoundsChange(Rect bounds)
	{

		// Bounds are forwarded on every change, so the wrapped drawable always draws into this
		// drawable's bounds.
		aDrawable.setBounds(bounds);
	}
	
	@Override
	protected boolean onLevelChange(int level)
	{
		return aDrawable.setLevel(level);
	}
	@Override
	protected boolean onStateChange(int[] state)
	{
		return aDrawable.setState(state);
	}

	@Override
	public boolean isStateful()
	{
		return aDrawable.isStateful();
	}
	
	@Override
	public boolean getPadding(Rect padding)
	{
		return aDrawable.getPadding(padding);
	}
   
    @Override
    public int getIntrinsicWidth()
    {
    	return aInstrinctWidth;
    }
    
    @Override
    public int getIntrinsicHeight()
    {
    	return aInstrinctHeight;
    }
}
