package ru.cytelio.efir.app

import s1.r_2
import s1.s_2
import t1.b_2

/**
 * Builds a fresh client on every call; nothing is cached here.
 */
internal object TinodeLinkBaseClient : Function0<s_2> {
	override operator fun invoke(): s_2
	{
		val builder = r_2()
		builder.w = b_2.b(10L, "timeout")
		builder.f = true
		return s_2(builder)
	}
}
