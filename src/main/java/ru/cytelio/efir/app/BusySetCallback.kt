/*
 * Runs the given set action only when its boolean argument is true.
 */
package ru.cytelio.efir.app

internal class BusySetCallback(
    private val doSet: () -> Unit
) : (Boolean) -> Unit {
    override fun invoke(
        ok: Boolean
    ) {
        if (ok) doSet()
    }
}
