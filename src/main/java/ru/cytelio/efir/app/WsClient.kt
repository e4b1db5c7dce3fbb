package ru.cytelio.efir.app

import s1.s_2
import t1.b_2

internal object WsClient : Function0<s_2> {
	override operator fun invoke(): s_2
	{
		// b() gets 0 here, and z is set to 15 with the label "interval".
		val builder = TinodeLink.base.a()
		builder.b(0L)
		builder.z = b_2.b(15L, "interval")
		return s_2(builder)
	}
}
