/*
 * Passes one received text frame to the link's handle method.
 */
package ru.cytelio.efir.app

internal class OnMessageAction(val link: TinodeLink, val text: String): Function0<Unit> {
	override fun invoke() = link.handle(text)
}
