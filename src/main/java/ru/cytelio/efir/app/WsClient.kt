package ru.cytelio.efir.app

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

internal object WsClient : Function0<OkHttpClient> {
	override operator fun invoke(): OkHttpClient
	{
		// readTimeout() gets 0 here, and pingInterval() is set to 15.
		val builder = TinodeLink.base.newBuilder()
		builder.readTimeout(0L, TimeUnit.SECONDS)
		builder.pingInterval(15L, TimeUnit.SECONDS)
		return builder.build()
	}
}
