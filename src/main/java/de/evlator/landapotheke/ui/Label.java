/*
 * Draws a single line of text read from the `android:text` attribute. It uses a fixed green
 * colour, a 60 dp size and a cached asset typeface. The text is drawn 15 px from the left and
 * vertically centred in the current clip bounds.
 */
package de.evlator.landapotheke.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import de.evlator.landapotheke.ui.util.MetricUtil;
import de.evlator.landapotheke.ui.util.TypefaceCache;

import dalvodex.landapotheke.R;

public final class Label extends View {

	private final TextPaint paint;

	private final Rect clipBounds;

	private String text;

	public Label(Context context) {
		super(context);
		paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		clipBounds = new Rect();
		init(context, null);
	}

	public Label(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		clipBounds = new Rect();
		init(context, attrs);
	}

	public Label(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		clipBounds = new Rect();
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		paint.setColor(context.getResources().getColor(R.color.green));
		// The size is converted from dp once at construction, so it does not change with later
		// configuration changes.
		paint.setTextSize(MetricUtil.dpToPx(60, context));
		Typeface typeface = TypefaceCache.getAssetTypeface(context,
				"ambiance_bt_light", Typeface.NORMAL);
		paint.setTypeface(typeface);

		// get android attributes, e.g. text
		// Only one attribute is requested, so index 0 is android:text. If the attribute is absent,
		// text is empty.
		TypedArray styledAttrs = context.obtainStyledAttributes(attrs,
				new int[] { android.R.attr.text });
		text = styledAttrs.getString(0);
		if (text == null) text = "";
		styledAttrs.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// get the current bounding for clipping
		canvas.getClipBounds(clipBounds);
		// The baseline is half the height minus the average of descent and ascent, which centres
		// the glyph box. For example, with height 100, ascent -45 and descent 11, the baseline is
		// 50 + 17 = 67. The integer division truncates odd heights.
		float center = clipBounds.height() / 2 - (paint.descent() + paint.ascent()) / 2;
		// The x offset of 15 is in raw pixels, not dp.
		canvas.drawText(text, 15f, (int) center, paint);
	}
}
