package ru.cytelio.efir.app

import s1.v_2

internal class OnFailureAction(val link: TinodeLink, val t: Throwable, val response: v_2?): Function0<Unit> {
	override fun invoke()
	{
		val desc = TinodeLink.errDesc(t)
		// http=0 when no response came with the failure.
		link.fail("ws " + desc + " http=" + (response?.d ?: 0))
	}
}
