package de.evlator.landapotheke.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.webkit.WebSettings;
import android.webkit.WebView;

import de.evlator.landapotheke.Application;
import de.evlator.landapotheke.data.Entity;
import de.evlator.landapotheke.data.StartPageEntity;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import dalvodex.landapotheke.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Manager to handle all network operations.
 */
public final class NetworkManager {

    /**
     * Detail part of URLs for download.
     */
	private static final Map<String, String> detailUrls = new HashMap<String, String>();

	static {
        // Each pattern is appended to R.string.url_base and filled with the entity id by getUrl.
        // The keys are lowercased entity class names or a StartPageEntity.type.
        detailUrls.put("article", "getarticle?id=%d");
        detailUrls.put("expert", "getexpert?id=%d");
        detailUrls.put("order", "getorder?id=%d");
        detailUrls.put("recipe", "getrecipedetail?id=%d");
	}

    /**
     * Whether an active network connection exists.
     *
     * @param aContext
     *            Any context
     * @return Network accessible
     */
	public static boolean isNetworkUp(Context aContext) {
        ConnectivityManager aNetworkMngr = (ConnectivityManager) aContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (aNetworkMngr != null) {
            NetworkInfo aActiveNetworkInfo = aNetworkMngr.getActiveNetworkInfo();
            // getActiveNetworkInfo() returns null when there is no default network, so null counts
            // as offline.
            return aActiveNetworkInfo != null && aActiveNetworkInfo.isConnected();
        }
		return false;
	}

    /**
     * Whether an active network connection exists, explicitly through WiFi.
     *
     * @param aContext
     *            Any context
     * @return Network accessible
     */
	public static boolean isWifiNetworkUp(Context aContext) {
        ConnectivityManager aNetworkMngr = (ConnectivityManager) aContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (aNetworkMngr != null) {
            NetworkInfo aActiveNetworkInfo = aNetworkMngr.getActiveNetworkInfo();
            return (aActiveNetworkInfo != null && aActiveNetworkInfo.isConnected() && aActiveNetworkInfo
                    .getType() == ConnectivityManager.TYPE_WIFI);
        }
		return false;
	}

	/**
	 * Built once from R.string.url_net_check on the first check that finds a network up. Later
	 * calls reuse it.
	 */
	private static URL checkUrl = null;

    /**
     * Checks whether device is able to download some data.
     *
     * @param aContext
     *            Context
     * @param aCallback
     *            Callback
     */
	public static void isInternetAvailable(Context aContext, NetworkCallback<Boolean> aCallback) {
		boolean aNetworkIsUp = isNetworkUp(aContext);
		if (aNetworkIsUp) {
			// define check url
            if (checkUrl == null) {
				try {
                    checkUrl = new URL(aContext.getString(R.string.url_net_check));
				} catch (MalformedURLException e) {
					Log.e(NetworkManager.class, "Cannot create test URL", e);
                    // A URL that cannot be built is reported synchronously as false. The second
                    // argument is false here and true only when the check task has actually run.
                    aCallback.onResult(Boolean.FALSE, false);
                    return;
				}
			}
            // The probe runs on the shared thread pool, not on a download pool, so it never waits
            // behind queued downloads.
            new NetCheckTask(aCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            aCallback.onResult(Boolean.FALSE, false);
        }
    }

    /**
     * Downloads given JSON.
     *
     * @param aContext
     *            Context.
     * @param url
     *            URL of the document.
     * @param aCallback
     *            Callback.
     */
    public static void downloadJson(Context aContext, String url, NetworkCallback<String> aCallback) {
        boolean queued = executeTask(aContext, new DownloadJsonTask(aCallback), url);
        if (queued) {
            Log.d(NetworkManager.class, "Downloading JSON from: " + url);
        }
	}

    /**
     * Downloads given image.
     *
     * @param aContext
     *            Context.
     * @param url
     *            URL of the image.
     * @param aFullPath
     *            Target path of the image.
     * @param aCallback
     *            Callback.
     */
    public static void downloadImage(Context aContext, String url, String aFullPath,
                                     NetworkCallback<File> aCallback) {
        boolean queued = executeTask(aContext, new DownloadImageTask(aCallback), url, aFullPath);
        if (queued) {
            Log.i(NetworkManager.class, "Downloading image from: " + url);
        }
    }

    /**
     * Downloads zip archive.
     *
     * @param aContext
     *            Context.
     * @param url
     *            URL of the archive.
     * @param aFullPath
     *            Target path of the archive.
     * @param aCallback
     *            Callback.
     */
    public static void downloadZip(Context aContext, String url, String aFullPath,
                                   NetworkCallback<File> aCallback) {
        boolean queued = executeTask(aContext, new DownloadZipTask(aCallback), url, aFullPath);
        if (queued) {
            Log.i(NetworkManager.class, "Downloading zip from: " + url);
        }
    }

    /**
     * Executes asynchronous operation.
     *
     * @param aContext
     *            Any context.
     * @param aTask
     *            Async op instance.
     * @param aUrl
     *            Download URL, must be first element of parameters
     * @param params
     *            Parameters for AsyncTask
     * @return Operation queued.
     */
    private static boolean executeTask(Context aContext, AbstractDownloadTask<?> aTask, String aUrl,
                                       String... params) {
        // check network
        if (!isNetworkUp(aContext)) {
            // With no network nothing is queued and the callback only gets onNetworkDown. onResult
            // is never called.
            if (aTask.callback != null) {
                aTask.callback.onNetworkDown(aContext);
            }
            return false;
        }
        ((Application) aContext.getApplicationContext()).setNetworkDownIsKnown(false);

        // check pool
        int aPoolNr = aTask.getClass().hashCode();
        // There is one pool per task class, and inside it one entry per URL hash. A URL whose hash
        // is already queued in that pool is dropped. Nothing is reported to the callback for that
        // drop.
        int aUrlNr = aUrl.hashCode();
        NetworkPool aPool;
        // This guards only the lookup and lazy creation of a pool. Queue changes lock on the pool
        // itself.
        synchronized (pools) {
            aPool = pools.get(aPoolNr);
            if (aPool == null) {
                aPool = new NetworkPool();
                pools.put(aPoolNr, aPool);
            }
        }

        synchronized (aPool) {
            // check duplicates
            if (aPool.tasks.indexOfKey(aUrlNr) >= 0) {
                return false;
            }

            // add tasks
            aPool.tasks.put(aUrlNr, aTask);
            // The context is set before the task is started, so the task can already use it in its
            // callbacks.
            aTask.context = aContext;
        }

        // start download
        if (params.length == 0) {
            // Example: downloadJson(ctx, "u", cb) runs the task with ("u").
            params = new String[]{aUrl};
        } else {
            // shift params by one and put aUrl in front
            params = Helper.resize(params, params.length + 1);
            // Example: downloadImage(ctx, "u", "/p", cb) resizes ("/p") to two slots and ends with
            // ("u", "/p").
            for (int i = 0, top = params.length - 1; i < top; ++i) {
                params[i + 1] = params[i];
            }
            params[0] = aUrl;
        }
        // Each pool has a single-thread executor. Downloads of one kind run one after another,
        // while different kinds run in parallel.
        aTask.executeOnExecutor(aPool.executor, params);
        return true;
    }

    /**
     * Gets download pool which is running specified task.
     *
     * @param aTask
     *            Running task.
     * @return Pool or {@code null}.
     */
    static NetworkPool getPool(AbstractDownloadTask<?> aTask) {
        // Returns null once the task is in no pool's queue.
        synchronized (pools) {
            for (int ii = 0, top = pools.size(); ii < top; ++ii) {
                NetworkPool aPool = pools.valueAt(ii);
                if (aPool.tasks.indexOfValue(aTask) >= 0) {
                    return aPool;
                }
            }
        }
        return null;
    }

    /**
     * Builds URL to detail of given entity.
     *
     * @param aContext
     *            Any context.
     * @param aEntity
     *            Entity.
     * @return URL.
     */
	public static String getUrl(Context aContext, Entity<?> aEntity) {
        Class<?> aClass;
        if (aEntity instanceof StartPageEntity) {
            // Start page entries are resolved by their own type field, not by their class name.
            return getUrl(aContext, ((StartPageEntity) aEntity).type, aEntity.id);
        } else {
            aClass = aEntity.getClass();
        }

        // Locale.ENGLISH keeps the lowercasing independent of the device locale. Example: class
        // Article with id 42 gives url_base + "getarticle?id=42".
        return getUrl(aContext, aClass.getSimpleName().toLowerCase(Locale.ENGLISH), aEntity.id);
	}

    /**
     * Builds URL to detail of given entity.
     *
     * @param aContext
     *            Any context.
     * @param aClassName
     *            Entity class.
     * @param aId
     *            Entity id.
     * @return URL.
     */
    public static String getUrl(Context aContext, String aClassName, int aId) {
        String aFormatter = detailUrls.get(aClassName);
        if (aFormatter == null) {
            // Only the four keys in detailUrls are accepted. Any other name throws instead of
            // returning a URL.
            throw new IllegalArgumentException("Unknow entity detail: " + aClassName);
        }

        StringBuilder aDetailUrl = new StringBuilder(aContext.getString(R.string.url_base));
        aDetailUrl.append(aFormatter);
		return String.format(aDetailUrl.toString(), aId);
	}

    /**
     * Holds the queue of running downloads of one task class, keyed by URL hash, plus the executor
     * they run on.
     */
    static class NetworkPool {
        /**
         * Download tasks.
         */
        SparseArray<AbstractDownloadTask<?>> tasks;

        /**
         * Executor.
         */
        Executor executor;

        /**
         * HTTP client for this pool.
         */
        DefaultHttpClient client;

        public NetworkPool() {
            tasks = new SparseArray<AbstractDownloadTask<?>>();
            executor = Executors.newSingleThreadExecutor();
        }
    }

    /**
     * Fetches checkUrl in the background and reports on the UI thread whether any data came back.
     */
    private static final class NetCheckTask extends AsyncTask<Object, Void, Boolean> {

        private final NetworkCallback<Boolean> callback;

        /**
         * Constructor.
         *
         * @param aCallback
         *            Callback.
         */
        public NetCheckTask(NetworkCallback<Boolean> aCallback) {
            callback = aCallback;
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            // open connection
            InputStream aIn = null;
            try {
                aIn = checkUrl.openStream();
                // This counts as reachable once a first byte of the body arrives. An empty response
                // is reported as false.
                return (aIn.read() != -1);
            } catch (IOException e) {
                return Boolean.FALSE;
            } finally {
                if (aIn != null) {
                    try {
                        aIn.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean aResult) {
            if (callback != null) {
                // The second argument is true here, which separates a real check result from the
                // early false answers in isInternetAvailable.
                callback.onResult(aResult, true);
            }
        }
    }

    /**
     * The result is computed once per process and reused. It is cached even when empty, so the
     * lookup never repeats.
     */
    private static String aUserAgent;

    /**
     * Gets user agent string of given context.
     *
     * @param aContext
     *            Any context.
     * @return User agent string.
     */
    public static String getUserAgent(Context aContext) {
        if (aUserAgent == null) {
            // WebSettings.getDefaultUserAgent exists only from API 17. On older platforms the call
            // throws, the throwable is caught, and a WebView is created instead.
            String aAgent = getWebViewAgent_JellyBeanMR1(aContext);
            if (aAgent == null) {
                aAgent = getWebViewAgent_Base(aContext);
            }

            // append app agent
            String aAppAgent = aContext.getString(R.string.user_agent);
            // The app part from R.string.user_agent is appended after the WebView agent, separated
            // by a space. It is used alone if no WebView agent was found.
            if (aAppAgent != null && aAppAgent.length() > 0) {
                if (aAgent != null && aAgent.length() > 0) {
                    aAgent = aAgent + " " + aAppAgent;
                } else {
                    aAgent = aAppAgent;
                }
            }

            aUserAgent = (aAgent != null ? aAgent : "".intern());
        }

        return aUserAgent;
    }

    /**
     * Gets user agent string via WebView.
     *
     * @param aContext
     *            Any context.
     * @return User agent string.
     */
    private static String getWebViewAgent_Base(Context aContext) {
        try {
            WebView aView = new WebView(aContext);
            try {
                return aView.getSettings().getUserAgentString();
            } catch (Throwable e) {
                aView.destroy();
                return null;
            }
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Gets default user agent string via WebSettings.
     *
     * @param aContext
     *            Any context.
     * @return User agent string.
     */
    private static String getWebViewAgent_JellyBeanMR1(Context aContext) {
        try {
            // Any Throwable, including a missing method on old platforms, becomes null so the
            // caller can fall back.
            return WebSettings.getDefaultUserAgent(aContext);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Active network pools.
     */
    static final SparseArray<NetworkPool> pools = new SparseArray<NetworkPool>();

}
