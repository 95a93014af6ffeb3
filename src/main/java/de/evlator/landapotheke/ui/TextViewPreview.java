/*
 * TextView that, in preview mode, shows about half of a long text and fades it from the text color
 * at the top to transparent. setIsPreview switches the mode, onMeasure caps the line count, and
 * onDraw rebuilds the gradient shader whenever the view height differs from the height it was
 * built for.
 */
package de.evlator.landapotheke.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;

import dalvodex.landapotheke.R;

public class TextViewPreview extends TextView {

	/**
	 * Height the current shader was built for; -1 forces a rebuild on the next draw.
	 */
	int aMeasureHeight;
	float[] aPreviewFlow = new float[]{0, 1};
	boolean aIsPreview = false;
	/**
	 * Gradient colors: the text color captured at construction, then the transparent resource
	 * color.
	 */
	int[] aPreviewColors = new int[2];

	public TextViewPreview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		int color_clearWhite = getContext().getResources().getColor(R.color.transparent);
		int text_color = getCurrentTextColor();
		aPreviewColors[0] = text_color;
		aPreviewColors[1] = color_clearWhite;
	}

	public TextViewPreview(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TextViewPreview(Context context) {
		this(context, null);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (aIsPreview) {
			int line = getLineCount();
			if (line > 4 ) {
				// Example: 10 lines are capped at 6; texts of 4 lines or fewer are left untouched.
				this.setMaxLines(line/2 + 1);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if(aIsPreview) {
		if (aMeasureHeight != this.getHeight()) {
			aMeasureHeight = this.getHeight();
			// The gradient reaches transparency at three quarters of the height, and CLAMP keeps
			// the rest transparent; a 200 px view fades over its top 150 px.
			Shader textShader = new LinearGradient(0, 0, 0, (aMeasureHeight*3)/4,
					aPreviewColors, aPreviewFlow, Shader.TileMode.CLAMP);

			getPaint().setShader(textShader);

			}
		}
		super.onDraw(canvas);
	}

	public void setIsPreview(boolean isPreview) {
		if (aIsPreview != isPreview ){
			aIsPreview = isPreview;
				if (isPreview) {
					aMeasureHeight = -1;
				} else {
					// Dropping the shader makes the text draw in its plain color again, and the
					// full text is shown again.
					this.getPaint().setShader(null);
					this.setMaxLines(Integer.MAX_VALUE);
				}
			this.invalidate();
		}
	}

}
