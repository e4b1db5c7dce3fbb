package ru.cytelio.efir.app

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

internal object ShortClient : Function0<OkHttpClient> {
	override operator fun invoke(): OkHttpClient
	{
		// Same as LpClient, except that readTimeout() gets 15.
		val builder = TinodeLink.base.newBuilder()
		builder.readTimeout(15L, TimeUnit.SECONDS)
		return builder.build()
	}
}
