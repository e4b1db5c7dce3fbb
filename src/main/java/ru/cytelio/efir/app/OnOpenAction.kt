/*
 * Logs how many milliseconds the socket took to open since connectStarted.
 */
package ru.cytelio.efir.app

internal class OnOpenAction(val link: TinodeLink): Function0<Unit> {
	override fun invoke()
	{
		NatLog.log("nat_link_ws_open", (System.currentTimeMillis() - link.connectStarted).toString() + "ms")
	}
}
