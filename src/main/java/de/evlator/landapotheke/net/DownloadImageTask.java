/*
 * Downloads an image into a temporary file, then moves it to the path given in params[1]. When the
 * move succeeds, a no-media marker is added for the destination. The temp file is created lazily
 * and deleted whenever the base discards the stream.
 */
package de.evlator.landapotheke.net;

import de.evlator.util.FileManager;
import de.evlator.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

final class DownloadImageTask extends AbstractDownloadTask<File> {

	private File tempFile;

	public DownloadImageTask(final NetworkCallback<File> callback) {

		super(callback);
	}

	/*
	 * (non-Javadoc)
	 * @see de.evlator.landapotheke.net.AbstractDownloadTask#processResult(java.io.OutputStream, java.lang.String[])
	 */
	@Override
	protected File processResult(final OutputStream output, final String... params) {

		final File destination = new File(params[1]);
		// The destination is returned even when the move fails, so the caller always gets the
		// path.
		if (FileManager.move(tempFile, destination, true)) {
			FileManager.addNoMediaFileIfMissing(destination);
		}
		return destination;
	}

	/*
	 * (non-Javadoc)
	 * @see de.evlator.landapotheke.net.AbstractDownloadTask#getOutputStream(int)
	 */
	@Override
	protected OutputStream getOutputStream(final int contentLength) {

		if (tempFile == null) {
			tempFile = FileManager.getInstance().createTempFile();
		}
		try {
			FileOutputStream fos = new FileOutputStream(tempFile);
			// With -1, which the base passes, the file is not preallocated.
			if (contentLength != -1)
				try { fos.getChannel().truncate(contentLength); } catch (IOException e) { Log.e(this, e); }
			return fos;
		} catch (IOException e) {
			Log.e(this, e);
			// Forgetting the temp file lets the next call create a fresh one.
			tempFile = null;
			return null;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see de.evlator.landapotheke.net.AbstractDownloadTask#discardOutputStream(java.io.OutputStream)
	 */
	@Override
	protected void discardOutputStream(OutputStream output) {

		try {
			output.close();
		} catch (IOException e) {
			Log.e(this, e);
		}
		if (tempFile != null) {
			tempFile.delete();		// delete temp file if still present
			tempFile = null;
		}
	}
}
