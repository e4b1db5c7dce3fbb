/*
 * Fails the link with the same closed message as OnClosedAction.
 */
package ru.cytelio.efir.app

internal class OnClosingAction(val link: TinodeLink, val code: Int): Function0<Unit> {
	override fun invoke() = link.fail("closed " + code)
}
