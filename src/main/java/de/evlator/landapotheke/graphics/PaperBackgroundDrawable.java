/*
 * Draws only the top and bottom bands of a background bitmap, each stretched to the full width of
 * the bounds, and leaves the middle unpainted. The band heights are 86 and 100 density-independent
 * pixels, converted to pixels.
 */
package de.evlator.landapotheke.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import dalvodex.landapotheke.R;

public class PaperBackgroundDrawable extends Drawable {
	private Rect aChunkRect;
	private Paint aPaint;
	private Bitmap bitmap;

	private Rect aSrc = new Rect();
	private Rect aDst = new Rect();

	public PaperBackgroundDrawable(Resources pResource) {
		float density = pResource.getDisplayMetrics().density;
		bitmap = BitmapFactory.decodeResource(pResource, R.drawable.tapete);
		int aOffsetTop = Math.round(86 * density);
		int aOffsetBottom = Math.round(100 * density);
		// aChunkRect serves only as a pair of heights: top holds the top band and bottom holds the
		// bottom band. For example, at density 2 they are 172 and 200, and the intrinsic height is
		// 372.
		aChunkRect = new Rect(0, aOffsetTop, 0, aOffsetBottom);
		aPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		// The bitmap's first rows go to the top of the bounds and its last rows to the bottom;
		// bounds shorter than both bands together make the two draws overlap.
		aSrc.set(0, 0, bitmap.getWidth(), aChunkRect.top);
		aDst.set(bounds.left, bounds.top, bounds.right, bounds.top + aChunkRect.top);
		canvas.drawBitmap(bitmap, aSrc, aDst, aPaint);
		aSrc.set(0, bitmap.getHeight() - aChunkRect.bottom, bitmap.getWidth(), bitmap.getHeight());
		aDst.set(bounds.left, bounds.bottom - aChunkRect.bottom, bounds.right, bounds.bottom);
		canvas.drawBitmap(bitmap, aSrc, aDst, aPaint);		
	}

	@Override
	public int getIntrinsicWidth()
	{
		return bitmap.getWidth();
	}

	@Override
	public int getIntrinsicHeight()
	{
		return aChunkRect.top + aChunkRect.bottom;
	}

	/**
	 * Alpha and color filter are ignored.
	 */
	@Override
	public void setAlpha(int alpha) {
		
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
	
	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		
		
	}
}
