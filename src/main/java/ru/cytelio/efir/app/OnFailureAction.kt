/*
 * Fails the link with the error description and HTTP code, or 0 without a response.
 */
package ru.cytelio.efir.app

import okhttp3.Response

internal class OnFailureAction(val link: TinodeLink, val t: Throwable, val response: Response?): Function0<Unit> {
	override fun invoke()
	{
		val desc = TinodeLink.errDesc(t)
		link.fail("ws " + desc + " http=" + (response?.code ?: 0))
	}
}
