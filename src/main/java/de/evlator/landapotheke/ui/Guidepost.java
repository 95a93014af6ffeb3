/*
 * Shows a guidepost image whose horizontal bands act as clickable item lines. `setType` picks the
 * drawable and the number of lines. `dispatchTouchEvent` treats a down/up pair that moved less
 * than 50 px on each axis as a click. It maps the y position of the up event to a line index,
 * scaled by screen density and by how much the drawable is stretched vertically. The registered
 * listener then gets the type and the line. Touch events also reach an optional swipe listener
 * through `onTouchEvent`.
 */
package de.evlator.landapotheke.ui;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import de.evlator.landapotheke.ui.util.OnSwipeTouchListener;

import dalvodex.landapotheke.R;

public final class Guidepost extends ScaleFitImageView {

	/**
	 * Each constant pairs a background drawable with the number of clickable lines drawn in it.
	 */
	public static enum Type {
		RECIPE(R.drawable.guidepost_recipe, 5), CURE(R.drawable.guidepost_cure, 5), INFO(
				R.drawable.guidepost_info, 4);

		public int bgResId;

		public int itemCount;

		/**
		 * Here `imgResId` is stored as `bgResId`.
		 */
		Type(int imgResId, int itemCount) {
			this.bgResId = imgResId;
			this.itemCount = itemCount;
		}
	}

	public static interface OnGuidepostClickListener {

		public void onGuidePostItemClick(Guidepost guidepost, Type type, int line);
	}

	// position of the last down event, to detect a click
	private final PointF downPosition;

	private Type type;

	private OnGuidepostClickListener listener;

	private OnSwipeTouchListener onSwipeTouchListener;

	public Guidepost(Context context) {
		super(context);
		downPosition = new PointF();
		init(context, null);
	}

	public Guidepost(Context context, AttributeSet attrs) {
		super(context, attrs);
		downPosition = new PointF();
		init(context, attrs);
	}

	public Guidepost(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		downPosition = new PointF();
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		setClickable(true);
	}

	/**
	 * Toggles the type: passing the current type again clears it and removes the image, and any
	 * other type replaces it.
	 */
	public void setType(Type type) {
		this.type = this.type == type ? null : type;
		if (this.type != null) {
			setImageDrawable(getContext().getResources().getDrawable(this.type.bgResId));
		} else {
			setImageDrawable(null);
		}
	}

	/**
	 * True while a type is set and its drawable is shown.
	 */
	public boolean isShowMe() {
		return type != null;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// remember the down position
			downPosition.x = ev.getX(0);
			downPosition.y = ev.getY(0);
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			// Maximum movement in pixels, per axis, for a down/up pair to count as a click.
			final float thresholdMove = 50.f;
			// check, that it's a click
			float yUp = ev.getY(0);
			if (Math.abs(downPosition.x - ev.getX(0)) < thresholdMove
					&& Math.abs(downPosition.y - yUp) < thresholdMove) {
				// map the click position to an item line of the drawable
				Drawable d = getDrawable();
				if (d != null) {
					// Ratio of the view height to the drawable's own height, so line positions
					// defined in drawable units follow the drawable as it is stretched.
					float scaleY = (float) getHeight() / d.getIntrinsicHeight();
					float scaledDensity = getContext().getResources().getDisplayMetrics().density
							* scaleY;
					int index = (int) ((yUp - (20.f * scaledDensity)) / (52.f * scaledDensity));
					// Clicks below the last line fall through to normal dispatch.
					if (index < type.itemCount && listener != null) {
						listener.onGuidePostItemClick(this, type, index);
						return true;
					}
				}
			}
		}

		// Reached for down events, moves, drags beyond the threshold and clicks that map to no
		// listener line.
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * The swipe listener sees every event that reaches this view but does not decide the return
	 * value.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (onSwipeTouchListener != null) {
			onSwipeTouchListener.onTouch(this, ev);
		}
		return super.onTouchEvent(ev);
	}

	public OnGuidepostClickListener getOnGuidepostClickListener() {
		return listener;
	}

	public void setOnGuidepostClickListener(OnGuidepostClickListener listener) {
		this.listener = listener;
	}

	public void setOnSwipeTouchListener(OnSwipeTouchListener onSwipeTouchListener) {
		this.onSwipeTouchListener = onSwipeTouchListener;
	}
}
