/*
 * Copies a video bundled under the app's "video/" assets into the video cache directory on a
 * background thread, and also releases video players on that thread. Each public call wraps its
 * inputs in a small data object and posts it to the background handler. The worker posts progress,
 * success or failure to a handler on the context's main looper, which then calls the listener.
 * Both handlers hold this object and call its private handle methods. So every listener callback
 * runs on the main thread, except the immediate failure for a null or empty name. A file that
 * already exists is returned as it is.
 */
package de.evlator.landapotheke.exoplayer.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import de.evlator.landapotheke.FileCache;
import de.evlator.landapotheke.exoplayer.VideoPlayer;
import de.evlator.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class VideoTestHandler
{
	public interface VideoFileCreatorListener
	{

		public void onCreateVideoFileUpdate(int pPercent);

		public void onCreateVideoFileSuccess(File pFile);

		public void onCreateVideoFileFailed();
	}


	public static final int			MSG_CREATE_VIDEO_FILE			= 1;
	public static final int			MSG_CREATE_VIDEO_FILE_SUCCESS	= 2;
	public static final int			MSG_CREATE_VIDEO_FILE_FAILED	= 3;
	public static final int			MSG_CREATE_VIDEO_FILE_UPDATE	= 4;
	public static final int			MSG_RELEASE_PLAYER				= 5;
	public static final int			MSG_RELEASE_PLAYER_SUCCESS		= 6;
	public static final int			MSG_RELEASE_PLAYER_FAILED		= 7;

	private Handler					aBackgroundHandler;

	private Handler					aForegroundHandler;

	private Context					aContext;


	public VideoTestHandler(final Context pContext)
	{
		// getLooper waits until the new thread has its looper ready, and it returns null only if
		// that thread is no longer alive, hence the check.
		final HandlerThread aHandlerThread = new HandlerThread("VideoTestHandler");
		aHandlerThread.start();
		final Looper aBackgroundLooper = aHandlerThread.getLooper();
		if (aBackgroundLooper == null)
			throw new RuntimeException("failed to create handler");

		this.aBackgroundHandler = new VideoTestHandler.BackgroundHandler(aBackgroundLooper, this);
		// Results are handled on the context's main looper, so listener callbacks run on the main
		// thread.
		this.aForegroundHandler = new VideoTestHandler.ForegroundHandler(pContext.getMainLooper(), this);
		this.aContext = pContext;
	}

	
	/**
	 * 
	 * @param pFileName The filename with extension (e.g. "foo.mp4")
	 * @param pListener The listener
	 */
	public void createVideoFile(final String pFileName, final VideoFileCreatorListener pListener)
	{
		Log.d(this, ".createVideoFile(...)");
		// A null or empty name fails at once on the caller's thread, and no message is posted.
		if (pFileName == null || pFileName.isEmpty())
		{
			if (pListener != null)
				pListener.onCreateVideoFileFailed();
			return;
		}

		final VideoFileData aData = new VideoFileData();
		aData.inListener = pListener;
		aData.inFileName = pFileName;
		aData.outPercent = 0;
		
		// The copy runs later in handleCreateVideoFile on the background thread, and this call
		// returns right away.
		Message.obtain(this.aBackgroundHandler, MSG_CREATE_VIDEO_FILE, aData).sendToTarget();
	}


	private void handleCreateVideoFile(final Message pMessage)
	{
		Log.d(this, ".handleCreateVideoFile(...)");
		final VideoFileData aData = (VideoFileData) pMessage.obj;
		final String aVideoFileName = aData.inFileName; // e.g. example.mp4
		// For example, "example.mp4" is looked up as the asset "video/example.mp4".
		final String aVideoFileNameInAssets = "video/" + aVideoFileName;
		final String aVideoPath = FileCache.getVideoDir(aContext);
		// Drops the last character of the cache path, so "/a/video/" becomes "/a/video"; this is
		// the directory created below if it is missing.
		final String aVideoDirName = aVideoPath.substring(0, aVideoPath.length() - 1);
		final File aVideoFile = new File(FileCache.getVideoDir(aContext), aVideoFileName);
		
		// check for availability
		if (aVideoFile.exists())
		{
			// file already exists, return video file
			aData.outFile = aVideoFile;
			// Any existing file counts as done, and its size and content are not checked.
			Message.obtain(this.aForegroundHandler, MSG_CREATE_VIDEO_FILE_SUCCESS, aData).sendToTarget();
			return;
		}
		else
		{
			// check if video is in assets
			InputStream aAssetVideoStream = null;
			try
			{
				// The asset is opened first, so a missing asset fails before any directory or file
				// is made.
				aAssetVideoStream = this.aContext.getAssets().open(aVideoFileNameInAssets);
			}
			catch (final IOException aException)
			{
				Log.e(this, "Error preparing test video!" + "\n" + aException.getMessage());
				aException.printStackTrace();
				Message.obtain(this.aForegroundHandler, MSG_CREATE_VIDEO_FILE_FAILED, aData).sendToTarget();
				return;
			}

			FileOutputStream aFileOutputStream = null;
			try
			{
				// The descriptor gives the asset's length, which is the divisor of the progress
				// percentage.
				final AssetFileDescriptor aAssetFileDescriptor = this.aContext.getAssets().openFd(aVideoFileNameInAssets);

				final Long aFileSize = aAssetFileDescriptor.getLength();
				final File aDirectory = new File(aVideoDirName);
				if (!aDirectory.exists())
				{
					// mkdirs can return false when the directory appeared in the meantime, so
					// isDirectory is checked before failing.
					if (!aDirectory.mkdirs() && !aDirectory.isDirectory())
					{
						Log.e(this, "Directory missing");
						Message.obtain(this.aForegroundHandler, MSG_CREATE_VIDEO_FILE_FAILED, aData)
								.sendToTarget();
						return;
					}
					else
						Log.d(this, "Directory created");
				}

				aFileOutputStream = new FileOutputStream(aVideoFile);

				final byte[] aBuffer = new byte[2048];
				int aBytesRead = 0;
				long aFileSizeCount = 0;
				// read returns -1 at the end of the stream, which ends the loop.
				while ((aBytesRead = aAssetVideoStream.read(aBuffer)) > 0)
				{
					aFileSizeCount += aBytesRead;
					// For example, after 2048 of 10240 bytes this gives 20; the product is taken
					// as a long, so large files do not overflow an int.
					final int aPercent = (int) (aFileSizeCount * 100 / aFileSize);
					// An update is posted only when the whole-number percent changes, not on every
					// buffer.
					if (aData.outPercent != aPercent)
					{
						aData.outPercent = aPercent;
						// Removes an update that has not been handled yet, so updates do not pile
						// up on the main thread. The listener reads outPercent from the shared
						// data object when the message is handled, so it sees the newest value
						// written by then.
						aForegroundHandler.removeMessages(MSG_CREATE_VIDEO_FILE_UPDATE);
						Message.obtain(aForegroundHandler, MSG_CREATE_VIDEO_FILE_UPDATE, aData).sendToTarget();
					}

					aFileOutputStream.write(aBuffer, 0, aBytesRead);
				}
				// Closed here, before success is posted, so the file is complete and its
				// descriptor is released.
				aFileOutputStream.close();
				aAssetVideoStream.close();
			}
			catch (final IOException aException)
			{
				Log.e(this, "Error preparing test video!" + "\n" + aException.getMessage());
				aException.printStackTrace();
				// A partly written file would pass the exists check above on the next request.
				aVideoFile.delete();
				Message.obtain(this.aForegroundHandler, MSG_CREATE_VIDEO_FILE_FAILED, aData).sendToTarget();
				return;
			}
			finally
			{
				// Closes the streams on every way out; closing a closed stream does nothing.
				try
				{
					aAssetVideoStream.close();
					if (aFileOutputStream != null) aFileOutputStream.close();
				}
				catch (final IOException aException)
				{
					Log.e(this, "Error preparing test video!" + "\n" + aException.getMessage());
				}
			}
		}

		// return a new handle to a video file
		aData.outFile = aVideoFile;
		// Reached only after a full copy, because every early exit above has already posted its
		// own result.
		Message.obtain(this.aForegroundHandler, MSG_CREATE_VIDEO_FILE_SUCCESS, aData).sendToTarget();
	}


	private void handleCreateVideoFileSuccess(final Message pMessage)
	{
		Log.d(this, ".handleCreateVideoFileSuccess(...)");
		final VideoFileData aData = (VideoFileData) pMessage.obj;

		// Runs on the main thread; with a null listener the result is dropped.
		if (aData.inListener != null)
			aData.inListener.onCreateVideoFileSuccess(aData.outFile);
	}


	private void handleCreateVideoFileFailure(final Message pMessage)
	{
		Log.d(this, ".handleCreateVideoFileFailure(...)");
		final VideoFileData aData = (VideoFileData) pMessage.obj;

		if (aData.inListener != null)
			aData.inListener.onCreateVideoFileFailed();
	}


	private void handleCreateVideoFileUpdate(final Message pMessage)
	{
		Log.d(this, ".handleCreateVideoFileUpdate(...)");
		final VideoFileData aData = (VideoFileData) pMessage.obj;

		if (aData.inListener != null)
			aData.inListener.onCreateVideoFileUpdate(aData.outPercent);
	}


	public void releasePlayer(final VideoPlayer pPlayer)
	{

		if (pPlayer == null)
			return;

		ReleasePlayerData aData = new ReleasePlayerData();
		aData.inPlayer = pPlayer;

		// The release runs on the background thread after any file copy already queued there, and
		// the caller returns at once; a null player is ignored.
		Message.obtain(aBackgroundHandler, MSG_RELEASE_PLAYER, aData).sendToTarget();
	}


	private void handleReleasePlayer(Message pMessage)
	{

		ReleasePlayerData aData = (ReleasePlayerData) pMessage.obj;
		// Any exception from release is logged and reported as a failure; on the main thread, both
		// outcomes are only logged.
		try
		{
			Log.d(this, "try to release player @: " + (System.currentTimeMillis() / 1000));
			aData.inPlayer.release();
			Log.d(this, "done release player @: " + (System.currentTimeMillis() / 1000));
			Message.obtain(aForegroundHandler, MSG_RELEASE_PLAYER_SUCCESS, aData).sendToTarget();
		}
		catch (Exception e)
		{
			Log.e(this, e.getMessage());
			Message.obtain(aForegroundHandler, MSG_RELEASE_PLAYER_FAILED, aData).sendToTarget();
		}
	}


	private void handleReleasePlayerFailed(Message pMessage)
	{
		Log.d(this, "Release player failed @: " + (System.currentTimeMillis() / 1000));
	}


	private void handleReleasePlayerSuccess(Message pMessage)
	{
		Log.d(this, "Release player success @: " + (System.currentTimeMillis() / 1000));
	}

	/**
	 * Carries one request between threads: the in fields are set by the caller, and the out fields
	 * are set by the background work and read by the main-thread handlers.
	 */
	static class VideoFileData
	{
		String					inFileName;

		VideoFileCreatorListener	inListener;
		
		int	outPercent;
		String					outMessage;
		
		File	outFile;
	}

	static class ReleasePlayerData
	{
		VideoPlayer	inPlayer;

	}

	/**
	 * Routes by message code to the owner's handle methods; codes it does not know are ignored.
	 */
	private static class BackgroundHandler extends Handler
	{
		private VideoTestHandler	aHandler;


		BackgroundHandler(final Looper pLooper, final VideoTestHandler pHandler)
		{
			super(pLooper);

			this.aHandler = pHandler;
		}


		@Override
		public void handleMessage(final Message pMessage)
		{

			switch (pMessage.what)
			{
				case MSG_CREATE_VIDEO_FILE:
					this.aHandler.handleCreateVideoFile(pMessage);
					break;
				case MSG_RELEASE_PLAYER:
					this.aHandler.handleReleasePlayer(pMessage);
					break;
				default:
					break;
			}
		}
	}

	private static class ForegroundHandler extends Handler
	{
		private VideoTestHandler	aHandler;


		ForegroundHandler(final Looper pLooper, final VideoTestHandler pHandler)
		{
			super(pLooper);

			this.aHandler = pHandler;
		}


		@Override
		public void handleMessage(final Message pMessage)
		{

			switch (pMessage.what)
			{
				case MSG_CREATE_VIDEO_FILE_SUCCESS:
					this.aHandler.handleCreateVideoFileSuccess(pMessage);
					break;
				case MSG_CREATE_VIDEO_FILE_FAILED:
					this.aHandler.handleCreateVideoFileFailure(pMessage);
					break;
				case MSG_CREATE_VIDEO_FILE_UPDATE:
					this.aHandler.handleCreateVideoFileUpdate(pMessage);
					break;
				case MSG_RELEASE_PLAYER_FAILED:
					this.aHandler.handleReleasePlayerFailed(pMessage);
					break;
				case MSG_RELEASE_PLAYER_SUCCESS:
					this.aHandler.handleReleasePlayerSuccess(pMessage);
				default:
					break;
			}
		}
	}
}
