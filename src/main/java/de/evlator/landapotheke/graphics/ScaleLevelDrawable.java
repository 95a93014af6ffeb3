package de.evlator.landapotheke.graphics;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Holds one drawable per scale level and draws the one its level selects: level 0 the first,
 * levels past the end the last. All of them share this drawable's bounds, alpha and filter.
 * BitmapCache releases it through each drawable it holds.
 */
public class ScaleLevelDrawable extends Drawable {
	private final Drawable[] aDrawables;
	private int aIndex;

	public ScaleLevelDrawable(Drawable... pDrawables) {
		aDrawables = pDrawables;
	}

	/**
	 * The drawables, one per scale level, in level order.
	 */
	public Drawable[] getDrawables() {
		return aDrawables;
	}

	private Drawable getSelected() {
		return aDrawables.length == 0 ? null : aDrawables[aIndex];
	}

	@Override
	public void draw(Canvas canvas) {
		final Drawable lDrawable = getSelected();
		if (lDrawable != null) {
			lDrawable.draw(canvas);
		}
	}

	@Override
	public void setAlpha(int alpha) {
		for (Drawable lDrawable : aDrawables) {
			lDrawable.setAlpha(alpha);
		}
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		for (Drawable lDrawable : aDrawables) {
			lDrawable.setColorFilter(cf);
		}
	}

	@Override
	public int getOpacity() {
		final Drawable lDrawable = getSelected();
		return lDrawable != null ? lDrawable.getOpacity() : PixelFormat.TRANSPARENT;
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		for (Drawable lDrawable : aDrawables) {
			lDrawable.setBounds(bounds);
		}
	}

	@Override
	protected boolean onLevelChange(int level) {
		final int lIndex = Math.max(0, Math.min(level, aDrawables.length - 1));
		// Redraw only when another drawable is selected.
		final boolean lChanged = lIndex != aIndex;
		aIndex = lIndex;
		return lChanged;
	}
}
