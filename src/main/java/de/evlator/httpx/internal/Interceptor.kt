package de.evlator.httpx.internal

import de.evlator.httpx.HttpClient
import de.evlator.httpx.toURL
import java.io.File
import java.io.FileNotFoundException
import java.net.URL
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.internal.http.RealResponseBody
import okio.buffer
import okio.source

@Suppress("PrivatePropertyName", "RedundantVisibilityModifier")
class Interceptor : okhttp3.Interceptor {

	override fun intercept(chain: okhttp3.Interceptor.Chain): Response {
		val originalRequest = chain.request()

		if (HttpClient.allowFilesystemUrl) {
			val url = originalRequest.url

			// Filesystem file URL?
			if ((url.port == 1) && (url.scheme == "http") && (url.host == host)) {
				val path = url.pathSegments.joinToString(File.separator, File.separator)
				val file = File(path)

				val response = try {
					Response.Builder().code(200).message("OK").protocol(Protocol.HTTP_1_0).request(originalRequest).body(RealResponseBody(null, file.length(), file.source().buffer())).build()
				} catch (e: FileNotFoundException) {
					// A regular file that still fails to open is reported as 403, anything else as
					// 404; the exception message is used as the status message when present.
					val access = file.isFile
					Response.Builder().code(if (access) 403 else 404).message(e.message ?: if (access) "Access Denied" else "Not Found").protocol(Protocol.HTTP_1_0).request(originalRequest).body("".toResponseBody(null)).build()
				}

				return response
			}
		}

		var newRequest: Request = originalRequest

		// Add additional request headers
		val headers = HttpClient.additionalHeaders
		if (headers.isNotEmpty()) {
			// header() replaces any value the request already has for that name.
			newRequest = originalRequest.newBuilder().also { builder -> headers.forEach { (key, value) -> builder.header(key, value) } }.build()
		}

		// Proceed as expected
		return chain.proceed(newRequest)
	}

	companion object {
		private const val host = "filesystem.local"
		private const val prefix = "http://$host:1"

		@Suppress("unused")
		public fun interceptFilesystemUrl(url: URL): URL {
			if (url.protocol == "file") {
				// Replaces the leading "file:" with "http://filesystem.local:1", keeping the path's slash
				return toURL("$prefix${url.toExternalForm().substring(5)}")
			}

			return url
		}
	}

}
