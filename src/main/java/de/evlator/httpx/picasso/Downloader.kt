package de.evlator.httpx.picasso

import android.content.Context
import android.os.StatFs
import de.evlator.httpx.HttpClient
import de.evlator.httpx.HttpClientCallFactory
import java.io.File
import java.io.IOException
import okhttp3.Cache
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * A downloader that loads images over http/https, with internal file
 * system caching.
 */
@Suppress("PrivatePropertyName")
internal class Downloader(context: Context, minCacheSize: Long, maxCacheSize: Long) : HttpClientCallFactory("Picasso", logRequestBody = true), com.squareup.picasso.Downloader {

	private val mCache: Cache
	private lateinit var mOkHttpClientWithCache: OkHttpClient

	init {
		// Check and/or create cache directory
		val directory = File(context.applicationContext.cacheDir, "picasso-cache").apply {
			if (!exists()) mkdirs()
		}

		// Determine cache size
		val size = try {
			// Cache size is 2% of the total filesystem space, e.g. 10 GB gives 200 MB, then
			// clamped to [minCacheSize, maxCacheSize]. StatFs throws IllegalArgumentException for
			// an unusable path.
			val stats = StatFs(directory.absolutePath)
			(stats.blockCountLong * stats.blockSizeLong) / 50L
		} catch (ignored: IllegalArgumentException) {
			// Default on IllegalArgument
			minCacheSize
		}

		// Allocate cache
		mCache = Cache(directory, size.coerceIn(minCacheSize, maxCacheSize))
	}

	/**
	 * Synchronized so mCallFactory and mOkHttpClientWithCache always change together.
	 */
	@Synchronized
	override fun getCallFactory(): Call.Factory {
		// New OkHttpClient available?
		if (mCallFactory !== HttpClient.okHttpClient) {
			val client = HttpClient.okHttpClient
			mCallFactory = client
			mOkHttpClientWithCache = client.newBuilder().cache(mCache).build()
		}

		return mOkHttpClientWithCache
	}

	//region Implementation of Downloader (Picasso)

	/**
	 * Download the specified image [request][Request].
	 *
	 * @throws IOException if the image data could not be retrieved (e.g. because of a network
	 * connection error).
	 */
	@Throws(IOException::class)
	override fun load(request: Request): Response = newCall(request).execute()

	override fun shutdown() {
	}

	//endregion

}
