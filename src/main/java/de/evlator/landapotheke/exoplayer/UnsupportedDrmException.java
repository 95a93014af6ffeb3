package de.evlator.landapotheke.exoplayer;

/**
 * Tells that a protected stream cannot be played on this device, and why.
 */
public final class UnsupportedDrmException extends Exception
{
	/** The device has no DRM. */
	public static final int	REASON_NO_DRM				= 0;
	/** The stream's DRM scheme is not supported. */
	public static final int	REASON_UNSUPPORTED_SCHEME	= 1;
	/** Any other DRM failure. */
	public static final int	REASON_UNKNOWN				= 2;

	/** One of the REASON_ constants. */
	public final int		reason;


	public UnsupportedDrmException(int pReason)
	{
		reason = pReason;
	}
}
