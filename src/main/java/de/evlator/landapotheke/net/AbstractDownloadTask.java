/*
 * Downloads one URL in a background task over a shared HTTP client and streams the body into an
 * output that a subclass supplies. On completion it turns that output into a result.
 * doInBackground takes the URL from params[0]. Subclasses get all params in processResult, and
 * with getOutputStream and discardOutputStream they own whatever was written. mState records the
 * stage (Pending, Loading, Processing, Done) or, on error, which failure happened. onPostExecute
 * reads mState to notify the activity and then calls the callback, which gets a null result on
 * failure.
 */
package de.evlator.landapotheke.net;

import android.content.Context;
import android.os.AsyncTask;

import de.evlator.landapotheke.MainActivity;
import de.evlator.landapotheke.SplashActivity;
import de.evlator.landapotheke.model.CartInfoStore;
import de.evlator.net.NetworkStatusTrackerLegacy;
import de.evlator.net.http.HttpClientTaskState;
import de.evlator.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;

abstract class AbstractDownloadTask<T> extends AsyncTask<String, Void, T> {

	private static final int MAX_ATTEMPTS = 3;

	/**
	 * HTTP status of a non-OK response, set together with FailureNonOkStatusCodeReceived.
	 */
	protected int aResponseState;
	protected final NetworkCallback<T> callback;
	protected Context context;
	protected int lastModified;
	protected HttpClientTaskState mState = HttpClientTaskState.Pending;

	protected AbstractDownloadTask(final NetworkCallback<T> callback) {

		super();
		this.callback = callback;
	}

	protected abstract OutputStream getOutputStream(int contentLength);

	protected abstract void discardOutputStream(OutputStream output);

	protected abstract T processResult(OutputStream output, String... params) throws IOException;

	/*
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected final T doInBackground(String... params) {

		final NetworkManager.NetworkPool pool = NetworkManager.getPool(this);

		final byte[] buffer = new byte[4096];
		int failedReads = 0;
		OutputStream output = null;

		mState = HttpClientTaskState.Loading;

		final HttpGet get = new HttpGet(params[0]);

		// request gzip compressed content
		get.addHeader("Accept-Encoding", "gzip");

		// The client is created once per pool and reused by that pool's later tasks. It gets
		// connection reuse, up to 3 library retries (sent requests included), 15 s connect and
		// read timeouts, and a user agent only when that string is non-empty.
		DefaultHttpClient httpClient = pool.client;
		if (null == httpClient) {
			pool.client = httpClient = new DefaultHttpClient();
			httpClient.setReuseStrategy(new DefaultConnectionReuseStrategy());
			httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(3, true));
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 15000);

			String userAgent = NetworkManager.getUserAgent(context);

			if (userAgent != null && userAgent.length() > 0) {
				httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
			}
		}

		try {
			HttpResponse response;
			boolean retry = true;
			int failedAttempts = 0;
			// Each pass sends the request and reads the whole body. retry stays true only after a
			// read timeout, which makes the next pass request the body again. Cancelling the task
			// ends the loop before the next pass.
			while (retry && ! isCancelled()) {
				try {
					response = httpClient.execute(get);
				} catch (IOException e) {
					// retry on timeouts and socket errors only
					if ((e instanceof SocketTimeoutException || e instanceof SocketException) && ++failedAttempts < MAX_ATTEMPTS)
						continue;
					// With MAX_ATTEMPTS at 3, the request is sent at most three times in a row:
					// the first and second failures loop again, and the third is rethrown. A body
					// that has been read resets the count.
					throw e;
				}

				if (get.isAborted())
					return null;

				HttpEntity httpEntity = response.getEntity();
				// Any status except 200, 304 included, ends here with a null result. The code
				// stays in aResponseState for subclasses to inspect.
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					mState = HttpClientTaskState.FailureNonOkStatusCodeReceived;
					aResponseState = response.getStatusLine().getStatusCode();
					httpEntity.consumeContent();
					return null;
				}
				InputStream content = httpEntity.getContent();

				if (output != null) {
					// A retry after a timeout starts the body again, so the partial data goes.
					discardOutputStream(output);
				}
				output = getOutputStream(-1);

				// The response Date becomes the server time, set under a lock on CartInfoStore. An
				// unparsable date is ignored.
				Header header = response.getFirstHeader("Date");
				if (header != null) {
					String value = header.getValue();
					if (value != null) {
						try {
							long date = DateUtils.parseDate(value).getTime();
							synchronized (CartInfoStore.class) {
								CartInfoStore.setServerTime(date);
							}
						} catch (Throwable e) {}
					}
				}

				header = response.getFirstHeader("Content-Encoding");
				if (header != null && "gzip".equals(header.getValue())) {
					// Decompresses only when the server actually answered with gzip, because the
					// request only offered it.
					content = new GZIPInputStream(content);
				}

				boolean aborted = false;
				boolean timedOut = false;
				try {
					try {
						int bytesRead;
						// The loop stops at end of stream (-1) or at a read that returns zero
						// bytes.
						while ((bytesRead = content.read(buffer)) > 0) {
							output.write(buffer, 0, bytesRead);
						}
						retry = false;
					} catch (IOException e) {
						if (get.isAborted()) {
							aborted = true;
						} else if (e instanceof SocketTimeoutException || e instanceof SocketException) {
							// failedReads is never reset, so the fourth read timeout of the whole task
							// is rethrown.
							if (++failedReads > 3)
								throw e;
							timedOut = true;
						} else {
							// keep the data read so far
							retry = false;
						}
					}
				} catch (Throwable e) {
					// Any error that escapes the read drains the entity and closes the stream
					// before it is rethrown, so the outer handler still gets the original
					// exception.
					httpEntity.consumeContent();
					content.close();
					throw e;
				}

				// consume all remaining data to properly close the stream / connection, except after a timeout
				if (! timedOut)
					httpEntity.consumeContent();
				content.close();
				if (aborted)
					return null;
				failedAttempts = 0;
			}

			mState = HttpClientTaskState.Processing;
			final T result = processResult(output, params);
			// Clearing output hands the stream over to processResult, so finally does not discard
			// it. If processResult throws, output is still set and gets discarded.
			output = null;

			// IMPORTANT set appropriate state
			if (mState == HttpClientTaskState.Processing) {
				// Done is set only if processResult left the state at Processing, so any state it
				// set itself stands.
				mState = HttpClientTaskState.Done;
			}
			return result;
		} catch (Throwable e) {
			// IMPORTANT set appropriate state
			if (! mState.isFailure()) {
				// An exception while loading is logged, unless it is an interrupted read. It then
				// counts as network down or unknown, depending on the network tracker. An
				// exception during processResult becomes FailureProcessing.
				if (mState == HttpClientTaskState.Loading) {
					if (e instanceof InterruptedIOException == false)
						Log.e(this, ".run() [url=" + params[0] + "] - caught exception", e);

					if (NetworkStatusTrackerLegacy.isNetworkDown(context))
						mState = HttpClientTaskState.FailureNetworkDown;
					else
						mState = HttpClientTaskState.FailureUnknown;
				} else if (mState == HttpClientTaskState.Processing) {
					mState = HttpClientTaskState.FailureProcessing;
				} else {
					mState = HttpClientTaskState.FailureUnknown;
				}
			}
			return null;
		} finally {
			// Discards partial output on every exit except a completed processResult, for example
			// after a non-OK status, an abort or an error.
			if (output != null) {
				discardOutputStream(output);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(T result) {

		final NetworkManager.NetworkPool networkPool = NetworkManager.getPool(this);
		if (networkPool != null) {
			synchronized (networkPool) {
				// The finished task removes itself from its pool's task list while holding the
				// pool's lock.
				networkPool.tasks.removeAt(networkPool.tasks.indexOfValue(this));
			}
		}

		final NetworkCallback<T> callback = this.callback;
		// Only a MainActivity or a SplashActivity gets feedback. Network down goes to its
		// onNetworkDown; every other failure, non-OK status included, shows the same alert.
		if (mState != HttpClientTaskState.Done) {
			if (context instanceof MainActivity) {
				if (mState == HttpClientTaskState.FailureNetworkDown) {
					((MainActivity) context).onNetworkDown();
				} else {
					((MainActivity) context).alert("Übertragungsfehler", "Es ist ein unbekannter Fehler aufgetreten. Bitte versuchen Sie es später erneut.");
				}
			} else if (context instanceof SplashActivity) {
				if (mState == HttpClientTaskState.FailureNetworkDown) {
					((SplashActivity) context).onNetworkDown(false);
				} else {
					((SplashActivity) context).alert("Übertragungsfehler", "Es ist ein unbekannter Fehler aufgetreten. Bitte versuchen Sie es später erneut.");
				}
			}
		}
		if (callback != null) {
			// notModified is always true here, even after a failure; DownloadZipTask replaces this
			// method with its own rule.
			callback.onResult(result, true);
		}
	}
}
