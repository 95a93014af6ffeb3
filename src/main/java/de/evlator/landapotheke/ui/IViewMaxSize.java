package de.evlator.landapotheke.ui;

/**
 * Views that cap their measured size. Both limits are in pixels.
 */
public interface IViewMaxSize {

	public void setMaxWidth(int maxWidthInPixels);
	public int getMaxWidth();
	public void setMaxHeight(int maxHeightInPixels);
	public int getMaxHeight();
}
