/*
 * Downloads an archive into a temporary file and extracts it to params[1]. The outcome is reported
 * with its own notModified rule. Unlike the base class, it raises no alert on failure: only
 * network down reaches the activity. The callback learns of a 304 through notModified.
 */
package de.evlator.landapotheke.net;

import de.evlator.landapotheke.MainActivity;
import de.evlator.landapotheke.SplashActivity;
import de.evlator.net.http.HttpClientTaskState;
import de.evlator.util.FileManager;
import de.evlator.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpStatus;

final class DownloadZipTask extends AbstractDownloadTask<File> {

	private File tempFile;

	public DownloadZipTask(final NetworkCallback<File> callback) {

		super(callback);
	}

	/*
	 * (non-Javadoc)
	 * @see de.evlator.landapotheke.net.AbstractDownloadTask#processResult(java.io.OutputStream, java.lang.String[])
	 */
	@Override
	protected File processResult(final OutputStream output, final String... params) {

		// params[1] names the extraction target, which FileManager.extract receives together with
		// the downloaded temp file.
		final File destination = new File(params[1]);
		// The destination is returned only when extraction succeeded, null otherwise.
		return FileManager.extract(tempFile, destination) ? destination : null;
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
			// Clearing tempFile on a failed open makes the next pass create a new file.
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
			// Discarding deletes the file, so a retried pass and a failed task both leave no
			// partial archive behind.
			tempFile.delete();		// delete temp file if still present
			tempFile = null;
		}
	}

	@Override
	protected void onPostExecute(final File result) {

		// This override fully replaces the base version, so the pool cleanup is repeated here.
		final NetworkManager.NetworkPool networkPool = NetworkManager.getPool(this);
		if (networkPool != null) {
			synchronized (networkPool) {
				networkPool.tasks.removeAt(networkPool.tasks.indexOfValue(this));
			}
		}

		boolean notModified = false;
		final NetworkCallback<File> callback = this.callback;
		if (mState != HttpClientTaskState.Done) {
			// The base class records 304 as a non-OK status; only here it becomes notModified,
			// with a null result, whatever the context.
			notModified = mState == HttpClientTaskState.FailureNonOkStatusCodeReceived && aResponseState == HttpStatus.SC_NOT_MODIFIED;
			if (context instanceof MainActivity) {
				if (mState == HttpClientTaskState.FailureNetworkDown) {
					((MainActivity) context).onNetworkDown();
				}
			} else if (context instanceof SplashActivity) {
				if (mState == HttpClientTaskState.FailureNetworkDown) {
					((SplashActivity) context).onNetworkDown(false);
				}
			}
		}
		if (callback != null) {
			// Called after every completion. result is null whenever the download, the status or
			// the extraction failed.
			callback.onResult(result, notModified);
		}
	}
}
