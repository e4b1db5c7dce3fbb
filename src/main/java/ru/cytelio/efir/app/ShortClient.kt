package ru.cytelio.efir.app

import s1.s_2

internal object ShortClient : Function0<s_2> {
	override operator fun invoke(): s_2
	{
		// Same as LpClient, except that b() gets 15.
		val builder = TinodeLink.base.a()
		builder.b(15L)
		return s_2(builder)
	}
}
