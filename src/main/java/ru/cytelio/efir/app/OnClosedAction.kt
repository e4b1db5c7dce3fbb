/*
 * Reports a closed socket by failing the link with its close code.
 */
package ru.cytelio.efir.app

internal class OnClosedAction(val link: TinodeLink, val code: Int): Function0<Unit> {
	override fun invoke() = link.fail("closed " + code)
}
