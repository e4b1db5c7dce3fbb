package ru.cytelio.efir.app

import s1.s_2

internal object LpClient : Function0<s_2> {
	override operator fun invoke(): s_2
	{
		// Starts from TinodeLink.base and calls b() with 75, where ShortClient uses 15.
		val builder = TinodeLink.base.a()
		builder.b(75L)
		return s_2(builder)
	}
}
