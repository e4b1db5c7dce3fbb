package ru.cytelio.efir.app

object CallScreenLogic {

    /** Action chosen by [kick]. */
    enum class Kick { START, OPEN, WAIT }

    /**
     * mic true starts at once even if the screen is shown; otherwise a shown screen waits instead
     * of opening another.
     */
    fun kick(mic: Boolean, screenShown: Boolean): Kick = when {
        mic -> Kick.START
        screenShown -> Kick.WAIT
        else -> Kick.OPEN
    }

    /** Orphaned: no call, a call other than the bound one, or an ended call. */
    fun orphan(callNull: Boolean, sameAsBound: Boolean, ended: Boolean): Boolean =
        callNull || !sameAsBound || ended
}
