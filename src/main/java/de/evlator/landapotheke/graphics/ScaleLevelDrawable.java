package de.evlator.landapotheke.graphics;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;

/**
 * Holds one drawable per scale level and shows the one its level selects: level n the n-th.
 * BitmapCache releases it through each drawable it holds.
 */
public class ScaleLevelDrawable extends LevelListDrawable {
	private final Drawable[] aDrawables;

	public ScaleLevelDrawable(Drawable... pDrawables) {
		aDrawables = pDrawables;
		for (int i = 0; i < pDrawables.length; i++) {
			addLevel(i, i, pDrawables[i]);
		}
	}

	/**
	 * The drawables, one per scale level, in level order.
	 */
	public Drawable[] getDrawables() {
		return aDrawables;
	}
}
