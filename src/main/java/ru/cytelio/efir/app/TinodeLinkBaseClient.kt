/*
 * Builds an OkHttp client that gives up connecting after 10 seconds and retries on connection
 * failures.
 */
package ru.cytelio.efir.app

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

internal object TinodeLinkBaseClient : Function0<OkHttpClient> {
	override operator fun invoke(): OkHttpClient
	{
		val builder = OkHttpClient.Builder()
		builder.connectTimeout(10L, TimeUnit.SECONDS)
		builder.retryOnConnectionFailure(true)
		return builder.build()
	}
}
