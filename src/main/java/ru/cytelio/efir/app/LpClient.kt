package ru.cytelio.efir.app

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

internal object LpClient : Function0<OkHttpClient> {
	override operator fun invoke(): OkHttpClient
	{
		// Starts from TinodeLink.base and calls readTimeout() with 75, where ShortClient uses 15.
		val builder = TinodeLink.base.newBuilder()
		builder.readTimeout(75L, TimeUnit.SECONDS)
		return builder.build()
	}
}
