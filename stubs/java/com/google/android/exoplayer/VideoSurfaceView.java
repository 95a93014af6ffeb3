// Stands in for ExoPlayer r1 (com.google.android.exoplayer.VideoSurfaceView), a renderer not
// rebuilt here. A plain SurfaceView that keeps the video's aspect ratio.
package com.google.android.exoplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * A SurfaceView that measures itself to the video's width-to-height ratio once that is known.
 */
public class VideoSurfaceView extends SurfaceView
{
	// 0 while the ratio is unknown
	private float	aVideoWidthHeightRatio;


	public VideoSurfaceView(Context pContext)
	{
		super(pContext);
	}


	public VideoSurfaceView(Context pContext, AttributeSet pAttrs)
	{
		super(pContext, pAttrs);
	}


	public void setVideoWidthHeightRatio(float pRatio)
	{
		if (aVideoWidthHeightRatio != pRatio)
		{
			aVideoWidthHeightRatio = pRatio;
			requestLayout();
		}
	}


	/**
	 * Shrinks the measured width or height so the view has the video's ratio.
	 */
	@Override
	protected void onMeasure(int pWidthMeasureSpec, int pHeightMeasureSpec)
	{
		super.onMeasure(pWidthMeasureSpec, pHeightMeasureSpec);
		int aWidth = getMeasuredWidth();
		int aHeight = getMeasuredHeight();
		if (aVideoWidthHeightRatio <= 0 || aWidth == 0 || aHeight == 0)
			return;
		if (aWidth > aHeight * aVideoWidthHeightRatio)
			aWidth = (int) (aHeight * aVideoWidthHeightRatio);
		else
			aHeight = (int) (aWidth / aVideoWidthHeightRatio);
		setMeasuredDimension(aWidth, aHeight);
	}
}
