package de.evlator.landapotheke.exoplayer.util;

import android.app.Activity;
import android.view.View;

/**
 * Hides and shows the system bars through an anchor view's system UI flags, and tells its
 * listener each time they change, so the caller can hide and show its own controls with them.
 * The bars start out shown.
 */
public class SystemUiHider
{
	/**
	 * Told when the system bars are shown or hidden.
	 */
	public interface OnVisibilityChangeListener
	{
		void onVisibilityChange(boolean pVisible);
	}


	/** Hide the status bar. */
	public static final int				FLAG_FULLSCREEN			= 0x2;
	/** Hide the navigation bar as well; includes FLAG_FULLSCREEN. */
	public static final int				FLAG_HIDE_NAVIGATION	= FLAG_FULLSCREEN | 0x4;

	private final Activity				aActivity;
	private final View					aAnchorView;
	// the system UI flags that hide() sets
	private final int					aHideFlags;
	private boolean						aVisible				= true;
	private OnVisibilityChangeListener	aListener;


	/**
	 * @param pAnchorView The view whose system UI flags are set
	 * @param pFlags FLAG_ constants saying which bars to hide
	 */
	public static SystemUiHider getInstance(Activity pActivity, View pAnchorView, int pFlags)
	{
		return new SystemUiHider(pActivity, pAnchorView, pFlags);
	}


	private SystemUiHider(Activity pActivity, View pAnchorView, int pFlags)
	{
		aActivity = pActivity;
		aAnchorView = pAnchorView;
		int aHideFlags = 0;
		if ((pFlags & FLAG_FULLSCREEN) != 0)
			aHideFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
		if ((pFlags & FLAG_HIDE_NAVIGATION) == FLAG_HIDE_NAVIGATION)
			aHideFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		this.aHideFlags = aHideFlags;
	}


	/**
	 * Follows the system: when it brings the bars back (e.g. on a touch), the listener is told.
	 */
	public void setup()
	{
		aAnchorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
		{
			@Override
			public void onSystemUiVisibilityChange(int pVisibility)
			{
				// A fullscreen window keeps the status bar hidden after show(), so with both
				// flags only the navigation bar tells whether the bars are hidden.
				final int aTestFlags = (aHideFlags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0 ? View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : aHideFlags;
				setVisible((pVisibility & aTestFlags) == 0);
			}
		});
	}


	public void setOnVisibilityChangeListener(OnVisibilityChangeListener pListener)
	{
		aListener = pListener;
	}


	public void hide()
	{
		if (aActivity.isFinishing())
			return;
		aAnchorView.setSystemUiVisibility(aHideFlags);
		setVisible(false);
	}


	public void show()
	{
		aAnchorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		setVisible(true);
	}


	private void setVisible(boolean pVisible)
	{
		if (aVisible == pVisible)
			return;
		aVisible = pVisible;
		if (aListener != null)
			aListener.onVisibilityChange(pVisible);
	}
}
