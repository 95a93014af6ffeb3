/*
 * Collects a response body in memory and returns it as a string. handleOutputStream is the hook
 * that turns the buffer into the result.
 */
package de.evlator.landapotheke.net;

import de.evlator.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

final class DownloadJsonTask extends AbstractDownloadTask<String> {

	public DownloadJsonTask(final NetworkCallback<String> callback) {

		super(callback);
	}

	/*
	 * (non-Javadoc)
	 * @see de.evlator.landapotheke.net.AbstractDownloadTask#processResult(java.io.OutputStream, java.lang.String[])
	 */
	@Override
	protected String processResult(final OutputStream output, final String... params) throws IOException {

		return output != null ? handleOutputStream(output, params) : null;
	}

	/*
	 * (non-Javadoc)
	 * @see de.evlator.landapotheke.net.AbstractDownloadTask#getOutputStream(int)
	 */
	@Override
	protected OutputStream getOutputStream(final int contentLength) {

		// The buffer starts at 16 KiB and grows as needed. Each pass gets a new one, so a repeated
		// read starts empty.
		return new ByteArrayOutputStream(16 * 1024);
	}

	protected String handleOutputStream(OutputStream output, String... params) {

		// ByteArrayOutputStream.toString decodes the bytes with the platform default charset.
		return output != null ? output.toString() : null;
	}

	/*
	 * (non-Javadoc)
	 * @see de.evlator.landapotheke.net.AbstractDownloadTask#discardOutputStream(java.io.OutputStream)
	 */
	@Override
	protected void discardOutputStream(OutputStream output) {

		try {
			// Closing a ByteArrayOutputStream has no effect, so the buffer is simply dropped.
			output.close();
		} catch (IOException e) {
			Log.e(this, e);
		}
	}
}
